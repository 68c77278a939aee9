/*
 * Stand-in for SwiFTP's Util (org.swiftp): the sleep and the network look-ups that FTPShareService and
 * FTPShare call.
 */
package org.swiftp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class Util {

    public static void sleepIgnoreInterupt(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Whether the active network is a connected Wi-Fi. */
    public static boolean isConnectedUsingWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /** Whether this device's Wi-Fi hotspot is on (WifiManager.isWifiApEnabled is hidden, so it is looked up). */
    public static boolean isConnectedUsingWifiAP(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(manager);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The device's Wi-Fi address; a hotspot's own address is not in the connection info, so then the first
     * site-local IPv4 address of an interface that is up. Null when there is none.
     */
    public static InetAddress getLocalInetAddress(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ip = manager == null || manager.getConnectionInfo() == null ? 0 : manager.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                // little-endian
                return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >>> 24) });
            }
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            return address;
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
        } catch (SocketException e) {
        }
        return null;
    }
}
