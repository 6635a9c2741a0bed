/*
 * Listens for wifi and connectivity broadcasts and decides whether the phone is on the camera's
 * wifi, recognised by a fixed DHCP gateway value. On a match the process is bound to a wifi
 * network, GlobalState.isWifiConnected is raised, and callback() opens the UDP and TCP links and
 * asks for device info. On any other network a raised flag is cleared and callback() closes the
 * links; the process binding is dropped, except on another wifi, where the process is bound to
 * wifi. In this class GlobalState.isDevConnected is set true only when a JPEG frame arrives over
 * UDP. The single instance must be registered with a Context before any broadcast reaches it.
 */
package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.tcp.TcpClient;
import com.drasano.udp.UdpCommander;
import com.drasano.udp.UdpReceiveParser;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 描述:广播接收器用于网络监听
 */

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile NetworkStateReceiver instance = null;

    /**
     * Guards register and unRegister so repeated calls neither register twice nor unregister a
     * receiver that is not registered.
     */
    private boolean isRegister = false;

    public static NetworkStateReceiver getInstance() {

        if (instance == null) {
            synchronized (NetworkStateReceiver.class) {
                if (instance == null) {
                    instance = new NetworkStateReceiver();
                }
            }
        }
        return instance;
    }

    private NetworkStateReceiver() {

    }

    /**
     * 实现广播的注册
     *
     * @param context
     */
    public synchronized void register(Context context) {

        if (!isRegister) {
            isRegister = true;
            IntentFilter netFilter = new IntentFilter();
            netFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
            netFilter.addAction("android.net.ethernet.STATE_CHANGE");
            netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            netFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            netFilter.addAction("android.net.wifi.STATE_CHANGE");
            netFilter.addAction("android.net.wifi.STATE_CHANGE");
            // Registers the singleton itself; onReceive acts on only two of these actions.
            context.registerReceiver(instance, netFilter);
        }

    }

    /**
     * @param context 实现广播的取消注册
     */
    public synchronized void unRegister(Context context) {

        if (isRegister) {
            isRegister = false;
            context.unregisterReceiver(instance);
        }
    }

    /**
     * Timeout and network-set work is posted here, the same main thread onReceive runs on by
     * default.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so listeners may be added or removed while callback() or the JPEG handler
     * iterates.
     */
    private Set<onWifiCameraConnectListener> callbacks = new CopyOnWriteArraySet<>();

    public void addWifiCameraConnectListener(onWifiCameraConnectListener callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        // Every call, even for a listener already present, reports the current device state at
        // once, so a new listener does not wait for a change.
        callback.onDevConnectState(GlobalState.isDevConnected);
    }

    public void removeCallback(onWifiCameraConnectListener callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Only these two actions start a check; the ethernet and wifi-state actions are registered
        // but ignored here.
        if (action.equals("android.net.wifi.STATE_CHANGE")) {
            checkNetworkConnect(context);
        }

        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            checkNetworkConnect(context);
        }


    }

    private void checkNetworkConnect(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no usable network the process binding is dropped, unless the gateway still matches
        // the camera's; in that case isConnectDeviceIp has already started the wifi check.
        if (netInfo == null || !netInfo.isAvailable()) {
            if (!isConnectDeviceIp(context)) {
                DDLog.e("type2 : no network");
                setDefaultNet(context, 0, null);
                // The flag guard lets callback() run only when the flag actually flips from true
                // to false.
                if (GlobalState.isWifiConnected) {
                    GlobalState.isWifiConnected = false;
                    callback();
                    DDLog.d("无网络");
                }
            }
            return;
        }
        int networkType = netInfo.getType();
        DDLog.e("type2:" + networkType);
        // Each branch first calls isConnectDeviceIp, which tests the gateway and, on a match,
        // starts the wifi binding; only networks that do not match go on to reset the state.
        switch (networkType) {
            case ConnectivityManager.TYPE_ETHERNET:
                // 网线连接
                DDLog.d("网线连接");
                if (!isConnectDeviceIp(context)) {
                    // Any type other than TYPE_WIFI unbinds the process from its default network.
                    setDefaultNet(context, 3, null);

                    if (GlobalState.isWifiConnected) {
                        GlobalState.isWifiConnected = false;
                        callback();
                    }
                }
                break;
            case ConnectivityManager.TYPE_MOBILE:
                DDLog.d("有网络");
                if (!isConnectDeviceIp(context)) {
                    setDefaultNet(context, 0, null);
                    if (GlobalState.isWifiConnected) {
                        GlobalState.isWifiConnected = false;
                        callback();
                    }
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                if (!isConnectDeviceIp(context)) {
                    // Another wifi: the process is still bound to wifi, but with no listener and,
                    // as the gateway differs, no timeout, so isWifiConnected stays false.
                    setDefaultNet(context, ConnectivityManager.TYPE_WIFI, null);
                    if (GlobalState.isWifiConnected) {
                        GlobalState.isWifiConnected = false;
                        callback();
                    }
                }
                break;
            default:
                break;
        }


    }

    /**
     * Fallback for when the wifi request does not reach onAvailable within two seconds: the flag
     * is raised and callback() runs anyway. onAvailable cancels it, and the flag check keeps
     * callback() from running twice if both paths fire.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!GlobalState.isWifiConnected) {
                    GlobalState.isWifiConnected = true;
                    callback();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * On a gateway match while the flag is still false it also starts checkWifiConnect, so a
     * caller that gets true has already set off the binding.
     */
    private boolean isConnectDeviceIp(Context context) {
        String gatewayIp = getIp(context);
        DDLog.w("wifi ip:" + gatewayIp);
        if (gatewayIp != null
                && gatewayIp.trim().equals("192.168.1.1")) {
            if (!GlobalState.isWifiConnected) {
                DDLog.e("set wifi");
                checkWifiConnect(context);
            }
            return true;
        }
        return false;
    }

    private void checkWifiConnect(Context context) {
        DDLog.e("checkWifiConnect");
        // setDefaultNet also arms the two-second timeout here, so either the timeout or this
        // listener raises the flag, whichever runs first.
        setDefaultNet(context, ConnectivityManager.TYPE_WIFI, new onDefaultNetworkSetListener() {
            @Override
            public void onDefaultNetworkSet() {
                DDLog.e("onDefaultNetworkSet");
                if (!GlobalState.isWifiConnected) {
                    GlobalState.isWifiConnected = true;
                    callback();
                }

            }
        });


    }

    private interface onDefaultNetworkSetListener {
        public void onDefaultNetworkSet();
    }

    /**
     * Shared reaction to a change of isWifiConnected. It first drops the device connection and
     * tells listeners, so isDevConnected is raised again only by the next JPEG frame.
     */
    private void callback() {
        DDLog.e("callback");
        if (GlobalState.isDevConnected) {
            GlobalState.isDevConnected = false;
            for (onWifiCameraConnectListener callback : callbacks) {
                callback.onDevConnectState(GlobalState.isDevConnected);
            }
        }
        if (!GlobalState.isWifiConnected) {
            // The stored device config is cleared whenever the wifi flag is false.
            GlobalState.wifiDeviceConfig = null;
        }
        if (GlobalState.isWifiConnected) {
            //连接上wifi
            UdpReceiveParser.getInstance().removeCallback(parseResultListener);
            UdpReceiveParser.getInstance().addCallback(parseResultListener);
            UdpCommander.getInstance().connect();
            // Opens the TCP link to GlobalState.deviceIp() on a fixed port.
            TcpClient.getInstance().connect(GlobalState.deviceIp(), 7050);
            // The Runnable handed to requestDeviceInfo reports onConnectError to every listener;
            // when it runs is up to DeviceInfoManager.
            DeviceInfoManager.getInstance().requestDeviceInfo(new Runnable() {
                @Override
                public void run() {
                    errorCallback();
                }
            });
        } else {
            // Leaving the camera's wifi closes both links.
            UdpCommander.getInstance().disconnect();
            TcpClient.getInstance().close();
        }

    }


    private UdpReceiveParser.onParseResultListener parseResultListener = new UdpReceiveParser.onParseResultListener() {
        @Override
        public void onJpegData(byte[] data, short len) {
            // The flag change and listener calls are posted to mainHandler so they happen on the
            // main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first frame after a reset flips the flag and notifies listeners;
                    // later frames find it already true.
                    if (!GlobalState.isDevConnected) {
                        GlobalState.isDevConnected = true;
                        for (onWifiCameraConnectListener callback : callbacks) {
                            callback.onDevConnectState(GlobalState.isDevConnected);
                        }
                    }

                }
            });

        }

        // Battery and low-power reports are ignored by this class.
        @Override
        public void onBattery(int battery, int remainTime) {

        }

        @Override
        public void onLowPower() {

        }
    };

    private void errorCallback() {
        for (onWifiCameraConnectListener callback : callbacks) {
            callback.onConnectError();
        }
    }


    /**
     * onDevConnectState receives the new isDevConnected value; onConnectError comes from the
     * device-info request.
     */
    public interface onWifiCameraConnectListener {
        void onDevConnectState(boolean isConnected);

        void onConnectError();
    }

    public String getIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the DHCP gateway, not the phone's own address.
        return intToIp(wifiManager.getDhcpInfo().gateway);
    }

    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + ((i >> 24) & 0xFF);
    }

    /**
     * For TYPE_WIFI it requests a wifi network and binds the whole process to it, so sockets
     * opened afterwards use that network; any other type clears the binding. A given listener runs
     * on the main thread after the binding.
     */
    private void setDefaultNet(Context context, int type, onDefaultNetworkSetListener networkSetListener) {
        DDLog.w("设置默认网络为wifi：" + (type == 1));
        DDLog.e("networkSetListener :" + networkSetListener);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (type == ConnectivityManager.TYPE_WIFI) {//是wifi
            String gatewayIp = getIp(context);
            if (gatewayIp != null
                    && gatewayIp.trim().equals("192.168.1.1")) {//是专属wifi
                // A pending timeout is removed first, so repeated calls keep a single two-second
                // countdown.
                mainHandler.removeCallbacks(timeoutRunnable);
                mainHandler.postDelayed(timeoutRunnable, 2 * 1000);//2秒后默认连接到这个wifi并设置为网络连接
            }
            // A failure while building or sending the request is swallowed; then only the timeout,
            // if armed, can raise the flag.
            try {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // TYPE_WIFI has the value of NetworkCapabilities.TRANSPORT_WIFI, so the request asks
                // for a wifi network.
                builder.addTransportType(type);
                cm.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        mainHandler.removeCallbacks(timeoutRunnable);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // API 23 and later use bindProcessToNetwork; older versions fall
                                // back to the static setProcessDefaultNetwork.
                                cm.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            // This callback comes on the connectivity thread: the listener runs on
                            // the main thread, as the timeout does.
                            if (networkSetListener != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        networkSetListener.onDefaultNetworkSet();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("ddlog", "ConnectivityManager.NetworkCallback.onAvailable: ", e);
                        }
                        DDLog.w("设置wifi网络成功");
                        // Unregistering ends the request, so this callback acts once per
                        // setDefaultNet call; the process binding stays in place.
                        cm.unregisterNetworkCallback(this);
                    }
                });
            } catch (Exception e) {

            }
        } else {
            //取消进程绑定的默认网络
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Passing null removes the process binding, so traffic follows the system default
                // network again.
                cm.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

}
