/*
 * Stand-in for the Android system's part in running the app under Robolectric, the Android host
 * here: a fresh process, a device with Bluetooth LE and location on, the runtime permissions
 * granted and a ringtone to play, the services that the app starts with startService (Robolectric
 * records them but does not run them), and the hand-over between screens. Used by the start
 * (Start) and by the tests.
 */
package com.galmetix.tpms.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import com.galmetix.tpms.ble.BleService;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.global.EmailSenderService;
import com.galmetix.tpms.ui.MainUI_TPMS;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Host {

    private static final int RINGTONE_LENGTH_MS = 3000;

    /** The app's BleService while its process runs. */
    private static ServiceController<BleService> bleService;
    private static int startId;

    private Host() {
    }

    /**
     * Starts the app as Android's launcher does: a fresh process, then the launcher activity. The
     * main looper runs until it is idle, so the service is bound and the first scan runs.
     */
    public static ActivityController<MainUI_TPMS> launch() {
        newProcess();
        prepareDevice();
        runStartedServices();
        ActivityController<MainUI_TPMS> controller = Robolectric.buildActivity(MainUI_TPMS.class).setup();
        idle();
        runStartedServices();
        return controller;
    }

    /**
     * A later start of the app after it quit: the same data and preferences, a new process.
     */
    public static ActivityController<MainUI_TPMS> relaunch() {
        App.getApplication().onCreate();
        return launch();
    }

    /**
     * Runs the services that the app started: BleService is created and its binder is what
     * bindService hands out; each EmailSenderService intent is handled.
     */
    public static void runStartedServices() {
        App app = App.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(BleService.class.getName())) {
                // A running service is not created again; binding to it counts as a start here.
                if (bleService == null) {
                    bleService = Robolectric.buildService(BleService.class, intent).create();
                    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                            bleService.get().onBind(intent));
                }
                bleService.startCommand(0, ++startId);
            } else if (service.equals(EmailSenderService.class.getName())) {
                Robolectric.buildIntentService(EmailSenderService.class, intent).create().handleIntent();
            }
        }
    }

    /**
     * Opens the screen that the given one started last, as Android does.
     */
    public static <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
            throw new IllegalStateException("no " + screen.getSimpleName() + " was started: " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /**
     * Closes a finished screen and hands its result to the screen that started it for one.
     */
    public static void returnResult(ActivityController<? extends Activity> finished, Activity to) {
        Activity screen = finished.get();
        if (!screen.isFinishing())
            throw new IllegalStateException(screen.getClass().getSimpleName() + " has not finished");
        finished.pause().stop().destroy();
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Runs what the main looper has due now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void prepareDevice() {
        App app = App.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetoothManager.getAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        // A default ringtone that plays, with the ringer turned up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(RINGTONE_LENGTH_MS, 0));
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    /**
     * Android gives every start a new process; Robolectric keeps one for all runs, so the app's
     * static state that App.onCreate does not set is set back to its start values here.
     */
    private static void newProcess() {
        bleService = null;
        App.gBleService = null;
        App.gCurrent_vehicle_info = null;
        App.gIsBleDeviceConnected = false;
        App.isWarningNow = false;
        App.isInWarningCycle = false;
        App.HOW_MANY_SCANNING_TIMES = 0;
        App.clearTPMS_Lists();
        App.gArrayList_data_devices.clear();
        App.clearTpmsAliveStatus();
        Arrays.fill(App.gArray_tpms_index_alive, false);
        setStatic(App.class, "mRingtone", null);
        setStatic(App.class, "mVibrator", null);
        setStatic(BleService.class, "isBleScanning", false);
        BleService.CURRENT_SCAN_MODE = BleService.SCAN_MODE_FOR_UPDATE;
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
