// Stand-in for the TUN device (the VPN interface that Android's VpnService.Builder.establish()
// creates). It is NOT part of the app: it exists only so that host tests under Robolectric can run
// the app's VpnService. Robolectric 4.18.1 / SDK 35 cannot run the real Builder (addAddress(String,int),
// addRoute(String,int) and addDnsServer(String) throw NoSuchMethodError, establish() returns null).
//
// Use: @Config(shadows = ShadowVpnBuilder.class). Every establish() creates a Device, records the
// builder configuration in it, appends it to ShadowVpnBuilder.established and sets ShadowVpnBuilder.last.
// The ParcelFileDescriptor handed to the app wraps a UDP socket on 127.0.0.1 connected to the device's
// UDP socket (pure Java, no native code): each read by the app returns exactly one packet and each
// write by the app is one packet, as on a TUN device (like a TUN queue, a side that leaves about 1 MB
// unread loses further packets). The test holds the device's socket:
//   device.fromApp()  - InputStream of the packets the app writes to the device (one read returns
//                       bytes of at most one packet)
//   device.toApp()    - OutputStream; each write(...) is one packet that the app's next read returns
//   device.readPacket(timeoutMillis) - next packet from the app, null on timeout
//   device.close()    - tears the device down (also wakes an app thread blocked in read)
// The static state lives until ShadowVpnBuilder.reset(), which a test calls in @After (it closes
// every device).
// Closing the ParcelFileDescriptor in the app really closes the app's descriptor (Robolectric alone
// would not: its BlockGuardOs.close is a no-op), first waking an app thread blocked in read with
// end-of-stream; the test's fromApp() then sees end-of-stream after the packets already sent.
// Needs the JVM option --add-opens java.base/sun.nio.ch=ALL-UNNAMED (to get the socket's FileDescriptor).
package standin;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** The device of the last successful establish(), or null. */
    public static volatile Device last;
    /** Every device established since the last reset(), oldest first. */
    public static final List<Device> established = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    private int mtu = -1;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private String session;
    private PendingIntent configureIntent;

    @Implementation
    public VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addAddress(String address, int prefixLength) {
        addAddress(parseNumeric(address), prefixLength, address);
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        addAddress(address, prefixLength, address.getHostAddress());
        return realBuilder;
    }

    private void addAddress(InetAddress address, int prefixLength, String text) {
        check(address, prefixLength);
        if (address.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        addresses.add(text + "/" + prefixLength);
    }

    @Implementation
    public VpnService.Builder addRoute(String address, int prefixLength) {
        addRoute(parseNumeric(address), prefixLength, address);
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        addRoute(address, prefixLength, address.getHostAddress());
        return realBuilder;
    }

    private void addRoute(InetAddress address, int prefixLength, String text) {
        check(address, prefixLength);
        // As on Android: the bits after the prefix must be zero.
        byte[] bytes = address.getAddress();
        int offset = prefixLength / 8;
        if (offset < bytes.length) {
            if ((byte) (bytes[offset] << (prefixLength % 8)) != 0) {
                throw new IllegalArgumentException("Bad address");
            }
            for (offset++; offset < bytes.length; offset++) {
                if (bytes[offset] != 0) {
                    throw new IllegalArgumentException("Bad address");
                }
            }
        }
        routes.add(text + "/" + prefixLength);
    }

    @Implementation
    public VpnService.Builder addDnsServer(String address) {
        addDnsServer(parseNumeric(address), address);
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addDnsServer(InetAddress address) {
        addDnsServer(address, address.getHostAddress());
        return realBuilder;
    }

    private void addDnsServer(InetAddress address, String text) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        dnsServers.add(text);
    }

    @Implementation
    public VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder setConfigureIntent(PendingIntent intent) {
        this.configureIntent = intent;
        return realBuilder;
    }

    /** Creates the device and returns the app's end of it (never null). */
    @Implementation
    public ParcelFileDescriptor establish() {
        Device device;
        try {
            device = new Device(mtu, addresses, dnsServers, routes, session, configureIntent);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in TUN device could not be created: " + e, e);
        }
        established.add(device);
        last = device;
        return device.pfd;
    }

    /**
     * Closes every established device and forgets them. Robolectric does not run resetters of shadows
     * named in @Config(shadows=...), so a test calls this itself, e.g. in an @After method.
     */
    public static void reset() {
        for (Device d : established) {
            d.close();
        }
        established.clear();
        last = null;
    }

    // Same checks as android.net.VpnService.Builder.
    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        if (address instanceof Inet4Address) {
            if (prefixLength < 0 || prefixLength > 32) {
                throw new IllegalArgumentException("Bad prefixLength");
            }
        } else if (address instanceof Inet6Address) {
            if (prefixLength < 0 || prefixLength > 128) {
                throw new IllegalArgumentException("Bad prefixLength");
            }
        } else {
            throw new IllegalArgumentException("Unsupported family");
        }
    }

    private static final Pattern IPV4 =
            Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

    // Like Android's InetAddress.parseNumericAddress: literals only, never a DNS lookup.
    private static InetAddress parseNumeric(String address) {
        if (address != null && (IPV4.matcher(address).matches() || address.indexOf(':') >= 0)) {
            try {
                return InetAddress.getByName(address); // a literal: parsed, not looked up
            } catch (UnknownHostException e) {
                // fall through
            }
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }

    private static FileDescriptor fileDescriptorOf(DatagramChannel channel) throws IOException {
        for (Class<?> c = channel.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("fd");
                if (f.getType() != FileDescriptor.class) {
                    continue;
                }
                f.setAccessible(true);
                return (FileDescriptor) f.get(channel);
            } catch (NoSuchFieldException e) {
                // try the superclass
            } catch (RuntimeException | IllegalAccessException e) {
                throw new IOException("cannot get the socket's FileDescriptor; the JVM needs"
                        + " --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
        }
        throw new IOException("no FileDescriptor field in " + channel.getClass());
    }

    /** One established stand-in TUN device: its configuration and the test's end of it. */
    public static final class Device implements Closeable {
        public final int mtu;
        /** e.g. "10.7.0.2/32" */
        public final List<String> addresses;
        /** e.g. "10.7.0.1" */
        public final List<String> dnsServers;
        /** e.g. "0.0.0.0/0", "::/0" */
        public final List<String> routes;
        public final String session;
        public final PendingIntent configureIntent;

        private final DatagramSocket deviceEnd; // not connected: it must send empty datagrams
        private final InetSocketAddress appAddress;
        private final DatagramChannel appEnd; // kept reachable: its Cleaner would close the fd
        private final ParcelFileDescriptor pfd;
        private final InputStream fromApp = new FromApp();
        private final OutputStream toApp = new ToApp();
        private volatile boolean closedByApp;
        private volatile boolean closed;
        private volatile int readTimeoutMillis;

        private final Object readLock = new Object();
        private final byte[] readBuf = new byte[65536];
        private int readPos;
        private int readLimit;
        private boolean eof;

        Device(int mtu, List<String> addresses, List<String> dnsServers, List<String> routes,
                String session, PendingIntent configureIntent) throws IOException {
            this.mtu = mtu;
            this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
            this.dnsServers = Collections.unmodifiableList(new ArrayList<>(dnsServers));
            this.routes = Collections.unmodifiableList(new ArrayList<>(routes));
            this.session = session;
            this.configureIntent = configureIntent;

            InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
            DatagramSocket dev = null;
            DatagramChannel app = null;
            try {
                dev = new DatagramSocket(new InetSocketAddress(loopback, 0));
                dev.setReceiveBufferSize(1 << 20);
                dev.setSendBufferSize(1 << 20);
                app = DatagramChannel.open(StandardProtocolFamily.INET); // blocking
                app.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
                app.setOption(StandardSocketOptions.SO_SNDBUF, 1 << 20);
                app.bind(new InetSocketAddress(loopback, 0));
                app.connect(dev.getLocalSocketAddress());
                this.appAddress = (InetSocketAddress) app.getLocalAddress();
                FileDescriptor fd = fileDescriptorOf(app);
                if (fd == null || !fd.valid()) {
                    throw new IOException("socket has no valid FileDescriptor");
                }
                this.deviceEnd = dev;
                this.appEnd = app;
                this.pfd = new TunFd(fd, this);
            } catch (IOException | RuntimeException e) {
                if (dev != null) {
                    dev.close();
                }
                if (app != null) {
                    try {
                        app.close();
                    } catch (IOException ignored) {
                        // nothing more to do
                    }
                }
                throw e;
            }
        }

        /** Packets the app wrote to the device; one read returns bytes of at most one packet. */
        public InputStream fromApp() {
            return fromApp;
        }

        /** Each write(...) hands one packet to the app (empty writes are ignored). */
        public OutputStream toApp() {
            return toApp;
        }

        /** The ParcelFileDescriptor establish() returned to the app. */
        public ParcelFileDescriptor parcelFileDescriptor() {
            return pfd;
        }

        /** Timeout for reads from fromApp() (0, the default, waits forever); they then throw SocketTimeoutException. */
        public void setReadTimeout(int millis) {
            readTimeoutMillis = millis;
        }

        /**
         * The next packet the app wrote (or the unread rest of one partly read through fromApp()),
         * null if none arrives within timeoutMillis (0 waits forever).
         *
         * @throws EOFException if the app closed its descriptor or the device was closed
         */
        public byte[] readPacket(long timeoutMillis) throws IOException {
            synchronized (readLock) {
                if (readPos >= readLimit) {
                    try {
                        if (!fill((int) Math.min(Integer.MAX_VALUE, Math.max(0, timeoutMillis)))) {
                            throw new EOFException("stand-in TUN device closed");
                        }
                    } catch (SocketTimeoutException e) {
                        return null;
                    }
                }
                byte[] packet = new byte[readLimit - readPos];
                System.arraycopy(readBuf, readPos, packet, 0, packet.length);
                readPos = readLimit;
                return packet;
            }
        }

        /** True once the app closed the ParcelFileDescriptor. */
        public boolean isClosedByApp() {
            return closedByApp;
        }

        public boolean isClosed() {
            return closed;
        }

        /** Tears the device down: an app read returns end-of-stream, then both ends are closed. */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            closeAppEnd();
            deviceEnd.close(); // wakes a test thread blocked in fromApp(): it sees end-of-stream
        }

        @Override
        public String toString() {
            return "TUN device " + session + " mtu=" + mtu + " addresses=" + addresses
                    + " dns=" + dnsServers + " routes=" + routes;
        }

        // Called when the app closes its ParcelFileDescriptor.
        void closedByApp() {
            closedByApp = true;
            closeAppEnd();
        }

        private synchronized void closeAppEnd() {
            if (!appEnd.isOpen()) {
                return;
            }
            // Empty datagrams (a connected socket cannot send them, so the device's socket is not
            // connected): one ends a read blocked in the app (FileInputStream returns -1), one sent
            // by the device's socket to itself marks, behind the packets from the app, the end for
            // fromApp().
            try {
                deviceEnd.send(new DatagramPacket(new byte[0], 0, appAddress));
            } catch (IOException ignored) {
                // the app end may already be gone
            }
            try {
                deviceEnd.send(new DatagramPacket(new byte[0], 0, deviceEnd.getLocalSocketAddress()));
            } catch (IOException ignored) {
                // the device end may already be gone
            }
            try {
                appEnd.close();
            } catch (IOException ignored) {
                // the app may have closed the descriptor through its streams
            }
        }

        // Reads the next datagram into readBuf; false at end-of-stream.
        private boolean fill(int timeoutMillis) throws IOException {
            if (eof) {
                return false;
            }
            DatagramPacket p = new DatagramPacket(readBuf, readBuf.length);
            while (true) {
                try {
                    deviceEnd.setSoTimeout(timeoutMillis);
                    deviceEnd.receive(p);
                } catch (SocketTimeoutException e) {
                    throw e;
                } catch (SocketException e) {
                    if (closed) {
                        eof = true;
                        return false;
                    }
                    throw e;
                }
                if (appAddress.equals(p.getSocketAddress())) {
                    if (p.getLength() == 0) {
                        continue; // the app cannot send one; ignore it
                    }
                    readPos = 0;
                    readLimit = p.getLength();
                    return true;
                }
                // not from the app: the end marker, or a stray datagram from another local socket
                if (closed || closedByApp) {
                    eof = true;
                    return false;
                }
                p.setLength(readBuf.length);
            }
        }

        private final class FromApp extends InputStream {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                Objects.checkFromIndexSize(off, len, b.length);
                if (len == 0) {
                    return 0;
                }
                synchronized (readLock) {
                    if (readPos >= readLimit && !fill(readTimeoutMillis)) {
                        return -1;
                    }
                    int n = Math.min(len, readLimit - readPos);
                    System.arraycopy(readBuf, readPos, b, off, n);
                    readPos += n;
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (readLock) {
                    return readLimit - readPos;
                }
            }

            @Override
            public void close() {
                Device.this.close();
            }
        }

        private final class ToApp extends OutputStream {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Objects.checkFromIndexSize(off, len, b.length);
                if (len == 0) {
                    return;
                }
                if (closed || closedByApp) {
                    throw new IOException("stand-in TUN device closed");
                }
                deviceEnd.send(new DatagramPacket(b, off, len, appAddress));
            }

            @Override
            public void close() {
                Device.this.close();
            }
        }
    }

    // The app's end: closing it really closes the socket (and first wakes a blocked reader).
    private static final class TunFd extends ParcelFileDescriptor {
        private final Device device;

        TunFd(FileDescriptor fd, Device device) {
            super(fd);
            this.device = device;
        }

        @Override
        public void close() throws IOException {
            device.closedByApp();
            super.close();
        }
    }
}
