/* Stand-in for PictureSelector 2.x's PictureMimeType: only the member the app calls. */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static int ofImage() {
        return 1;
    }
}
