/*
 * A service that keeps a TCP client running and turns each message the server pushes into a UI
 * update and an app broadcast. An AsyncTask creates the client on a background thread and calls
 * connectAndListen. The client's callback publishes each message, which arrives in
 * onProgressUpdate on the main thread. There it is shown in MainActivity.tcpText and matched
 * against the known messages in a fixed order.
 */
package com.tormelia.meetingdemo.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;

import com.tormelia.meetingdemo.MainActivity;

import app.net.TcpClient;
import app.build.model.DeviceState;

public class TcpServices  extends Service {

    public TcpMessageTask messageTask;
    /**
     * Static so other code can reach the client built by the background task; it is null until
     * doInBackground runs.
     */
    public static TcpClient client;
    /**
     * While false, a checkstanding 1 message is ignored.
     */
    public static boolean connected = false;
    public static int deviceKey=789456123;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        messageTask = new TcpMessageTask();
        // doInBackground never reads the argument; execute starts one task each time the service
        // is created.
        messageTask.execute("");
    }

    public class TcpMessageTask extends AsyncTask<String, String, TcpClient> {
        @Override
        public TcpClient doInBackground(String... params) {
            // publishProgress hands each message from the client callback to onProgressUpdate on
            // the main thread.
            client = new TcpClient(s -> {
                //this method calls the onProgressUpdate
                publishProgress(s);
            });
            client.connectAndListen();
            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String receivedMessage = values[0];
            Intent intent;
            MainActivity.tcpText.setText(receivedMessage);
            // Checked first: any message shorter than 5 characters is taken as an id and broadcast
            // as a connect success, so short messages never reach the later cases.
            if(receivedMessage.length() < 5) {
                intent = new Intent();
                intent.putExtra("id",receivedMessage);
                intent.setAction("com.tormelia.meeting.TCP_CONNECT_SUCCESS");
                sendBroadcast(intent);
            }
            else if(receivedMessage.equals("{\"checkstanding\": 1}")) {
                if(!connected){
                    return;
                }
                // Sends the stored device info together with the system Bluetooth name, then
                // broadcasts VIDEO_FINISH.
                DeviceState.sendInfo(DeviceState.loadInfo(getApplicationContext()),
                        Settings.Secure.getString(getContentResolver(),"bluetooth_name"));
                intent = new Intent("com.tormelia.meeting.VIDEO_FINISH");
                sendBroadcast(intent);
            }
            else if(receivedMessage.equals("{\"checkstanding\": 0}")) {
                intent = new Intent("com.tormelia.meeting.REFIND");
                sendBroadcast(intent);
            }
            else if(receivedMessage.equals("tcp connect success")) {
                intent = new Intent("com.tormelia.meeting.CHANGE_SUCCESS");
                sendBroadcast(intent);
            }
            else if(receivedMessage.contains("tosmall")) {
                intent = new Intent("com.tormelia.meeting.TOSMALL");
                sendBroadcast(intent);
            }
            else if(receivedMessage.contains("2_reset")) {
                intent = new Intent("com.tormelia.meeting.RESET");
                sendBroadcast(intent);
            }
        }

    }

}
