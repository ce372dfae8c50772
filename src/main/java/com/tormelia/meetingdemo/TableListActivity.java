/*
 * Lists the tables held in UdpServices.tables so the user can pick which server to talk to, or
 * type an address by hand. bindViews builds one TableItem per table in table order and marks as
 * selected each one whose IP equals TcpClient.serverIp. A background thread rebuilds the list the
 * same way every three seconds until the user taps an entry. Connecting copies the chosen table's
 * IP and id into TcpClient and TcpServices, saves them in the ipaddress preferences and broadcasts
 * CHANGE_CONNECT. Manual input instead saves the typed IP with a fixed id and broadcasts
 * USER_INPUT.
 */
package com.tormelia.meetingdemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormelia.meetingdemo.Services.SensorServices;
import com.tormelia.meetingdemo.Services.TcpServices;
import com.tormelia.meetingdemo.Services.UdpServices;

import app.ui.adapter.TableInfoAdapter;
import app.build.model.TableInfo;
import app.build.model.TableItem;
import app.net.FileLogger;
import app.net.TcpClient;

import java.util.ArrayList;
import java.util.List;

public class TableListActivity extends AppCompatActivity {




    //variable
    public ListView tableListView;
    public RelativeLayout inputLayout;
    public List<TableItem> tableItems;
    public ImageView refreshButton,connectButton;
    public TableInfoAdapter tableAdapter;
    public int refreshRotation=1;
    /**
     * running is cleared in onDestroy to end the refresh loop. userSelected is set by the first
     * tap and stops automatic refreshes for the rest of this screen's life.
     */
    public boolean running = true,userSelected = false;
    public Thread refreshThread;
    /**
     * Set when onCreate consumed SensorServices.showResult; CloseList sets that flag back.
     */
    public boolean sensorRestart=false;
    public TextView titleText,ipText,nameText;

