/*
 * Runs a VPN service that carries all device traffic over a TLS socket to a relay host, in frames
 * of a four-byte header (two bytes of payload length and two of padding length, big-endian), then
 * the payload, then random alphanumeric padding. onStartCommand starts a controller thread whose
 * run loop resolves a host through TunnelManager and calls connectTunnel. connectTunnel runs the
 * handshake in performHandshake, which builds the interface, and then starts one thread per
 * direction plus a heartbeat. Any of these threads, or the heartbeat check, calls reconnect, which
 * sets suspended so the run loop connects again. stopVpn sets stopSignal, which ends every loop,
 * and on destroy or app exit it also tears down interfaces, sockets and the receiver.
 */
package ydt.wujie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import app.proxy.DomainProber;
import app.proxy.LocalProxy;
import app.proxy.RelayThread;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

public final class VpnClient extends VpnService implements Handler.Callback, Runnable{
	public Context appContext;
    public Handler handler = null;
    public String host = null;
    public static final int ZERO = 0;
    /**
     * Two slots let a new interface and socket be set up in the free slot while the old pair in
     * activeIndex is still open; performHandshake closes the old pair only after the new interface
     * exists.
     */
    public ParcelFileDescriptor[] tunfds = new ParcelFileDescriptor[2];
    public SSLSocket[] tunSockets = new SSLSocket[2];
    public int activeIndex = 0;//index of the interface and socket in use
    
    public TunToSocketThread tunToSocket = null;
    public SocketToTunThread socketToTun = null;
    public HeartbeatThread heartbeat = null;
    public RelayThread tunnelSession = null;
    /**
     * Incremented after each start so every worker thread gets a distinct name such as tunout_0,
     * tunout_1.
     */
    public int tunToSocketIndex = 0, socketToTunIndex = 0, heartbeatIndex = 0;
    public BroadcastReceiver vpnStopReceiver = null;
    /**
     * True until the first successful handshake; only that handshake sets vpnConnected, shows the
     * toast and sends the "vpnconnect" 1 broadcast.
     */
    public boolean firstConnect = true;
    /**
     * True while a connection is needed; the run loop only tries to connect while it is set, and
     * reconnect sets it again.
     */
    public AtomicBoolean suspended = null;
    /**
     * Raised by the heartbeat once per second and reset to 0 by each frame header received, so it
     * roughly counts seconds since the server last sent anything.
     */
    public AtomicLong inactive = null;
    /**
     * Counts frames sent since the last received frame or heartbeat check; each of those resets it
     * to 0.
     */
    public AtomicLong minorCounter = null;
    /**
     * stopSignal ends every loop and makes reconnect a no-op; exitSignal makes stopVpn send its
     * disconnect broadcast at most once; destroyed requests the full teardown; restartSignal
     * suppresses that broadcast.
     */
    public AtomicBoolean stopSignal = new AtomicBoolean(false), exitSignal = new AtomicBoolean(false), destroyed = new AtomicBoolean(false), restartSignal = new AtomicBoolean(false);
    /**
     * Cleared when the interface cannot be established, which ends the run loop and keeps
     * connectTunnel from calling reconnect.
     */
    public boolean isRunning = true;
    public TunnelManager tunnelManager;
    public AtomicBoolean vpnConnected = new AtomicBoolean(false);
    public byte[] connectionID = new byte[4];//session_id
    public String clientIp  = NetworkUtil.bytesToIpv4(EMPTY_ARRAY_4BYTE, 0,3); //client_ip
    public int packageLengthMin = 0;//minimum length of packet (require padding if lower)
    public int packageLengthMax = 0;//random padding range for short packets
    /**
     * Both are filled from bytes 16 to 19 of the handshake reply; in the shown code only
     * serverIdleTime is read again, to set the manager's idle timeout.
     */
    public int heartbeatInterval= 0;
    public int serverIdleTime = 0;
    public byte[] padding = new byte[2];//two-byte value from the handshake response
	public LocalProxy localProxy = null;//local proxy
	public DomainProber watchDog = null;//domain prober 
	
	
    /**
     * Four-byte tags that open the handshake request, the server's reply and the client's
     * confirmation, in that order.
     */
    private static final byte[] MAGIC1 = {0x12, 0x34, (byte) 0xFF, 0x01};
    private static final byte[] MAGIC2 = {0x12, 0x34, (byte) 0xFF, 0x02};
    private static final byte[] MAGIC3 = {0x12, 0x34, (byte) 0xFF, 0x03};
    private static final byte[] PROTO_VER={0x00, 0x00, 0x00,0x01};
    private static final byte[] EMPTY_ARRAY_4BYTE={0x00, 0x00, 0x00, 0x00};
    private static final byte[] EMPTY_ARRAY_2BYTE={0x00, 0x00};
    /**
     * Used when the server's values fail the range checks in performHandshake;
     * DEFAULT_PADDING_RANGE also bounds the padding of mid-sized packets.
     */
    private static final int DEFAULT_MIN_PKT_LEN=30;
    private static final int DEFAULT_PADDING_RANGE=200;
    private static final int DEFAULT_HB_PADDING_RANGE=300;
    /**
     * Seeded with the current time on each onStartCommand and shared by the sender and the
     * heartbeat threads.
     */
    public Random random;
    private static final int  VPN_HANDSHAKE_PADDING_MAX=1024;
    private static final int  VPN_HANDSHAKE_PADDING_MIN=30;
    private static final String VPN_NAME="wujieVPN";

