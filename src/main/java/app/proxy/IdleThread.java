/*
 * A Thread subclass that adds no fields or behaviour of its own.
 */
package app.proxy;

public class IdleThread extends Thread {
}
