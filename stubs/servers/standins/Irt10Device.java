package standins;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the IRT10 insulation tester (a device, not rebuilt here): a TCP server on 127.0.0.1 that
 * speaks the app's frame protocol and holds the tests it was given in memory.
 * Frames in: [0] 0x11, [1..2] length low first, [3..4] node id, [5..6] command low first, data,
 * XOR checksum of [3..length-3], 0x22. Replies: [0] 0x11, [1..3] length low first, [4] node id,
 * [5..6] command, [7] status (0 done, 1 bad checksum, 2 unknown command), data from [8], checksum, 0x22.
 */
public class Irt10Device implements Closeable {
    public static final int RECORD_LENGTH = 132;

    private final ServerSocket server;
    private final String model;
    private final List<byte[]> tests;
    private volatile LocalDateTime clock;

    public Irt10Device(String model, List<byte[]> tests) throws IOException {
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.model = model;
        this.tests = new ArrayList<>(tests);
        Thread accepting = new Thread(this::accept, "IRT10 stand-in");
        accepting.setDaemon(true);
        accepting.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized int testCount() {
        return tests.size();
    }

    public LocalDateTime clock() {
        return clock;
    }

    /** A test record laid out as the app's getreport_type reads it; values are, in order, volt_set,
     *  volt_meen, curr_meen, ir, dar, pi (both times 100), t1, t2, t3 and the run time in seconds. */
    public static byte[] record(String date, String time, String site, String serial, String device, String ir,
                                int... values) {
        byte[] record = new byte[RECORD_LENGTH];
        put(record, 0, "1ABCE", 5);
        put(record, 5, date, 10);
        put(record, 16, time, 9);
        put(record, 25, site, 21);
        put(record, 46, serial, 16);
        put(record, 62, device, 11);
        put(record, 73, ir, 12);
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                record[92 + 4 * i + b] = (byte) (values[i] >> (8 * b));
            }
        }
        return record;
    }

    private static void put(byte[] record, int at, String text, int room) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, record, at, Math.min(bytes.length, room));
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> talk(socket)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void talk(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] frame = new byte[3];
                in.readFully(frame);
                int length = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
                frame = Arrays.copyOf(frame, length);
                in.readFully(frame, 3, length - 3);
                out.write(answer(frame));
                out.flush();
            }
        } catch (IOException | RuntimeException ended) {
            // the app closed the connection, or sent what is not a frame
        }
    }

    private synchronized byte[] answer(byte[] frame) {
        int command = (frame[5] & 0xFF) | (frame[6] & 0xFF) << 8;
        byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 2);
        byte status = 0;
        byte[] out = new byte[0];
        if (checksum(frame) != frame[frame.length - 2]) {
            status = 1;
        } else if (command == 10100) {
            out = model.getBytes(StandardCharsets.US_ASCII);
        } else if (command == 10101) {
            out = new byte[]{(byte) (tests.size() >> 8), (byte) tests.size()};
        } else if (command == 10102) {
            int from = number(data, 0);
            int to = number(data, 2);
            out = new byte[Math.max(0, to - from + 1) * RECORD_LENGTH];
            for (int n = from; n <= to; n++) {
                if (n >= 1 && n <= tests.size()) {
                    System.arraycopy(tests.get(n - 1), 0, out, (n - from) * RECORD_LENGTH, RECORD_LENGTH);
                }
            }
        } else if (command == 10103) {
            clock = LocalDateTime.of(2000 + data[9], data[8], data[6], data[5], data[4], data[3]);
        } else if (command == 10104) {
            int from = Math.max(1, number(data, 0));
            int to = Math.min(tests.size(), number(data, 2));
            if (from <= to) {
                tests.subList(from - 1, to).clear();
            }
        } else {
            status = 2;
        }
        int length = out.length + 10;
        byte[] reply = new byte[length];
        reply[0] = 0x11;
        reply[1] = (byte) length;
        reply[2] = (byte) (length >> 8);
        reply[3] = (byte) (length >> 16);
        reply[4] = frame[3];
        reply[5] = frame[5];
        reply[6] = frame[6];
        reply[7] = status;
        System.arraycopy(out, 0, reply, 8, out.length);
        reply[length - 2] = checksum(reply);
        reply[length - 1] = 0x22;
        return reply;
    }

    private static int number(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 3; i < frame.length - 2; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
