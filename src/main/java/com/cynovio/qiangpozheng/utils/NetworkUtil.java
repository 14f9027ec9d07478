/*
 * Static helpers that ask Android system services about the network: the kind of active connection
 * as a small class code, the first non-loopback IPv4 address, and the Wi-Fi MAC address. Nothing
 * is cached; every call queries the system again.
 */
package com.cynovio.qiangpozheng.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络信息: 网络制式, 客户端ip, 设备mac.
 */
public class NetworkUtil {
    private static final int NETWORK_UNKNOWN = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_2G = 2;
    private static final int NETWORK_3G = 3;
    private static final int NETWORK_4G = 4;

    public static int getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null here, which counts as unknown, just like a network that is
        // not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_UNKNOWN;
        }
        // Wi-Fi is decided by type before the subtype is looked at, since the switch below only
        // has mobile subtypes.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // The listed older mobile types count as 2G and LTE as 4G. Every other subtype falls to
        // the default and counts as 3G, including any type newer than LTE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NETWORK_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            default:
                return NETWORK_3G;
        }
    }

    /** 本机的第一个非回环IPv4地址, 无则为"". */
    public static String getIPAddress(Context context) {
        try {
            // Interfaces and addresses are tried in the order the system lists them. Any exception
            // ends the search and the method returns the empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // An address of 4 bytes is IPv4; IPv6 addresses have 16 bytes and are skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** wifi的mac地址, 取不到时为系统的默认值, 从不为null. */
    public static String getAdresseMAC(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // A null at any step, whether manager, connection info or address, ends in the same fixed
        // fallback.
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "02:00:00:00:00:00" : mac;
    }
}
