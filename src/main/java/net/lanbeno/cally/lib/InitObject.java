/*
 * Implemented by the data classes here to replace null fields with defaults.
 */
package net.lanbeno.cally.lib;

public interface InitObject {
    public void init();
}
