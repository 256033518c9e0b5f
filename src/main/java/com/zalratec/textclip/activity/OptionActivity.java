/*
 * Hosts the app's settings screen, and both Back and the toolbar Up button return to FileActivity
 * by starting it and finishing this activity. The activity applies the saved theme and a localized
 * base context, then places SettingsFragment in its content frame. The fragment loads the
 * preference XML, fills each entry from SettingsStore, and routes every click and change through
 * one listener pair that branches on the preference key. Destructive actions go through
 * showConfirmDialog, which repeats that key dispatch once OK is pressed. Theme, language and full
 * reset recreate the activity so its theme and localized context are rebuilt.
 */
package com.zalratec.textclip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.database.DbConnection;
import app.database.DialogHelper;
import app.database.DisplayUtils;
import app.database.FileDao;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.database.HostDao;
import app.database.MemoDao;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppPaths;

import java.io.File;
import java.util.HashMap;

public class OptionActivity extends AppCompatActivity
{
    public void returnToFileActivity()
    { // go back to FileActivity and close this screen.
        Intent i = new Intent(OptionActivity.this, FileActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context with the chosen locale. Because this runs only when the activity
        // is created, a language change takes effect through recreate.
        super.attachBaseContext(DisplayUtils.createLocalizedContext(base));
    }

    @Override
    public void onBackPressed()
    {
        returnToFileActivity();
    }

    @Override
    protected void onCreate(Bundle msavedInstanceState)
    {
        super.onCreate(msavedInstanceState);
        SettingsStore optionSettings = new SettingsStore(this);

        // The theme must be set before setContentView, or the views would inflate with the
        // manifest theme.
        setTheme(FileUtils.getAppTheme(optionSettings.isMenuTheme()));
        setContentView(R.layout.activity_option);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar exists only after setSupportActionBar has installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_file_setting);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace, not add, so each recreate (theme, language or reset) installs a single fresh
        // SettingsFragment.
        ft.replace(R.id.content_frame, new SettingsFragment());
        ft.commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware menu key is consumed, so this screen never opens an options menu from it.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                returnToFileActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * One object serves as both click and change listener for every bound preference. The key
     * string decides the action, so keys here must match the XML.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
    {
        Context context; SettingsStore appSettings;
        Preference languagePref, encodePref, resetPref, fileResumePref, thumbSizePref, thumbDelPref, imagePeriodPref, imageDelPref;
        Preference prevmarkDelPref, bookmarkDelPref, historyDelPref, allDelPref, devinfoPref;
        SwitchPreference themePref;
        CheckBoxPreference textFullscreenPref, textVpageLinePref, textPagenoPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // context was stored by onAttach, which runs before onCreatePreferences in the
            // fragment lifecycle.
            appSettings = new SettingsStore(context);
            addPreferencesFromResource(R.xml.optionmenu);

            // Every key must exist in R.xml.optionmenu, because bindPreferences and the summary
            // setup below call methods on each result without a null check.
            languagePref = findPreference("set_menu_language");
            encodePref = findPreference("set_menu_encode");
            // The casts require these keys to be declared as a switch and checkboxes in the XML;
            // any other preference type throws ClassCastException.
            themePref = (SwitchPreference)findPreference("set_menu_theme");
            resetPref = findPreference("set_menu_reset");
            fileResumePref = findPreference("set_menu_file_resume");

            textFullscreenPref = (CheckBoxPreference)findPreference("set_menu_text_fullscreen");
            textVpageLinePref = (CheckBoxPreference)findPreference("set_menu_text_vpageline");
            textPagenoPref = (CheckBoxPreference)findPreference("set_menu_text_pageno");
            thumbSizePref = findPreference("set_menu_cache_thumb_size");
            thumbDelPref = findPreference("set_menu_cache_thumb_del");
            imagePeriodPref = findPreference("set_menu_cache_image_period");
            imageDelPref = findPreference("set_menu_cache_image_del");
            prevmarkDelPref = findPreference("set_menu_cache_prevmark_del");
            bookmarkDelPref = findPreference("set_menu_cache_bookmark_del");
            historyDelPref = findPreference("set_menu_cache_history_del");
            allDelPref = findPreference("set_menu_cache_all_del");
            devinfoPref = findPreference("set_menu_devinfo");

            bindPreferences();

            languagePref.setSummary(appSettings.getMenuLocaleName());
            // The summary shows the literal "Auto" when automatic encoding is on, and the stored
            // encoding name otherwise.
            if(appSettings.isEncodeAuto() == true)
            {
                encodePref.setSummary("Auto");
            }
            else
            {
                encodePref.setSummary(appSettings.getEncodeSet());
            }
            // Checked states come from SettingsStore rather than the preferences' own stored
            // values, matching how onPreferenceChange saves them.
            themePref.setChecked(appSettings.isMenuTheme());
            textFullscreenPref.setChecked(appSettings.isTextFullscreen());
            textVpageLinePref.setChecked(appSettings.isTextVerticalPageLine());
            textPagenoPref.setChecked(appSettings.isTextPageNo());
            thumbSizePref.setSummary(thumbSizeSummary());
            imagePeriodPref.setSummary(imagePeriodSummary());
            imageDelPref.setSummary(imageCacheSize());
        }

        public void clearHistory()
        { // Clear History
            // Empties the history table and closes the connection, then also resets the stored
            // storage path.
            DbConnection dbc = new DbConnection(context, true);
            HistoryDao dao = new HistoryDao(dbc.getDb());
            dao.clearAll();
            dbc.close();
            appSettings.resetStoragePath();
        }

        public void clearImageCache()
        { // delete all images in the image cache directory.
            // Deletes the directory and then creates it again empty, so code that later writes to
            // the image cache finds it present.
            FileUtils.deleteRecursive(AppPaths.getImageDir(context));
            File _dir = new File(AppPaths.getImageDir(context)); _dir.mkdirs();
        }

        public void clearPrevmarkFiles()
        { // delete all prevmark files.
            // delete all files inside shared_prefs dir except the app's own preference files.
            File sharedDir = new File(context.getFilesDir(), "../shared_prefs");
            // Keeps only the three named preference files; every other file in that directory is
            // deleted.
            File[] files = sharedDir.listFiles();
            for(int i = 0; i < files.length; i++)
            {
                // com.zalratec.textclip_preferences.xml is the default SharedPreferences file for
                // this package name. If the package changes, this name must change too, or the
                // default preferences get deleted.
                if(files[i].getName().equals("system.xml") == false
                        && files[i].getName().equals("com.zalratec.textclip_preferences.xml") == false
                        && files[i].getName().equals("basedata.xml") == false)
                {
                    files[i].delete();
                }
            }
        }

        public void resetPrevmarkDir()
        {
            // Same delete-then-recreate pattern as the image cache, applied to the prevmark
            // directory.
            FileUtils.deleteRecursive(AppPaths.getPrevmarkDir(context));
            File thumb_dir = new File(AppPaths.getPrevmarkDir(context)); thumb_dir.mkdirs();
        }

        public void resetThumbDir()
        { // re-create thumbnail directory.
            // The delete-then-recreate also drops the thumbnail total shown by thumbSizeSummary to
            // zero, which refreshSummaries then shows.
            FileUtils.deleteRecursive(AppPaths.getThumbDir(context));
            File thumb_dir = new File(AppPaths.getThumbDir(context)); thumb_dir.mkdirs();
        }

        /**
         * Recomputes the three summaries that depend on cache contents or cache settings; the
         * callers run it after each change to them.
         */
        public void refreshSummaries()
        {
            thumbSizePref.setSummary(thumbSizeSummary());
            imagePeriodPref.setSummary(imagePeriodSummary());
            imageDelPref.setSummary(imageCacheSize());
        }

        public String imagePeriodSummary()
        { // summary for image cache preference
            String _summary = "";
            // The stored period is followed by a localized suffix; a period of 7 gives "7 " plus
            // that suffix.
            _summary += Integer.toString(appSettings.getMenuCacheImagePeriod()) + " " + getResources().getString(R.string.set_menu_cache_image_period_sum);
            return _summary;
        }

        public String imageCacheSize()
        {
            String strsize = "";
            long _total = FileUtils.getDirSize(new File(AppPaths.getImageDir(context)), 0);
            // An empty or missing directory shows the literal "0 MB" instead of passing zero to
            // formatFileSize.
            if(_total == 0)
            {
                strsize = "0 MB";
            }
            else
            {
                strsize = FileUtils.formatFileSize(context, _total);
            }
            return strsize;
        }

        public String thumbSizeSummary()
        { // preference summary for thumbnail max size preference
            long _thumb_max_size = 0, _total = 0;
            // This summary measures filesDir/thumb/. If that directory does not exist, only the
            // maximum size is shown, with no "used /" prefix.
            File idir = new File(context.getFilesDir().getPath() + "/thumb/");
            String summary = "";

            if(idir.exists() == true)
            {
                _total = FileUtils.getDirSize(idir, 0);
                summary += getResources().getString(R.string.set_menu_cache_thumb_size_sum) + "  ";
                summary += FileUtils.formatFileSize(context, _total);
                summary += " / ";
            }

            // The setting counts steps of 100 MB, with decimal megabytes on API 26 and above and
            // binary ones below. The 100L makes the product a long. A setting of 3 gives
            // 300,000,000 or 314,572,800 bytes. A setting of 30 gives 3,145,728,000 bytes, which
            // would overflow an int.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                _thumb_max_size = (appSettings.getMenuCacheThumbSize() * 100L * 1000 * 1000);
            }
            else
            {
                _thumb_max_size = (appSettings.getMenuCacheThumbSize() * 100L * 1024 * 1024);
            }

            summary += FileUtils.formatFileSize(context, _thumb_max_size);
            return summary;
        }

