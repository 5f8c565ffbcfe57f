/*
 * Static helpers for date and duration formatting, byte-size formatting, increasing id generation,
 * local IPv4 lookup, stack-trace capture, hex id grouping, SHA-256 digests and pid files. The
 * methods are independent of each other; only createId keeps state between calls, guarded by its
 * own lock. Failures in the network, digest and pid-file helpers are logged through Log instead of
 * thrown.
 */
package net.lanbeno.cally.lib;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Util {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static String epoch2date(long e) {
        return DATE_FORMAT.format(new Date(e));
    }

    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String epoch2datetime(long e) {
        return DATETIME_FORMAT.format(new Date(e));
    }

    public static String datetime() {
        return DATETIME_FORMAT.format(new Date());
    }

    /**
     * Truncates to hundredths and leaves minutes unbounded, e.g. 61230 ms gives 6123, hundredth
     * 23, seconds 1, minutes 1, so "01:01.23".
     */
    public static String millis2String(long m) {
        m = m / 10;
        long hundredth = m % 100;
        m = m / 100;
        long seconds = m % 60;
        m = m / 60;
        long minutes = m;

        return String.format("%02d:%02d.%02d", minutes, seconds, hundredth);
    }

    public static String humanReadableBytes(long s){
        if (s <= 0) {
            return "";
        }
        if (s < 1024) {
            return s + " B";
        }
        // The index is the power of 1024 below s, e.g. 1536 gives 1, which selects 'K' and prints
        // "1.50 KB".
        int index = (int) (Math.log(s) / Math.log(1024));
        char unit = ("KMGTPE").charAt(index - 1);
        return String.format("%.2f %cB", s / Math.pow(1024, index), unit);
    }

    /**
     * Last id handed out; read and written only while holding idLock.
     */
    private static long id = 0;
    private static Object idLock = new Object();
    /**
     * Uses the current millisecond time, but if that is not above the last id it returns last id
     * plus one, so ids strictly increase even within one millisecond.
     */
    public static long createId() {
        synchronized (idLock) {
            long id2 = System.currentTimeMillis();
            if (id2 <= id) {
                id2 = id + 1;
            }
            id = id2;
            return id2;
        }
    }

    public static String getLocalIP() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                System.err.println(iface.getDisplayName());
                // Skips loopback, down, virtual and point-to-point interfaces, plus any whose
                // display name contains "virtual".
                if (iface.isLoopback() || !iface.isUp() || iface.isVirtual() || iface.isPointToPoint() ||
                        iface.getDisplayName().toLowerCase().contains("virtual")) {
                    continue;
                }
                Enumeration<InetAddress> addresses = iface.getInetAddresses();

                // first IPv4 address of each interface
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr instanceof Inet4Address) {
                        // A later qualifying interface overwrites this, so the result comes from
                        // the last one with an IPv4 address, or is empty if none has one.
                        ip = addr.getHostAddress();
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.out(e);
        }
        return ip;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Walks the cause chain, printing each throwable's trace into the same buffer.
        while (t != null) {
            t.printStackTrace(pw);
            t = t.getCause();
        }
        String s = sw.toString();
        pw.close();
        return s;
    }

    public static void sleep(long m) {
        try {
            Thread.sleep(m);
        }
        catch (Exception e) {
        }
    }

    /**
     * Splits the cleaned id into dash-separated groups of four, e.g. "abcd1234ef" becomes
     * "ABCD-1234-EF"; since the loop stops when e reaches the length, an 8-character id gives
     * "ABCD-1234" with no trailing dash.
     */
    public static String formId(String id) {
        id = regularId(id);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int e = 4;
        while (e < id.length()) {
            sb.append(id.substring(i, e));
            sb.append("-");
            i = e;
            e += 4;
        }
        sb.append(id.substring(i));
        return sb.toString();
    }

    public static String regularId(String a) {
        a = a.toUpperCase();
        // Upper-casing first lets lowercase hex letters survive this filter.
        return a.replaceAll("[^0-9^A-F]", "");
    }

    public static String getSha256(String value) {
        return getDigest(value, "SHA-256");
    }

    private static String getDigest(String str, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] plainBytes = str.getBytes("UTF-8");
            byte[] digest = md.digest(plainBytes);

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff avoids sign extension of negative bytes; single digits get a
                // leading zero so each byte is two lowercase hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        catch (Exception e) {
            Log.out(e);
        }
        // Reached only after a failure has been logged, so callers must handle null.
        return null;
    }

    public static String createPidFile(String filename) {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the part of the runtime name before '@', which on common JVMs is the process id.
        String ret = name.substring(0, name.indexOf("@"));
        PrintStream ps = null;
        try {
            ps = new PrintStream(filename);
            ps.println(ret);
        } catch (Exception e) {
            Log.out(e);
        } finally {
            if (ps != null) ps.close();
        }
        // The id is returned even if writing the file failed.
        return ret;
    }

}
