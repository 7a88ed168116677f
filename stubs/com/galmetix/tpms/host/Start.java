/*
 * The start: runs the app under Robolectric, the Android host here, as Android starts it (App,
 * then the launcher activity MainUI_TPMS), lets the main looper run through one whole scan cycle
 * of Robolectric's clock and prints what the main screen shows.
 */
package com.galmetix.tpms.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.galmetix.tpms.R;
import com.galmetix.tpms.ui.MainUI_TPMS;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** One scan cycle: a 30 s scan and the 3 s before the next one. */
    private static final Duration SCAN_CYCLE = Duration.ofSeconds(33);

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        MainUI_TPMS screen = Host.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(SCAN_CYCLE);

        TextView title = (TextView) screen.getActionBar().getCustomView().findViewById(R.id.textView_app_title);
        System.out.println("Title:   " + title.getText());
        System.out.println("Vehicle: " + text(screen, R.id.textView_vehicle_name));
        int[][] wheels = {
                {R.id.textView_psi_1, R.id.textView_temp_1}, {R.id.textView_psi_2, R.id.textView_temp_2},
                {R.id.textView_psi_3, R.id.textView_temp_3}, {R.id.textView_psi_4, R.id.textView_temp_4},
                {R.id.textView_psi_5, R.id.textView_temp_5}, {R.id.textView_psi_6, R.id.textView_temp_6}};
        for (int i = 0; i < wheels.length; i++) {
            if (screen.findViewById(wheels[i][0]) != null)
                System.out.println("Wheel " + (i + 1) + ": " + text(screen, wheels[i][0]) + "  " + text(screen, wheels[i][1]));
        }
    }

    private static CharSequence text(MainUI_TPMS screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
