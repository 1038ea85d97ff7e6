package com.cylanex.manager.connect.download.database.elements;

/**
 * One download: the url, and the file it is saved to (save_address/name.extension).
 */
public class Task {
    public int id;
    public String url;
    public String save_address;
    public String name;
    public String extension;
    public int timeout;
    public long size;
}
