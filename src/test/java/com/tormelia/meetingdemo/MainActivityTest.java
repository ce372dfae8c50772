/*
 * Smoke tests of the screens. The first starts the app and checks that the status views are bound
 * and the three services start in UDP, TCP, sensor order. It also checks that VIDEO_FINISH opens
 * the picture remote and the tables button opens the table list. The second sets a server address
 * and an empty table list, then checks that the table list, sync and picture remote screens each
 * inflate.
 */
package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tormelia.meetingdemo.Services.SensorServices;
import com.tormelia.meetingdemo.Services.TcpServices;
import com.tormelia.meetingdemo.Services.UdpServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.net.TcpClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsStateStartsServicesAndOpensRemoteWhenVideoFinishes() throws Exception {
        MainActivity main = Phone.start().get();
        assertNotNull(main.findViewById(R.id.video));
        assertNotNull(MainActivity.tcpText);
        assertNotNull(MainActivity.sensorText);
        assertNotNull(main.tableText);
        assertEquals(Arrays.asList(UdpServices.class, TcpServices.class, SensorServices.class), Phone.services);

        main.sendBroadcast(new Intent("com.tormelia.meeting.VIDEO_FINISH"));
        // The condition is never true, giving a fixed 100 ms pause so the broadcast is handled
        // before the started intent is read.
        Phone.await(() -> false, 100);
        assertEquals(ImageListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_tables).performClick();
        assertEquals(TableListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenInflates() throws Exception {
        TcpClient.serverIp = "127.0.0.1";
        UdpServices.tables = new java.util.ArrayList<>();
        assertNotNull(Robolectric.buildActivity(TableListActivity.class).setup().get().findViewById(R.id.listv_table));
        // Phone storage is created for the sync screen and removed in finally, even when a check
        // fails.
        List<File> made = Phone.makeStorage();
        try {
            ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
            // The sync screen's PowerPoint adapter is only checked after waiting for it to be set.
            assertTrue(Phone.await(() -> manage.pptAdapter != null, 5000));
            assertNotNull(manage.findViewById(R.id.list_img));
        } finally {
            Phone.remove(made);
        }
        assertNotNull(Robolectric.buildActivity(ImageListActivity.class).setup().get().findViewById(R.id.pager_ppt));
    }
}