    /**
     * Shows the string resource carried by the message as a toast.
     * @param   msg the Message
     */
	@Override
	public boolean handleMessage(Message msg) {
		// msg.what carries a string resource id, such as R.string.vpnconnected from connectTunnel,
		// so the toast shows that string.
		if (msg != null)
            Toast.makeText(this, msg.what, Toast.LENGTH_LONG).show();
        return true;
	}
	
	
	/**
     * Receiver that stops the connection on an "appstop" request or a restart signal.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	 // A restart request goes straight on to shutdown; any other action does so only when
        	 // the "appstop" extra is "true", compared ignoring case.
        	 if(intent.getAction().equalsIgnoreCase(LaunchPad.badProxyAction)){//restart signal
        		 restartSignal.set(true);
        	 }else{
        		String shouldStop = intent.getStringExtra("appstop");
                if (shouldStop == null || !shouldStop.equalsIgnoreCase("true")){
                	return;
                }
        	 }
        	 // Setting destroyed before stopVpn makes it take the full teardown branch and close
        	 // interfaces, sockets and this receiver.
        	 destroyed.set(true);
        	 stopVpn();
        }
    }
    
	
	/**
     * SocketToTun receives the data from the server, strips the padding and writes it to the VPN interface.
     * When the loop ends, a reconnect() is triggered unless a newer connection has replaced the thread.
     */
    public class SocketToTunThread extends Thread {

        public FileOutputStream out = null;
        public SSLSocket tunSocket = null;
        public String parentHost = null;//host of its parent Tunnel
        public InputStream in;
        /**
         * 2048 bytes holds any accepted frame body, since frames whose payload plus padding exceed
         * 1400 bytes are skipped.
         */
        public byte[] responseData = null;

