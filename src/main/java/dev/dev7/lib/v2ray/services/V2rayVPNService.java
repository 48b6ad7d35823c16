/*
 * Runs the device VPN: a start command builds a tunnel for all IPv4 traffic, starts the core with
 * the JSON config and moves V2rayConfigs.connectionState from CONNECTING to CONNECTED. A STOP
 * command, a revoke or any start failure goes through stopVpn, which undoes all of it. Each state
 * change is broadcast to this app with the traffic counters, and so is a one-second tick while
 * connected.
 */
package dev.dev7.lib.v2ray.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import java.net.InetAddress;

import dev.dev7.lib.v2ray.core.XrayCoreStandIn;
import dev.dev7.lib.v2ray.model.V2rayConfigModel;
import dev.dev7.lib.v2ray.utils.V2rayConfigs;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import dev.dev7.lib.v2ray.utils.V2rayLogger;

public class V2rayVPNService extends VpnService {
    private static final String CHANNEL_ID = "v2ray_service";
    private static final int NOTIFICATION_ID = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor tunnel;
    private V2rayConfigModel config;

    /** Broadcasts the state and traffic every second while connected. */
    private final Runnable statics = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself: once any path sets a state other than CONNECTED, this run
            // neither broadcasts nor reposts.
            if (V2rayConfigs.connectionState != V2rayConstants.CONNECTION_STATES.CONNECTED) return;
            sendStatics();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY after a STOP keeps the system from recreating the service once it has
        // stopped itself.
        if (intent != null && "STOP".equals(intent.getStringExtra("COMMAND"))) {
            stopVpn();
            return START_NOT_STICKY;
        }
        config = V2rayConfigs.currentConfig;
        // Restarted by the system without a command: take the saved config.
        if (intent == null || config.fullJsonConfig == null) config = V2rayConfigs.loadConfigFromStorage(this);
        if (config == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        setState(V2rayConstants.CONNECTION_STATES.CONNECTING);
        startForeground(NOTIFICATION_ID, buildNotification(config.applicationIcon, "Подключение..."));
        try {
            Builder builder = new Builder().setSession(config.remark).setMtu(1500)
                    .addAddress(InetAddress.getByName("26.26.26.1"), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("1.1.1.1"));
            if (config.blockedApplications == null || config.blockedApplications.isEmpty()) {
                // All apps but this one, so the core's own connections stay outside the tunnel.
                builder.addDisallowedApplication(getPackageName());
            } else {
                // blockedApplications is used as an allow-list: only the listed packages are
                // routed. A package that is not installed is logged and skipped instead of failing
                // the start.
                for (String app : config.blockedApplications) {
                    try {
                        builder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        V2rayLogger.append(this, "WARNING: app not installed: " + app);
                    }
                }
            }
            tunnel = builder.establish();
            // establish() returns null when the app is not prepared as the VPN. Throwing here
            // sends that case through the same log-and-stop path as a core failure.
            if (tunnel == null) throw new IllegalStateException("VPN permission not granted");
            // The core starts only after the tunnel exists, and the state turns CONNECTED only if
            // this call returns without throwing.
            XrayCoreStandIn.start(config.fullJsonConfig);
            setState(V2rayConstants.CONNECTION_STATES.CONNECTED);
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
                    buildNotification(config.applicationIconActive, "Подключено: " + config.remark));
            handler.postDelayed(statics, 1000);
        } catch (Exception e) {
            V2rayLogger.append(this, "ERROR: core start failed: " + e.getMessage());
            stopVpn();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(statics);
        super.onDestroy();
    }

    private void stopVpn() {
        // Stops the core before closing the tunnel. A close error is ignored so the state still
        // reaches DISCONNECTED and the service still stops.
        XrayCoreStandIn.stop();
        try {
            if (tunnel != null) tunnel.close();
        } catch (Exception ignored) {
        }
        tunnel = null;
        setState(V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Writes the shared state first, so the broadcast sent right after already carries it instead
     * of waiting for the next tick.
     */
    private void setState(V2rayConstants.CONNECTION_STATES state) {
        V2rayConfigs.connectionState = state;
        V2rayLogger.append(this, "CORE STATE: " + state);
        sendStatics();
    }

    private void sendStatics() {
        sendBroadcast(new Intent(V2rayConstants.SERVICE_STATICS_INTENT).setPackage(getPackageName())
                .putExtra("STATE", V2rayConfigs.connectionState.name())
                .putExtra("UPLOAD_TRAFFIC", XrayCoreStandIn.getUplink())
                .putExtra("DOWNLOAD_TRAFFIC", XrayCoreStandIn.getDownlink()));
    }

    private android.app.Notification buildNotification(int icon, String text) {
        // Channels exist only from API 26, and creating the same channel id again adds no second
        // channel. This reads config.applicationName, so config must be set before this is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, config.applicationName, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(icon)
                .setContentTitle(config.applicationName).setContentText(text).setOngoing(true).build();
    }
}
