/*
 * Per-user settings: license, limit, waiting list, display Custom, and a clear-wait flag with its
 * time. The nested Edit pairs an id with a User.
 */
package net.lanbeno.cally.lib;

public class User implements InitObject {

    public static class Edit implements InitObject {
        public String id;
        public User user;

        public Edit(String id, User user) {
            this.id = id;
            this.user = user;
        }

        @Override
        public void init() {
            // Edit's constructor doesn't call init, so null id or user remain until init is
            // called.
            if (id == null) {
                id = "";
            }
            if (user == null) {
                user = new User();
            }
        }
    }

    public String id;
    public long license;
    public int limit;
    public Waits waits;
    public Custom custom;
    public boolean clearWait;
    public String clearTime;

    public User() {
        init();
    }
    /**
     * custom is deep-copied, but waits is the same object, so changes to the copy's waiting list
     * also show in the original.
     */
    public User(User u) {
        id = u.id;
        license = u.license;
        limit = u.limit;
        waits = u.waits;
        custom = new Custom(u.custom);
        clearWait = u.clearWait;
        clearTime = u.clearTime;
    }

    public void init() {
        if (id == null) { id = ""; }
        if (waits == null) { waits = new Waits(); }
        if (custom == null) { custom = new Custom(); } else { custom.init(); }
        if (clearTime == null) { clearTime = "00:00"; }
    }

}
