/*
 * Answers questions about the device's connectivity through the system ConnectivityManager and
 * WifiManager, and fetches a URL's body as text. The connectivity checks count a network as up
 * when its state is CONNECTED or CONNECTING. IsMobileNetworkAvailable builds on IsNetworkAvailable
 * and IsWifiNetworkAvailable, and getWifiSSID first asks IsWifiNetworkAvailable. No method keeps
 * state between calls, so they can be called in any order.
 */
package com.cm.depends;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Network state and request helpers.
 * 
 */
public class NetworkUtil
{

    /**
     * Returns the data when the user input the url.
     * 
     * @param url The url that will be requested.
     * @return The server's response result.
     * @throws IOException
     */
    public static String urlopen(String url)
        throws IOException
    {
        URL localURL = new URL(url);
        // openConnection only prepares the connection; no network traffic happens until connect or
        // getInputStream is called.
        HttpURLConnection httpURLConnection = (HttpURLConnection) localURL.openConnection();

        // Limits only the connect phase to 10 seconds; the body read below gets no timeout from
        // this call.
        httpURLConnection.setConnectTimeout(10000);

        // The connection, and with it the response stream, is let go whether the request
        // succeeds or throws.
        try
        {
            httpURLConnection.connect();

            // For an HTTP error status HttpURLConnection throws here, so the caller gets an
            // IOException rather than an error body.
            InputStream is = httpURLConnection.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            int current = 0;
            // Reads one byte per call; the BufferedInputStream keeps this from becoming one stream
            // read per byte, and the buffer grows past its 1024-byte start as needed.
            while ((current = bis.read()) != -1)
            {
                baf.append(current);
            }
            // Bytes are decoded with the platform default charset and then trimmed, so a body of
            // two spaces, "ok" and a newline comes back as "ok".
            return new String(baf.toByteArray()).trim();
        }
        finally
        {
            httpURLConnection.disconnect();
        }
    }

    public static boolean IsMobileNetworkAvailable(Context ctx)
    {
        // Any network that is up but is not wifi counts as mobile: mobile CONNECTED with wifi
        // CONNECTING gives false, while mobile CONNECTED with wifi DISCONNECTED gives true.
        if (IsNetworkAvailable(ctx) == false)
            return false;
        return !IsWifiNetworkAvailable(ctx);
    }

    /**
     * Is wifi connected or connecting.
     * 
     * @param ctx
     * @return boolean
     */
    public static boolean IsWifiNetworkAvailable(Context ctx)
    {
        boolean bRet = false;
        final ConnectivityManager conmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conmgr != null)
        {
            try
            {
                // A missing wifi NetworkInfo, or a NullPointerException while reading it, leaves
                // the result false.
                NetworkInfo networkinfo = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkinfo == null)
                    return false;
                State state = networkinfo.getState();
                if (state == State.CONNECTED || state == State.CONNECTING)
                {
                    bRet = true;
                }
            }
            catch (NullPointerException e)
            {
            }
        }
        return bRet;
    }

    public static boolean IsRoaming(Context ctx)
    {
        boolean bRet = false;
        final ConnectivityManager conmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conmgr != null)
        {
            // Unlike the other checks, this looks at the active network only, and reports false
            // when there is none.
            NetworkInfo networkinfo = conmgr.getActiveNetworkInfo();
            if (networkinfo != null)
            {
                bRet = networkinfo.isRoaming();
            }
        }
        return bRet;
    }

    /**
     * 验证网络是否连接 需要permission.ACCESS_NETWORK_STATE
     * 
     * @return true是连接，false是没有连接
     */
    public static boolean IsNetworkAvailable(Context context)
    {
        boolean bRet = false;
        ConnectivityManager conmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conmgr != null)
        {
        	NetworkInfo networkinfo = null;
            // Mobile and wifi are each queried in their own try block, so an exception while
            // reading the mobile network still lets the wifi check run; any exception counts as
            // not connected.
            try
            {
                networkinfo = conmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkinfo != null)
                {
                    State state = networkinfo.getState();
                    if (state == State.CONNECTED || state == State.CONNECTING)
                    {
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                networkinfo = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkinfo != null)
                {
                    State state = networkinfo.getState();
                    if (state == State.CONNECTED || state == State.CONNECTING)
                    {
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // Reached only when neither network is CONNECTED or CONNECTING, so the result here is
        // false.
        return bRet;
    }

    /**
     * An instance method, so it needs a NetworkUtil object; it returns null unless wifi is
     * CONNECTED or CONNECTING.
     */
    public String getWifiSSID(Context ctx)
    {
        WifiManager Wifi;
        String strSSID = null;
        if (NetworkUtil.IsWifiNetworkAvailable(ctx))
        {
            Wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = Wifi.getConnectionInfo();
            strSSID = wifiInfo.getSSID();
        }
        return strSSID;
    }

    /**
     * Return the Mac address of the device.
     * 
     * @param context The context of the caller.
     * @param defaultAddress If the address of wifi is empty, return the default address.
     * @return The Mac address of the device.
     */
    public static String getMacAddress(Context context,String defaultAddress)
    {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();
		// TextUtils.isEmpty treats null and the empty string alike, so both fall back to
		// defaultAddress.
		if (!TextUtils.isEmpty(macAddress))
		{
			return macAddress;
		}
		return defaultAddress;
    }
}
