/*
 * Shows the app name and its installed version on a themed screen with an Up button. The localized
 * context is attached before creation, and in onCreate the theme is set before the layout is
 * inflated.
 */
package com.zalratec.textclip.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.database.DisplayUtils;
import app.database.FileUtils;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

/**
 * About screen, opened from the settings: the app name and its version. Up and Back return to the
 * settings.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource this activity loads, its strings included, comes from the context
        // returned by DisplayUtils.createLocalizedContext.
        super.attachBaseContext(DisplayUtils.createLocalizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, because views that are already inflated
        // keep the theme they were built with.
        setTheme(FileUtils.getAppTheme(new SettingsStore(this).isMenuTheme()));
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the package lookup throws, version stays empty and the text reads as the app name
        // followed by a single space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_txt)).setText(getString(R.string.app_name) + " " + version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this activity, so whatever screen lies beneath it shows again.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
