/*
 * Writes timestamped log lines to standard output, each prefixed with the calling thread's name
 * padded to 12 characters. Both methods hold one shared lock, so concurrent entries never
 * interleave and the shared date formatter is used by one thread at a time.
 */
package net.lanbeno.cally.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
    private static final Object lock = new Object();

    public static void out(String log) {
        synchronized (lock) {
            System.out.print(sdf.format(new Date()));
            System.out.println(String.format("%-12s %s", Thread.currentThread().getName(), log));
            System.out.flush();
        }
    }

    public static void out(Throwable t) {
        synchronized (lock) {
            System.out.print(sdf.format(new Date()));
            System.out.print(String.format("%-12s", Thread.currentThread().getName()));
            t.printStackTrace(System.out);
            System.out.flush();
        }
    }

}
