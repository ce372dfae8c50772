/*
 * Stand-in for PictureSelector 2.x (not served by any registry here): only the members the app
 * calls. forResult opens the system's image picker; obtainMultipleResult gives the preselected
 * media followed by the picked files, at most maxSelectNum.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static Activity activity;
    private static int maxSelectNum = Integer.MAX_VALUE;
    private static List<LocalMedia> selection = new ArrayList<>();

    public static PictureSelector create(Activity activity) {
        PictureSelector.activity = activity;
        return new PictureSelector();
    }

    /**
     * The mime type is ignored here, unlike the library, which limits its own gallery to that
     * type.
     */
    public PictureSelector openGallery(int mimeType) {
        return this;
    }

    public PictureSelector maxSelectNum(int maxSelectNum) {
        PictureSelector.maxSelectNum = maxSelectNum;
        return this;
    }

    /**
     * The span count and, below, the theme are ignored, unlike the library, whose own gallery
     * screen uses them.
     */
    public PictureSelector imageSpanCount(int imageSpanCount) {
        return this;
    }

    public PictureSelector selectionMedia(List<LocalMedia> selection) {
        PictureSelector.selection = new ArrayList<>(selection);
        return this;
    }

    public PictureSelector theme(int themeId) {
        return this;
    }

    /**
     * Opens the system content picker, where the library opens its own gallery activity.
     */
    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>(selection);
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            if (result.size() >= maxSelectNum) {
                break;
            }
            LocalMedia media = new LocalMedia();
            media.setPath(pathOf(uri));
            result.add(media);
        }
        return result;
    }

    private static String pathOf(Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] columns = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, columns, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        }
    }
}
