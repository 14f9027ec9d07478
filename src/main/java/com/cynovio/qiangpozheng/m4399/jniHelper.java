/*
 * Declares static native entry points whose bodies are in native code. Java callers use them to
 * pass return codes, version details, costs and other signals to the native side.
 */
package com.cynovio.qiangpozheng.m4399;

public class jniHelper {
    public static native void JavaReturnCode(int code, String msg);
    public static native void SendVersion(int versionCode, String versionName);
    public static native void SendVersionCode(int versionCode);
    public static native void SendVersionName(String versionName);
    public static native void SendVersionResource(String sourcePath);
    public static native void BuyAllObject(int cost);
    public static native void SendWhichNum(boolean isch3R3);
    public static native void CallBackHttpNum(int type);
    public static native void SendInfoForintegral(int t);
    public static native void SendInfoPur();
    public static native void SendInfoNotDoing();
    public static native void SendInfo();

}
