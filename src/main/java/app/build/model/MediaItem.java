/*
 * Plain holder for one entry in the picture remote's paged lists. Placeholder entries only pad a
 * page to its full size and carry no picture.
 */
package app.build.model;

/**
 * One picture of the remote's lists; a placeholder pads a page and has no picture.
 */
public class MediaItem {
    public String url;
    public String name;
    public boolean placeholder;

    public MediaItem(String url, String name, boolean placeholder) {
        this.url = url;
        this.name = name;
        this.placeholder = placeholder;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }
}
