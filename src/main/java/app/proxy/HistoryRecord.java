/*
 * HostRecord whose text form is host then path; a null field prints as "null".
 */
package app.proxy;

/**
 * Prints host and path separated by one space, e.g. "a.b /x".
 */
public class HistoryRecord extends HostRecord {

	@Override
	public String toString() {
		return host + " " + path;
	}
}
