package app.proxy;

/**
 * Adds nothing to HostRecord; it only gives it another type name.
 */
public class BookmarkRecord extends HostRecord {
}