        public void showLanguageDialog()
        { // language dialog for available language.
            // Each display name maps to a language code, and applyLanguage stores both.
            final HashMap<String, String> localeMap = new HashMap<>();

            // "System Default" maps to the language of the system locale.
            localeMap.put("System Default", ((android.os.Build.VERSION.SDK_INT > 23) ? (android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage()) : (android.content.res.Resources.getSystem().getConfiguration().locale.getLanguage())));
            localeMap.put("English", "en");
            localeMap.put("\ud55c\uad6d\uc5b4", "ko");
            localeMap.put("\u65e5\u672c\u8a9e", "ja");
            // The entries appear in HashMap key order, not the order they were added. The
            // preselection below matches by name, so that order does not affect it.
            final String[] languages = localeMap.keySet().toArray(new String[localeMap.size()]);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, languages);
            final ListView listView = new ListView(context);

            // If the stored display name matches no entry, the first row is preselected.
            int selidx = 0;
            listView.setAdapter(adapter);

            String locale = appSettings.getMenuLocaleName();
            for(int i = 0; i < languages.length; i++)
            {
                if(languages[i].equals(locale) == true)
                {
                    selidx = i; break;
                }
            }

            // Single choice with one row always checked, so getCheckedItemPosition in the OK
            // handler has a row to read.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(selidx, true);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            // setCancelable(false) means the dialog closes only through OK or Cancel.
            builder.setTitle(R.string.set_menu_language_title).setView(listView).setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Passes the checked display name and its language code from
                            // localeMap.
                            applyLanguage(languages[listView.getCheckedItemPosition()], localeMap.get(languages[listView.getCheckedItemPosition()]));
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        public void showConfirmDialog(int title, int msg, final String action)
        {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The checks are separate ifs, but action is one key, so at most one branch
                    // runs.
                    if(action.equals("set_menu_reset") == true)
                    {
                        // After a full reset, recreating the activity reapplies the default theme
                        // and locale.
                        appSettings.resetAllSettings();
                        restartActivity();
                    }

                    if(action.equals("set_menu_cache_thumb_del") == true)
                    {
                        resetThumbDir();
                        refreshSummaries();
                    }

                    if(action.equals("set_menu_cache_image_del") == true)
                    {
                        clearImageCache();
                        refreshSummaries();
                    }

                    if(action.equals("set_menu_cache_prevmark_del") == true)
                    {
                        // Clears the extra preference files and then resets the prevmark
                        // directory. No summary is refreshed because none of the shown summaries
                        // depend on these files.
                        clearPrevmarkFiles();
                        resetPrevmarkDir();
                    }
                    if(action.equals("set_menu_cache_bookmark_del") == true)
                    {
                        clearBookmarks();
                    }
                    if(action.equals("set_menu_cache_history_del") == true)
                    {
                        clearHistory();
                    }
                    if(action.equals("set_menu_cache_all_del") == true)
                    {
                        clearAllCache();
                        refreshSummaries();
                    }
                }
            })
            .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Both onAttach overloads store the host as context, so whichever the framework calls,
            // context is set before onCreatePreferences.
            context = activity;
        }

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            this.context = context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        public void restartActivity()
        { // reactivate parents activity.
            Activity activity = getActivity();
            // recreate reruns attachBaseContext and onCreate, which reapplies the stored locale
            // and theme.
            activity.recreate();
        }

        public void applyLanguage(String localedispName, String localeguid)
        { // start activity again after change language setting and automatically applied
            // The code is what the app applies. The display name feeds the summary and the
            // preselection in showLanguageDialog.
            appSettings.setMenuLocale(localeguid);
            appSettings.setMenuLocaleName(localedispName);
            restartActivity();
        }

        public void bindPreferences()
        {
            // Click listeners go on dialog-opening and action entries, and change listeners on the
            // two-state entries. That split is what lets onPreferenceChange cast its value to
            // Boolean.
            languagePref.setOnPreferenceClickListener(this);
            encodePref.setOnPreferenceClickListener(this);
            themePref.setOnPreferenceChangeListener(this);
            resetPref.setOnPreferenceClickListener(this);
            fileResumePref.setOnPreferenceClickListener(this);

            textFullscreenPref.setOnPreferenceChangeListener(this);
            textVpageLinePref.setOnPreferenceChangeListener(this);
            textPagenoPref.setOnPreferenceChangeListener(this);
            thumbSizePref.setOnPreferenceClickListener(this);
            thumbDelPref.setOnPreferenceClickListener(this);
            imagePeriodPref.setOnPreferenceClickListener(this);
            imageDelPref.setOnPreferenceClickListener(this);
            prevmarkDelPref.setOnPreferenceClickListener(this);
            bookmarkDelPref.setOnPreferenceClickListener(this);
            historyDelPref.setOnPreferenceClickListener(this);
            allDelPref.setOnPreferenceClickListener(this);
            devinfoPref.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference pref, Object mobject)
        {
            // Only the theme switch and the three checkboxes have this listener, so the new value
            // is always a Boolean.
            boolean enabled = (Boolean)mobject;
            if(pref.getKey().equals("set_menu_theme") == true)
            {
                // The state is set by hand because returning false below stops the framework from
                // updating or saving it. SettingsStore keeps the value instead.
                themePref.setChecked(enabled);
                appSettings.setMenuTheme(enabled);
                restartActivity();
            }
            else if(pref.getKey().equals("set_menu_text_fullscreen") == true)
            {
                textFullscreenPref.setChecked(enabled);
                appSettings.setTextFullscreen(enabled);
            }
            else if(pref.getKey().equals("set_menu_text_vpageline") == true)
            {
                textVpageLinePref.setChecked(enabled);
                appSettings.setTextVerticalPageLine(enabled);
            }
            else if(pref.getKey().equals("set_menu_text_pageno") == true)
            {
                textPagenoPref.setChecked(enabled);
                appSettings.setTextPageNo(enabled);
            }
            // Returning false rejects the framework's own update, so SettingsStore is the only
            // place these four values are kept.
            return false;
        }

        @Override
        public boolean onPreferenceClick(Preference pref)
        {
            if(pref.getKey().equals("set_menu_language"))
            {
                showLanguageDialog();
            }

            if(pref.getKey().equals("set_menu_encode"))
            {
                DialogHelper dlgh = new DialogHelper();
                // onDone rereads SettingsStore to refresh the summary, using the same Auto-or-name
                // rule as onCreatePreferences.
                dlgh.showEncodingDialog(context, appSettings.isEncodeAuto(), appSettings.getEncodeSet(), new DialogHelper.DoneListener() {
                    @Override
                    public void onDone() {
                        if(appSettings.isEncodeAuto() == true)
                        {
                            encodePref.setSummary("Auto");
                        }
                        else
                        {
                            encodePref.setSummary(appSettings.getEncodeSet());
                        }
                    }
                });
            }

            if (pref.getKey().equals("set_menu_reset"))
            { // reset all settings
                showConfirmDialog(R.string.set_menu_reset_title, R.string.set_menu_reset_sum, "set_menu_reset");
            }
            if(pref.getKey().equals("set_menu_file_resume"))
            {
                DialogHelper dlgh = new DialogHelper(); dlgh.showResumeTypeDialog(getActivity());
            }

            if(pref.getKey().equals("set_menu_cache_thumb_size"))
            {
                DialogHelper dlgh = new DialogHelper();
                // The handler runs on the main thread. msg.arg1 carries the chosen size, which is
                // saved before the summaries are rebuilt.
                dlgh.showCacheThumbSizeDialog(appSettings.getMenuCacheThumbSize(), context, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg){
                    appSettings.setMenuCacheThumbSize(msg.arg1); refreshSummaries();
                }});
            }

            if(pref.getKey().equals("set_menu_cache_thumb_del"))
            {
                showConfirmDialog(R.string.set_menu_cache_thumb_del_title, R.string.set_menu_cache_thumb_del_qst, "set_menu_cache_thumb_del");
            }
            if(pref.getKey().equals("set_menu_cache_image_period"))
            {
                DialogHelper dlgh = new DialogHelper();
                // Same pattern as the thumbnail size: arg1 holds the chosen period in the units of
                // getMenuCacheImagePeriod.
                dlgh.showCacheImagePeriodDialog(appSettings.getMenuCacheImagePeriod(), context, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg){
                        appSettings.setMenuCacheImagePeriod(msg.arg1); refreshSummaries();
                    }});
            }

            if(pref.getKey().equals("set_menu_cache_image_del"))
            {
                showConfirmDialog(R.string.set_menu_cache_image_del_title, R.string.set_menu_cache_image_del_qst, "set_menu_cache_image_del");
            }
            if(pref.getKey().equals("set_menu_cache_prevmark_del"))
            {
                showConfirmDialog(R.string.set_menu_cache_prevmark_del_title, R.string.set_menu_cache_prevmark_del_qst, "set_menu_cache_prevmark_del");
            }

            if(pref.getKey().equals("set_menu_cache_bookmark_del"))
            {
                showConfirmDialog(R.string.set_menu_cache_bookmark_del_title, R.string.set_menu_cache_bookmark_del_qst, "set_menu_cache_bookmark_del");
            }

            if(pref.getKey().equals("set_menu_cache_history_del"))
            {
                showConfirmDialog(R.string.set_menu_cache_history_del_title, R.string.set_menu_cache_history_del_qst, "set_menu_cache_history_del");
            }
            if(pref.getKey().equals("set_menu_cache_all_del"))
            {
                showConfirmDialog(R.string.set_menu_cache_all_del_title, R.string.set_menu_cache_all_del_qst, "set_menu_cache_all_del");
            }

            if(pref.getKey().equals("set_menu_devinfo"))
            { // About application.
                // Opens the about screen over the settings screen without finishing it.
                Intent aboutIntent = new Intent(context, AboutActivity.class);
                startActivity(aboutIntent);
            }

            // Returning false reports the click as not handled, even when a dialog or screen was
            // opened above.
            return false;
        }

        public void clearAllCache()
        {
            // Runs each single clear in turn, including clearHistory's storage-path reset, and
            // then empties the host table on a separate connection.
            resetThumbDir(); clearImageCache(); clearPrevmarkFiles(); resetPrevmarkDir(); clearBookmarks(); clearHistory();
            DbConnection dbc = new DbConnection(context, true);
            HostDao dao = new HostDao(dbc.getDb());
            dao.clearAll(); dbc.close();
        }

        public void clearBookmarks()
        { // Clear All Bookmarks
            DbConnection dbc = new DbConnection(context, true);
            // Both tables are cleared through one connection, which is closed only after both
            // clearAll calls.
            new FileDao(dbc.getDb()).clearAll();
            new MemoDao(dbc.getDb()).clearAll();
            dbc.close();
        }
    }
}
