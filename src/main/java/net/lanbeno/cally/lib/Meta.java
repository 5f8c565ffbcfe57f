/*
 * Version and storage figures held as strings. With no constructor, the fields stay null until
 * init sets them to empty strings.
 */
package net.lanbeno.cally.lib;

public class Meta implements InitObject {

    public String verClient;
    public String verUser;
    public String total;
    public String free;

    public void init() {
        if (verClient == null) { verClient = ""; }
        if (verUser == null) { verUser = ""; }
        if (total == null) { total = ""; }
        if (free == null) { free = ""; }
    }

}
