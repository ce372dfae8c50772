/*
 * Exercises TableListActivity with no table running: manual entry, closing with nothing chosen,
 * refreshing the list, and closing while restoring the service flags. Every test starts from the
 * reset in idleLink, so static state left by other tests cannot leak in.
 */
package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.tormelia.meetingdemo.Services.SensorServices;
import com.tormelia.meetingdemo.Services.TcpServices;
import com.tormelia.meetingdemo.Services.UdpServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import app.build.model.TableInfo;
import app.net.TcpClient;

/** The table list's rules, with the link's client idle. */
@RunWith(RobolectricTestRunner.class)
public class TableListRulesTest {
    @Before
    public void idleLink() {
        // UdpServices.tables, TcpServices.client and TcpClient.serverIp are static and survive
        // between tests in one JVM. The reset gives an empty table list, a client whose message
        // callback does nothing, and no server address.
        UdpServices.tables = new ArrayList<>();
        TcpServices.client = new TcpClient(message -> { });
        TcpClient.serverIp = "";
    }

    @Test
    public void manualEntryIsListedLoggedAndSaved() throws Exception {
        TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
        assertEquals("Table List", ((TextView) list.findViewById(R.id.title)).getText().toString());
        list.ipText.setText("127.0.0.9");
        list.nameText.setText("Manual");
        // Calls the button handler directly with a null view. The handler must set serverIp, add
        // the table, append a log line, broadcast USER_INPUT and finish.
        list.UserInput(null);
        assertEquals("127.0.0.9", TcpClient.serverIp);
        assertEquals("Manual", UdpServices.tables.get(0).getName());
        File log = new File(list.getExternalFilesDir("save"), "log");
        // No id was typed, yet the log line carries 789456123.
        assertEquals(Collections.singletonList("127.0.0.9;Manual;789456123"), Files.readAllLines(log.toPath()));
        assertTrue(Phone.broadcast("com.tormelia.meeting.USER_INPUT", 1000));
        assertTrue(list.isFinishing());
    }

    @Test
    public void emptyListOrNoChoiceJustCloses() throws Exception {
        TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
        // With an empty table list, connecting only closes the screen.
        list.ConnectServer(null);
        assertTrue(list.isFinishing());
        // A table is now listed but never selected, so connecting must still leave serverIp empty
        // and send no CHANGE_CONNECT.
        UdpServices.tables.add(new TableInfo("127.0.0.5", "Five", 1, 0));
        TableListActivity unchosen = Robolectric.buildActivity(TableListActivity.class).setup().get();
        unchosen.ConnectServer(null);
        assertTrue(unchosen.isFinishing());
        assertEquals("", TcpClient.serverIp);
        // A 100 ms wait is enough because Phone.broadcast also sees broadcasts sent before the
        // call.
        assertFalse(Phone.broadcast("com.tormelia.meeting.CHANGE_CONNECT", 100));
    }

    @Test
    public void refreshRebuildsTheListAndCloseRestoresTheFlags() {
        // Both flags are set to known values first. Opening the list must clear showResult, and
        // CloseList must set both flags to true.
        SensorServices.showResult = true;
        TcpServices.connected = false;
        TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
        assertFalse(SensorServices.showResult);
        UdpServices.tables.add(new TableInfo("127.0.0.5", "Five", 789456123, 0));
        ListView view = list.findViewById(R.id.listv_table);
        // The table added after setup is not shown until the refresh click rebuilds the adapter
        // from UdpServices.tables.
        assertEquals(0, view.getAdapter().getCount());
        list.findViewById(R.id.img_refrest).performClick();
        assertEquals(1, view.getAdapter().getCount());

        list.CloseList(null);
        assertTrue(SensorServices.showResult);
        assertTrue(TcpServices.connected);
        assertTrue(list.isFinishing());
    }
}
