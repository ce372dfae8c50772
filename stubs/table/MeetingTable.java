/*
 * Stand-in for a meeting table, the device the app links to; none is here. It speaks the table's
 * side of the protocol as the app uses it, over a folder of real files:
 * UDP announcements "holoboard;NAME;ID" to port 3395 of this machine, the TCP link on 3392, the
 * file server (lists, uploads, deletes) on 3391 and the files themselves on 3393.
 */
package table;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MeetingTable {
    public final String ip;
    public volatile String name;
    public final String id;
    public final File root;
    /** Every message a phone sent, without its "pqend". */
    public final List<String> received = new ArrayList<>();
    public final List<Socket> phones = new ArrayList<>();
    private volatile boolean running = true;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private HttpServer fileServer;
    private HttpServer files;

    public MeetingTable(String ip, String name, String id, File root) {
        this.ip = ip;
        this.name = name;
        this.id = id;
        this.root = root;
    }

    public MeetingTable start() throws IOException {
        InetAddress address = InetAddress.getByName(ip);
        udp = new DatagramSocket(0, address);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, 3392));
        fileServer = HttpServer.create(new InetSocketAddress(address, 3391), 0);
        fileServer.createContext("/fileServer/", this::serveFileApi);
        fileServer.start();
        files = HttpServer.create(new InetSocketAddress(address, 3393), 0);
        files.createContext("/", this::serveFile);
        files.start();
        new Thread(this::announce).start();
        new Thread(this::accept).start();
        return this;
    }

    public void stop() throws IOException {
        running = false;
        udp.close();
        tcp.close();
        synchronized (phones) {
            for (Socket phone : phones) {
                phone.close();
            }
        }
        fileServer.stop(0);
        files.stop(0);
    }

    private void announce() {
        byte[] text;
        while (running) {
            try {
                text = ("holoboard;" + name + ";" + id).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), 3395));
                Thread.sleep(300);
            } catch (Exception e) {
                return;
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket phone = tcp.accept();
                synchronized (phones) {
                    phones.add(phone);
                }
                new Thread(() -> listen(phone)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void listen(Socket phone) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String message = line.replaceAll("(pqend)+$", "");
                if (message.equals("{\"phonetest\":\"\"}")) {
                    write(phone, "{\"tablename\": " + JSONObject.quote(name) + ", \"tableid\": \"" + id + "\"}");
                } else if (message.equals("{\"keytest\":\"\"}")) {
                    write(phone, "{\"test\": \"test\"}");
                }
                synchronized (received) {
                    received.add(message);
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
        synchronized (phones) {
            phones.remove(phone);
        }
    }

    /** Sends text to every linked phone in the table's frame: 4 bytes, length, 1 byte, payload. */
    public void send(String text) throws IOException {
        synchronized (phones) {
            for (Socket phone : phones) {
                write(phone, text);
            }
        }
    }

    private static void write(Socket phone, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payload.length + 6];
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        synchronized (phone) {
            phone.getOutputStream().write(frame);
            phone.getOutputStream().flush();
        }
    }

    /** Takes the first received message that contains part out of the list; null if none. */
    public String take(String part) {
        synchronized (received) {
            for (String message : received) {
                if (message.contains(part)) {
                    received.remove(message);
                    return message;
                }
            }
            return null;
        }
    }

    private void serveFileApi(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/fileServer/".length());
        String answer;
        try {
            if (call.startsWith("getPicList_")) {
                answer = list(call.substring("getPicList_".length()));
            } else if (call.startsWith("uploadFile_")) {
                answer = upload(call.substring("uploadFile_".length()), exchange);
            } else if (call.startsWith("delFile_")) {
                answer = delete(call.substring("delFile_".length()), exchange);
            } else {
                reply(exchange, 404, "{}".getBytes());
                return;
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** KEY gives the table's own files, KEY_PHONE_images or KEY_PHONE_ppt a phone's folder. */
    private String list(String key) throws Exception {
        int cut = key.indexOf('_');
        String tableKey = cut < 0 ? key : key.substring(0, cut);
        String folder = cut < 0 ? "" : key.substring(cut + 1) + "/";
        File[] found = new File(new File(root, tableKey), folder).listFiles(File::isFile);
        if (found == null) {
            return "{\"result\": \"path not exists\"}";
        }
        Arrays.sort(found);
        JSONObject list = new JSONObject();
        for (int i = 0; i < found.length; i++) {
            list.put("" + i, new JSONObject().put("name", folder + found[i].getName()));
        }
        return list.toString();
    }

    private String upload(String key, HttpExchange exchange) throws IOException {
        int cut = key.indexOf('_');
        File folder = new File(new File(root, key.substring(0, cut)), key.substring(cut + 1));
        folder.mkdirs();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int count = 0;
        for (String part : body.split("\r\n" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String fileName = part.substring(nameAt + 10, part.indexOf('"', nameAt + 10));
            byte[] data = part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            Files.write(new File(folder, new File(fileName).getName()).toPath(), data);
            count++;
        }
        return "{\"result\": \"" + count + " uploaded\"}";
    }

    private String delete(String key, HttpExchange exchange) throws Exception {
        JSONObject paths = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int count = 0;
        for (Iterator<String> keys = paths.keys(); keys.hasNext(); ) {
            if (new File(new File(root, key), paths.getString(keys.next())).delete()) {
                count++;
            }
        }
        return "{\"result\": \"" + count + " deleted\"}";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs a table on its own: FOLDER [IP] [NAME] [ID]. */
    public static void main(String[] args) throws IOException {
        new MeetingTable(args.length > 1 ? args[1] : "127.0.0.1", args.length > 2 ? args[2] : "Table",
                args.length > 3 ? args[3] : "789456123", new File(args[0])).start();
    }
}