    //click event
    public void UserInput(View view){
        // The typed IP replaces the server address before anything is sent or saved.
        TcpClient.serverIp = ipText.getText().toString();
        TcpServices.client.sendRawMessage("{\"keytest\":\"\"}pqend");
        //save ip to preference and context which will be used in main activity
        SharedPreferences preferences = getSharedPreferences("ipaddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("name",nameText.getText().toString());
        edit.putString("ip",TcpClient.serverIp);
        // A hand-entered table has no discovered id, so the fixed number 789456123 is stored here
        // and also used for the TableInfo and the log line.
        edit.putString("id",""+789456123);
        // commit() writes synchronously, so the values are stored before the broadcast and
        // finish().
        edit.commit();
        TableInfo temp = new TableInfo(TcpClient.serverIp,nameText.getText().toString(),
                789456123,System.currentTimeMillis());

        FileLogger logger = new FileLogger(getExternalFilesDir("save").toString()+"/log");
        logger.appendLine(TcpClient.serverIp+";"+nameText.getText().toString()+";"+789456123);
        // The new entry joins the shared table list, stamped with the current time.
        UdpServices.tables.add(temp);

        Intent intent =new Intent();
        intent.setAction("com.tormelia.meeting.USER_INPUT");
        sendBroadcast(intent);
        finish();
    }
    public void ShowInput(View view){
        inputLayout.setVisibility(View.VISIBLE);
    }
    public void CloseInput(View view){
        inputLayout.setVisibility(View.GONE);
    }
    /**
     * Index i is used for both tableItems and UdpServices.tables. This holds because bindViews and
     * refreshTable build tableItems one for one in table order. With an empty list, or with no
     * table selected, nothing is changed and the screen just closes.
     */
    public void ConnectServer(View view){
        if(tableItems.size()>0){
            int i=0;
            while(i<tableItems.size()){
                if(tableItems.get(i).isSelected()){
                    break;
                }
                i++;
            }
            if(i==tableItems.size()){
                finish();
                return;
            }
            // The chosen row's IP becomes the server address, and the table at the same index
            // supplies the device key.
            TcpClient.serverIp = tableItems.get(i).getIp();
            String name = tableItems.get(i).getName();
            TcpServices.client.sendRawMessage("{\"keytest\":\"\"}pqend");
            UdpServices.sequenceNumber = i;
            TcpServices.deviceKey = UdpServices.tables.get(i).getId();
            //save ip to preference and context which will be used in main activity
            SharedPreferences preferences = getSharedPreferences("ipaddress", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("name",name);
            edit.putString("ip", TcpClient.serverIp);
            edit.putString("id",""+ TcpServices.deviceKey);
            edit.commit();
            Intent intent = new Intent();
            // The broadcast carries the list index, not the device key.
            intent.putExtra("id", i);
            intent.setAction("com.tormelia.meeting.CHANGE_CONNECT");
            sendBroadcast(intent);
        }
        finish();
    }
    public void CloseList(View view){
        if(sensorRestart){
            SensorServices.showResult = true;
        }
        TcpServices.connected = true;
        finish();
    }
    public void ListRefresh(View view){
        // rotation() takes an absolute angle, so successive taps target 360, 720 and so on, 600 ms
        // each. The list is rebuilt at once, and a tapped selection is replaced by the IP match.
        refreshButton.animate().rotation(360*refreshRotation).setDuration(600).setInterpolator(new LinearInterpolator());
        refreshRotation++;
        refreshTable();
    }
    public void bindViews(){
        for(int i =0;i<UdpServices.tables.size();i++){
            TableItem temp=null;
            // Rows whose IP equals the current server start selected. If several rows share that
            // IP, each is marked, and ConnectServer takes the first.
            if(TcpClient.serverIp.equals(UdpServices.tables.get(i).getIp())){
                temp = new TableItem(true,UdpServices.tables.get(i).getName(),UdpServices.tables.get(i).getIp());
            }else{
                temp = new TableItem(false,UdpServices.tables.get(i).getName(),UdpServices.tables.get(i).getIp());
            }
            tableItems.add(temp);
        }
        tableAdapter= new TableInfoAdapter(TableListActivity.this,R.layout.item_tablelist,tableItems);
        //set list view adapter
        tableListView.setAdapter(tableAdapter);
        tableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TableListActivity.this.onTableSelected(parent,view,position,id);
            }
        });

    }
    /*
    listview的点击回调函数
     */
    public void onTableSelected(AdapterView<?> parent, View view, int position, long id) {
        userSelected = true;
        if(position<tableItems.size()){
            for (int i =0;i<tableItems.size();i++){
                tableItems.get(i).setSelected(false);
            }
            tableItems.get(position).setSelected(true);
            tableAdapter.notifyDataSetChanged();
        }
    }
    public void refreshTable(){
        // Clears and rebuilds in place so the adapter keeps the same list object. It has to run on
        // the UI thread, so the refresh thread posts it with runOnUiThread.
        tableItems.clear();
        for(int i =0;i<UdpServices.tables.size();i++){
            TableItem temp=null;
            if(TcpClient.serverIp.equals(UdpServices.tables.get(i).getIp())){
                temp = new TableItem(true,UdpServices.tables.get(i).getName(),UdpServices.tables.get(i).getIp());
            }else{
                temp = new TableItem(false,UdpServices.tables.get(i).getName(),UdpServices.tables.get(i).getIp());
            }
            tableItems.add(temp);
        }
        tableAdapter.notifyDataSetChanged();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_list);
        if(SensorServices.showResult){
            sensorRestart=true;
            SensorServices.showResult=false;
        }
        tableListView = findViewById(R.id.listv_table);
        tableItems = new ArrayList<TableItem>();
        refreshButton = findViewById(R.id.img_refrest);
        titleText = findViewById(R.id.title);
        ipText = findViewById(R.id.text_ip);
        nameText = findViewById(R.id.text_name);
        inputLayout = findViewById(R.id.layout_input);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // 主动提高亮度
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.screenBrightness=1;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
        {
            // 显示区避让 API 28 以上才可以用
            WindowManager.LayoutParams params=getWindow().getAttributes();
            params.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        bindViews();
        // The address field accepts only digits and dots.
        ipText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ipText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        // In English mode the title and connect image are swapped, and the button size is set in
        // raw pixels.
        if(MainActivity.useEnglish){
            connectButton = findViewById(R.id.connect);
            ViewGroup.LayoutParams viewParams = connectButton.getLayoutParams();
            viewParams.width=688;
            viewParams.height=302;
            connectButton.setLayoutParams(viewParams);
            titleText.setText("Table List");
            connectButton.setImageResource(R.drawable.ic_connect_eu);
        }
        //refresh table information every 3 seconds until the user selects one
        refreshThread = new Thread(() -> {
            try {
                // running is checked once per cycle, after the refresh, so the thread ends up to
                // three seconds after onDestroy; an interrupt ends it at once.
                while(running){
                    Thread.sleep(3000);
                    if(!userSelected)
                        runOnUiThread(() -> {
                            refreshTable();
                        });

                }
            }catch (InterruptedException ie){
                ie.printStackTrace();
            }
        });
        refreshThread.start();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        running=false;
    }
}
