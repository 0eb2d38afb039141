package com.limelight.discovery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.limelight.LimeLog;
import com.limelight.nvstream.mdns.MdnsComputer;
import com.limelight.nvstream.mdns.MdnsDiscoveryListener;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Finds streaming hosts on the LAN: they announce the mDNS service type below.
 */
public class DiscoveryService extends Service {
    public static final String SERVICE_TYPE = "_nvstream._tcp.local.";

    private final DiscoveryBinder binder = new DiscoveryBinder();
    private MdnsDiscoveryListener listener;
    private Thread discoveryThread;
    private WifiManager.MulticastLock multicastLock;

    public class DiscoveryBinder extends Binder {
        public void setListener(MdnsDiscoveryListener listener) {
            DiscoveryService.this.listener = listener;
        }

        /** Asks the LAN for hosts every queryIntervalMs until stopDiscovery. */
        public synchronized void startDiscovery(int queryIntervalMs) {
            if (discoveryThread == null || !discoveryThread.isAlive()) {
                discoveryThread = new Thread(() -> discover(queryIntervalMs), "mDNS discovery");
                discoveryThread.start();
            }
        }

        public synchronized void stopDiscovery() {
            if (discoveryThread != null) {
                discoveryThread.interrupt();
                discoveryThread = null;
            }
        }
    }

    @Override
    public void onCreate() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("com.limelight");
        multicastLock.setReferenceCounted(false);
    }

    /** This device's address on the Wi-Fi network, the LAN where hosts are looked for. */
    private InetAddress lanAddress() throws IOException {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            throw new IOException("not connected to Wi-Fi");
        }
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    private void discover(int queryIntervalMs) {
        multicastLock.acquire();
        Set<String> reported = new HashSet<>();
        try (JmDNS jmdns = JmDNS.create(lanAddress())) {
            while (!Thread.currentThread().isInterrupted()) {
                for (ServiceInfo info : jmdns.list(SERVICE_TYPE, queryIntervalMs)) {
                    if (info.getPort() != 0 && reported.add(info.getQualifiedName())) {
                        report(info);
                    }
                }
            }
        } catch (IOException e) {
            MdnsDiscoveryListener l = listener;
            if (l != null) {
                l.notifyDiscoveryFailure(e);
            }
        } finally {
            multicastLock.release();
        }
    }

    private void report(ServiceInfo info) {
        InetAddress v4 = null;
        InetAddress v6 = null;
        for (InetAddress addr : info.getInetAddresses()) {
            if (addr instanceof Inet4Address && v4 == null) {
                v4 = addr;
            } else if (addr instanceof Inet6Address && v6 == null && !addr.isLinkLocalAddress()) {
                v6 = addr;
            }
        }
        MdnsComputer computer = new MdnsComputer(info.getName(), v4, v6, info.getPort());
        LimeLog.debug("[INFO] mDNS found " + computer);
        MdnsDiscoveryListener l = listener;
        if (l != null) {
            l.notifyComputerAdded(computer);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        binder.stopDiscovery();
        return false;
    }
}
