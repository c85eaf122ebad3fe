/*
 * Stand-in for the ELM327 OBD-II adapter and the car behind it (not part of the app; tests and runs
 * only). It answers the commands the reading screens send, computing each reply from its data file
 * (car.properties beside this file), in the shape an ELM327 v1.5 gives on an ISO 15765-4 CAN car
 * with 11-bit headers:
 * - AT commands set echo (E), linefeeds (L), spaces (S), headers (H), CAN auto formatting (CAF), the
 *   protocol (SP, kept over a reset as the adapter saves it) and the request header (SH); AT Z and
 *   AT WS reset the rest and answer the version. The other set-up commands the screens send (R1, AR,
 *   AL, AT, ST, FC, CF, CM) answer OK and change nothing here; an unknown command answers "?".
 * - With CAF on, a request goes to the header set: 7DF (every ECU, the default) and 7E0 reach the
 *   engine ECU, which answers 01 04, 01 0C, 03, 04 (which empties the stored and pending codes), 07,
 *   09 02 and 22xxxx on 7E8. A reply longer than one CAN frame comes as ISO 15765 frames: with
 *   headers off a byte count line and then "0:", "1:" ... lines, with headers on each frame under
 *   its header.
 * - With CAF off, the first byte sent is the frame's length byte. "03 A9 81 12" asks the module under
 *   the header for its codes: one frame "81 code code failure-type 00..." per code on its UUDT reply
 *   header, as long as the module's frames are, then an all-zero one; "01 04" clears them (01 44 on
 *   its USDT reply header). The engine ECU answers as with CAF on, each frame shown whole.
 * - With protocol 0 (auto), the first request after a reset or AT SP prints SEARCHING... first.
 * - A request no ECU answers gives NO DATA. A 22xxxx identifier the engine ECU does not know (3275
 *   too when the data file has no dpf.soot) gets its negative response 7F 22 31.
 * - With hangUp set, each link drops at its next command, unanswered.
 * Settings and codes outlive a connection, as in a real adapter. start(port) serves TCP on 127.0.0.1
 * (the Wi-Fi path); serve(in, out) answers on any pair of streams, such as a Bluetooth socket's
 * (ElmBluetooth). From a shell, in the project folder: java -cp <test classes> elm.Elm327 [port].
 */
package elm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

public class Elm327 {

    /** The data file, relative to the project folder (where Maven runs the tests). */
    public static final Path DATA = Paths.get("stubs", "elm", "car.properties");

    private static final String VERSION = "ELM327 v1.5";
    private static final int ALL = 0x7DF, ENGINE = 0x7E0, ENGINE_REPLY = 0x7E8;
    /** The areas whose stored codes mode 03 reports, in this order. */
    private static final String[] AREAS = {"engine", "body", "chassis", "network"};

    /** A module read over its own CAN headers. */
    private static class Module {
        int request, usdtReply, uudtReply, frameLength;
        /** Each code with its failure type byte, as "B1000/00". */
        final List<String> codes = new ArrayList<>();
    }

    private final Properties data = new Properties();
    /** Stored codes per area, and the pending codes under "pending". */
    private final Map<String, List<String>> codes = new HashMap<>();
    private final List<Module> modules = new ArrayList<>();

    private boolean echo, linefeeds, spaces, headers, autoFormat, searched;
    private String protocol = "0";
    private int header;
    private ServerSocket server;
    /** Set, the adapter drops each link at its next command, unanswered, as one losing power does. */
    public volatile boolean hangUp;

