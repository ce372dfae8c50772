/*
 * Start screen that launches the UDP, TCP and sensor services and keeps the status views in static
 * fields. It also listens for link broadcasts. A connect or change success marks the link
 * connected, turns sensor results on and refreshes the table name; a finished video opens the
 * picture remote; every other registered action only refreshes the name. The name is found by
 * matching TcpClient.serverIp against the tables discovered in UdpServices.tables.
 */
package com.tormelia.meetingdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tormelia.meetingdemo.Services.SensorServices;
import com.tormelia.meetingdemo.Services.TcpServices;
import com.tormelia.meetingdemo.Services.UdpServices;

import app.build.model.TableInfo;
import app.net.TcpClient;

import java.util.Locale;

/**
 * The app's start: starts the three services, shows the link state, the motion state and the
 * current table, and leads to the table list.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static and public, so these are reachable without the activity instance; they stay null
     * until onCreate runs.
     */
    public static TextView tcpText;
    public static TextView sensorText;
    public static int phoneCode;
    /**
     * Recomputed in onCreate.
     */
    public static boolean useEnglish = true;
    public TextView tableText;

    /**
     * Opens TableListActivity. The View argument matches the signature of a layout click handler.
     */
    public void ShowTables(View view) {
        startActivity(new Intent(this, TableListActivity.class));
    }

    /**
     * Shows the name of the table whose address is the current serverIp.
     */
    public void showTableName() {
        // The scan has no break, so if two tables share the address the last one wins. With no
        // match, the text is left unchanged.
        for (TableInfo table : UdpServices.tables) {
            if (table.getIp().equals(TcpClient.serverIp)) {
                tableText.setText(table.getName());
            }
        }
    }

    public BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CHANGE_CONNECT, USER_INPUT and CHANGE_NAME all fall through to the default branch.
            switch (intent.getAction()) {
                case "com.tormelia.meeting.TCP_CONNECT_SUCCESS":
                case "com.tormelia.meeting.CHANGE_SUCCESS":
                    // Both successes share this branch, so relinking after a table change counts
                    // the same as the first connect.
                    TcpServices.connected = true;
                    SensorServices.showResult = true;
                    showTableName();
                    break;
                case "com.tormelia.meeting.VIDEO_FINISH":
                    startActivity(new Intent(MainActivity.this, ImageListActivity.class));
                    break;
                default:
                    showTableName();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tcpText = findViewById(R.id.text_tcp);
        sensorText = findViewById(R.id.text_sensor);
        tableText = findViewById(R.id.text_table);
        // For example, a zh-CN locale gives false and an en-US locale gives true.
        useEnglish = !Locale.getDefault().getLanguage().equals("zh");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tormelia.meeting.TCP_CONNECT_SUCCESS");
        filter.addAction("com.tormelia.meeting.CHANGE_SUCCESS");
        filter.addAction("com.tormelia.meeting.CHANGE_CONNECT");
        filter.addAction("com.tormelia.meeting.USER_INPUT");
        filter.addAction("com.tormelia.MagicTable.CHANGE_NAME");
        filter.addAction("com.tormelia.meeting.VIDEO_FINISH");
        // Registered as not exported, so only broadcasts sent from within the app reach the
        // receiver.
        ContextCompat.registerReceiver(this, linkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // MainActivityTest checks this start order: UDP, then TCP, then sensor.
        startService(new Intent(this, UdpServices.class));
        startService(new Intent(this, TcpServices.class));
        startService(new Intent(this, SensorServices.class));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(linkReceiver);
        super.onDestroy();
    }
}
