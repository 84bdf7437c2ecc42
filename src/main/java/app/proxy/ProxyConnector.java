/*
 * Opens the outbound TCP socket for a tunnel. In local mode it is a plain loopback socket;
 * otherwise it is a fresh socket that is VPN-protected and then connected either directly or
 * through an HTTP CONNECT, SOCKS5 or SOCKS4 proxy, as chosen in saved preferences. The first
 * constructor call loads the proxy settings into static fields that every instance then shares.
 * connect() hands off to one handshake method, and each handshake sets failureCode when a proxy
 * step fails; connect() turns a nonzero code into a local bad-proxy broadcast before rethrowing.
 * When a direct connect times out, it can retry on the backup port from the shared TunnelManager
 * and then swap that holder's two ports.
 */
package app.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import android.support.v4.content.LocalBroadcastManager;
import ydt.wujie.LaunchPad;
import ydt.wujie.VpnClient;
import ydt.wujie.NetworkUtil;
import ydt.wujie.TunnelManager;

public class ProxyConnector {
	public String tag = null;
	public VpnClient vpnClient = null;
	public Context context = null;
	public TunnelManager fallbackPorts = null;
	public boolean protectTunnel = false;
	public boolean allowFallback = true;
	/**
	 * Set to 1 by the HTTP handshake, 2 by SOCKS5 and 3 by SOCKS4 when the proxy itself fails;
	 * connect() broadcasts any positive value as the bad-proxy type.
	 */
	public int failureCode = 0;
	/**
	 * Guards the one-time load of the static proxy settings; while it is true, new instances skip
	 * reading preferences entirely.
	 */
	public static boolean proxyConfigLoaded;
	/**
	 * Proxy mode from preferences: "1" is HTTP, "2" SOCKS5, "3" SOCKS4, and anything else means a
	 * direct connection.
	 */
	public static String proxyOption = "0";
	public static String proxyHost;
	public static String proxyPortText;
	/**
	 * Starts at 3128. A blank SOCKS port text sets 1080, and any port text that parses replaces
	 * the value.
	 */
	public static int proxyPort = 3128;
	public static String proxyUsername;
	public static String proxyPassword;
	
