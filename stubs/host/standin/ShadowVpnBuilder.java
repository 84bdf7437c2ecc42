// Stand-in for the TUN device (the VPN interface that VpnService.Builder.establish() creates); not
// part of the app. Under Robolectric the real Builder cannot run (addAddress(String,int),
// addRoute(String,int) and addDnsServer(String) throw NoSuchMethodError, establish() gives null), so
// this shadow records the configuration and hands the app one end of a loopback UDP socket pair:
// each read by the app returns one packet and each write is one packet, as on a TUN device. The test
// holds the other end (Device.toApp(), Device.readPacket()). Use @Config(shadows =
// ShadowVpnBuilder.class) and call reset() after each test. Needs the JVM option
// --add-opens java.base/sun.nio.ch=ALL-UNNAMED to reach the socket's FileDescriptor.
package standin;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** The device of the last establish(). */
    public static volatile Device last;
    private static final List<Device> established = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    private final Device device = new Device();

    @Implementation
    public VpnService.Builder setMtu(int mtu) {
        // Any value is stored, zero or negative included; the platform Builder rejects an MTU
        // below 1 with IllegalArgumentException.
        device.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addAddress(String address, int prefixLength) {
        // Stored as text with no check; the platform Builder throws IllegalArgumentException for
        // an address or prefix length it cannot use.
        device.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addRoute(String address, int prefixLength) {
        // No check here either, where the platform Builder throws IllegalArgumentException for a
        // bad route.
        device.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addDnsServer(String address) {
        device.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder setSession(String session) {
        device.session = session;
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder setConfigureIntent(PendingIntent intent) {
        // The intent is dropped; the platform Builder passes it on to the system.
        return realBuilder;
    }

    /** Creates the device and returns the app's end of it. */
    @Implementation
    public ParcelFileDescriptor establish() throws IOException {
        // Always returns a descriptor; the platform establish() gives null when the app has not
        // been prepared with VpnService.prepare or its permission was revoked, and this stub
        // checks neither.
        ParcelFileDescriptor appEnd = device.open();
        synchronized (established) {
            established.add(device);
        }
        last = device;
        return appEnd;
    }

    /** Closes every device established so far. */
    public static void reset() {
        synchronized (established) {
            for (Device d : established) {
                d.close();
            }
            established.clear();
        }
        last = null;
    }

    /** One stand-in TUN device: its configuration and the test's end of it. */
    public static final class Device {
        public int mtu = -1;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public String session;

        private DatagramSocket deviceEnd;
        private DatagramChannel appEnd; // kept reachable: its cleaner would close the descriptor
        private InetSocketAddress appAddress;
        private volatile boolean closedByApp;

        ParcelFileDescriptor open() throws IOException {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            deviceEnd = new DatagramSocket(new InetSocketAddress(loopback, 0));
            appEnd = DatagramChannel.open(); // blocking, like a TUN descriptor
            appEnd.bind(new InetSocketAddress(loopback, 0));
            appEnd.connect(deviceEnd.getLocalSocketAddress());
            appAddress = (InetSocketAddress) appEnd.getLocalAddress();
            return new ParcelFileDescriptor(fileDescriptorOf(appEnd)) {
                @Override
                public void close() throws IOException {
                    closedByApp = true;
                    Device.this.close();
                    super.close();
                }
            };
        }

        /** Each write is one packet that the app reads from the device. */
        public OutputStream toApp() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    deviceEnd.send(new DatagramPacket(b, off, len, appAddress));
                }
            };
        }

        /** The next packet the app wrote to the device, or null after timeoutMillis. */
        public byte[] readPacket(int timeoutMillis) throws IOException {
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            deviceEnd.setSoTimeout(timeoutMillis);
            try {
                deviceEnd.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, data, 0, data.length);
            return data;
        }

        public boolean isClosedByApp() {
            return closedByApp;
        }

        /** An empty datagram ends a read blocked in the app; then both ends close. */
        synchronized void close() {
            if (deviceEnd == null || deviceEnd.isClosed()) {
                return;
            }
            try {
                deviceEnd.send(new DatagramPacket(new byte[0], 0, appAddress));
                appEnd.close();
            } catch (IOException ignored) {
                // already gone
            }
            deviceEnd.close();
        }
    }

    private static FileDescriptor fileDescriptorOf(DatagramChannel channel) throws IOException {
        for (Class<?> c = channel.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("fd");
                f.setAccessible(true);
                return (FileDescriptor) f.get(channel);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
        }
        throw new IOException("no FileDescriptor in " + channel.getClass());
    }
}
