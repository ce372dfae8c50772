/*
 * Runs two tables, lets the app link to the first, then opens the table list from MainActivity,
 * picks the second table and connects. It checks that the list marks the linked table as selected
 * and that the second table receives phoneup. It also checks that the second table's ip and name
 * are saved to preferences and that the main screen shows its name.
 */
package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.tormelia.meetingdemo.Services.UdpServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.build.model.TableItem;
import app.net.TcpClient;
import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class TableListTest {
    @Test
    public void choosingTheSecondTableMovesTheLinkAndSavesIt() throws Exception {
        MeetingTable first = Phone.table("127.0.0.1", "One");
        MainActivity main = Phone.start().get();
        // Only the first table runs until the link is made, so the first link can only go to
        // 127.0.0.1.
        assertTrue(Phone.await(() -> TcpClient.serverIp.equals("127.0.0.1"), 10000));
        MeetingTable second = Phone.table("127.0.0.2", "Two");
        // Both tables must be listed before the list screen opens, or the adapter would hold fewer
        // than two entries.
        assertTrue(Phone.await(() -> UdpServices.tables.size() == 2, 5000));
        assertNotNull(Phone.heard(first, "{\"phoneup\":\"\"}", 5000));

        main.findViewById(R.id.btn_tables).performClick();
        // The button click only queues an intent, which Robolectric does not launch, so the list
        // activity is built here from that intent.
        TableListActivity list = Robolectric.buildActivity(TableListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView view = list.findViewById(R.id.listv_table);
        assertEquals(2, view.getAdapter().getCount());
        // The linked table comes first in the list and is marked selected; the second is not.
        assertTrue(((TableItem) view.getAdapter().getItem(0)).isSelected());
        assertFalse(((TableItem) view.getAdapter().getItem(1)).isSelected());

        // Selects position 1, the second table, before connect is pressed.
        shadowOf(view).performItemClick(1);
        list.findViewById(R.id.connect).performClick();
        assertTrue(list.isFinishing());
        assertNotNull(Phone.heard(second, "{\"phoneup\":\"\"}", 5000));
        SharedPreferences saved = main.getSharedPreferences("ipaddress", Context.MODE_PRIVATE);
        assertEquals("127.0.0.2", saved.getString("ip", ""));
        assertEquals("Two", saved.getString("name", ""));
        assertTrue(Phone.await(() -> main.tableText.getText().toString().equals("Two"), 5000));
    }
}
