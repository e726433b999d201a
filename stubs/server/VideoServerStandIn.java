/*
 * Stand-in for the video server that the app talks to: its HTTP API (version, status, mobile
 * devices, licence-plate recognition actions, as ServerManager calls them) and its DFP stream port
 * (device login and media/device-data packets, as EvtelixStreamTransport and LWStreamTransport
 * speak it). Written from the app's own callers; it is not the real server.
 *
 * java stubs/server/VideoServerStandIn.java --http-port 8601 --stream-port 8602 \
 *     --device cam1:secret --description "Front gate" [--inactive] [--device ...] \
 *     [--lpr Gate1=cam1,cam2] [--plate ABC123] [--version 7.2.1] [--lw] [--echo-audio]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

public class VideoServerStandIn {

    // the salts of EvtelixStreamTransport.AuthHelper and LWStreamTransport.AuthHelper, as they are
    private static final String SALT = "DEVICE_PASSWORD_SALT_PLACEHOLDER";
    private static final String LW_SALT = "LW_APP_KEY_PLACEHOLDER";
    private static final int DFP_ID = 0xD15130CA;
    private static final String BOUNDARY = "evtelixboundary";

    static class Device {
        String name, password, description = "";
        boolean active = true;
    }

    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Map<String, List<String>> lprConfigurations = new LinkedHashMap<>(); // name -> assigned devices
    static final Set<String> plates = new LinkedHashSet<>();
    static final List<byte[]> records = new ArrayList<>(); // record number = index + 1
    static int[] version = {7, 2, 1};
    static boolean lw, echoAudio;
    static int httpPort = 8601, streamPort = 8602;

    public static void main(String[] args) throws Exception {
        Device last = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--http-port": httpPort = Integer.parseInt(args[++i]); break;
                case "--stream-port": streamPort = Integer.parseInt(args[++i]); break;
                case "--device": {
                    last = new Device();
                    String[] np = args[++i].split(":", 2);
                    last.name = np[0];
                    last.password = np.length > 1 ? np[1] : null;
                    devices.put(last.name, last);
                    break;
                }
                case "--description": last.description = args[++i]; break;
                case "--inactive": last.active = false; break;
                case "--lpr": {
                    String[] nd = args[++i].split("=", 2);
                    lprConfigurations.put(nd[0], nd.length > 1 ? Arrays.asList(nd[1].split(",")) : List.of());
                    break;
                }
                case "--plate": plates.add(args[++i]); break;
                case "--version": version = Arrays.stream(args[++i].split("\\.")).mapToInt(Integer::parseInt).toArray(); break;
                case "--lw": lw = true; break;
                case "--echo-audio": echoAudio = true; break;
                default: throw new IllegalArgumentException("Unknown option " + a);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket streamSocket = new ServerSocket(streamPort, 50, loopback);
        streamPort = streamSocket.getLocalPort();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpPort = http.getAddress().getPort();
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                log("http error " + e);
            } finally {
                ex.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("video server stand-in: http 127.0.0.1:" + httpPort + ", stream 127.0.0.1:" + streamPort
                + ", version " + version[0] + "." + version[1] + "." + version[2] + ", devices " + devices.keySet()
                + ", lpr " + lprConfigurations + ", plates " + plates + (lw ? ", lw login" : "") + (echoAudio ? ", echo audio" : ""));
        while (true) {
            Socket s = streamSocket.accept();
            new Thread(() -> serveStream(s)).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
    }

    // ---- HTTP API ----

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getQuery(); // unquoted as Address.toUri quotes it
        if (query != null) for (String p : query.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String cfg = q.get("LPRConfiguration"), camera = q.get("MobileCamera");
        StringBuilder a = new StringBuilder();
        int status = 200;
        switch (path) {
            case "/Server/GetInfo":
                kv(a, "VERSION_MAJOR", version[0]); kv(a, "VERSION_MINOR", version[1]); kv(a, "VERSION_RELEASE", version[2]);
                break;
            case "/Network/GetStatus":
                kv(a, "ADMIN_SERVER_ACTIVE", true); kv(a, "HTTP_SERVER_PORT", httpPort); kv(a, "STREAM_SERVER_PORT", streamPort);
                break;
            case "/MobileDevices/GetDevices": {
                kv(a, "COUNT", devices.size());
                int i = 1;
                for (Device d : devices.values()) {
                    kv(a, i + "_DEVICE_NAME", d.name); kv(a, i + "_DEVICE_DESCRIPTION", d.description); kv(a, i + "_DEVICE_ACTIVE", d.active);
                    i++;
                }
                break;
            }
            case "/Interface/LPR/GetLPRConfigurations": {
                ok(a); kv(a, "COUNT", lprConfigurations.size());
                int i = 1;
                for (String name : lprConfigurations.keySet()) kv(a, "LPRCONFIGURATION_" + i++ + "_NAME", name);
                break;
            }
            case "/Interface/LPR/QueryPlate":
                if (unknownConfiguration(a, cfg)) break;
                String plate = q.getOrDefault("LicensePlate", "");
                ok(a); kv(a, "LPRCONFIGURATION", cfg); kv(a, "LICENSE_PLATE", plate); kv(a, "FOUND", plates.contains(plate));
                break;
            case "/Interface/LPR/ExternalSensorControl": {
                if (unknownConfiguration(a, cfg)) break;
                String action = q.get("Action");
                if (!"Start".equals(action) && !"Stop".equals(action)) { error(a, 4, "Unknown action " + action); break; }
                ok(a); kv(a, "LPRCONFIGURATION", cfg); kv(a, "RECOGNITION", action.equals("Start") ? "STARTED" : "STOPPED");
                break;
            }
            case "/Interface/LPR/Mobile/GetAssignedLPRConfiguration": {
                if (unknownDevice(a, camera)) break;
                String assigned = null;
                for (Map.Entry<String, List<String>> e : lprConfigurations.entrySet())
                    if (assigned == null && e.getValue().contains(camera)) assigned = e.getKey();
                ok(a); kv(a, "FOUND", assigned != null);
                if (assigned != null) kv(a, "LPRCONFIGURATION", assigned);
                break;
            }
            case "/Interface/LPR/Mobile/ValidateSettings":
                if (unknownDevice(a, camera) || unknownConfiguration(a, cfg)) break;
                ok(a); kv(a, "VALID", lprConfigurations.get(cfg).contains(camera));
                break;
            case "/Interface/LPR/ProcessImage": {
                if (body.length == 0) { error(a, 4, "No image in the request body"); break; }
                int number;
                synchronized (records) {
                    records.add(body);
                    number = records.size();
                    records.notifyAll();
                }
                ok(a); kv(a, "RECORD_NUMBER", number); kv(a, "IMAGE_SIZE", body.length);
                break;
            }
            case "/Interface/LPR/GetRecordImage": {
                byte[] image = record(q.get("RecordNumber"));
                if (image == null) { error(a, 3, "Unknown record " + q.get("RecordNumber")); break; }
                log("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> image " + image.length + " bytes");
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, image.length);
                ex.getResponseBody().write(image);
                return;
            }
            case "/Interface/LPR/MonitorEvents":
                monitor(ex, q, a);
                if (a.length() == 0) return;
                break;
            default:
                status = 404;
                error(a, 4, "Unknown action " + path);
        }
        log("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + (body.length > 0 ? " (" + body.length + " bytes)" : "")
                + " -> " + status + " " + a.toString().trim().replace("\r\n", " "));
        byte[] bytes = a.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static void kv(StringBuilder a, String key, Object value) {
        a.append(key).append('=').append(value instanceof Boolean ? value.toString().toUpperCase() : value).append("\r\n");
    }

    static void ok(StringBuilder a) {
        kv(a, "RESPONSE_CODE", 0);
    }

    static void error(StringBuilder a, int code, String message) {
        kv(a, "RESPONSE_CODE", code); kv(a, "RESPONSE_MESSAGE", message);
    }

    static boolean unknownDevice(StringBuilder a, String name) {
        if (devices.containsKey(name)) return false;
        error(a, 1, "Unknown mobile camera " + name);
        return true;
    }

    static boolean unknownConfiguration(StringBuilder a, String name) {
        if (lprConfigurations.containsKey(name)) return false;
        error(a, 2, "Unknown LPR configuration " + name);
        return true;
    }

    static byte[] record(String number) {
        synchronized (records) {
            try {
                return records.get(Integer.parseInt(number) - 1);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * One multipart part per record (uploaded before or while monitoring); the stream ends when no
     * new record came for KeepAliveInterval seconds. A part's Content-Length counts its text exactly,
     * which is what HttpUtils.readTextBoundary compares before handing the part on.
     */
    static void monitor(HttpExchange ex, Map<String, String> q, StringBuilder a) throws Exception {
        String names = q.getOrDefault("LPRConfigurations", "");
        for (String name : names.split(",")) if (unknownConfiguration(a, name)) return;
        long keepAliveMs = 1000L * Integer.parseInt(q.getOrDefault("KeepAliveInterval", "0"));
        log("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200 multipart");
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        int sent = 0;
        while (true) {
            byte[] image;
            synchronized (records) {
                if (sent == records.size()) records.wait(Math.max(1, keepAliveMs));
                if (sent == records.size()) break;
                image = records.get(sent++);
            }
            String part = "RECORD_NUMBER=" + sent + "\r\nLPRCONFIGURATIONS=" + names + "\r\nIMAGE_SIZE=" + image.length + "\r\n";
            out.write(("--" + BOUNDARY + "\r\nContent-Type: text/plain\r\nContent-Length: " + part.length() + "\r\n\r\n" + part)
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            log("monitor " + names + ": record " + sent);
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        log("monitor " + names + ": ended after " + sent + " records");
    }

    // ---- DFP stream port ----

    static void serveStream(Socket socket) {
        String who = "stream " + socket.getPort();
        Map<String, Integer> counts = new TreeMap<>();
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] challenge = new byte[16];
            if (lw) {
                new SecureRandom().nextBytes(challenge);
                out.write(ByteBuffer.allocate(59).putInt(DFP_ID).putInt(59).put((byte) 1).put((byte) 2)
                        .put((byte) 32).put(new byte[32]).put(challenge).array());
                log(who + ": lw challenge sent");
            }
            byte[] login = readPacket(in, 2);
            int nameLength = Math.min(login[0] & 0xFF, 32);
            String name = new String(login, 1, nameLength, StandardCharsets.US_ASCII).replace("\0", "");
            byte[] digest = Arrays.copyOfRange(login, 33, 49);
            Device device = devices.get(name);
            int code;
            if (lw) code = Arrays.equals(digest, lwAnswer(challenge)) ? 0 : 2;
            else code = device == null ? 1 : Arrays.equals(digest, digest(device.password)) ? 0 : 2;
            out.write(ByteBuffer.allocate(11).putInt(DFP_ID).putInt(11).put((byte) 1).put((byte) 0).put((byte) code).array());
            log(who + ": login '" + name + "' -> " + (code == 0 ? "0 ok" : code == 1 ? "1 device not found" : "2 invalid password"));
            if (code != 0) return;
            who = "stream " + (lw ? "lw" : name);
            while (true) {
                byte[] header = new byte[10];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                int id = h.getInt(), size = h.getInt(), type = header[9];
                if (id != DFP_ID || size < 10) throw new IOException("not a DFP header: " + hex(header));
                byte[] body = in.readNBytes(size - 10);
                if (body.length < size - 10) break;
                String kind;
                if (type == 3) {
                    kind = "device-data";
                    log(who + ": device-data " + body.length + " bytes " + new String(body, StandardCharsets.US_ASCII));
                } else if (type == 1) {
                    ByteBuffer b = ByteBuffer.wrap(body, 33, 7);
                    int media = b.get(), frameType = b.getShort(), frameSize = b.getInt();
                    kind = media == 2 ? "audio" : media == 1 ? "video" : "media-" + media;
                    int n = counts.merge(kind, 1, Integer::sum);
                    log(who + ": " + kind + " #" + n + " frame type " + frameType + ", frame " + frameSize + " bytes, packet " + size + " bytes");
                    if (media == 2 && echoAudio) {
                        out.write(header);
                        out.write(body);
                    }
                    continue;
                } else {
                    kind = "type-" + type;
                    log(who + ": message type " + type + ", " + size + " bytes");
                }
                counts.merge(kind, 1, Integer::sum);
            }
        } catch (EOFException e) {
            // the device closed
        } catch (Exception e) {
            log(who + ": " + e);
        }
        log(who + ": closed, packets " + counts);
    }

    /** Reads a whole DFP packet of the given message type and returns what follows its 10-byte header. */
    static byte[] readPacket(DataInputStream in, int type) throws IOException {
        byte[] header = new byte[10];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header);
        if (h.getInt() != DFP_ID || header[9] != type) throw new IOException("expected DFP message type " + type + ": " + hex(header));
        byte[] body = new byte[h.getInt() - 10];
        in.readFully(body);
        return body;
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** What EvtelixStreamTransport.AuthHelper sends: MD5 of salt + password, 16 zero bytes for none. */
    static byte[] digest(String password) throws Exception {
        return password == null ? new byte[16] : md5(SALT + password);
    }

    /** What LWStreamTransport.AuthHelper answers to a challenge. */
    static byte[] lwAnswer(byte[] challenge) throws Exception {
        HexFormat hex = HexFormat.of().withUpperCase();
        return md5(hex.formatHex(md5(hex.formatHex(challenge))) + hex.formatHex(md5(LW_SALT)));
    }
}