    public Elm327(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            data.load(reader);
        }
        for (String area : AREAS) {
            codes.put(area, words(area));
        }
        codes.put("pending", words("pending"));
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("module.")) {
                List<String> w = words(key);
                Module m = new Module();
                m.request = Integer.parseInt(w.get(0), 16);
                m.usdtReply = Integer.parseInt(w.get(1), 16);
                m.uudtReply = Integer.parseInt(w.get(2), 16);
                m.frameLength = Integer.parseInt(w.get(3));
                m.codes.addAll(w.subList(4, w.size()));
                modules.add(m);
            }
        }
        reset();
    }

    public static void main(String[] args) throws Exception {
        new Elm327(DATA).start(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException closed) {
                    return;
                }
                daemon(() -> {
                    try (Socket s = socket) {
                        run(s.getInputStream(), s.getOutputStream());
                    } catch (IOException ignored) {
                        // the app went away
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Answers the commands read from in on out, on a thread of its own, until in ends. */
    public void serve(InputStream in, OutputStream out) {
        daemon(() -> {
            try {
                run(in, out);
            } catch (IOException ignored) {
                // the app went away
            }
        });
    }

    private void run(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\r' && hangUp) {
                in.close();
                out.close();
                return;
            } else if (b == '\r') {
                out.write(answer(command.toString()).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                command.setLength(0);
            } else if (b != '\n') {
                command.append((char) b);
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "elm327");
        t.setDaemon(true);
        t.start();
    }

    /** The whole answer to one command: its echo, the reply lines and the prompt. */
    private synchronized String answer(String command) {
        boolean echoed = echo;
        List<String> lines = reply(command.replace(" ", "").toUpperCase(Locale.ROOT));
        String eol = linefeeds ? "\r\n" : "\r";
        StringBuilder out = new StringBuilder();
        if (echoed) {
            out.append(command).append(eol);
        }
        for (String line : lines) {
            out.append(line).append(eol);
        }
        return out.append(eol).append('>').toString();
    }

    private List<String> reply(String c) {
        List<String> lines = new ArrayList<>();
        if (c.isEmpty()) {
            return lines;
        }
        if (c.startsWith("AT")) {
            lines.add(at(c.substring(2)));
            return lines;
        }
        if (!c.matches("([0-9A-F]{2})+")) {
            lines.add("?");
            return lines;
        }
        if (protocol.equals("0") && !searched) {
            lines.add("SEARCHING...");
        }
        searched = true;
        int[] bytes = new int[c.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
        }
        boolean toEngine = header == ALL || header == ENGINE;
        if (autoFormat) {
            int[] r = toEngine ? engine(bytes) : null;
            if (r != null) {
                lines.addAll(show(r));
            }
        } else {
            int[] payload = Arrays.copyOfRange(bytes, 1, Math.min(bytes.length, 1 + bytes[0]));
            int[] r = toEngine ? engine(payload) : null;
            if (r != null) {
                for (int[] frame : frames(r)) {
                    lines.add(line(ENGINE_REPLY, frame));
                }
            }
            for (Module m : modules) {
                if (m.request == header) {
                    lines.addAll(module(m, payload));
                }
            }
        }
        if (lines.isEmpty() || lines.get(lines.size() - 1).equals("SEARCHING...")) {
            lines.add("NO DATA");
        }
        return lines;
    }

    private String at(String c) {
        if (c.equals("Z") || c.equals("WS")) {
            reset();
            return VERSION;
        }
        if (c.equals("I")) {
            return VERSION;
        }
        if (c.matches("(E|L|S|H|CAF)[01]")) {
            boolean on = c.endsWith("1");
            switch (c.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                case 'S': spaces = on; break;
                case 'H': headers = on; break;
                default: autoFormat = on;
            }
            return "OK";
        }
        if (c.matches("SP[0-9A-C]")) {
            protocol = c.substring(2);
            searched = false;
            return "OK";
        }
        if (c.matches("SH[0-9A-F]{3}")) {
            header = Integer.parseInt(c.substring(2), 16);
            return "OK";
        }
        if (c.matches("R1|AR|AL|AT[0-2]|ST[0-9A-F]{1,2}|FCSH[0-9A-F]{3}|FCSD([0-9A-F]{2}){1,5}|FCSM[0-2]|C[FM][0-9A-F]{3}")) {
            return "OK";
        }
        return "?";
    }

    private void reset() {
        echo = true;
        linefeeds = false;
        spaces = true;
        headers = false;
        autoFormat = true;
        searched = false;
        header = ALL;
    }

    /** The engine ECU's reply message to a request, or null when it has none. */
    private int[] engine(int[] p) {
        if (p.length == 0) {
            return null;
        }
        switch (p[0]) {
            case 0x01:
                if (p.length == 2 && p[1] == 0x04) {
                    return new int[]{0x41, 0x04, value("load") * 255 / 100};
                }
                if (p.length == 2 && p[1] == 0x0C) {
                    return new int[]{0x41, 0x0C, value("rpm") * 4 >> 8, value("rpm") * 4 & 0xFF};
                }
                return null;
            case 0x03:
                List<String> stored = new ArrayList<>();
                for (String area : AREAS) {
                    stored.addAll(codes.get(area));
                }
                return codeReply(0x43, stored);
            case 0x07:
                return codeReply(0x47, codes.get("pending"));
            case 0x04:
                for (List<String> list : codes.values()) {
                    list.clear();
                }
                return new int[]{0x44};
            case 0x09:
                if (p.length == 2 && p[1] == 0x02) {
                    String vin = data.getProperty("vin").trim();
                    int[] r = new int[3 + vin.length()];
                    r[0] = 0x49;
                    r[1] = 0x02;
                    r[2] = 0x01;
                    for (int i = 0; i < vin.length(); i++) {
                        r[3 + i] = vin.charAt(i);
                    }
                    return r;
                }
                return null;
            case 0x22:
                if (p.length == 3) {
                    int[] v = identifier(p[1] << 8 | p[2]);
                    if (v != null) {
                        int[] r = Arrays.copyOf(new int[]{0x62, p[1], p[2]}, 3 + v.length);
                        System.arraycopy(v, 0, r, 3, v.length);
                        return r;
                    }
                    // An identifier the ECU does not know: the negative response "request out of range".
                    return new int[]{0x7F, 0x22, 0x31};
                }
                return null;
            default:
                return null;
        }
    }

    /** The data bytes of a 22xxxx identifier, or null for one the ECU does not know. */
    private int[] identifier(int id) {
        switch (id) {
            case 0x000C: return twoBytes(value("rpm") * 4);
            case 0x3274: return new int[]{value("dpf.regeneration")};
            // A car whose data file has no soot load does not know this identifier.
            case 0x3275: return data.containsKey("dpf.soot") ? new int[]{value("dpf.soot")} : null;
            case 0x3277: return twoBytes(value("dpf.range"));
            case 0x303A: return twoBytes((value("dpf.exhaust") + 40) * 10);
            default: return null;
        }
    }

    /** A module's frames for a request sent with CAF off. */
    private List<String> module(Module m, int[] payload) {
        List<String> lines = new ArrayList<>();
        if (payload.length > 0 && payload[0] == 0xA9) {
            for (String code : m.codes) {
                int[] frame = new int[m.frameLength];
                int[] dtc = dtc(code);
                frame[0] = 0x81;
                frame[1] = dtc[0];
                frame[2] = dtc[1];
                frame[3] = Integer.parseInt(code.substring(6), 16);
                lines.add(line(m.uudtReply, frame));
            }
            int[] end = new int[m.frameLength];
            end[0] = 0x81;
            lines.add(line(m.uudtReply, end));
        } else if (payload.length == 1 && payload[0] == 0x04) {
            m.codes.clear();
            lines.add(line(m.usdtReply, new int[]{0x01, 0x44, 0, 0, 0, 0, 0, 0}));
        }
        return lines;
    }

    /** service, count, then two bytes per code. */
    private static int[] codeReply(int service, List<String> list) {
        int[] r = new int[2 + 2 * list.size()];
        r[0] = service;
        r[1] = list.size();
        for (int i = 0; i < list.size(); i++) {
            int[] dtc = dtc(list.get(i));
            r[2 + 2 * i] = dtc[0];
            r[3 + 2 * i] = dtc[1];
        }
        return r;
    }

    /** "P0300" as the two bytes an ECU sends: the top two bits give P, C, B or U. */
    private static int[] dtc(String code) {
        int letter = "PCBU".indexOf(code.charAt(0));
        return new int[]{letter << 6 | Character.digit(code.charAt(1), 16) << 4 | Character.digit(code.charAt(2), 16),
                Integer.parseInt(code.substring(3, 5), 16)};
    }

    /** A reply message as the adapter prints it with CAF on. */
    private List<String> show(int[] msg) {
        List<String> lines = new ArrayList<>();
        List<int[]> frames = frames(msg);
        if (msg.length <= 7) {
            int[] shown = Arrays.copyOfRange(frames.get(0), headers ? 0 : 1, 1 + msg.length);
            lines.add(line(ENGINE_REPLY, shown));
        } else if (headers) {
            for (int[] frame : frames) {
                lines.add(line(ENGINE_REPLY, frame));
            }
        } else {
            lines.add(String.format("%03X", msg.length));
            for (int i = 0; i < frames.size(); i++) {
                int[] data = Arrays.copyOfRange(frames.get(i), i == 0 ? 2 : 1, 8);
                lines.add(String.format("%X:", i & 0xF) + (spaces ? " " : "") + line(-1, data));
            }
        }
        return lines;
    }

    /** ISO 15765-2 frames of a message, each padded to 8 bytes. */
    private static List<int[]> frames(int[] msg) {
        List<int[]> frames = new ArrayList<>();
        if (msg.length <= 7) {
            int[] f = new int[8];
            f[0] = msg.length;
            System.arraycopy(msg, 0, f, 1, msg.length);
            frames.add(f);
            return frames;
        }
        int[] first = new int[8];
        first[0] = 0x10 | msg.length >> 8;
        first[1] = msg.length & 0xFF;
        System.arraycopy(msg, 0, first, 2, 6);
        frames.add(first);
        for (int i = 6, n = 1; i < msg.length; i += 7, n++) {
            int[] f = new int[8];
            f[0] = 0x20 | n & 0xF;
            System.arraycopy(msg, i, f, 1, Math.min(7, msg.length - i));
            frames.add(f);
        }
        return frames;
    }

    /** Bytes in hex, after the CAN id when headers are on (id -1: never). */
    private String line(int id, int[] bytes) {
        StringJoiner j = new StringJoiner(spaces ? " " : "");
        if (headers && id >= 0) {
            j.add(String.format("%03X", id));
        }
        for (int b : bytes) {
            j.add(String.format("%02X", b));
        }
        return j.toString();
    }

    private static int[] twoBytes(int v) {
        return new int[]{v >> 8 & 0xFF, v & 0xFF};
    }

    private int value(String key) {
        return Integer.parseInt(data.getProperty(key).trim());
    }

    private List<String> words(String key) {
        List<String> w = new ArrayList<>();
        for (String s : data.getProperty(key, "").trim().split("\\s+")) {
            if (!s.isEmpty()) {
                w.add(s);
            }
        }
        return w;
    }
}
