/*
 * Checks the first launch with no stored vehicles: the placeholder name, four scanning wheels, the
 * title bar's settings button, and the BLE service in the foreground with a scan that stops and
 * restarts. It also checks that one back press only warns and a second within two seconds finishes
 * the screen. Destroying the screen must then stop the service, unregister BtReceiver and kill the
 * process.
 */
package com.galmetix.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galmetix.tpms.ble.BleService;
import com.galmetix.tpms.ble.BtReceiver;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.host.Host;
import com.galmetix.tpms.ui.AppTitleLayout;
import com.galmetix.tpms.ui.MainUI_TPMS;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The shadow of the default adapter's LE scanner; its active scans show whether the service is
     * scanning.
     */
    private static ShadowBluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) App.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return shadowOf(manager.getAdapter().getBluetoothLeScanner());
    }

    @Test
    public void startShowsTheEmptyScreenAndScansEveryCycle() {
        MainUI_TPMS screen = Host.launch().get();

        TextView name = screen.findViewById(R.id.textView_vehicle_name);
        assertEquals(screen.getString(R.string.hint_please_input_vehicle_name), name.getText().toString());
        for (int wheel : new int[]{R.id.textView_psi_1, R.id.textView_psi_2, R.id.textView_psi_3, R.id.textView_psi_4})
            assertEquals(screen.getString(R.string.state_scanning), ((TextView) screen.findViewById(wheel)).getText().toString());
        // No fifth tire view exists, so the screen uses the four-wheel layout when no vehicle is
        // stored.
        assertNull(screen.findViewById(R.id.textView_psi_5));

        AppTitleLayout title = (AppTitleLayout) screen.getActionBar().getCustomView();
        assertSame(screen.findViewById(R.id.imageBtn_user_settings), title.getRightBtn());
        // Hiding the right button makes it invisible rather than gone, so it keeps its place in
        // the bar.
        title.hideRightImgBtn();
        assertEquals(View.INVISIBLE, title.getRightBtn().getVisibility());

        // A foreground notification means App.gBleService was started as a foreground service.
        assertNotNull(shadowOf(App.gBleService).getLastForegroundNotification());
        assertTrue(BleService.isBleScanning());
        assertEquals(1, scanner().getActiveScans().size());

        // Thirty seconds after launch no scan is running, and three seconds later one is running
        // again, so the service scans in cycles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, scanner().getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, scanner().getActiveScans().size());
        assertTrue(BleService.isBleScanning());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        ActivityController<MainUI_TPMS> controller = Host.launch();
        MainUI_TPMS screen = controller.get();
        ShadowApplication app = shadowOf(App.getApplication());
        assertTrue(app.getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof BtReceiver));

        screen.onBackPressed();
        assertEquals(screen.getString(R.string.twice_on_back_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // 2.1 s is past the two-second window, so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        screen.onBackPressed();
        assertFalse("a back press after 2 s only warns again", screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Destroying the finished screen stops BleService, removes BtReceiver and kills the
        // process, as the checks below show.
        controller.pause().stop().destroy();

        Intent stopped = app.getNextStoppedService();
        assertEquals(BleService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(app.getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() instanceof BtReceiver));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
