/*
 * Manager login record whose init turns null id and pw into empty strings.
 */
package net.lanbeno.cally.lib;

public class Manager extends LibObject {

    public String id;
    public String pw;

    public Manager() {
        init();
    }

    public void init() {
        if (id == null) { id = ""; }
        if (pw == null) { pw = ""; }
    }

}
