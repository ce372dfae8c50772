/*
 * Tests of the TCP link to a table. The first checks that the phone announces itself with phoneup,
 * wraps reports in a phone envelope, turns table messages into app broadcasts and moves to a new
 * serverIp on a test message. The second starts a client on an address with no table and expects
 * it to reach the next discovered one. The third closes the table's side of the link and expects a
 * reconnect; it then stops the table and checks that retries are spaced out and that disconnect
 * ends the listening thread without errors.
 */
package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tormelia.meetingdemo.Services.TcpServices;
import com.tormelia.meetingdemo.Services.UdpServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.build.model.DeviceState;
import app.build.model.TableInfo;
import app.net.TcpClient;
import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Test
    public void tableMessagesBecomeBroadcastsAndTestRelinks() throws Exception {
        MeetingTable table = Phone.table("127.0.0.1", "One");
        MainActivity main = Phone.start().get();
        assertNotNull(Phone.heard(table, "{\"phoneup\":\"\"}", 10000));
        assertTrue(Phone.await(() -> TcpServices.connected, 5000));

        // A report arrives as phone.sendToId, with message.msgType 1 and message.msg holding the
        // key and value.
        DeviceState.report("hello", 5);
        JSONObject phone = new JSONObject(Phone.heard(table, "hello", 5000)).getJSONObject("phone");
        assertEquals(789456123, phone.getInt("sendToId"));
        assertEquals(1, phone.getJSONObject("message").getInt("msgType"));
        assertEquals(5, phone.getJSONObject("message").getJSONObject("msg").getInt("hello"));

        // checkstanding 1 brings an info report back, and VIDEO_FINISH then makes the start screen
        // open the remote.
        table.send("{\"checkstanding\": 1}");
        assertNotNull(Phone.heard(table, "\"info\"", 5000));
        assertTrue(Phone.broadcast("com.tormelia.meeting.VIDEO_FINISH", 5000));
        // The condition is never true, which makes this a fixed 100 ms pause before the started
        // activity is read.
        Phone.await(() -> false, 100);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), opened.getComponent().getClassName());

        // Each table message maps to one broadcast: checkstanding 0 to REFIND, tosmall 1 to
        // TOSMALL, and the text 2_reset to RESET.
        table.send("{\"checkstanding\": 0}");
        assertTrue(Phone.broadcast("com.tormelia.meeting.REFIND", 5000));
        table.send("{\"tosmall\": 1}");
        assertTrue(Phone.broadcast("com.tormelia.meeting.TOSMALL", 5000));
        table.send("2_reset");
        assertTrue(Phone.broadcast("com.tormelia.meeting.RESET", 5000));

        MeetingTable other = Phone.table("127.0.0.2", "Two");
        // serverIp is switched by hand here; the test message then has to make the client link to
        // the new address and broadcast CHANGE_SUCCESS.
        TcpClient.serverIp = "127.0.0.2";
        table.send("{\"test\": \"test\"}");
        assertNotNull(Phone.heard(other, "{\"phoneup\":\"\"}", 5000));
        assertTrue(Phone.broadcast("com.tormelia.meeting.CHANGE_SUCCESS", 5000));
    }

    @Test
    public void failedFirstConnectMovesOnToTheNextTable() throws Exception {
        MeetingTable table = Phone.table("127.0.0.4", "Four");
        UdpServices.tables = new ArrayList<>(Arrays.asList(new TableInfo("127.0.0.3", "Gone", 1, 0),
                new TableInfo("127.0.0.4", "Four", 789456123, 0)));
        TcpClient.serverIp = "127.0.0.3";
        TcpClient client = new TcpClient(message -> { });
        new Thread(client::connectAndListen).start();
        assertNotNull(Phone.heard(table, "{\"phoneup\":\"\"}", 10000));
        assertEquals("127.0.0.4", TcpClient.serverIp);
    }

    @Test
    public void aLinkTheTableClosesIsReportedAndReopenedAndDisconnectEndsIt() throws Exception {
        MeetingTable table = Phone.table("127.0.0.5", "Five");
        Robolectric.buildActivity(MainActivity.class).setup();
        UdpServices.tables = new ArrayList<>(Collections.singletonList(new TableInfo("127.0.0.5", "Five", 789456123, 0)));
        TcpClient.serverIp = "127.0.0.5";
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        // Collects every status string the client emits. The thread's handler records anything it
        // throws, so the test can require that nothing was thrown.
        TcpClient client = new TcpClient(messages::add);
        Thread listening = new Thread(client::connectAndListen);
        listening.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        listening.start();
        assertNotNull(Phone.heard(table, "{\"phoneup\":\"\"}", 10000));
        synchronized (table.phones) {
            // Closing the table's end must lead to a tcp disconnect, a fresh phoneup and then a
            // tcp connect success.
            table.phones.get(0).close();
        }
        assertNotNull(Phone.heard(table, "{\"phoneup\":\"\"}", 5000));
        assertTrue(Phone.await(() -> messages.contains("tcp connect success"), 5000));
        assertTrue(messages.contains("tcp disconnect"));

        // With the table gone and a 200 ms settle, the client may emit at most three messages in
        // 1.5 s, so reconnect attempts must be spaced out.
        table.stop();
        Thread.sleep(200);
        messages.clear();
        Thread.sleep(1500);
        assertTrue(messages.size() <= 3);
        client.disconnect();
        listening.join(5000);
        assertFalse(listening.isAlive());
        assertEquals(Collections.emptyList(), thrown);
        // Resets the shared statics so later tests start with no server and no tables.
        TcpClient.serverIp = "";
        UdpServices.tables = new ArrayList<>();
    }
}
