/*
 * A waiting list of strings plus the current entry now; defaults are an empty list and an empty
 * string.
 */
package net.lanbeno.cally.lib;

import java.util.ArrayList;

public class Waits implements InitObject {

    public ArrayList<String> list;
    public String now;

    /**
     * The copy gets its own list holding the same strings, so adding or removing in the copy
     * leaves w untouched.
     */
    public Waits(Waits w) {
        list = new ArrayList<>();
        list.addAll(w.list);
        now = w.now;
    }
    public Waits() {
        init();
    }

    public void init() {
        if (list == null) { list = new ArrayList<>(); }
        if (now == null) { now = ""; }
    }

}
