/*
 * Base record of version and connection state: the four timestamps default to -1, init turns null
 * strings into empty ones, and a copy constructor copies every field.
 */
package net.lanbeno.cally.lib;

public class LibObject implements InitObject {

    public int version = 0;
    public String verName;
    public long first = -1;
    public long last = -1;
    public long connect = -1;
    public long disconn = -1;
    public String ipLocal;
    public String ipGlobal;
    public boolean onoff = false;

    public LibObject() {
        // init is virtual, so a subclass override runs here, before the subclass constructor body.
        // Only nulls are replaced, so a repeat call changes nothing.
        init();
    }
    /**
     * Does not call init; null strings in o stay null.
     */
    public LibObject(LibObject o) {
        version = o.version;
        verName = o.verName;
        first = o.first;
        last = o.last;
        connect = o.connect;
        disconn = o.disconn;
        ipLocal = o.ipLocal;
        ipGlobal = o.ipGlobal;
        onoff = o.onoff;
    }

    public void init() {
        if (verName == null) { verName = ""; }
        if (ipLocal == null) { ipLocal = ""; }
        if (ipGlobal == null) { ipGlobal = ""; }
    }

}
