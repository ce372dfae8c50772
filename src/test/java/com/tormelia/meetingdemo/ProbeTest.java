/*
 * Checks that on launch the app probes both the table saved in shared preferences and the table in
 * its log file. Each table must receive a phonetest message, and UdpServices.tables must list the
 * saved table before the logged one. The link must also go to the saved table's address, and that
 * table must receive phoneup.
 */
package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tormelia.meetingdemo.Services.UdpServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.FileLogger;
import app.net.TcpClient;
import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void savedAndLoggedTablesAreProbedOnStart() throws Exception {
        MeetingTable saved = Phone.table("127.0.0.2", "Saved");
        MeetingTable logged = Phone.table("127.0.0.1", "Logged");
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the "ipaddress" preferences before the app starts so start-up can read them.
        // commit writes synchronously.
        app.getSharedPreferences("ipaddress", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.2").putString("id", "789456123").commit();
        // Log lines take the form ip;name;id, the same format TableListRulesTest expects after a
        // manual entry.
        new FileLogger(app.getExternalFilesDir("save") + "/log").appendLine("127.0.0.1;Logged;789456123");
        Phone.start();
        assertNotNull(Phone.heard(saved, "{\"phonetest\":\"\"}", 5000));
        assertNotNull(Phone.heard(logged, "{\"phonetest\":\"\"}", 5000));
        assertTrue(Phone.await(() -> UdpServices.tables.size() == 2, 5000));
        assertEquals("Saved", UdpServices.tables.get(0).getName());
        assertEquals("Logged", UdpServices.tables.get(1).getName());
        assertEquals("127.0.0.2", TcpClient.serverIp);
        assertNotNull(Phone.heard(saved, "{\"phoneup\":\"\"}", 5000));
    }
}
