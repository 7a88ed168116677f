/*
 * Reaches the about screen through the settings pop-up menu on the main screen. It then checks the
 * version line, the title shown in the custom action bar, and that tapping back finishes the
 * activity.
 */
package com.galmetix.tpms;

import static com.galmetix.tpms.Fixtures.pick;
import static com.galmetix.tpms.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmetix.tpms.host.Host;
import com.galmetix.tpms.ui.AboutActivity;
import com.galmetix.tpms.ui.MainUI_TPMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionAndBackClosesIt() {
        MainUI_TPMS main = Host.launch().get();
        tap(main, R.id.imageBtn_user_settings);
        pick(main.getString(R.string.action_about));

        AboutActivity about = Host.openStarted(main, AboutActivity.class).get();
        // Holds only while the app_version format and App.getAppVersion together give this exact
        // text.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView_about_version)).getText().toString());
        TextView title = about.getActionBar().getCustomView().findViewById(R.id.textView_app_title);
        assertEquals(about.getString(R.string.action_about), title.getText().toString());

        tap(about, R.id.imgBtn_app_back);
        assertTrue(about.isFinishing());
    }
}
