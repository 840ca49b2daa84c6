package com.norletor.filemanager.filedialog;

import java.util.ArrayList;

/**
 * Container for the files, directories and path of a directory
 */
public class DirectoryListing {

    //	 the list of directories in the containing directory 

    public ArrayList directories;
    // the list of non-directory files
    public ArrayList files;
    // the path to the current directory
    public String path;
    public boolean selected = false;

    /**
     * Constructor for a directory listing
     * @param files the list of files in the directory
     * @param directories the list of directories in the directory
     * @param path the path of the directory
     */
    public DirectoryListing(ArrayList files, ArrayList directories, String path) {
        // Null lists become empty lists so callers can iterate without null checks. Lists that are
        // passed in are kept by reference, not copied.
        if (files == null) {
            this.files = new ArrayList();
        } else {
            this.files = files;
        }
        if (directories == null) {
            this.directories = new ArrayList();
        } else {
            this.directories = directories;
        }
        // A null path falls back to "/sdcard".
        if (path == null) {
            this.path = "/sdcard";
        } else {
            this.path = path;
        }
    }
}
