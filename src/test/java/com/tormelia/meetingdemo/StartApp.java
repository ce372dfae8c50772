package com.tormelia.meetingdemo;

import com.tormelia.meetingdemo.Services.TcpServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import table.MeetingTable;

/** The README's start: a stand-in table on 127.0.0.1, the app found it and linked. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        MeetingTable table = Phone.table("127.0.0.1", "Demo table");
        MainActivity main = Phone.start().get();
        Phone.await(() -> TcpServices.connected, 20000);
        // A condition that never holds turns await into 1.5 s of plain looper idling, giving the
        // labels time to update.
        Phone.await(() -> false, 1500);
        System.out.println("link:   " + MainActivity.tcpText.getText());
        System.out.println("motion: " + MainActivity.sensorText.getText());
        System.out.println("table:  " + main.tableText.getText());
        table.stop();
    }
}