	public ProxyConnector(String tag, Context context, VpnClient vpnClient, TunnelManager fallbackPorts, boolean protectTunnel, boolean allowFallback) {
		this.tag = tag;
		this.context = context;
		this.vpnClient = vpnClient;
		this.protectTunnel = protectTunnel;
		this.fallbackPorts = fallbackPorts;
		this.allowFallback = allowFallback;
		// Because the settings are static and loaded once, preference changes made after the first
		// instance are not seen by later constructors while this flag stays true.
		if (!proxyConfigLoaded) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			proxyOption = prefs.getString("PREF_PROXY_OPTION", "0");
			if (proxyOption.equalsIgnoreCase("1")) {
				proxyHost = prefs.getString("PREF_PROXY_HTTP_SERVERIP", "");
				proxyPortText = prefs.getString("PREF_PROXY_HTTP_SERVERPORT", "");
				proxyUsername = prefs.getString("PREF_PROXY_HTTP_USERNAME", "");
				proxyPassword = prefs.getString("PREF_PROXY_HTTP_PASSWORD", "");
				if (proxyPortText.trim().equals("")) {
					proxyPort = 3128;
				}
			} else if (proxyOption.equalsIgnoreCase("3")) {
				// SOCKS4 has no password preference, so proxyPassword keeps whatever value it
				// already had.
				proxyHost = prefs.getString("PREF_PROXY_SOCKS4_SERVERIP", "");
				proxyPortText = prefs.getString("PREF_PROXY_SOCKS4_SERVERPORT", "");
				proxyUsername = prefs.getString("PREF_PROXY_SOCKS4_USERNAME", "");
				if (proxyPortText.trim().equals("")) {
					proxyPort = 1080;
				}
			} else if (proxyOption.equalsIgnoreCase("2")) {
				proxyHost = prefs.getString("PREF_PROXY_SOCKS5_SERVERIP", "");
				proxyPortText = prefs.getString("PREF_PROXY_SOCKS5_SERVERPORT", "");
				proxyUsername = prefs.getString("PREF_PROXY_SOCKS5_USERNAME", "");
				proxyPassword = prefs.getString("PREF_PROXY_SOCKS5_PASSWORD", "");
				if (proxyPortText.trim().equals("")) {
					proxyPort = 1080;
				}
			} else {
				proxyHost = null;
				proxyPortText = null;
				proxyUsername = null;
				proxyPassword = null;
			}
			// A port text that does not parse is silently ignored. For example, HTTP "8080" gives
			// 8080, but "80a" leaves proxyPort at its earlier value, which is 3128 on first load.
			if (proxyPortText != null && !proxyPortText.trim().equals("")) {
				try {
						proxyPort = Integer.parseInt(proxyPortText);
				} catch (Exception x) { }
			}
			// Set for direct mode too, so the mode is fixed for the process after the first load.
			proxyConfigLoaded = true;
		}
	}
	
	/**
	 * Returns a connected socket to remoteHost:remotePort, or to loopback port localPortD in local
	 * mode. The proxy handshakes target port 443 (REMOTE_PORT3) rather than remotePort. Any
	 * exception is rethrown after the optional bad-proxy broadcast.
	 */
	public Socket connect(String remoteHost, int remotePort, int soTimeout, boolean localMode) throws Exception {
		try {
			Socket tunnel = null;
			if (localMode) {
				tunnel = new Socket("127.0.0.1", ProxyUtils.localPortD); //No VPN protect() if local interface mode
			} else {
				tunnel = new Socket();
				// Binds to an ephemeral local address and port before protect() is invoked on the
				// socket.
				tunnel.bind(null);
				if (vpnClient != null) {
					// protect is attempted unless protectTunnel is set and the VPN is not running.
					// In that skipped case result stays TRUE, so no exception is raised.
					Boolean result = Boolean.TRUE;
					if (!protectTunnel || vpnClient.isRunning) {
						result = (Boolean) NetworkUtil.invokeMethod(vpnClient, "protect", new Object[] { tunnel },
								Socket.class);
					}
					// protect() is called by reflection; a null or false result aborts with
					// IllegalStateException, which reaches the catch below with failureCode
					// untouched.
					if (result == null || !result) {
						throw new IllegalStateException("PD: cannot protect the tunnel");
					} // end if
				}//end if vpnClient
				if (proxyOption.equalsIgnoreCase("1")) {
					connectHttpProxy(tunnel, remoteHost);
				} else if (proxyOption.equalsIgnoreCase("2")) {
					connectSocks5(tunnel, remoteHost, remotePort);
				} else if (proxyOption.equalsIgnoreCase("3")) {
					connectSocks4(tunnel, remoteHost, remotePort);
				} else {
					// Direct mode uses a 21-second connect timeout on the requested port.
					try {
						tunnel.connect(new InetSocketAddress(remoteHost, remotePort), 21000);
					} catch (SocketTimeoutException e) {
						// Only a timeout triggers the fallback; refusals and other connect errors
						// propagate unchanged.
						if (allowFallback) {
							try {
								// the timed-out socket is closed; the retry needs a new one
								tunnel = new Socket();
								tunnel.bind(null);
								if (vpnClient != null) NetworkUtil.invokeMethod(vpnClient, "protect", new Object[] { tunnel }, Socket.class);
								// The retry goes to the holder's backupPort with the same
								// 21-second timeout; a failure here is rethrown as is.
								tunnel.connect(new InetSocketAddress(remoteHost, fallbackPorts.backupPort), 21000);
								//Swap primary and backup ports
								int primaryPort = fallbackPorts.primaryPort;
								fallbackPorts.primaryPort = fallbackPorts.backupPort;
								fallbackPorts.backupPort = primaryPort;
							} catch (Throwable t) {
								throw t;
							} //end try toggle port
						} else {
							throw e;
						}//end if allowFallback
					} //end try primary port
				}//end ifs for proxy options
				// Applied to every non-local socket, whether proxied or direct; the loopback
				// socket is returned with default options.
				tunnel.setTcpNoDelay(true);
				tunnel.setSoTimeout(soTimeout);
			}//end if localMode else
			return tunnel;
		} catch (Exception e) {
			// Only proxy-stage failures broadcast. A direct-connect or protect failure leaves
			// failureCode as it was and simply rethrows.
			if (failureCode > 0) {
				//A proxy step failed, so it might be a bad proxy
				Intent badProxyIntent = new Intent(LaunchPad.badProxyAction);
				badProxyIntent.putExtra(LaunchPad.badTypeExtra, failureCode);
				LocalBroadcastManager.getInstance(context).sendBroadcast(badProxyIntent);
			}//end if problem with proxy
			throw e;
		}//end try catch
	}//end connect()

    /**
     * Connects to the proxy, sends a CONNECT for remoteHost on port 443 with Basic credentials,
     * and accepts any 2xx status line. Connect failures and IOExceptions set failureCode 1; the
     * 503 case throws a plain Exception, which skips the IOException catch and leaves the code
     * unset.
     */
    public final void connectHttpProxy(Socket tunnel, String remoteHost) throws Exception {
    	try {
    		tunnel.connect(new InetSocketAddress(proxyHost, proxyPort), 21000);
    	} catch (Throwable e) {
    		failureCode = 1;
    		throw e;
    	}
		OutputStream out = null;
		try {
			out = tunnel.getOutputStream();
			// Credentials are user:password Base64-encoded. With option "1", both come from
			// preferences and default to empty strings, which gives the encoding of ":".
			String line = "CONNECT " + remoteHost + ":" + ProxyUtils.REMOTE_PORT3
					+ " HTTP/1.1\r\n"
					+ "Host: " + remoteHost + ":" + ProxyUtils.REMOTE_PORT3 + "\r\n"
					+ "Proxy-Connection: Keep-Alive\r\n"
					+ "Proxy-Authorization: Basic "
					+ NetworkUtil.base64Encode((proxyUsername + ":" + proxyPassword).getBytes())
					+ "\r\n\r\n";
			out.write(line.getBytes());
			out.flush();
			try {
				// Waits 100 ms and then does a single read of up to 2048 bytes, so the status line
				// must arrive within that one read.
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			InputStream in = tunnel.getInputStream();
			byte[] arr = new byte[2048];
			int len = in.read(arr);
			// Decoded from the whole buffer, including trailing zero bytes; only the prefix is
			// ever checked.
			String reply = new String(arr);
			// Fewer than 13 bytes cannot hold a status line such as "HTTP/1.1 200 ". A read of -1
			// at end of stream also fails here.
			if (len < 13) {
				throw new IOException(tag + " bad proxy response len");
			} else if (reply.startsWith("HTTP/1.1 2") || reply.startsWith("HTTP/1.0 2")) {
				//Proxy connected and proxy authentication successful
			} else if (reply.startsWith("HTTP/1.1 503") || reply.startsWith("HTTP/1.0 503")) {
				throw new Exception(tag + " proxy response 503 - bad remote node");
			} else if (reply.startsWith("HTTP/1.1 407")) {
				//Authentication required
				throw new IOException(tag + " proxy response bad code");
			} else {
				//Unknown failure response
				throw new IOException(tag + " proxy response bad code");
			}
		} catch (IOException e) {
			failureCode = 1;
			throw e;
		} catch (Throwable t) {
			throw t;
		} //end try
    } //end connectHttpProxy()

    /**
     * Runs a SOCKS5 handshake. It offers no-auth and username/password, authenticates if the proxy
     * picks the latter, then requests an IPv4 CONNECT to remoteHost on port 443. Each reply is
     * taken from a single read call.
     */
    public final void connectSocks5(Socket tunnel, String remoteHost, int remotePort) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        // Scratch buffer reused for the method reply, the auth reply and the 10-byte CONNECT
        // reply.
        byte[] arr = new byte[32];
        try {
        	tunnel.setTcpNoDelay(true);
    		tunnel.connect(new InetSocketAddress(proxyHost, proxyPort), 21000);
    	} catch (Throwable e) {
    		failureCode = 2;
    		throw e;
    	}
		try {
	        in = tunnel.getInputStream();
	        out = tunnel.getOutputStream();
	        //Socks method: version 5, 2 methods supported, 0 = no authentication, 2 = username/password
	        out.write(new byte[] { 0x05, 0x02, 0x00, 0x02 });
	        out.flush();
	        in.read(arr, 0, 2); //VERxx socks version, METHODxx method
	        if (arr[0] != (byte) 0x05) {
	        	failureCode = 2;
	        	throw new Exception(tag + " not socks5");
	        } else if (arr[1] == (byte) 0xFF) {
	        	failureCode = 2;
	        	throw new Exception(tag + " auth methods not supported");
	        } else if (arr[1] == (byte) 0x00) {
	        	//No authentication required
	        } else if (arr[1] == (byte) 0x02) {
		        //Authenticate with username and password
	        	int userLen = proxyUsername.length();
	        	int passLen = proxyPassword.length();
	        	// Sub-negotiation packet: version 1, username length and bytes, then password
	        	// length and bytes. For example, user "ab" and password "xyz" give 3+2+3 = 8
	        	// bytes.
	        	byte[] subArr = new byte[3 + userLen + passLen];
	        	subArr[0] = (byte) 0x01;
	        	// Each length is masked to one byte, so the format carries at most 255 per field.
	        	subArr[1] = (byte) (userLen & 0xFF);
	        	System.arraycopy(proxyUsername.getBytes(), 0, subArr, 2, userLen);
	        	subArr[2 + userLen] = (byte) (passLen & 0xFF);
	        	System.arraycopy(proxyPassword.getBytes(), 0, subArr, 3 + userLen, passLen);
	        	out.write(subArr);
	        	out.flush();
	        	in.read(arr, 0 , 2); //VERxx subnegotiation version, STATUSxx status
	        	// Success requires version 1 and status 0; any other pair fails with failureCode
	        	// 2.
	        	if (arr[0] != (byte) 0x01 || arr[1] != (byte) 0x00) {
		        	failureCode = 2;
		        	throw new Exception(tag + " username/passwd auth failed: " + arr[1]);
		        }
	        } else {
	        	failureCode = 2;
	        	throw new Exception(tag + " support other auth: " + arr[1]);
	        }
	        //Socks connect
	        byte[] request = new byte[10];
	        //VERxx socks version
	        request[0] = (byte) 0x05;
	        //CMDxx command (dependent on SOCKS5 client)
	        request[1] = (byte) 0x01; //Establish a stream connection
	    	//RSVxx reserved
	        request[2] = (byte) 0x00;
			//ATYPxx address type
	        request[3] = (byte) 0x01; //IPv4 address
	        // The destination is resolved locally and sent as an IPv4 address (ATYP 1), using port
	        // 443 instead of remotePort.
	        InetSocketAddress address = new InetSocketAddress(remoteHost, ProxyUtils.REMOTE_PORT3);
	        System.arraycopy(address.getAddress().getAddress(), 0, request, 4, 4);
	        //DST.PORT port number (big endian)
	        request[8] = (byte) ((address.getPort() >> 8) & 0xFF);
			request[9] = (byte) (address.getPort() & 0xFF);
			out.write(request);
	        out.flush();
	        // Reads the 10 bytes an IPv4-bound reply occupies: VER, REP, RSV, ATYP, 4 address
	        // bytes and 2 port bytes.
	        in.read(arr, 0, 10);
	        //VERxx socks version, REPxx reply field, RSVxx reserved, ATYPxx address type, BNDxx address, BNDxx port
	        if (arr[0] != (byte) 0x05) {
	        	failureCode = 2;
	        	throw new Exception(tag + " socks5 CONNECT reply bad version: " + arr[0]);
	        } else if (arr[1] == (byte) 0x00) {
	        	//Command successful
	        } else if (arr[1] == (byte) 0x03) {
	        	//Network unreachable
	        } else if (arr[1] == (byte) 0x04) {
	        	//Host unreachable
	        } else if (arr[1] == (byte) 0x05) {
	        	//Connection refused
	        } else {
	        	failureCode = 2;
	        }
	        // Any nonzero reply fails. Codes 3, 4 and 5 concern the destination rather than the
	        // proxy, so they leave failureCode unset, while other codes set it to 2.
	        if (arr[1] != (byte) 0x00) {
	        	throw new Exception(tag + " socks5 CONNECT failed: " + arr[1]);
	        }
		} catch (Throwable t) {
			throw t;
		}
    }//end connectSocks5()

    /**
     * Sends one SOCKS4 CONNECT for remoteHost resolved to IPv4, on port 443, with the saved
     * username, then reads the 8-byte reply. Only status 90 counts as success; connect errors and
     * a zero status byte set failureCode 3.
     */
    public final void connectSocks4(Socket tunnel, String remoteHost, int remotePort) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        byte[] arr = new byte[8];
        try {
        	tunnel.setTcpNoDelay(true);
    		tunnel.connect(new InetSocketAddress(proxyHost, proxyPort), 21000);
    	} catch (Throwable e) {
    		failureCode = 3;
    		throw e;
    	}
		try {
	        in = tunnel.getInputStream();
	        out = tunnel.getOutputStream();
	        //Socks connect
	    	//VN version number
	        byte[] request = new byte[9 + proxyUsername.length()];
	        request[0] = (byte) 0x04;
			//CD command code
	        request[1] = (byte) 0x01; //Establish a stream connection
	        //DSTPORT port number (big endian)
	        InetSocketAddress address = new InetSocketAddress(remoteHost, ProxyUtils.REMOTE_PORT3);
	        request[2] = (byte) ((address.getPort() >> 8) & 0xFF);
	        request[3] = (byte) (address.getPort() & 0xFF);
			//DSTIP address
	        System.arraycopy(address.getAddress().getAddress(), 0, request, 4, 4);
	        //USERID userid
	        System.arraycopy(proxyUsername.getBytes(), 0, request, 8, proxyUsername.length());
	        //NULL terminator
	        request[8 + proxyUsername.length()] = (byte) 0x00;
	        out.write(request);
	        out.flush();
	        in.read(arr, 0, 8);
	        //VN dst.port, CD status of request, DSTPORT dst.port, DSTIP dst.IP
	        if (arr[1] == (byte) 90) { //0x5A
	        	//Command successful
	        } else {
	        	// A zero status byte, which is also what a short or empty read leaves in the fresh
	        	// buffer, is treated as a proxy fault. Other rejection codes such as 91 only fail
	        	// the connect.
	        	if (arr[1] == (byte) 0x00) {
	        		failureCode = 3;
	        	}//if bad reply code, assume bad socks4
	        	throw new Exception(tag + " socks4 connect failed");
	        }
		} catch (Throwable t) {
			throw t;
		}
    }//end connectSocks4()

}//end of ProxyConnector class