        @SuppressWarnings("resource")
		@Override
        public void run() {

            String threadName = Thread.currentThread().getName();
            int len = 0;
            int failureCount = 0;
            while (!Thread.interrupted() && !stopSignal.get()) {
                try {
                	// Reads up to the four header bytes; 0 means no data yet (the thread sleeps
                	// 100 ms), negative means the stream ended.
                	int responseDataLen=in.read(responseData, 0, 4);
					if(responseDataLen>0){
						// Keep reading until all four header bytes have arrived; a stream that ends
						// first is a failure.
						while(responseDataLen<4){
							int tmpLen=in.read(responseData, responseDataLen, 4-responseDataLen);
							if(tmpLen>0){
								responseDataLen += tmpLen;
							}else if(tmpLen<0){
								throw new EOFException("half frame header");
							}
						}
						minorCounter.set(0);
						inactive.set(0);
						// Header bytes 0x05 0xDC 0x00 0x10 give len 1500 and paddingLen 16, so
						// rLen is 1516 and the frame is skipped; 0x00 0x54 0x00 0x20 give an
						// 84-byte packet followed by 32 bytes of padding.
						len=(responseData[0] << 8 & 0xFF00) + (responseData[1] & 0xFF);
						int paddingLen=(responseData[2] << 8 & 0xFF00) + (responseData[3] & 0xFF);
						int rLen=len+paddingLen;
						// A frame longer than 1400 bytes in total (the interface MTU) is read and
						// dropped, so that the next header is read from its place.
						if(rLen>1400){
							int skipLen=4;
							while(rLen>0 && skipLen>0){
								skipLen=in.read(responseData, 0, Math.min(rLen, responseData.length));
								rLen-=skipLen;
							}
							continue;
						}
						int readLen=4;
						int offset=0;
						// Reads the payload into the start of the buffer; offset ends as the
						// number of bytes actually read, which is what gets written.
						while (len>0 && readLen>0){
							readLen=in.read(responseData, offset, len);
							len -=readLen;
							offset+=readLen;
						}
						// A frame with no payload leaves the header's high length byte (0) in
						// place, so it is never written; a payload whose first byte is zero is
						// also not written.
						if(responseData[0]!=0){
							try{
								out.write(responseData, 0, offset);
								out.flush();
							}catch(IOException e){
								//don't care
							}
						}
						//strip off padding at client side
						readLen=4;
						offset=0;
						// Padding is read into the same buffer and thrown away, so the next header
						// is read from its place in the stream.
						while (paddingLen>0 && readLen>0){
							readLen=in.read(responseData, offset, paddingLen);
							paddingLen-=readLen;
							offset+=readLen;
						}
					}else if(responseDataLen<0){
						break;//the server ended the stream
					}else{
						// Avoids a busy loop when a read returns no bytes.
						Thread.sleep(100);
					}
                   
                } catch (InterruptedException e) {
                    // On interrupt, streams and socket are closed, the loop ends and the reconnect
                    // after it still applies.
                    if (in != null) {
                        try {
                            in.close();
                            in = null;
                        } catch (IOException e2) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                            out = null;
                        } catch (IOException e2) {
                        }
                    }
                    if (tunSocket != null) {
                    	try{
                            tunSocket.close();
                        } catch (IOException e2) {
                        }
                        tunSocket = null;
                    }

                    break;
                } catch (Throwable e) { 
                    failureCount++;
                    if (failureCount < 3){
                    	try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException e2) {
                            continue;
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                            in = null;
                        } catch (Throwable e2) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                            out = null;
                        } catch (Throwable e2) {
                        }
                    }
                    if (tunSocket != null) {
                    	try{
                            tunSocket.close();
                        } catch (Throwable e2) {
                        }
                        tunSocket = null;
                    }
                    break;
                }
            }
            
            // reconnect returns at once if stopSignal is set. A thread that a newer connection has
            // replaced leaves that connection alone.
            if(socketToTun==this){
                reconnect(parentHost);
            }
        }

        /**
         * Takes the socket's input stream at once, so a closed socket makes construction fail
         * inside connectTunnel's try block.
         */
        public SocketToTunThread(SSLSocket tunSocket, FileOutputStream out, String hostName,String sessionName) throws IOException {
            this.out = out;
            this.tunSocket = tunSocket;
            this.parentHost = hostName;
            this.in = tunSocket.getInputStream();
            responseData = new byte[2048];
        }

        
    }

    
    /**
     * TunToSocket reads the client data from the VPN interface, pads it and sends it to the server through the socket
     *
     */
    public class TunToSocketThread extends Thread {

        public int errorCount = 0;
        public FileInputStream in = null;
        public SSLSocket socket = null;
        public String parentHost = null;
        public OutputStream out = null;
        public byte[] client = null;
	

        @Override
        public void run() {

            String threadName = Thread.currentThread().getName();

            int len = 0;
            int prefixLength = 4, paddingLen=0;
            while (!Thread.interrupted() && !stopSignal.get()) {
                try {
                    // Payload goes after the four header bytes; 1400 matches the interface MTU set
                    // in performHandshake, so one read is one packet.
                    len = in.read(client, prefixLength, 1400);//leave 4 bytes to client packet length and padding length                   
                    if (len > 0) {
                    	// Short packets are padded to packageLengthMin plus a random extra. E.g.
                    	// len 20, min 30, max 200 gives padding from 10 to 209; max 0 gives 10.
                    	if(len<packageLengthMin){
                    		paddingLen=packageLengthMin+(packageLengthMax>0?random.nextInt(packageLengthMax):0)-len;
                    	}else if(len<(1400-DEFAULT_PADDING_RANGE)){
                    		paddingLen=random.nextInt(DEFAULT_PADDING_RANGE);
                    	}else if(len<(1400-20)){
                    		paddingLen=random.nextInt(20);
                    	}else{
                    		paddingLen=0;
                    	}
                    	// Keeps the whole frame within the 1404-byte buffer. E.g. len 100, min
                    	// 1000, max 800 can give 1000+799-100 = 1699 of padding, which is cut to
                    	// 1300.
                    	if(len+paddingLen>1400){
                    		paddingLen=1400-len;
                    	}
                    	// Counts frames sent since the last frame received; the receiver thread
                    	// and the heartbeat reset it.
                    	minorCounter.incrementAndGet();
                    	// Big-endian header matching what SocketToTunThread parses: len 300 with
                    	// padding 20 gives 0x01 0x2C 0x00 0x14.
                    	client[0]=(byte) (len >> 8 & 0xFF);
                    	client[1]=(byte) (len & 0xFF);
                    	client[2]=(byte) (paddingLen >> 8 & 0xFF);
                    	client[3]=(byte) (paddingLen & 0xFF);
                    	if(paddingLen>0){
                    		String pad=NetworkUtil.randomAlphanumeric(paddingLen, paddingLen);//padding string
                    		System.arraycopy(pad.getBytes(), 0, client, len+prefixLength, paddingLen);
                    	}
                        // Header, payload and padding go out in one write, so the server sees one
                        // complete frame.
                        out.write(client, 0, len+prefixLength+paddingLen);
                        out.flush();
                    }else{
                    	Thread.sleep(100);
                    }
                    
                } catch (InterruptedException e) {
                    if (out != null) {
                        try {
                            out.close();
                            out = null;
                        } catch (IOException e2) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                            in = null;
                        } catch (IOException e2) {
                        }
                    }
                    if (socket != null) {
                    	try{
                            socket.close();
                        } catch (IOException e2) {
                        }
                        socket = null;
                    }
                  
                    return;
                } catch (Throwable e) {
                    errorCount++;
                    // errorCount is never reset, so the third failure in the thread's lifetime
                    // closes the streams and triggers a reconnect (if the thread is still current).
                    if (errorCount < 3){
                    	try{
                    		Thread.sleep(100);
                    		continue;
                    	}catch(InterruptedException e2){
                    		continue;
                    	}
                    }
                	
                    if (out != null) {
                        try {
                            out.close();
                            out = null;
                        } catch (IOException e2) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                            in = null;
                        } catch (IOException e2) {
                        }
                    }
                    if (socket != null) {
                    	try{
                            socket.close();
                        } catch (IOException e2) {
                        }
                        socket = null;
                    }
                    // A thread that a newer connection has replaced leaves that connection alone.
                    if(tunToSocket==this){
                        reconnect(parentHost);
                    }
                    return;
                }
            }

        }

        public TunToSocketThread(FileInputStream in,
                SSLSocket tunSocket, String hostName,String sessionName) throws IOException {
            this.in = in;
            socket = tunSocket;
            parentHost = hostName;
            out =  socket.getOutputStream(); 
            // 4 header bytes plus the 1400-byte limit on payload plus padding.
            client = new byte[1404];
        }
    }

    /**
     * Heartbeat thread, checks the tunnel after a period of inactivity and triggers reconnection if the check fails
     *
     */
    public class HeartbeatThread extends Thread {

        public int timeRange = 0;
        public String parentHost = null;
        public HeartbeatThread(String hostName,String sessionName) {
            // The first check waits 12 to 21 idle seconds; later checks use 15 to 29.
            timeRange = random.nextInt(10) + 12;
            parentHost = hostName;
        }

        @Override
        public void run() {

            String threadName = Thread.currentThread().getName();
            while (!Thread.interrupted() && !stopSignal.get()) {
                try {
                    
                	// Runs a check only after more idle seconds than timeRange with no frame from
                	// the server.
                	if(inactive.get()>timeRange){
                    	try{
                    		// NetworkUtil.vpnDnsServer holds the address taken from bytes 8..11 of
                    		// the handshake response.
                    		String httpHb="http://"+NetworkUtil.vpnDnsServer+":9000/ok/";
                    		int httpHbRc=tunnelManager.checkUrl(httpHb);
                    		if(Thread.interrupted()) return;
                    		// Reconnects only on a non-zero check result and only if no frame has
                    		// arrived during the check, since a received header sets inactive back
                    		// to 0.
                    		if(httpHbRc!=0 && inactive.get()>0){
                    			reconnect(parentHost);
                    		}
                    		// A new random wait after each check, so checks do not come at a fixed
                    		// interval.
                    		timeRange = random.nextInt(15) + 15;
                    		minorCounter.set(0);
                        	inactive.set(0);
                       }catch(IOException e){
                                          	
                        }
                    }
                    
                     Thread.sleep(1000);
                     // Counting after the sleep makes inactive step about once per second; a
                     // reconnect that interrupts this thread ends the loop at the next sleep.
                     inactive.incrementAndGet();
                } catch (InterruptedException e) {
                    break;
                }catch (Throwable e) {
                }

            }

        }
    }

	@SuppressWarnings("static-access")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called for each start request; it resets the per-run state, stops the controller thread
		// of an earlier start and starts a new one.
		appContext=this.getApplicationContext();
		if(handler==null){
			handler = new Handler(this);
		}
		// Counters start at zero and suspended starts true, so the new run loop connects at once.
		this.random = new Random(System.currentTimeMillis());
		this.inactive = new AtomicLong(0);
		this.minorCounter = new AtomicLong(0);
		this.suspended = new AtomicBoolean(true);
		tunfds[0]= null;
		tunfds[1]= null;
		tunSockets[0]= null;
		tunSockets[1]= null;
		
		System.arraycopy(EMPTY_ARRAY_2BYTE, 0, this.padding, 0, 2);
		try{
			// Reuses the process-wide TunnelManager if one exists; a failure to build it is
			// rethrown as IllegalStateException.
			if(TunnelManager.instance==null){
				TunnelManager.instance=new TunnelManager(this,appContext);
			}
			tunnelManager=TunnelManager.instance;
		}catch(Exception e){
			throw new IllegalStateException("Cannot initiate disco");
		}
		// An earlier controller thread is interrupted so two run loops do not race for the
		// interface slots.
		if (vpnThread != null)
	    {
			vpnThread.interrupt();
	    }
		conn = new Intent(LaunchPad.netConnAction);
		if (vpnStopReceiver != null) {//the receiver of an earlier start
			LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStopReceiver);
		}
		// One receiver instance is registered twice, once per action, so a single unregister in
		// stopVpn removes both registrations.
		vpnStopReceiver = new StopReceiver();
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("appstop");
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStopReceiver, intentToReceiveFilter);
        IntentFilter intentToReceiveFilter2 = new IntentFilter();
        intentToReceiveFilter2.addAction(LaunchPad.badProxyAction);
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStopReceiver, intentToReceiveFilter2);
		vpnThread = new Thread(this,"VpnThread");
		vpnThread.start();
		// The system will not recreate this service by itself after killing it.
		return START_NOT_STICKY;
	}
	
    public Intent conn;
    public Thread vpnThread;

	/**
	 * Controller loop: when suspended it resolves a host and connects, otherwise it polls every
	 * second; synchronized keeps it to one running instance at a time.
	 */
	@Override
	public synchronized void run(){
		String host =null;
		int ret;
		try{
			while(isRunning&& !stopSignal.get() && !Thread.interrupted())
		    {
				// suspended is cleared by a successful connectTunnel and set again by reconnect,
				// so one pass through this branch is one connection attempt.
				if(this.suspended.get()){//a connection is needed
					if (stopSignal.get()){
				        host = null;
				    }else {
				        host = tunnelManager.resolveHost(null, 0);
				        // If the manager returns the host just used, reconnect records it with
				        // addLink(…, 0) and stops leftover threads, and the host is then resolved
				        // again.
				        if(host !=null&& this.host!=null&& this.host.equals(host)){
				        	reconnect(this.host);
				        	host = tunnelManager.resolveHost(null, 0);
				        }
				    }
			        if(host ==null || host.trim().length()==0){//we don't have any hosts to connect
			        	stopVpn();
			        	break;
			        }

			        if (stopSignal.get()){
			            break;
			        }
					
					// 1 means the forwarding threads are running, 0 means retry after 2 s, -1
					// means give up.
					ret = connectTunnel(host);
					if(ret==-1){//no need to retry
						break;
					}
					if(ret==0){
						Thread.sleep(2000);
					}
				}else{
					// While connected the loop only polls; the worker threads do the forwarding.
					Thread.sleep(1000);
				}
		    }
		}catch(Throwable e){
		}
		// Reached on any loop exit, including interruption or an exception, so stopping always
		// follows.
		stopVpn();
	}

    /**
     * Connects to the given host and starts the forwarding threads.
     * @return 1 when connected, 0 to retry later, -1 when no retry is needed
     */
    public final int connectTunnel(String hostName) {
        // Counters are reset and the old thread references cleared, so an old thread sees it is no
        // longer current and does not call reconnect.
        this.host=hostName;
        this.minorCounter.set(0);
        this.inactive.set(0);
        
        SSLSocket tunSocket = null;
        this.tunToSocket = null;
        this.socketToTun = null;
        this.heartbeat = null;
        int rc = 0;
        String origThreadName=Thread.currentThread().getName();
        
        while (true) {
     
            try {
            	
		        // While the device has no network it waits here, checking every second;
		        // interruption or stopSignal skips the wait and the check after opening the socket
		        // returns 0.
		        if(!Thread.currentThread().isInterrupted() && !stopSignal.get() && !NetworkUtil.isNetworkConnected(appContext)){
		    		Thread.sleep(1000);
		    		continue;
		    	}
		        
		        // Stays set until the handshake succeeds, so a failure anywhere before that leaves
		        // the run loop trying again.
		        this.suspended.set(true);
                this.tunnelSession= new RelayThread(appContext,this,false, hostName, tunnelManager.getPrimaryPort(),tunnelManager);
                tunnelManager.getPrimaryPort();
                tunSocket = NetworkUtil.openTunnelSocket(tunnelSession,hostName,tunnelManager,origThreadName,"vpn",stopSignal);
                // A stop or interrupt during the socket open returns 0; the run loop then ends on
                // its next check.
                if (Thread.interrupted() || stopSignal.get()){
                    return 0;
                }
                //handshake: MAGIC1 request, MAGIC2 response, interface setup, MAGIC3 confirmation
                performHandshake(tunSocket,hostName);
                
                // The first-connect flag guards both the connected state and the one-time toast
                // and broadcast.
                if(firstConnect) {
                    vpnConnected.set(true);
                }
                suspended.set(false);
                tunnelManager.addLink(hostName, 1,null);
                
                if (firstConnect) {
                    handler.sendEmptyMessage(R.string.vpnconnected);
                    conn.putExtra("vpnconnect", 1);
                    LocalBroadcastManager.getInstance(VpnClient.this).sendBroadcast(conn);
                    firstConnect=false;
                } 
                
                // performHandshake has just moved activeIndex to the new interface, so both
                // streams use the descriptor built for this socket.
                FileInputStream tmpIn=new FileInputStream(tunfds[activeIndex].getFileDescriptor());
				FileOutputStream tmpOut=new FileOutputStream(tunfds[activeIndex].getFileDescriptor());		
                
                // The sender, the receiver and the heartbeat share one socket and one host name;
                // each thread calls reconnect on that host.
                tunToSocket = new TunToSocketThread(tmpIn,tunSocket,hostName,tunnelSession.getName());
                tunToSocket.setName("tunout_"+tunToSocketIndex);
                tunToSocket.start();
                tunToSocketIndex++;
                socketToTun = new SocketToTunThread(tunSocket,tmpOut,hostName,tunnelSession.getName());
                socketToTun.setName("tunin_"+socketToTunIndex);
                socketToTun.start();
                socketToTunIndex++;
                heartbeat = new HeartbeatThread(hostName,tunnelSession.getName());
                heartbeat.setName("vhb_"+heartbeatIndex);
                heartbeat.start();
                heartbeatIndex++;
                // The local proxy and the domain prober are started once and then kept across
                // reconnects.
                if(this.localProxy==null){
            		this.localProxy=new LocalProxy(this.appContext,this.tunnelManager,this);
            		this.localProxy.start();
            		
            	}
                if(this.watchDog==null){
                	this.watchDog=new DomainProber(this,tunnelManager);
                	this.watchDog.start();
                }
                return 1;
            } catch (Throwable e) {
                // An exception whose message equals NetworkUtil.failureTag gives -1 and ends the
                // run loop; every other failure gives 0 and a retry.
                rc=(NetworkUtil.failureTag.equals(e.getMessage()))?-1:0;
                // Marks the tunnel suspended again and stops any threads already started before
                // the socket and session are closed.
                if (isRunning) {
                    reconnect(hostName);
                }
                if (tunSocket != null) {
                    try {
                        tunSocket.close();
                    } catch (Exception e2) {
                    }
                }
                if (this.tunnelSession != null) {
                    try {
                        this.tunnelSession.close();
                    } catch (Throwable e2) {
                    }
                }
                return rc;
            }
            
        }
    }
    
    /**
     * True after the first successful handshake; it is never cleared in this code.
     */
    public boolean isVpnConnected() {
        return vpnConnected.get();
    }

  

    /**
     * Marks the tunnel as needing a new connection and stops its worker threads
     * @param hostName
     */
    public final void reconnect(String hostName) {
    	// Once stopping has begun no new attempt is queued; this also keeps late calls from worker
    	// threads away from tunnelManager after stopVpn clears it.
    	if(this.stopSignal.get()) return;
        // Setting suspended makes the run loop start a new connectTunnel on its next pass.
        this.suspended.set(true);
        this.tunnelManager.addLink(hostName, 0,null);
        interruptInternalThreads();
    }
    /**
     * Interrupts the heartbeat and both forwarding threads and closes the tunnel session
     */
    public final void interruptInternalThreads() {
    	// Interrupting makes each worker close its streams and socket and end; the receiver thread
    	// then checks whether it is still current before calling reconnect.
    	if(this.tunToSocket!=null){
			this.tunToSocket.interrupt();
		}
		if(this.socketToTun!=null){
			this.socketToTun.interrupt();
		}
		if(this.heartbeat!=null){
			this.heartbeat.interrupt();
		}
      
		if (this.tunnelSession != null) {
            try {
            	this.tunnelSession.close();
            } catch (Throwable e2) {
           }
			
        }
		// Gives the interrupted threads a short time to close their streams before the caller goes
		// on.
		try{
        	Thread.sleep(100);
        }catch(InterruptedException e){
        }
	}

	 @Override
	 public void onDestroy () {
		 // Setting destroyed first makes stopVpn release the interfaces, sockets and receiver.
		 destroyed.set(true);
		 stopVpn();
	}
	 
	 

	 public final void stopVpn() {
		 	// Set before anything else so every loop and reconnect stops before the manager is
		 	// cleared below.
		 	this.stopSignal.set(true);

		 	// Closing the proxy's server sockets ends any blocking accept; the proxy reference is
		 	// then dropped so a later connect creates a new one.
		 	if(this.localProxy!=null){
		 		this.localProxy.stopped=true; 
		 		try{
			 		ServerSocket server=localProxy.httpServer;
			 		if(server!=null){
			 			server.close();
			 		}
		 		}catch(Throwable e){}
		 		try{
			 		ServerSocket server=localProxy.mediaServer;
			 		if(server!=null){
			 			server.close();
			 		}
		 		}catch(Throwable e){}

		 		 this.localProxy=null;
		 	}
		 	if(this.watchDog!=null){
		 		// stopRequested is static, so this stops every DomainProber, not only this
		 		// instance's.
		 		DomainProber.stopRequested.set(true);	
		 	}
		 	if(this.tunnelSession!=null){
		 		this.tunnelSession.stopped.set(true);	
		 	}
		 
		 	// exitSignal makes the status broadcast go out at most once: "vpnconnect" 3 if a
		 	// connection was ever made, otherwise 0; none on a restart request or after an
		 	// interface failure.
		 	if(!this.exitSignal.get()){
		 		this.exitSignal.set(true);	
		 		if(!this.restartSignal.get() && this.isRunning && this.conn!=null){
				 	if (this.isVpnConnected()) {
				 		this.conn.putExtra("vpnconnect", 3);
			        } else {
			        	this.conn.putExtra("vpnconnect", 0);
			        }
	    	         // sendBroadcastSync delivers to receivers before returning, so listeners see
	    	         // the status before the teardown below.
	    	         LocalBroadcastManager.getInstance(this).sendBroadcastSync(conn);
	    	        
			 	}
				 
		 	}
		 // The manager is stopped and the field cleared; reconnect has already been disabled by
		 // stopSignal.
		 if (tunnelManager != null){
			 this.tunnelManager.stopped.set(true);//tell TunnelManager to stop
			 this.tunnelManager.stop();
			 tunnelManager=null;
		 }
	
		 
	     // Full teardown happens only when destroyed is set or the app is no longer alive;
	     // otherwise stopVpn only stops the loops and the manager.
	     if (destroyed.get() || !LaunchPad.appAlive) {
	    	super.onDestroy();
	        interruptInternalThreads();
	        if (this.tunnelSession != null) {
	            try {
	            	this.tunnelSession.close();
	            } catch (Throwable e2) {
	           }
				
	        }
	        try {
	            if (this.tunfds[0] != null) {
	                this.tunfds[0].close();
	            }
	        } catch (Throwable e2) {

	        }
	        
	        try {
	            if (this.tunfds[1] != null) {
	                this.tunfds[1].close();
	            }
	        } catch (Throwable e2) {

	        }
	        try {
	            if (this.tunSockets[0] != null) {
	                this.tunSockets[0].close();
	            }
	        } catch (Throwable e2) {

	        }
	        
	        try {
	            if (this.tunSockets[1] != null) {
	                this.tunSockets[1].close();
	            }
	        } catch (Throwable e2) {

	        }

	        // Both slots are cleared so a later start begins with no interface or socket.
	        tunfds[0]=null;
	        tunfds[1]=null;
	        tunSockets[0]=null;
	        tunSockets[1]=null;
	        
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStopReceiver);
	        if (vpnThread != null){
	        	vpnThread.interrupt();
	        }
	        // Cleared so a later stopVpn without a destroy request does not repeat the full
	        // teardown.
	        destroyed.set(false);
	     }
        
	} 
	
	/**
	 * Sends the opening request with random padding, waits for a reply of at least 22 bytes
	 * starting with MAGIC2, reads the client address, DNS server and padding limits from it,
	 * establishes the interface in the free slot, closes the old slot and sends the MAGIC3
	 * confirmation; it throws if the reply never arrives or the interface cannot be built.
	 */
	public final void performHandshake(SSLSocket tunSocket, String hostName) throws IOException,InterruptedException{
		InputStream in=null;
		OutputStream out=null;
		byte[] response = new byte[8192];
		in = tunSocket.getInputStream();
		out = tunSocket.getOutputStream();
		// The request always carries a zero connection id; the reply provides the new one.
		System.arraycopy(EMPTY_ARRAY_4BYTE, 0, connectionID, 0, 4);
		String pad=NetworkUtil.randomAlphanumeric(VPN_HANDSHAKE_PADDING_MIN, VPN_HANDSHAKE_PADDING_MAX);//padding string
		int padLen=pad.length();
		byte[] len=new byte[2];
		len[0]=(byte) (padLen >> 8 & 0xFF);
		len[1]=(byte) (padLen & 0xFF);
		// Layout: MAGIC1, version, connection id, padding length, two zero bytes, padding. A
		// 30-character pad gives a 46-byte request with length bytes 0x00 0x1E.
		byte[] req = new byte[16+padLen];
		System.arraycopy(MAGIC1, 0, req, 0, 4);
		System.arraycopy(PROTO_VER, 0, req, 4, 4);
		System.arraycopy(connectionID, 0, req, 8, 4);
		System.arraycopy(len, 0, req, 12, 2);
		System.arraycopy(EMPTY_ARRAY_2BYTE, 0, req, 14, 2);
		System.arraycopy(pad.getBytes(), 0, req, 16, padLen);//padding string
		out.write(req);
		boolean isSetup=false;
		int rLen=0;
		// At most 50 reads with a 100 ms pause before each. Only a whole reply (22 bytes, parsed
		// below) starting with MAGIC2 ends the wait.
		for(int attempt=0;attempt<50;attempt++){
			Thread.sleep(100);
			rLen=in.read(response);
			if(rLen>0){
				// A match also needs the whole reply in one read, since the byte fields parsed
				// below end at offset 21.
				boolean matched=rLen>=22;
				for(int i=0;i<MAGIC2.length;i++){
					if(MAGIC2[i]!=response[i]){
						matched=false;
						break;
					}
				}
				if(matched){
					isSetup=true;
					break;
				}
			}
		}
		if(!isSetup){
			throw new IllegalStateException("Timed out");
		}
	
		Builder b = new Builder();
		// The client address and the connection id both come from reply bytes 4 to 7.
		this.clientIp  = NetworkUtil.bytesToIpv4(response, 4,7);
		System.arraycopy(response, 4, this.connectionID, 0, 4);
		NetworkUtil.vpnDnsServer = NetworkUtil.bytesToIpv4(response, 8,11);//vpnclient 's dns
		this.packageLengthMin=NetworkUtil.bytesToInt(response,12,13); //minimum length of packet (require padding if lower)
		this.packageLengthMax=NetworkUtil.bytesToInt(response,14,15); //random padding range for short packets
		this.heartbeatInterval=NetworkUtil.bytesToInt(response,16,17);
		this.serverIdleTime=NetworkUtil.bytesToInt(response,18,19);
		System.arraycopy(response, 20, this.padding, 0, 2);
		long idleTime=this.serverIdleTime;
		// A server idle time from 10000 to 3600000 keeps the manager's timeout with bit 0x10000000
		// cleared; any other value sets it to 45000.
		tunnelManager.idleTimeout = (idleTime>=10000L && idleTime<=3600000L)? tunnelManager.idleTimeout & ~0x10000000L:45000L;
		// Out-of-range limits fall back to defaults: a minimum under 30 or over 1400 becomes 30,
		// and a range outside 0 to 1400 becomes 200.
		if(this.packageLengthMin<DEFAULT_MIN_PKT_LEN||this.packageLengthMin>1400){
			this.packageLengthMin=DEFAULT_MIN_PKT_LEN;
		}
		if(this.packageLengthMax<0||this.packageLengthMax>1400){
			this.packageLengthMax=DEFAULT_PADDING_RANGE;
		}
		int paddingValue=NetworkUtil.bytesToInt(this.padding,0,1);
		// An out-of-range value is replaced by bytes 0x01 0x2C, the big-endian value 300.
		if(paddingValue<0||paddingValue>1400){
			this.padding[0]=0x01;
			this.padding[1]=0x2c;
		}
		// An MTU of 1400 keeps each packet read by the sender within the 1400-byte frame limit.
		b.setMtu(1400);
		b.addAddress(clientIp, 32);
		b.addDnsServer(NetworkUtil.vpnDnsServer);
		b.addRoute("0.0.0.0", 0);
		b.addRoute("::", 0);
		// The slot not in use now; with activeIndex 0 the new interface goes to slot 1, and the
		// next reconnect goes back to 0.
		int loc=(this.activeIndex+1)%2;//slot for the new interface
		try{
			this.tunfds[loc]=b.setSession(VPN_NAME).setConfigureIntent(null).establish();
		}catch(Exception e){
			// A failed establish stops the run loop and broadcasts "vpnconnect" 2 before the
			// exception is rethrown to connectTunnel.
			this.isRunning=false;
			conn.putExtra("vpnconnect",2);
			LocalBroadcastManager.getInstance(this).sendBroadcast(conn);
			throw e;
		}
		if(this.tunfds[loc]==null)
            throw new IOException("cannot create vpn interface");
		
		
		//close the previous interface and socket
		try{
			// The old interface and socket are closed only after the new interface exists; errors
			// while closing them are ignored.
			if(this.tunfds[this.activeIndex]!=null){
				this.tunfds[this.activeIndex].close();
				this.tunfds[this.activeIndex]=null;
			}
			if(this.tunSockets[this.activeIndex]!=null){
				this.tunSockets[this.activeIndex].close();
				this.tunSockets[this.activeIndex]=null;
			}
		}catch(Exception e){
			//don't care
		}
		// From here the new slot is the active one, and connectTunnel's streams are opened on its
		// descriptor.
		this.activeIndex=loc;
		this.tunSockets[loc]=tunSocket;
		
		//send the MAGIC3 confirmation with random padding
		pad=NetworkUtil.randomAlphanumeric(VPN_HANDSHAKE_PADDING_MIN, VPN_HANDSHAKE_PADDING_MAX);//padding string
		padLen=pad.length();
		len[0]=(byte) (padLen >> 8 & 0xFF);
		len[1]=(byte) (padLen & 0xFF);
		// Confirmation layout: MAGIC3, two length bytes, two zero bytes, then 30 to 1024
		// characters of padding.
		req = new byte[8+padLen];
		System.arraycopy(MAGIC3, 0, req, 0, 4);
		System.arraycopy(len, 0, req, 4, 2);
		System.arraycopy(EMPTY_ARRAY_2BYTE, 0, req, 6, 2);
		System.arraycopy(pad.getBytes(), 0, req, 8, padLen);//padding string
		out.write(req);
	}
    
}
