/*
 * A client record that adds id, name, user, a Custom display setting and layout to LibObject's
 * connection state, with a copy constructor and an init that fills nulls.
 */
package net.lanbeno.cally.lib;

public class Client extends LibObject {

    public String id;
    public String name;
    public String user;
    public Custom custom;
    public int layout;

    /**
     * init runs twice: once from LibObject's constructor, because init is virtual, and again here.
     * The null checks make the second call change nothing.
     */
    public Client() {
        init();
    }
    public Client(Client c) {
        super(c);

        id = c.id;
        name = c.name;
        user = c.user;
        // custom becomes a new Custom, so edits to the copy's display settings don't reach the
        // source client.
        custom = new Custom(c.custom);
        layout = c.layout;
    }

    public void init() {
        super.init();

        if (id == null) { id = ""; }
        if (name == null) { name = ""; }
        if (user == null) { user = ""; }
        if (custom == null) { custom = new Custom(); } else { custom.init(); }
    }

}
