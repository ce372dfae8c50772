/* Stand-in for PictureSelector 2.x's LocalMedia: a picked picture's path. */
package com.luck.picture.lib.entity;

public class LocalMedia {
    /**
     * Only a path is held, while the library's LocalMedia also carries fields such as mime type
     * and size.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
