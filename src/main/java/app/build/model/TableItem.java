/*
 * Row model for the table list: a display name, the table's address and whether the row is
 * selected. Only the selected flag can change after construction.
 */
package app.build.model;

/**
 * One row of the table list screen.
 */
public class TableItem {
    public boolean selected;
    public String name;
    public String ip;

    public TableItem(boolean selected, String name, String ip) {
        this.selected = selected;
        this.name = name;
        this.ip = ip;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }
}
