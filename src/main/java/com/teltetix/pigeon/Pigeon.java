/*
 * Keeps a static registry of clients keyed by "address:port", so two callers asking for the same
 * projector share one connection. Every create must be matched by exactly one release. Both
 * methods are synchronized on the class, and that lock also guards each client's reference count.
 */
package com.teltetix.pigeon;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared client per projector (address and port) and counts its users; the last
 * release closes the connection. A null address gives an inert client whose sends fail.
 */
public class Pigeon {
    private static final Map<String, PigeonClient> clients = new HashMap<String, PigeonClient>();

    public static synchronized Client createPigeonClient(String version, String address, int port) {
        // A null address gives the key "null:port", so inert clients for the same port are shared
        // as well.
        String key = address + ":" + port;
        PigeonClient client = clients.get(key);
        if (client == null) {
            client = new PigeonClient(address, port);
            clients.put(key, client);
        }
        client.references++;
        return client;
    }

    public static synchronized void releasePigeonClient(Client client) {
        PigeonClient pigeonClient = (PigeonClient) client;
        // At zero the entry is removed before the client is closed, so a later create for the same
        // projector builds a new client. The argument must be a client from createPigeonClient;
        // any other Client fails the cast.
        if (--pigeonClient.references == 0) {
            clients.remove(pigeonClient.getServerAddress() + ":" + pigeonClient.getPortNumber());
            pigeonClient.close();
        }
    }
}
