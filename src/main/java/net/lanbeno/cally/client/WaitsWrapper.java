/*
 * Holds a replaceable Waits reference together with a fixed lock object for synchronizing access
 * to it.
 */
package net.lanbeno.cally.client;

import net.lanbeno.cally.lib.Waits;

public class WaitsWrapper {
    public Waits waits;
    public final Object lock = new Object();
}
