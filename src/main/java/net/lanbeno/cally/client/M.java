/*
 * Holds the process-wide client and waits wrappers in static fields. MakeClient must run first: it
 * builds a Client with fixed version values and the device's upper-cased Android ID. Only after
 * that can getIp store the device's first usable IPv4 address into that client, under its lock.
 */
package net.lanbeno.cally.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import net.lanbeno.cally.lib.Client;

public class M {
    public static ClientWrapper CLIENT;
    public static WaitsWrapper WAITS;

    public static void MakeClient(Context context) {
        Client client = new Client();
        client.version = 12;
        client.verName = "3.4";
        client.id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        M.CLIENT = new ClientWrapper(client);
        M.WAITS = new WaitsWrapper();
    }

    /**
     * Scans the interfaces only when some network is active. With no active network, or no address
     * that qualifies, ipLocal stays empty, and that empty value still overwrites the client's
     * previous address.
     */
    public static void getIp(Context context) throws Exception {
        String ipLocal = "";

        ConnectivityManager cmanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cmanager.getActiveNetworkInfo();
        if (network != null) {
            List<NetworkInterface> nics = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nic : nics) {
                // Skips interfaces that are down, loopback, virtual or point-to-point, and any
                // without a hardware address.
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual() || nic.isPointToPoint() || nic.getHardwareAddress() == null) {
                    continue;
                }

                List<InetAddress> addresses = Collections.list(nic.getInetAddresses());
                for (InetAddress address : addresses) {
                    String ip = address.getHostAddress();

                    if (ip.isEmpty())
                        continue;
                    if (!(ip.indexOf(':') < 0))
                        continue;

                    // Found
                    ipLocal = ip;
                    break;
                }

                // Stops at the first interface that gave an address.
                if (!ipLocal.isEmpty()) break;
            }
        }

        // Dereferences M.CLIENT, so MakeClient must already have run.
        synchronized (M.CLIENT.lock) {
            M.CLIENT.client.ipLocal = ipLocal;
        }
    }


}
