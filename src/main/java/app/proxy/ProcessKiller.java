/*
 * Runnable that ends the current app process by killing its own PID.
 */
package app.proxy;

import ydt.wujie.LaunchPad;

public class ProcessKiller implements Runnable {
	public ProcessKiller(final LaunchPad pad) {}
	
	@Override
	public void run() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
