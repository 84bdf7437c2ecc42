package app.proxy;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

import ydt.wujie.NetworkUtil;
import ydt.wujie.PipeService;
import ydt.wujie.TunnelManager;

/**
 * Copies bytes one way, from the tunnel socket opened in the constructor to the given plain
 * socket, until stopped or EOF.
 */
public class SocketPipeThread extends Thread {
	public int port = 0;
	public String host = null;
	public String tag = null;
	public SSLSocket sslSocket = null;
	public Socket socket = null;
	public InputStream input = null;
	public OutputStream output = null;
	public TunnelManager tunnel = null;
	public Context context = null;
	public RelayThread session = null;
	public int bufferSize = 1024;
	public boolean closeOnEof = false;
	public boolean closeOnError = false;
	public boolean reconnect = false;
	public AtomicBoolean running = null;
	public PipeService pipeService = null;
	public AtomicBoolean stopped = null; //stop serve
	public AtomicLong lastActive = null;
	
	public void run(){
		byte[] buffer = new byte[bufferSize];
		
		try{
			try{
				input = sslSocket.getInputStream();
			}
			catch(IOException e){
				// Read-side failures on the tunnel are recorded against the host before
				// rethrowing. Errors from the plain socket are not recorded.
				pipeService.recordOutcome(host, 0, false, "wp");
				throw e;
			}
			output = socket.getOutputStream();
			// Either clearing this pipe's own running flag or setting the shared stop flag ends
			// the copy.
			while(running.get() && !stopped.get()){
				int recvd = 0;
				try{
					recvd = input.read(buffer, 0, buffer.length);
				}
				catch(IOException e){
					pipeService.recordOutcome(host, 0, false, "wp");
					throw e;
				}
				// On EOF with reconnect set, it polls again every 500 ms instead of ending.
				if(recvd == -1){
					//EOF
					output.flush();
					if(closeOnEof) NetworkUtil.closeSocket(socket);
					if(reconnect){
						Thread.sleep(500);
						continue;
					}
					else{
						break;
					}
				}
				output.write(buffer, 0, recvd);
				output.flush();
			}
		}
		catch(Throwable e){
			if(closeOnEof) NetworkUtil.closeSocket(socket);
		}
		finally{
				if(closeOnError) NetworkUtil.closeSocket(sslSocket);
				if(closeOnEof) NetworkUtil.closeSocket(socket);
				// Clearing running and closing the session happen on every exit path, including
				// failure.
				if(running != null) running.set(false);
				if(session != null){
					try{
						session.close();
					}
					catch(Throwable e){}
				}
			}
	}
	/**
	 * Opens the tunnel connection here, so construction can block on the network. It rethrows any
	 * open failure without declaring it.
	 */
	public SocketPipeThread(PipeService pipeService, Context context, TunnelManager tunnel, Socket socket, String host, 
			int port, String tag, int bufferSize, boolean closeOnEof, boolean closeOnError, boolean reconnect, 
			AtomicBoolean stopped, AtomicLong lastActive)
	{
		super();
		this.pipeService = pipeService;
		tunnel.getSslFactory();
		this.running = new AtomicBoolean(true);
		this.tag = tag;
		this.tunnel = tunnel;
		this.context = context;
		this.bufferSize = bufferSize;
		this.closeOnEof = closeOnEof;
		this.closeOnError = closeOnError;
		this.reconnect = reconnect;
		this.port = port;
		this.socket = socket;
		this.stopped = stopped;
		this.lastActive = lastActive;
		if(this.sslSocket != null && this.host.equalsIgnoreCase(host) && this.sslSocket.isConnected()){
			//reuse sslsocket
		}
		else{
			if(sslSocket != null) {
				try{
					input.close();
					input = null;
					sslSocket.close();
					sslSocket = null;
				}
				catch(Exception e){}
			}
			this.host = host;
			try {
				session = new RelayThread(this.context, null, false, host, port, tunnel);
				this.sslSocket = NetworkUtil.openTunnelSocket(session, 
					host, tunnel, tag, "wp", null);
				this.running.set(true);
				// A successful open is recorded with 1/true and a failure with 0/false, both
				// tagged "wp".
				this.pipeService.recordOutcome(host, 1, true, "wp");
				input = sslSocket.getInputStream();
				this.lastActive.set(0);
			} catch(Throwable e){
				this.pipeService.recordOutcome(host, 0, false, "wp");
				// The session is closed before rethrowing, so a failed constructor leaves it open
				// nowhere.
				if(session != null){
					try{
						session.close();
					}
					catch(Throwable e1){}
				}
				throw SocketPipeThread.<RuntimeException>sneakyThrow(e);
			}
		}	
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
