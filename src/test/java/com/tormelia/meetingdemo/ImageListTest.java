package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tormelia.meetingdemo.Services.TcpServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class ImageListTest {
    private MeetingTable table;
    private MainActivity main;

    private ImageListActivity open() throws Exception {
        // The remote is started in reply to this message, so its intent is picked up from the
        // start screen's shadow.
        table.send("{\"checkstanding\": 1}");
        assertTrue(Phone.await(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImageListActivity remote = Robolectric.buildActivity(ImageListActivity.class, intent).setup().get();
        assertTrue(Phone.await(() -> remote.imageRecyclers != null, 5000));
        return remote;
    }

    private void heard(String message) throws Exception {
        assertNotNull(message, Phone.heard(table, message, 5000));
    }

    /**
     * Sends down, a midpoint move and up at y=200 over millis ms, then runs 500 ms of main looper
     * time so delayed work is handled. For example, 300 to 50 in 40 ms is a fast leftward swipe.
     */
    private static void touch(View view, float fromX, float toX, long millis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theRemoteReportsWhatIsDoneOnThePhone() throws Exception {
        table = Phone.table("127.0.0.1", "One");
        main = Phone.start().get();
        assertTrue(Phone.await(() -> TcpServices.connected, 10000));
        ImageListActivity remote = open();
        // Slot 3 is already padding, so the slide list is shorter than four. Item URLs join the
        // table address, port 3393 and the folder path.
        assertEquals(2, remote.pptPages);
        assertEquals("http://127.0.0.1:3393/789456123/0_ppt/slide1.png", remote.pptItems.get(0).getUrl());
        assertTrue(remote.pptItems.get(3).isPlaceholder());
        assertEquals("http://127.0.0.1:3393/789456123/0_images/photo2.png", remote.imageItems.get(1).getUrl());
        assertEquals(View.VISIBLE, remote.switchLayout.getVisibility());

        // The image button sends switch 2, and the PowerPoint button sends switch 1.
        remote.findViewById(R.id.btn_image).performClick();
        heard("{\"switch\":2}");
        remote.findViewById(R.id.btn_ppt).performClick();
        heard("{\"switch\":1}");
        // Paging reports the new page index as change.
        remote.pptPager.setCurrentItem(1);
        heard("{\"change\":1}");
        remote.pptPager.setCurrentItem(0);
        heard("{\"change\":0}");

        RecyclerView rows = remote.pptRecyclers[0];
        int row = rows.getChildAt(1).getHeight();
        // Scrolling by one row height down reports scroll 2, and scrolling back up reports scroll
        // -1.
        rows.scrollBy(0, row);
        heard("{\"scroll\":2}");
        rows.scrollBy(0, -row);
        heard("{\"scroll\":-1}");

        // Taps the tile in slot 1 of its page; the table is told click 2, one more than the slot.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAdapterPosition(rows.getChildAt(i)) % 6 == 1) {
                rows.getChildAt(i).findViewById(R.id.item_img).performClick();
                break;
            }
        }
        heard("{\"click\":2}");
        // An open picture shows the full view and freezes paging through noScroll until it is
        // closed.
        assertEquals(View.VISIBLE, remote.showImage.getVisibility());
        assertTrue(remote.pptPager.noScroll);
        // A fast swipe left reports scroll 3 and one to the right reports scroll -2. A short tap
        // without moving closes the picture with tosmall -1 and unfreezes the pager.
        touch(remote.clickImage, 300, 50, 40);
        heard("{\"scroll\":3}");
        touch(remote.clickImage, 50, 300, 40);
        heard("{\"scroll\":-2}");
        touch(remote.clickImage, 100, 100, 10);
        heard("{\"tosmall\":-1}");
        assertEquals(View.GONE, remote.showImage.getVisibility());
        assertFalse(remote.pptPager.noScroll);

        // A table-side CLICK with pic 600 reopens a picture, which the table's tosmall 1 then
        // closes.
        remote.commandReceiver.onReceive(remote, new Intent("com.tormelia.meeting.CLICK").putExtra("pic", 600));
        table.send("{\"tosmall\": 1}");
        assertTrue(Phone.await(() -> remote.showImage.getVisibility() == View.GONE, 5000));

        // Back is consumed without finishing. Only the close button leaves: it tells the table
        // removephone "0", drops the link flag and opens the sync screen.
        assertTrue(remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(remote.isFinishing());
        remote.findViewById(R.id.btn_close).performClick();
        heard("{\"removephone\":\"0\"}");
        assertFalse(TcpServices.connected);
        assertTrue(remote.isFinishing());
        assertEquals(ManageActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());

        TcpServices.connected = true;
        // One fresh remote must finish on checkstanding 0, and another on the raw text 2_reset.
        ImageListActivity refound = open();
        table.send("{\"checkstanding\": 0}");
        assertTrue(Phone.await(refound::isFinishing, 5000));
        ImageListActivity reset = open();
        table.send("2_reset");
        assertTrue(Phone.await(reset::isFinishing, 5000));
    }
}
