/*
 * Runs the step counting in the foreground while the shared walking flag is on. Each start either
 * handles the stop action or shows a low-importance notification, goes foreground, and registers
 * for the step counter, falling back to the step detector. The walking and sensorStatus
 * preferences are written at every exit so other screens can show the outcome. Each sensor reading
 * goes into the store's ledger under the store's lock and is saved at once. A storage error stops
 * the service.
 */
package tw.galdanex.ro.walk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

/** Foreground pedometer service that feeds sensor steps into the walk ledger. */
public final class StepService extends Service implements SensorEventListener {
    /**
     * Shared store; it is also the lock that orders the baseline reset against sensor updates.
     */
    private WalkStore store;
    private SensorManager manager;
    /**
     * Keeps repeat start commands from registering the listener a second time.
     */
    private boolean registered;

    @Override public void onCreate() {
        super.onCreate();
        store = WalkStore.get(this);
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            // Switch walking off and unregister right away.
            store.preferences.edit().putBoolean("walking", false).commit();
            manager.unregisterListener(this); registered = false; stopForeground(true); stopSelf(); return START_NOT_STICKY;
        }
        // Refuses to start while the store reports a storage error.
        if (!store.storageError.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        try {
            NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifications.createNotificationChannel(new NotificationChannel("walk", "健行計步", NotificationManager.IMPORTANCE_LOW));
            // Request codes 0 and 1 keep the open and stop PendingIntents distinct; the stop
            // intent sends the "stop" action back to this service.
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, StepService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, "walk").setSmallIcon(R.drawable.walk_icon)
                .setContentTitle("山境健行中")
                .setContentText("手機正在累積步數；10步＝1體幣，鎖屏也可繼續。")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "暫停健行", stop).build()).build();
            // Android 14 and later need the foreground service type to be passed here; earlier
            // versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(31, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            else startForeground(31, notification);
            if (!registered) {
                Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // The detector is the fallback; each of its events counts as one step.
                if (sensor == null) sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                if (sensor == null) { store.preferences.edit().putString("sensorStatus", "這台手機沒有可用的計步感測器。").putBoolean("walking", false).commit(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
                // Start a fresh sensor baseline when walking was not already on.
                if (!store.preferences.getBoolean("walking", false)) synchronized (store) { store.ledger.resetSensor(); store.save(); }
                registered = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                // The walking flag mirrors whether registration succeeded, and the status text
                // says which.
                store.preferences.edit().putBoolean("walking", registered).putString("sensorStatus", registered ? "健行計步中，請隨身攜帶手機。" : "計步服務無法啟動，請重新授權。").commit();
                if (!registered) { stopForeground(true); stopSelf(); return START_NOT_STICKY; }
            }
        } catch (SecurityException error) {
            // A SecurityException anywhere in the setup turns walking off and asks for the
            // activity permission.
            store.preferences.edit().putBoolean("walking", false).putString("sensorStatus", "請先允許身體活動權限。").commit();
            stopSelf();
        }
        return START_STICKY;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        synchronized (store) {
            // Ignore readings once walking has been switched off.
            if (!store.preferences.getBoolean("walking", false)) return;
            if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) store.ledger.add(1);
            else store.ledger.sensor((long) event.values[0], Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1));
            store.save();
            // A failed save turns walking off and stops the service while still holding the lock.
            if (!store.storageError.isEmpty()) { store.preferences.edit().putBoolean("walking", false).commit(); stopForeground(true); stopSelf(); }
        }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Unregisters on every teardown so the sensor does not keep calling a destroyed service.
     */
    @Override public void onDestroy() { manager.unregisterListener(this); registered = false; super.onDestroy(); }
}
