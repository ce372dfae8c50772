package com.tormelia.meetingdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.picture.lib.entity.LocalMedia;
import com.tormelia.meetingdemo.Services.SensorServices;
import com.tormelia.meetingdemo.Services.TcpServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.net.TcpClient;
import app.ui.adapter.ImageGridAdapter;
import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    private MeetingTable table;
    private File phoneFolder;
    /**
     * Every file and folder these tests create on the phone; tearDown deletes all of them.
     */
    private final List<File> put = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        table = Phone.table("127.0.0.1", "One");
        phoneFolder = new File(table.root, "789456123/0_images");
        TcpClient.serverIp = "127.0.0.1";
        put.addAll(Phone.makeStorage());
    }

    @After
    public void tearDown() throws Exception {
        Phone.remove(put);
        table.stop();
    }

    /** Puts a file on the phone, under /storage/emulated/0. */
    private File onPhone(String path, byte[] data) throws Exception {
        File file = new File("/storage/emulated/0/" + path);
        // Only a folder this call created is recorded, so folders that already existed survive
        // cleanup.
        if (file.getParentFile().mkdirs()) {
            put.add(file.getParentFile());
        }
        Files.write(file.toPath(), data);
        put.add(file);
        return file;
    }

    /** Opens the sync screen from the picture remote's close button. */
    private ManageActivity open() throws Exception {
        // Close on the remote starts the sync screen, and its intent is reused so the screen gets
        // the same extras the app passes.
        ImageListActivity remote = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        remote.findViewById(R.id.btn_close).performClick();
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class,
                shadowOf(remote).getNextStartedActivity()).setup().get();
        // Both the picture grid adapter and the PowerPoint list adapter must exist. The extra 50
        // ms pause lets pending work settle.
        assertTrue(Phone.await(() -> manage.adapter != null && manage.pptList.getAdapter() != null, 5000));
        Phone.await(() -> false, 50);
        return manage;
    }

    private static void tap(ManageActivity manage, int position, int view) throws InterruptedException {
        // position is the adapter position in the picture grid; view picks either the delete icon
        // iv_del or the picture or add tile fiv.
        manage.imageList.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
        Phone.await(() -> false, 50);
    }

    private void pick(ManageActivity manage, File picked) {
        // Checks that the screen asked for GET_CONTENT, then answers with the file's Uri as if the
        // user had picked it.
        Intent request = shadowOf(manage).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(manage).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private void update(ManageActivity manage) throws Exception {
        manage.findViewById(R.id.img_update).performClick();
        manage.findViewById(R.id.btn_update).performClick();
        ShadowChoreographer.setPaused(true); // the spinner turns until the screen closes
        assertEquals(View.VISIBLE, manage.loadingImage.getVisibility());
        // The screen finishing marks the update as done; up to 10 s is allowed for the network
        // work.
        assertTrue(Phone.await(manage::isFinishing, 10000));
    }

    @Test
    public void syncDeletesTheRemovedPicturesAndUploadsTheAddedOne() throws Exception {
        // The added picture copies photo1's bytes so the uploaded file can be compared with them.
        byte[] picture = Files.readAllBytes(new File(phoneFolder, "photo1.png").toPath());
        File added = onPhone("DCIM/new.png", picture);
        SensorServices.showResult = true;
        ManageActivity manage = open();
        // 3 pictures on the table plus the add tile make 4 items.
        assertEquals(4, manage.adapter.getItemCount());
        // The list shifts after the first delete, so deleting slot 0 and then slot 1 removes the
        // first and third pictures, leaving only allMedia.get(1).
        tap(manage, 0, R.id.iv_del);
        tap(manage, 1, R.id.iv_del);
        assertEquals(1, manage.mediaList.size());
        // Slot 1 is now the add tile, and the picked file joins after the kept picture.
        tap(manage, 1, R.id.fiv);
        pick(manage, added);
        assertEquals(Arrays.asList(manage.allMedia.get(1).getPath(), added.getPath()),
                Arrays.asList(manage.mediaList.get(0).getPath(), manage.mediaList.get(1).getPath()));
        update(manage);
        // The table folder must now mirror the list exactly: removed pictures deleted, and the new
        // one uploaded byte for byte.
        String[] names = phoneFolder.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"new.png", "photo2.png"}, names);
        assertArrayEquals(picture, Files.readAllBytes(new File(phoneFolder, "new.png").toPath()));
        // A sync leaves sensor results and the link flag turned on.
        assertTrue(SensorServices.showResult);
        assertTrue(TcpServices.connected);
    }

    @Test
    public void theChosenPowerPointIsUploadedAsItIs() throws Exception {
        byte[] slides = "slides of a talk".getBytes();
        onPhone("Documents/talk.pptx", slides);
        ManageActivity manage = open();
        manage.findViewById(R.id.tab_ppt).performClick();
        ListView list = manage.pptList;
        // populateItems lays out the ListView's rows so the first child can be read.
        shadowOf(list).populateItems();
        // The path is shown relative to the storage root.
        assertEquals("Documents/talk.pptx", ((TextView) list.getChildAt(0).findViewById(R.id.txt_ppt)).getText().toString());
        shadowOf(list).performItemClick(0);
        update(manage);
        // The file is stored under the fixed name ppt.ppt, whatever its own name and extension.
        assertArrayEquals(slides, Files.readAllBytes(new File(table.root, "789456123/0_ppt/ppt.ppt").toPath()));
    }

    @Test
    public void aPhoneWithNothingOnTheTableAndNoStorageGetsItsFolder() throws Exception {
        // Empties and removes the phone's table folder and then the phone storage, so the screen
        // starts with nothing anywhere.
        for (File file : phoneFolder.listFiles()) {
            file.delete();
        }
        phoneFolder.delete();
        Phone.remove(put);
        put.clear();
        ManageActivity manage = open();
        // Only the add tile is left.
        assertEquals(1, manage.adapter.getItemCount());
        manage.findViewById(R.id.tab_ppt).performClick();
        assertEquals(View.VISIBLE, manage.noPptText.getVisibility());
        // Returns to the picture tab, then recreates storage so the picked file can exist.
        manage.ShowImageList(null);
        put.addAll(Phone.makeStorage());
        File added = onPhone("DCIM/first.png", new byte[] {1, 2, 3});
        tap(manage, 0, R.id.fiv);
        pick(manage, added);
        update(manage);
        // Uploading recreates the removed folder holding the one file.
        assertArrayEquals(new String[] {"first.png"}, phoneFolder.list());
    }

    @Test
    public void pptSearchWalksFoldersAndMatchesBothExtensions() throws Exception {
        ManageActivity manage = open();
        File root = Files.createTempDirectory("phone").toFile();
        new File(root, "a/b").mkdirs();
        // A name ending in ppt or pptx in any case matches, so the bare file a/ppt does too;
        // notes.txt is skipped, and a/b is walked into.
        for (String name : new String[] {"a/b/deep.PPT", "top.pptx", "notes.txt", "a/ppt"}) {
            new File(root, name).createNewFile();
        }
        List<String> found = manage.findPptFiles(root.getPath());
        Collections.sort(found);
        assertEquals(Arrays.asList(root + "/a/b/deep.PPT", root + "/a/ppt", root + "/top.pptx"), found);
        // A missing folder yields an empty list rather than an error, even on an activity that was
        // never set up.
        assertEquals(Collections.emptyList(), new ManageActivity().findPptFiles(root + "/missing"));
    }

    @Test
    public void addTileShowsOnlyBelowThirtyPictures() throws Exception {
        ImageGridAdapter grid = open().adapter;
        List<LocalMedia> medias = new ArrayList<>();
        // 29 pictures leave room for the add tile as item 30. A 30th picture replaces the tile, so
        // the count stays at 30.
        for (int i = 0; i < 29; i++) {
            medias.add(new LocalMedia());
        }
        grid.setMedias(medias);
        assertEquals(30, grid.getItemCount());
        assertEquals(ImageGridAdapter.TYPE_ADD, grid.getItemViewType(29));
        medias.add(new LocalMedia());
        assertEquals(30, grid.getItemCount());
        assertEquals(ImageGridAdapter.TYPE_IMAGE, grid.getItemViewType(29));
    }

    @Test
    public void updateClosesTheScreenWithNothingToSendOrNoTable() throws Exception {
        // Update on the PowerPoint tab with nothing chosen just closes the screen and sends no
        // file.
        ManageActivity ppt = open();
        ppt.findViewById(R.id.tab_ppt).performClick();
        ppt.findViewById(R.id.img_update).performClick();
        ppt.findViewById(R.id.btn_update).performClick();
        assertTrue(ppt.isFinishing());
        assertFalse(new File(table.root, "789456123/0_ppt/ppt.ppt").exists());
        ManageActivity upload = open();
        ManageActivity pictures = open();
        TcpClient.serverIp = "127.0.0.9";
        upload.uploadImages();
        assertTrue(Phone.await(upload::isFinishing, 10000));
        // Update turns the link flag back on even though it was off beforehand.
        TcpServices.connected = false;
        update(pictures);
        assertTrue(TcpServices.connected);
    }

    @Test
    public void closeRestoresTheFlags() throws Exception {
        // Opening the screen turns sensor results off. Close turns them and the link flag back on,
        // whatever they were before.
        SensorServices.showResult = true;
        TcpServices.connected = false;
        ManageActivity manage = open();
        assertEquals(false, SensorServices.showResult);
        manage.findViewById(R.id.btn_close).performClick();
        assertTrue(SensorServices.showResult);
        assertTrue(TcpServices.connected);
        assertTrue(manage.isFinishing());
    }
}
