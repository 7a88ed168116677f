/*
 * Shows the app version on the about screen, under the same custom title bar the other screens
 * use, and closes when that bar's back button is tapped.
 */
package com.galmetix.tpms.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galmetix.tpms.R;
import com.galmetix.tpms.global.App;

public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setUpActionBar();

        TextView mTextView_version = findViewById(R.id.textView_about_version);
        // The version from App fills the app_version format string.
        mTextView_version.setText(getString(R.string.app_version, App.getAppVersion()));
    }

    private void setUpActionBar() {
        // The same custom title bar as the other screens; its back button closes this one.
        AppTitleLayout mAppTitleLayout = new AppTitleLayout(this, null);
        ActionBar actionBar = getActionBar();

        // With no action bar the title layout is never shown, but its back button still gets the
        // listener.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // Setting the options to DISPLAY_SHOW_CUSTOM alone clears the others, so only the
            // custom view is drawn.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(mAppTitleLayout);
        }

        mAppTitleLayout.setTitleText(R.string.action_about);
        ImageButton mImgBtn_app_title_back = mAppTitleLayout.findViewById(R.id.imgBtn_app_back);
        mImgBtn_app_title_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBtn_app_back)
            finish();
    }
}
