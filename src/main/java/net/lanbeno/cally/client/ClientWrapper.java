/*
 * Pairs the shared Client with a lock object that callers synchronize on before touching the
 * client's fields.
 */
package net.lanbeno.cally.client;

import net.lanbeno.cally.lib.Client;

public class ClientWrapper {
    public Client client;              // (synchronized) variable
    public final Object lock = new Object();

    public ClientWrapper(Client client) {
        this.client = client;
    }
}
