/*
 * Plain data holder: public mutable fields, no methods, all null or 0 until set.
 */
package app.proxy;

/**
 * One history or bookmark row.
 */
public class HostRecord {
	public long id;
	public String title;
	public String url;
	public String host;
	public String path;
}
