/*
 * A listing row for one directory, holding its name, its modification time, whether it is the
 * parent-navigation entry and whether it is a root storage directory. The selection flag starts
 * false and is the only field that can change after construction.
 */
package com.norletor.softsync;

public class LocalEntry {
    private String name;
    private long modifiedTime;
    private boolean parent;
    private boolean selected;
    private boolean directory;

    public LocalEntry(String fname, long modTime, boolean dot, boolean isDirectory) {
        name = fname;
        modifiedTime = modTime;
        parent = dot;
        selected = false;
        directory = isDirectory;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean flag) {
        selected = flag;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public boolean isParent() {
        return parent;
    }
    
    public boolean isSelected() {
        return selected;
    }

    public boolean isDirectory() {
        return directory;
    }

}
