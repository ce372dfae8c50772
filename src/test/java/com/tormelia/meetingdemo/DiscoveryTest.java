package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormelia.meetingdemo.Services.UdpServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import app.net.TcpClient;
import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Test
    public void announcedTableIsListedChosenLoggedAndRenamed() throws Exception {
        MeetingTable table = Phone.table("127.0.0.1", "Blue");
        MainActivity main = Phone.start().get();
        assertTrue(Phone.await(() -> UdpServices.tables.size() == 1, 10000));
        assertEquals("127.0.0.1", UdpServices.tables.get(0).getIp());
        assertEquals("Blue", UdpServices.tables.get(0).getName());
        assertEquals("127.0.0.1", TcpClient.serverIp);
        File log = new File(main.getExternalFilesDir("save"), "log");
        assertEquals(Collections.singletonList("127.0.0.1;Blue;789456123"), Files.readAllLines(log.toPath()));

        table.name = "Green";
        assertTrue(Phone.broadcast("com.tormelia.MagicTable.CHANGE_NAME", 5000));
        assertTrue(Phone.await(() -> main.tableText.getText().toString().equals("Green"), 1000));
        // Renaming must not append a second log entry.
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }
}
