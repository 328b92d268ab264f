package app.pandora.mobile.model;

/**
 * Mutable public holder of the strings that describe one entry.
 */
public final class ListEntry {

    public String name;
    public String url;
    public String imageUrl;
    public String description;
    public String date;
}
