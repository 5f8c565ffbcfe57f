/*
 * Keeps a USB serial link to one device from USB_INFO_LIST alive and turns its frames into
 * callbacks. start launches a polling thread that calls open every five seconds while ok is false.
 * open finds and configures the port, then starts a ReadWriteThread that reads, reassembles and
 * checks frames and queues acknowledgements. The volatile ok flag is shared by both threads: close
 * clears it, which ends the reader loop, and the reader calls close when it exits so the poller
 * reconnects. Matching 0xA507 frames reach Callback.input or Callback.output according to the top
 * bit of GN.
 */
package net.lanbeno.cally.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialDevice {
    private static final String TAG = "***SerialDevice";
    private UsbManager usbManager;
    private PendingIntent permission;
    private UsbSerialPort port;
    public static final String ACTION_USB_PERM = "com.android.example.USB_PERMISSION";

    /**
     * run governs the reconnect poller, and ok says a port is open and the reader may loop; both
     * are volatile because they are written and read on different threads.
     */
    private volatile boolean run, ok;
    private ReadWriteThread rwThread;
    private UsbInfo target;
    private Callback callback;
    private int pNumber; // 1~255のみ
    private int gNumber; // 1~127のみ

    /// 接続対象のUSBデバイス (VID, PID, ボーレート)
    public static final UsbInfo[] USB_INFO_LIST = {
            new UsbInfo(0x10C4, 0XEA60, 115200),
    };

    public interface Callback {
        /// GNの最上位ビットが0のとき、パスワードが渡される
        void input(String password);
        /// GNの最上位ビットが1のとき、パスワードが渡される
        void output(String password);
    }

    public SerialDevice(Context context, Callback callback) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The permission grant comes back as a broadcast with ACTION_USB_PERM; open does not wait
        // for it but retries openDevice on the next poll.
        this.permission = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                0,
                new Intent(ACTION_USB_PERM),
                PendingIntent.FLAG_IMMUTABLE);
        this.callback = callback;
        ///
        SharedPreferences pref = context.getSharedPreferences("ntt", Context.MODE_PRIVATE);
        // Both values default to 1 when SettingActivity has never saved them; they are read once
        // here, so a later change only takes effect with a new SerialDevice.
        this.pNumber = pref.getInt("pn", 1);
        this.gNumber = pref.getInt("gn", 1);
        Log.d(TAG, "pNumber=" + this.pNumber);
        Log.d(TAG, "gNumber=" + this.gNumber);
    }
    /// 開始して接続維持
    public void start() {
        Log.d(TAG, "start");
        this.run = true;
        ///
        new Thread(() -> {
            while(this.run) {
                if(!this.ok) this.open();
                SystemClock.sleep(5000);
            }
        }).start();
    }
    /// 接続維持を終了して切断する
    public void finish() {
        Log.d(TAG, "finish");
        this.run = false;
        close();
    }
    /// USBデバイスを探して接続する
    private boolean open() {
        Log.d(TAG, "open");
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        /// USBデバイスが存在しない
        if(availableDrivers.isEmpty()) {
            this.ok = false;
            return false;
        }
        UsbSerialDriver driver = null;
        // The break leaves only the inner loop, so if several attached drivers match, the last one
        // in availableDrivers is kept along with its UsbInfo.
        for(UsbSerialDriver tmp : availableDrivers) {
            for(UsbInfo usb : USB_INFO_LIST) {
                if(tmp.getDevice().getVendorId() == usb.vid && tmp.getDevice().getProductId() == usb.pid) {
                    this.target = usb;
                    driver = tmp;
                    break;
                }
            }
        }
        /// 指定されたUSBデバイスが存在しない
        if(driver == null) {
            this.ok = false;
            return false;
        }
        UsbDeviceConnection connection = null;
        try {
            connection = usbManager.openDevice(driver.getDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        /// 接続できなければ権限を要求する
        if(connection == null) {
            usbManager.requestPermission(driver.getDevice(), permission);
            this.ok = false;
            return false;
        }
        /// USBデバイスへ接続
        this.port = driver.getPorts().get(0);
        try {
            this.port.open(connection);
            this.port.setParameters(this.target.baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (Exception e) {
            e.printStackTrace();
            // close resets ok and releases the half-opened port, so the poller tries again from
            // scratch.
            close();
            return false;
        }
        /// 接続成功
        this.ok = true;
        // Started only after ok is true, because the reader's loop condition is ok and it would
        // otherwise exit at once.
        this.rwThread = new ReadWriteThread();
        this.rwThread.start();
        return true;
    }
    ///
    private void close() {
        Log.d(TAG, "close");
        this.ok = false;
        // port becomes null only when port.close succeeds; if it throws, the reference is kept.
        if(this.port != null) {
            try {
                this.port.close();
                this.port = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    ///
    private class ReadWriteThread extends Thread {
        /**
         * Timeout in milliseconds for each blocking port read and write.
         */
        private static final int TIMEOUT = 128;
        /**
         * read holds received chunks not yet parsed, oldest first; write holds encoded
         * acknowledgements waiting to be sent; both are guarded by this thread object's monitor.
         */
        private ArrayList<byte[]> read = new ArrayList<>();
        private ArrayList<byte[]> write = new ArrayList<>();
        private byte[] buffer = new byte[256];
        /**
         * Set by parse when a frame was cut off with bytes left over, so run calls parse again on
         * the rest.
         */
        private boolean more;
        private final byte[] HEX_ARRAY = "0123456789ABCDEF ".getBytes(StandardCharsets.US_ASCII);

        @Override
        public void run() {
            Log.d(TAG, "ReadWriteThread start");
            try {
                while(ok) {
                    // A count of 0 is just a timeout; a negative count is treated as a lost USB
                    // link.
                    int count = port.read(buffer, TIMEOUT);
                    /// USBが切れている
                    if (count < 0) {
                        close();
                        throw new Exception("ReadWriteThread read ERROR");
                    }
                    /// 0より大きいとき
                    if (count > 0) {
                        byte[] tmp = Arrays.copyOf(buffer, count);
                        Log.d(TAG, "ReadWriteThread read (" + count + ") " + bytesToHex(tmp));
                        /// 受信データを登録、取出しまでスレッドロック
                        synchronized (this) {
                            this.read.add(tmp);
                            /// 受信データを解析、切り分けた残りも続けて解析
                            do {
                                more = false;
                                parse();
                            } while(more);
                        }
                    }
                    ///
                    SystemClock.sleep(1);
                    /// 送信データがあれば送信する
                    if(!this.write.isEmpty()) {
                        byte[] tmp = null;
                        /// 送信データを取出すまでスレッドロック
                        synchronized (this) {
                            tmp = this.write.remove(0);
                        }
                        if(tmp != null) {
                            port.write(tmp, TIMEOUT);
                            Log.d(TAG, "ReadWriteThread write (" + tmp.length + ") " + bytesToHex(tmp));
                        }
                        ///
                        SystemClock.sleep(10);
                    }
                    ///
                    SystemClock.sleep(1);
                }//while
            } catch(Exception e) {
                e.printStackTrace();
                Log.d(TAG, "ReadWriteThread finish");
            }
            // Clears ok on every exit path, which lets the poller in start reconnect.
            close();
        }

        /// byte[] -> 16進数文字列に変換
        private String bytesToHex(byte[] bytes) {
            // Three output bytes per input byte: two hex digits and the space at HEX_ARRAY[16].
            // For 0xA5, tb is 165, 165 >>> 4 = 10 gives 'A' and 165 & 0xf = 5 gives '5', so the
            // result is "A5 ".
            byte[] ret = new byte[bytes.length * 3];
            for (int i = 0; i < bytes.length; i++) {
                int tb = bytes[i] & 0xff;
                ret[i * 3 + 0] = HEX_ARRAY[tb >>> 4];
                ret[i * 3 + 1] = HEX_ARRAY[tb & 0xf];
                ret[i * 3 + 2] = HEX_ARRAY[16];
            }
            return new String(ret, StandardCharsets.UTF_8);
        }

        /// 受信データを解析
        private void parse() {
            byte[] content = null;
            int len = -1;
            /// 受信データを1個取出しまでスレッドロック
            synchronized (this) {
                content = this.read.remove(0);
                if(content == null) return;
                /// 後から受信したデータを後ろにつなげる
                while(!this.read.isEmpty()) {
                    byte[] next = this.read.remove(0);
                    byte[] joined = Arrays.copyOf(content, content.length + next.length);
                    System.arraycopy(next, 0, joined, content.length, next.length);
                    content = joined;
                }
                if(content.length < 4) {
                    /// データ長が読めないので登録しなおす
                    this.read.add(0, content);
                    return;
                }
                // Bytes 2 and 3 hold the whole frame length big-endian, header and checksum
                // included; 0x00 0x14 gives len 20.
                len = ((content[2] & 0xff) << 8) | (content[3] & 0xff);
                if(content.length < len) {
                    /// データ長が足りないので登録しなおす
                    this.read.add(0, content);
                    return;
                }
                // With 25 buffered bytes and len 20, the first 20 become the frame and 5 go back
                // to the front of read, with more set so run parses them next.
                if(content.length > len) {
                    /// データ長に余裕があるのでデータを切り分け
                    byte[] frame = Arrays.copyOfRange(content, 0, len);
                    byte[] rest = Arrays.copyOfRange(content, len, content.length);
                    /// 切り分け後の後半を登録しなおす
                    this.read.add(0, rest);
                    more = true;
                    /// 切り出した前半を変数へ
                    content = frame;
                }
            }
            /// チェックサムの値
            byte check = check(content, len - 1);
            byte sumtx = content[len - 1];
            if(check != sumtx) {
                Log.d(TAG, "ReadWriteThread parse: " + String.format("check=%d, sum=%d", check, sumtx));
                return;
            }
            /// ver=3, flag=1, len=取出し後のlen なので下記の値でバージョンとフラグの判定が可能。
            int ver = content[0] & 0xff;
            int flag = content[1] & 0xff;
            if(ver != 3 || flag != 1) {
                Log.d(TAG, "ReadWriteThread parse: " + String.format("ver=%d, flag=%d, len=%d", ver, flag, len));
                return;
            }
            /// モデルとファームバージョンはログ出力のみ
            int model = ((content[6] & 0xff) << 8) | (content[7] & 0xff);
            int firm = ((content[8] & 0xff) << 8) | (content[9] & 0xff);
            /// コマンドを確認する
            int command = ((content[4] & 0xff) << 8) | (content[5] & 0xff);
            Log.d(TAG, "ReadWriteThread parse: " + String.format("model=%04X, firm=%04X, option=%04X", model, firm, command));
            switch (command) {
                case 0xA501:
                    ack((byte) 0xC5, (byte) 0x01);
                    break;
                case 0xA507:
                    int pn = content[10] & 0xff;
                    int gn = content[11] & 0xff;
                    int button = content[12] & 0xff;
                    String string = new String(content, 14, 5, StandardCharsets.US_ASCII);
                    Log.d(TAG, "ReadWriteThread parse: " + String.format("pNum=%d, gNum=%d, button=%d, string=%s", pn, gn, button, string));
                    // The acknowledgement is queued before the PN and GN test, so it is sent even
                    // when the frame is meant for another number.
                    ack((byte) 0xC5, (byte) 0x07);
                    /// button == 01、かつ PN,GNが指定された値の場合のみ、コールバックを呼ぶ
                    /// GNの最上位ビットが0なら入室、1なら退室に対応
                    if(button == 1 && pn == pNumber && (gn & 0x7F) == gNumber && callback != null) {
                        /// パスワードを送る
                        try {
                            // The text must parse as an int, so "00123" is passed on as "123"; a
                            // non-numeric string throws, is caught, and no callback is made.
                            int password = Integer.parseInt(string);
                            if(gn < 128) callback.input(String.valueOf(password));
                            else callback.output(String.valueOf(password));
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    break;
            }
        }
        /// ACKを返信する
        private void ack(byte command0, byte command1) {
            Log.d(TAG, "ReadWriteThread ack: " + String.format("%02X%02X", command0, command1));
            // An 8-byte reply: version 3, flag 1, length 8, the two command bytes, a zero byte and
            // the checksum slot.
            byte[] write = {3, 1, 0, 8, command0, command1, 0, 0};
            // For C5 01 the first seven bytes sum to 3+1+0+8+197+1+0 = 210, so the checksum is 256
            // − 210 = 46 (0x2E) and all eight bytes sum to 0 mod 256.
            write[7] = check(write, 7);
            /// 送信データを追加
            synchronized (this) {
                this.write.add(write);
            }
        }
    }

    /// 先頭idx個の合計の2の補数をチェックサムとする
    private byte check(byte[] data, int idx) {
        // The sum wraps in a byte, so only the sum mod 256 counts; adding the result to that sum
        // gives 0 mod 256, which is how ack and parse agree.
        byte result = 0x00;
        for(int i=0; i<idx; i++) {
            result += data[i];
        }
        result = (byte) (~result + 0x01);
        return result;
    }

    ///
    public static class UsbInfo {
        public int vid;
        public int pid;
        public int baud;
        public UsbInfo(int vid, int pid, int baud) {
            this.vid = vid;
            this.pid = pid;
            this.baud = baud;
        }
    }
}
