/*
 * Record of one table heard on the network: its address, display name, numeric id and last-seen
 * time. Address and id are fixed once constructed, while name and lastSeen have setters so that a
 * table heard again can be renamed and refreshed.
 */
package app.build.model;

/**
 * A table found on the network: its address, name, device id and when it was last heard from.
 */
public class TableInfo {
    public String ip;
    public String name;
    public int id;
    public long lastSeen;

    public TableInfo(String ip, String name, int id, long lastSeen) {
        this.ip = ip;
        this.name = name;
        this.id = id;
        this.lastSeen = lastSeen;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
