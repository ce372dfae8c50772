/*
 * Unit checks of the picture remote's paging and step rules, and of fling direction, run without
 * any table. remote() feeds parseList a PowerPoint list and then an image list, flipping isPptMode
 * between the two calls, and builds both pagers. step() delivers a LEFT or RIGHT command straight
 * to the command receiver.
 */
package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.net.GestureListener;

/** The picture remote's rules, without a table. */
@RunWith(RobolectricTestRunner.class)
public class ImageListRulesTest {
    /**
     * Builds one entry per index; for example, count 2 gives
     * {"0":{"name":"p0.png"},"1":{"name":"p1.png"}}.
     */
    private static String list(int count) throws Exception {
        JSONObject list = new JSONObject();
        for (int i = 0; i < count; i++) {
            list.put("" + i, new JSONObject().put("name", "p" + i + ".png"));
        }
        return list.toString();
    }

    private static ImageListActivity remote(int ppt, int images) throws Exception {
        ImageListActivity remote = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        // Order matters here. isPptMode is false only for the second parse, so each list lands in
        // its own mode. It is then set back to true so the remote starts on the PowerPoint side.
        remote.parseList(list(ppt));
        remote.isPptMode = false;
        remote.parseList(list(images));
        remote.isPptMode = true;
        remote.setupPptPager();
        remote.setupImagePager();
        return remote;
    }

    private static void step(ImageListActivity remote, String direction) {
        remote.commandReceiver.onReceive(remote, new Intent("com.tormelia.meeting." + direction));
    }

    @Test
    public void listsArePaddedToWholePagesAndAtLeastTwo() throws Exception {
        // 14 PowerPoint items fill three pages of six: 18 slots, of which the last 4 are
        // placeholders. 4 images still get two pages and 12 slots, so every list has at least two
        // pages.
        ImageListActivity remote = remote(14, 4);
        assertEquals(3, remote.pptPages);
        assertEquals(18, remote.pptItems.size());
        assertFalse(remote.pptItems.get(13).isPlaceholder());
        assertTrue(remote.pptItems.get(14).isPlaceholder());
        // The index map numbers slots from 1, so slot 17 maps to 18.
        assertEquals(Integer.valueOf(18), remote.pptIndices.get(17));
        assertEquals(2, remote.imagePages);
        assertEquals(12, remote.imageItems.size());
        assertTrue(remote.imageItems.get(4).isPlaceholder());
        // An empty list leaves the existing page count as it was.
        remote.parseList("{}");
        assertEquals(3, remote.pptPages);
    }

    @Test
    public void stepsWrapAcrossPagesAndPastTheRealItems() throws Exception {
        ImageListActivity remote = remote(14, 4);
        // Positions 600 and 601 are slots 0 and 1 of a page, since the slot is the position mod 6.
        remote.pptPage = 1;
        remote.currentPosition = 600;
        // RIGHT steps back: from slot 0 of page 1 it goes to the last slot of page 0.
        step(remote, "RIGHT");
        assertEquals(0, remote.pptPage);
        assertEquals(5, remote.currentPosition % 6);

        remote.pptPage = 2;
        remote.currentPosition = 601;
        // Page 2 slot 1 holds item 14, the last real one. LEFT steps forward past it and wraps to
        // page 0 slot 0 instead of landing on a placeholder.
        step(remote, "LEFT");
        assertEquals(0, remote.pptPage);
        assertEquals(0, remote.currentPosition % 6);
        // RIGHT from the very first slot wraps back to the last real item, page 2 slot 1.
        step(remote, "RIGHT");
        assertEquals(2, remote.pptPage);
        assertEquals(1, remote.currentPosition % 6);

        // In image mode there are only 4 real images, so stepping back from page 0 slot 0 lands on
        // slot 3, not on a placeholder.
        remote.Switch2Image(null);
        remote.currentPosition = 600;
        step(remote, "RIGHT");
        assertEquals(0, remote.imagePage);
        assertEquals(3, remote.currentPosition % 6);
    }

    @Test
    public void steppingBackFromTheFirstOfOnePageGoesToItsLastItem() throws Exception {
        ImageListActivity remote = remote(3, 6);
        remote.currentPosition = 600;
        // With 3 slides, stepping back from the first goes to slot 2 of page 0, the last real
        // slide; with 6 images it goes to slot 5.
        step(remote, "RIGHT");
        assertEquals(0, remote.pptPage);
        assertEquals(2, remote.currentPosition % 6);

        remote.Switch2Image(null);
        remote.currentPosition = 600;
        step(remote, "RIGHT");
        assertEquals(0, remote.imagePage);
        assertEquals(5, remote.currentPosition % 6);
    }

    @Test
    public void flingsPickTheLargerAxis() {
        GestureListener listener = new GestureListener(RuntimeEnvironment.getApplication());
        // Each row is down x, y then up x, y, and the larger of |dx| and |dy| picks the axis.
        // dx=-120 gives LEFT, dx=200 gives RIGHT, dy=-200 gives UP, and the 100/100 tie gives
        // DOWN.
        float[][] moves = {{300, 100, 180, 140}, {100, 100, 300, 60}, {100, 300, 140, 100}, {100, 100, 200, 200}};
        for (float[] move : moves) {
            listener.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, move[0], move[1], 0),
                    MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, move[2], move[3], 0), 0, 0);
        }
        // Null events with velocities 5 and 1 still produce a broadcast, expected as UP.
        listener.onFling(null, null, 5, 1);
        // Only the last dot-separated part of each broadcast action is compared.
        List<String> actions = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(intent -> intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("LEFT", "RIGHT", "UP", "DOWN", "UP"), actions);
    }
}
