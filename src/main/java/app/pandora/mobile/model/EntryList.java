package app.pandora.mobile.model;

/**
 * Mutable holder of a count and an array of entries.
 */
public final class EntryList {

    public int count;
    public ListEntry[] items;
}
