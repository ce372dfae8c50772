/*
 * Keeps one TCP link to a table device on a fixed port and turns its framed byte stream into text
 * messages for a listener. connectAndListen loops on a background thread: it waits for serverIp,
 * connects, sends a greeting, then reads frames until the link fails, after which it reports and
 * reconnects. Until the first success it rotates serverIp through UdpServices.tables on each
 * failure. sendMessage and sendRawMessage write through the shared writer on their own threads,
 * each line ending with the pqend marker. disconnect ends the loop by clearing the listener.
 */
package app.net;

import com.tormelia.meetingdemo.MainActivity;
import com.tormelia.meetingdemo.Services.TcpServices;
import com.tormelia.meetingdemo.Services.UdpServices;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.build.model.DeviceState;

/*
* tcp客户端
*
* */
public class TcpClient {

    public String lastMessage;

    /**
     * Static, so it is shared by every client and set by other code; connectAndListen also
     * overwrites it while searching for a reachable table.
     */
    public static String serverIp = "";
    public String serverAddress;
    public static final int PORT = 3392;


    /**
     * Guards the frame-reading loop; it is set back to true before each new connection, so
     * clearing it only ends the current link.
     */
    public boolean running = false;


    public boolean connected = false;

    public PrintWriter writer;



    public interface MessageListener {
        void onMessage(String message);

    }

    public MessageListener listener;

    public  static List<JSONObject> pendingMessages = new ArrayList<JSONObject>();

    public TcpClient(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Index into UdpServices.tables of the table being tried; it starts at 1 and is advanced on
     * each failed first attempt.
     */
    public int currentIndex = 1;
    public boolean firstConnect = true;

    /**
     * Keeps reconnecting in a loop until disconnect is called, so run it on a background thread.
     */
    public void connectAndListen() {
        int d;
        Socket socket;
        List<Byte> recvData = new ArrayList<>();
        running = true;
        byte[] dataBuffer;
        while (listener != null) {
            try {
                // Polls once a second until serverIp is set, so no connection is attempted before
                // a table address is known.
                while (serverIp.equals("")) {
                    Thread.sleep(1000);
                }
                running = true;
                serverAddress = serverIp;
                socket = new Socket();
                // Fails after five seconds if the table does not answer, which sends control to
                // the outer catch and the next table.
                socket.connect(new InetSocketAddress(serverIp, PORT), 5000);
                try {
                    connected = true;
                    // Autoflush is on, so each println is sent without waiting for the buffer to
                    // fill.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    writer.println("{\"phoneup\":\"\"}pqend");
                    writer.flush();
                    if (firstConnect) {
                        MainActivity.tcpText.post(() -> MainActivity.tcpText.setText("tcp connect success"));
                        // If serverIp matches no table entry, currentIndex keeps its last value
                        // and that entry's id becomes deviceKey.
                        for (int i = 0; i < UdpServices.tables.size(); i++) {
                            if (UdpServices.tables.get(i).getIp().equals(serverIp)) {
                                currentIndex = i;
                                break;
                            }
                        }
                        TcpServices.deviceKey = UdpServices.tables.get(currentIndex).getId();
                        // On the first link the listener gets the table index as text, not a
                        // status string; later links report success in words.
                        listener.onMessage(currentIndex + "");
                        firstConnect = false;
                    } else {
                        listener.onMessage("tcp connect success");
                    }
                    InputStream inputStream = socket.getInputStream();

                    while (running) {
                        // 第5个字节为消息长度，第7个字节起为消息内容
                        int index = 0, message_size = 0;

                        // Frames are read one byte at a time; the length is one byte, so a payload
                        // holds at most 255 bytes, e.g. length 3 stops after the bytes at
                        // positions 6, 7 and 8.
                        while ((d = inputStream.read()) != -1) {
                            if (index == 4) {
                                message_size = d;
                            } else if (index > 5) {
                                recvData.add((byte) d);
                            }
                            if (message_size != 0 && message_size == recvData.size()) {
                                break;
                            }
                            index++;
                        }
                        // End of stream: the table closed the link, which is reported and reopened.
                        if (d == -1) {
                            throw new EOFException();
                        }
                        dataBuffer = new byte[message_size];
                        if (message_size != 0) {
                            for (int i = 0; i < message_size; i++) {
                                dataBuffer[i] = recvData.get(i);
                            }
                            lastMessage = new String(dataBuffer);

                            // This probe message closes the link and leaves the read loop while
                            // running stays true, so the outer loop connects again at once.
                            if (lastMessage.equals("{\"test\": \"test\"}")) {
                                socket.close();
                                inputStream.close();
                                recvData.clear();
                                break;
                            }
                            else if (lastMessage != null && listener != null) {
                                listener.onMessage(lastMessage);
                            }
                            // Cleared after each message so the next frame's size check counts
                            // from zero.
                            recvData.clear();
                        }
                    }


                } catch (Exception e) {
                    if (listener != null) {
                        listener.onMessage("tcp disconnect");
                    }
                    e.printStackTrace();
                    // Closing the socket and clearing running here lets the outer loop open a
                    // fresh link, since the listener is still set.
                    socket.close();
                    running = false;
                }


            } catch (Exception e) {
                // Before the first success each failure moves to the next table, wrapping at the
                // end: with 3 tables and index 2, the index becomes 0.
                if (firstConnect) {
                    currentIndex++;
                    if (currentIndex >= UdpServices.tables.size()) {
                        currentIndex = 0;
                    }
                    if (UdpServices.tables.size() > 0) {
                        serverIp = UdpServices.tables.get(currentIndex).getIp();
                    }
                } else if (listener != null) {
                    listener.onMessage("tcp disconnect");
                }
                DeviceState.log(e);

                e.printStackTrace();
                // A table that refuses is tried again a second later, not at once.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    DeviceState.log(ie);
                }
            }

        }
    }

    /**
     * Wraps msg as phone.message with msgType 1 and the given msgId, addressed by sendToId to
     * TcpServices.deviceKey, and sends it as one line with the pqend marker.
     */
    public void sendMessage(JSONObject msg, int msgId) {
        Runnable runnable = () -> {
            // Checked on the sending thread, so a message is silently dropped if no link is open
            // or disconnect ran first.
            if (writer != null) {

                JSONObject root = new JSONObject();
                JSONObject phone = new JSONObject();
                JSONObject message = new JSONObject();
                try {
                    message.put("msgType", 1);
                    message.put("msgId", msgId);
                    message.put("msg", msg);
                    phone.put("sendToId", TcpServices.deviceKey);
                    phone.put("message", message);
                    root.put("phone", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                writer.println(root.toString() + "pqend");
                writer.flush();
            }

        };
        // Each call sends on a new thread so callers on the UI thread do not block on the socket;
        // separate threads set no order between two calls.
        Thread thread = new Thread(runnable);
        thread.start();


    }

    public void disconnect() {
        // Closing the writer closes the socket, so the current read fails and, with no listener
        // left, connectAndListen returns.
        running = false;
        if (writer != null) {
            writer.flush();
            writer.close();
        }
        listener = null;
        // With the writer cleared, send threads started after this point skip sending.
        writer = null;
        lastMessage = null;
    }

    /**
     * Sends msg unchanged apart from the pqend marker, with no JSON envelope, on its own thread.
     */
    public void sendRawMessage(String msg) {
        Runnable runnable = () -> {
            if (writer != null) {
                writer.println(msg + "pqend");
                writer.flush();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
}
