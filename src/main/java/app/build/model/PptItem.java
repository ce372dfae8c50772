/*
 * Mutable holder for one PowerPoint file path and whether it is selected. Both values are set
 * through setters, since there is no constructor taking them.
 */
package app.build.model;

/**
 * One PowerPoint file found on the phone.
 */
public class PptItem {
    public boolean selected;
    public String path;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
