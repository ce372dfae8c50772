/*
 * Finds tables on the local network and keeps the static tables list current. onCreate loads
 * previously seen hosts from a log file, and then a background thread does three things in order.
 * It probes the saved server IP over TCP, probes every logged host the same way, and finally
 * listens forever for UDP announcements on port 3395. addresses and ids are parallel lists filled
 * from the log and from new announcements. tables holds one TableInfo per discovered address with
 * its name and last-seen time, and TcpClient.serverIp is set to the first table found while it is
 * still empty.
 */
package com.tormelia.meetingdemo.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.net.FileLogger;
import app.net.TcpClient;
import app.build.model.TableInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UdpServices extends Service {
    public DatagramSocket socket=null;
    public DatagramPacket packet; // 数据包
    /**
     * The UDP port that the announcement listener binds to.
     */
    public int port=3395;

    /**
     * Runs parallel to ids: entry i of each list describes the same host, whether read from the
     * log or added by handleAnnouncement. updateTable relies on this pairing through its index
     * argument.
     */
    public List<String> addresses;
    public List<String> ids;
    /**
     * Static so other classes can read the discovered tables; it is reset to an empty list each
     * time the service is created.
     */
    public static List<TableInfo> tables;
    public static String currentTableName;

    public static int sequenceNumber = 0;

    public FileLogger logWriter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        addresses = new ArrayList<>();
        ids = new ArrayList<>();
        tables = new ArrayList<>();
        // The same path loadLog reads, so hosts appended here are probed the next time the service
        // starts.
        logWriter =new FileLogger(getExternalFilesDir("save").toString()+"/log");
        // Must run before the discovery thread starts, because queryKnownHosts probes the
        // addresses that loadLog fills.
        loadLog();
        // Discovery blocks on sockets, so it runs off the main thread.
        new Thread(this::startDiscovery).start();
    }

    public void startDiscovery(){

        SharedPreferences preferences = getSharedPreferences("ipaddress",MODE_PRIVATE);
        // Empty when no server was saved; in that case only the logged hosts are probed.
        String connectedIp = preferences.getString("ip","");
        if(!connectedIp.equals("")) {
            String connectedId = preferences.getString("id","");

            try {
                List<Byte> revInfo = new ArrayList<>();
                Socket socket = new Socket();
                // Uses a one-second connect timeout. Any failure, including the 500 ms read
                // timeout set below, is logged, and discovery continues with queryKnownHosts.
                socket.connect(new InetSocketAddress(connectedIp, TcpClient.PORT), 1000);
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())),true);
                out.println("{\"phonetest\":\"\"}pqend");
                out.flush();
                socket.setSoTimeout(500);
                InputStream inputStream = socket.getInputStream();
                revInfo.clear();
                int length = 0;
                int index = 0;
                // Reply framing as this loop reads it: the byte at offset 4 is the payload length,
                // offsets 0 to 3 and 5 are skipped, and bytes from offset 6 on are payload.
                // Reading stops at end of stream or once length bytes have been collected. For
                // example, a length byte of 20 stops after offsets 6 to 25. Because the length is
                // one byte, the payload is at most 255 bytes.
                while(true) {
                    int c = inputStream.read();
                    if(c == -1)
                        break;
                    if(index == 4)
                        length = c;
                    else {
                        if(index > 5) {
                            revInfo.add((byte)c);
                        }
                    }
                    if(length != 0 && length == revInfo.size())
                        break;
                    index++;
                }


                byte[] b = new byte[length];
                // A length of zero, from a reply too short to reach offset 4 or a zero length
                // byte, skips parsing.
                if(length != 0){
                    for(int i=0;i<length;i++)
                        b[i] = revInfo.get(i);
                    String res = new String(b);
                    JSONObject search = new JSONObject(res);
                    // The saved server takes its name from tablename and becomes the server IP
                    // directly, without the tableid check that updateTable applies.
                    TableInfo table = new TableInfo(connectedIp, search.getString("tablename"), TcpServices.deviceKey, System.currentTimeMillis());
                    tables.add(table);
                    TcpClient.serverIp = connectedIp;
                }
                socket.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Order matters: the saved server is probed first, then the logged hosts, and receiveUdp
        // returns only if the socket throws.
        queryKnownHosts();
        receiveUdp();

    }

    private void receiveUdp(){

        try {

            while (true) {
                // The socket is bound once and reused for every packet.
                if (socket == null) {
                    socket = new DatagramSocket(port);
                }
                // Announcements longer than 100 bytes are cut to their first 100 bytes.
                byte[] buffer = new byte[100];
                packet = new DatagramPacket(buffer, 0, buffer.length);
                socket.receive(packet);
                String receiveInfo = new String(packet.getData(),0,packet.getLength());

                // Only text that starts with holoboard and is longer than 10 characters is
                // accepted. Fields are separated by semicolons, so holoboard;Lab;abcd gives the
                // name Lab from field 1.
                if(receiveInfo.length() > 10 && receiveInfo.substring(0,9).equals("holoboard")) {
                    List<String> receiveData = new ArrayList<>();
                    String[] data = receiveInfo.split(";");

                    for (String s : data) {
                        receiveData.add(s);
                    }
                    // Skips announcements with fewer than three fields, or with a third field of
                    // three characters or less.
                    if(receiveData.size() < 3 || receiveData.get(2).length() <= 3) {
                        continue;
                    }

                    handleAnnouncement(receiveData);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the sender from the shared packet field, so it must run inside receiveUdp before the
     * next receive overwrites that packet.
     */
    public void handleAnnouncement(List<String> receiveData) {

        int index = 0;
        boolean found = false;

        // Every table with this IP is refreshed, because the loop does not stop at the first
        // match.
        for(int i=0; i < tables.size(); i++){
            // substring(1) drops the slash that InetAddress.toString puts before an address with
            // no host name.
            if(tables.get(i).getIp().equals(packet.getAddress().toString().substring(1))){
                tables.get(i).setLastSeen(System.currentTimeMillis());
                // A rename broadcasts CHANGE_NAME only when the renamed table is the current
                // server.
                if(!tables.get(i).getName().equals(receiveData.get(1))){
                    tables.get(i).setName(receiveData.get(1));
                    if(tables.get(i).getIp().equals(TcpClient.serverIp)) {
                        sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_NAME"));
                    }
                }
                found = true;
            }
        }

        if(!found){
            TableInfo table = new TableInfo(packet.getAddress().toString().substring(1), receiveData.get(1), TcpServices.deviceKey, System.currentTimeMillis());
            tables.add(table);
            // A newly announced table becomes the server only when no server has been chosen yet.
            if(TcpClient.serverIp.equals(""))
                TcpClient.serverIp = packet.getAddress().toString().substring(1);
        }


        // When the sender was never seen, the linear search leaves index equal to
        // addresses.size(), and only then is the sender recorded.
        for (index=0;index<addresses.size();index++){
            if(addresses.get(index).equals(packet.getAddress().toString().substring(1))){
                break;
            }
        }
        // A new host gets the device key as its id and a log line in the form ip;name;key, the
        // format loadLog reads back on the next start.
        if(index==addresses.size()){
            addresses.add(packet.getAddress().toString().substring(1));
            ids.add(TcpServices.deviceKey+"");
            //record a new device in the log
            logWriter.appendLine(packet.getAddress().toString().substring(1)
                    +";"+receiveData.get(1)+";"+TcpServices.deviceKey);
        }
    }


    /**
     * Applies a probe reply to the host at index in addresses and ids. Replies whose tableid is 00
     * or differs from the stored id are ignored. Otherwise the matching table's last-seen time and
     * name are updated, or a new table is added.
     */
    public void updateTable(int index, JSONObject search){
        try {

            // getString throws when tableid is missing, and the catch below only logs it.
            if(search.getString("tableid").equals("00") || !search.getString("tableid").equals(ids.get(index))){
                return;
            }

            boolean found = false;
            for(int i=0; i < tables.size(); i++){
                if(tables.get(i).getIp().equals(addresses.get(index))){
                    tables.get(i).setLastSeen(System.currentTimeMillis());
                    if(!tables.get(i).getName().equals(search.getString("tablename"))) {
                        tables.get(i).setName(search.getString("tablename"));
                        // notify that the name of the current server table changed
                        if (tables.get(i).getIp().equals(TcpClient.serverIp)) {
                            sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_NAME"));
                        }
                    }
                    found = true;
                    // Unlike handleAnnouncement, this loop stops at the first table with the
                    // matching IP.
                    break;
                }
            }

            if(!found){
                // The stored id is parsed as an integer; a non-numeric id throws, and no table is
                // added.
                TableInfo table = new TableInfo(addresses.get(index), search.getString("tablename"), Integer.parseInt(ids.get(index)), System.currentTimeMillis());
                tables.add(table);
                //连接上是服务器
                if(TcpClient.serverIp.equals("")) {
                    TcpClient.serverIp = addresses.get(index);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills addresses and ids from the log, one line per host in the form ip;name;id, taking
     * fields 0 and 2 and ignoring the name.
     */
    public void loadLog(){


        File file = new File(getExternalFilesDir("save").toString()+"/log");

        if(file.exists()){
            try {
                InputStream inputStream=new FileInputStream(file);
                InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
                BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
                String str;

                while ((str=bufferedReader.readLine())!=null){
                    List<String> data=new ArrayList<>();
                    String[] d=str.split(";");

                    for (String s:d ) {
                        data.add(s);
                    }
                    // A line with fewer than three fields throws here and ends loading; the lines
                    // read before it stay loaded.
                    addresses.add(data.get(0));
                    ids.add(data.get(2));

                }
                inputStream.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Probes each logged host with the same request and reply framing as startDiscovery, but with
     * 100 ms connect and read timeouts. Each parsed reply goes to updateTable together with the
     * host's index.
     */
    public void queryKnownHosts(){

        List<Byte> revInfo = new ArrayList<>();

        SharedPreferences preferences = getSharedPreferences("ipaddress",MODE_PRIVATE);
        String connectedIp = preferences.getString("ip","");

        for(int i=0;i<addresses.size();i++) {
            try {
                String ip = addresses.get(i);
                // The saved server was already probed in startDiscovery, so it is skipped here.
                if (ip.equals(connectedIp))
                    continue;
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, TcpClient.PORT), 100);
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())), true);

                out.println("{\"phonetest\":\"\"}pqend");
                out.flush();

                socket.setSoTimeout(100);
                InputStream inputStream = socket.getInputStream();

                revInfo.clear();
                int length = 0;
                int index = 0;
                while (true) {
                    int c = inputStream.read();
                    if (c == -1)
                        break;
                    if (index == 4)
                        length = c;
                    else {
                        if (index > 5) {
                            revInfo.add((byte) c);
                        }
                    }
                    if (length != 0 && length == revInfo.size())
                        break;
                    index++;
                }

                byte[] b = new byte[length];
                if (length != 0) {
                    for (int j = 0; j < length; j++)
                        b[j] = revInfo.get(j);
                    String response = new String(b);
                    JSONObject search = new JSONObject(response);

                    updateTable(i, search);
                }

                socket.close();
            } catch (Exception e) {
                // An unreachable or silent host is only logged, and the loop moves on to the next
                // address.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
