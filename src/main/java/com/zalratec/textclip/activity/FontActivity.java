/*
 * Lets the user pick a font from two ViewPager tabs and reports the choice to the caller through a
 * Messenger. Tab 0 lists the font files in /system/fonts behind a leading default entry. Tab 1
 * lists font files found under external storage, first restored from a saved path set and then
 * refreshed by a recursive background scan. Picking an entry sends the file name back, stores the
 * current tab and finishes; picking an imported font first copies it into the app's font
 * directory. fontFiles, adapter, titleView and stateView are shared between the import tab setup
 * and the scan task, so the import page must be built before a scan runs.
 */
package com.zalratec.textclip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.DisplayUtils;
import app.database.FileUtils;
import app.files.DirectoryFilter;
import app.files.FileSortComparator;
import app.files.FontFileFilter;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FontActivity extends Activity {
    /**
     * Backing list of the import tab's adapter. It is written only from main-thread callbacks
     * (setupImportTab, onPreExecute, onProgressUpdate, onPostExecute), never from the scan thread.
     */
    final LinkedList<File> fontFiles = new LinkedList();
    /**
     * Created in setupImportTab, so it stays null until the import page is instantiated; onResume
     * checks for that.
     */
    ArrayAdapter adapter;
    ViewPager pager;
    /**
     * Both views are assigned when page 1 is inflated. The scan task writes to them, which works
     * because the refresh button that starts it lives on that same page.
     */
    TextView stateView;
    TextView titleView;

    /**
     * Builds the two fixed pages on demand: position 0 gets the system list, any other position
     * gets the import list.
     */
    private class FontPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = FontActivity.this.getLayoutInflater();

        FontPagerAdapter() {
        }

        @Override
        public CharSequence getPageTitle(int index) {
            if (index == 0) {
                return FontActivity.this.getResources().getString(R.string.font_act_system_tab_title);
            }
            if (index == 1) {
                return FontActivity.this.getResources().getString(R.string.font_act_import_tab_title);
            }
            // Only indexes 0 and 1 have titles; anything else yields null.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root;
            if (position == 0) {
                root = this.inflater.inflate(R.layout.item_font_system, container, false);
                final ListView systemList = root.findViewById(R.id.item_font_system_list);
                systemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapter, View view, int itemPosition, long itemId) {
                        // The system adapter's items are Files, including the default entry at
                        // index 0, whose name is the default font string.
                        File file = (File) systemList.getAdapter().getItem(itemPosition);
                        FontActivity.this.sendFontResult(file.getName());
                        FontActivity.this.saveAndFinish();
                    }
                });
                FontActivity.this.setupSystemTab(systemList);
            } else {
                root = this.inflater.inflate(R.layout.item_font_import, container, false);
                FontActivity.this.titleView = (TextView) root.findViewById(R.id.item_font_import_txt);
                FontActivity.this.stateView = (TextView) root.findViewById(R.id.item_font_state_txt);
                ListView importList = (ListView) root.findViewById(R.id.item_font_import_list);
                ImageButton refreshButton = (ImageButton) root.findViewById(R.id.item_font_import_refresh_btn);
                importList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapter, View view, int itemPosition, long itemId) {
                        // Indexes fontFiles directly, which matches the clicked row because the
                        // adapter is backed by that same list.
                        File file = (File) FontActivity.this.fontFiles.get(itemPosition);
                        // Copies the picked file into the font directory under its own name before
                        // reporting it, so the name sent next refers to a copy kept in that
                        // directory.
                        FileUtils.copyFile(file.getPath(), AppPaths.getFontDir(FontActivity.this) + file.getName());
                        FontActivity.this.sendFontResult(file.getName());
                        FontActivity.this.saveAndFinish();
                    }
                });
                FontActivity.this.setupImportTab(importList, refreshButton);
            }
            // The page view itself serves as the key object, which isViewFromObject compares with
            // equals.
            container.addView(root);
            return root;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * Walks external storage recursively off the main thread and streams each directory's font
     * files to the UI through publishProgress.
     */
    private class FontScanTask extends AsyncTask<Integer, File, Integer> {
        String rootPath = Environment.getExternalStorageDirectory().getPath();

        private FontScanTask() {
        }

        private void scanFonts(final List<File> fonts, String path) {
            File dir = new File(path);
            if (dir.exists()) {
                if (dir.canRead()) {
                    if (dir.isDirectory()) {
                        final String dirPath = dir.getPath();
                        // The current directory is shown as live progress. It is posted to the
                        // main looper because views must not be touched from the background
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                FontActivity.this.titleView.setText(dirPath);
                            }
                        });
                        // A directory's font files are published before its subdirectories are
                        // entered, so the list fills in depth-first order; sorting happens only at
                        // the end.
                        File[] files = dir.listFiles(new FontFileFilter());
                        if (files != null) {
                            publishProgress(files);
                        }
                        File[] dirs = dir.listFiles(new DirectoryFilter());
                        if (dirs != null) {
                            for (File subDir : dirs) {
                                scanFonts(fonts, subDir.getPath());
                            }
                        }
                    }
                }
            }
        }

        /**
         * With no results, fades statusText in over 300 ms and sets infoResId unless it is -1;
         * otherwise hides the view if it is visible. A scan finding 0 fonts therefore shows
         * info_msg4, and one finding 3 hides the message.
         */
        private void showStatus(TextView statusText, int totalCount, int infoResId) {
            if (totalCount == 0) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(300);
                statusText.startAnimation(anim);
                statusText.setVisibility(View.VISIBLE);
                if (infoResId != -1) {
                    statusText.setText(infoResId);
                    return;
                }
                return;
            }
            if (statusText.getVisibility() == View.VISIBLE) {
                statusText.setVisibility(View.GONE);
            }
        }

        protected Integer doInBackground(Integer... params) {
            scanFonts(FontActivity.this.fontFiles, this.rootPath);
            return null;
        }

        protected void onPreExecute() {
            // Clears the list before the scan, so a refresh replaces earlier results rather than
            // appending to them.
            FontActivity.this.fontFiles.clear();
            FontActivity.this.adapter.notifyDataSetChanged();
        }

        protected void onPostExecute(Integer result) {
            // FileSortComparator(0) orders the files once every directory is done. The title then
            // reverts from the last scanned directory to the root path.
            Collections.sort(FontActivity.this.fontFiles, new FileSortComparator(0));
            FontActivity.this.titleView.setText(this.rootPath);
            FontActivity.this.adapter.notifyDataSetChanged();
            showStatus(FontActivity.this.stateView, FontActivity.this.fontFiles.size(), R.string.info_msg4);
            // The found paths are persisted so setupImportTab can rebuild the list next time
            // without rescanning.
            Set<String> fontPaths = new HashSet();
            for (int i = 0; i < FontActivity.this.fontFiles.size(); i++) {
                fontPaths.add(((File) FontActivity.this.fontFiles.get(i)).getPath());
            }
            new SettingsStore(FontActivity.this).setTextFontImportList(fontPaths);
        }

        protected void onProgressUpdate(File... values) {
            super.onProgressUpdate(values);
            // Each batch holds one directory's font files; an empty batch skips the refresh.
            if (values.length > 0) {
                FontActivity.this.fontFiles.addAll(Arrays.asList(values));
                FontActivity.this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the chosen file name to the Messenger that the caller put in the launch intent under
     * "handler", inside a Message whose data Bundle holds it under "font". A RemoteException is
     * only logged, so the caller still goes on to finish.
     */
    private void sendFontResult(String fontName) {
        Intent intent = new Intent(getIntent());
        Messenger messenger = intent.getParcelableExtra("handler");
        Message msg = new Message();
        Bundle data = msg.getData();
        data.putString("font", fontName);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the visible tab so onCreate reopens it next time, then closes the picker.
     */
    private void saveAndFinish() {
        new SettingsStore(this).setFontActivityLastPage(this.pager.getCurrentItem());
        finish();
    }

    private void setupSystemTab(ListView systemList) {
        final List<File> fonts = listFonts("/system/fonts");
        systemList.setChoiceMode(1);
        systemList.setAdapter(new ArrayAdapter<File>(this, 17367043, fonts) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                File font = (File) fonts.get(position);
                // Only an existing, readable file gets its own typeface as a preview. Entries
                // failing this check, such as a default entry with no matching file, skip the
                // typeface call.
                if (font.exists() && font.canRead()) {
                    textView.setTypeface(Typeface.createFromFile(font));
                }
                textView.setText(font.getName());
                return textView;
            }

            public boolean isEnabled(int position) {
                // Position 0 is the default entry and stays enabled even if no file exists for it;
                // other rows are clickable only if their file exists.
                if (position == 0) {
                    return true;
                }
                return ((File) fonts.get(position)).exists();
            }
        });
    }

    /**
     * Returns the font files in path with an extra File at index 0 named after the default-font
     * string, so the list starts with the default choice. For example, three fonts found give a
     * four-entry list.
     */
    private List listFonts(String path) {
        File[] listFiles = new File(path).listFiles(new FontFileFilter());
        List<File> files = new ArrayList(Arrays.asList(listFiles));
        files.add(0, new File(path + "/" + getResources().getString(R.string.font_act_default_font)));
        return files;
    }

    private void setupImportTab(ListView importList, ImageButton refreshButton) {
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        this.titleView.setText(rootPath);
        this.adapter = new ArrayAdapter<File>(this, 17367043, this.fontFiles) {
            // A font counts as usable only if it exists and is readable and writable, and
            // Typeface.createFromFile neither throws nor returns Typeface.DEFAULT.
            private boolean isUsableFont(File font) {
                if (!font.exists()) {
                    return false;
                }
                if (!font.canRead()) {
                    return false;
                }
                if (!font.canWrite()) {
                    return false;
                }
                try {
                    Typeface createFromFile = Typeface.createFromFile(font);
                    return createFromFile != Typeface.DEFAULT;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                File font = (File) FontActivity.this.fontFiles.get(position);
                if (isUsableFont(font)) {
                    textView.setTypeface(Typeface.createFromFile(font));
                    // Clears paint-flag bit 16 (-17 is its bitwise complement) for usable fonts.
                    // The else branch sets the same bit on rows drawn with the stock typeface.
                    textView.setPaintFlags(textView.getPaintFlags() & -17);
                } else {
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setPaintFlags(textView.getPaintFlags() | 16);
                }
                textView.setText(font.getName());
                return textView;
            }

            // Clickability is looser than isUsableFont: any existing, readable file can be picked,
            // even one that renders in the default style.
            public boolean isEnabled(int position) {
                File font = (File) FontActivity.this.fontFiles.get(position);
                return font.exists() && font.canRead();
            }
        };
        importList.setChoiceMode(1);
        importList.setAdapter(this.adapter);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press starts a new task instance, since an AsyncTask can be executed only
                // once.
                new FontScanTask().execute(new Integer[0]);
            }
        });
        SettingsStore store = new SettingsStore(this);
        // Restores the last scan's results. Saved paths whose files no longer exist or can't be
        // read are dropped, and the rest are sorted the same way a fresh scan sorts them.
        if (store.hasTextFontImportList()) {
            Set fontPaths = store.getTextFontImportList();
            String[] importPaths = (String[]) fontPaths.toArray(new String[fontPaths.size()]);
            for (String path : importPaths) {
                File exFont = new File(path);
                if (exFont.exists() && exFont.canRead()) {
                    this.fontFiles.add(exFont);
                }
            }
            Collections.sort(this.fontFiles, new FileSortComparator(0));
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void attachBaseContext(Context base) {
        // Replaces the base context with the one returned by DisplayUtils.createLocalizedContext,
        // so resources such as the tab titles are looked up through it.
        super.attachBaseContext(DisplayUtils.createLocalizedContext(base));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsStore store = new SettingsStore(this);
        // The theme must be applied before setContentView so that the inflated layout uses it.
        setTheme(FileUtils.getAppTheme(store.isMenuTheme()));
        setContentView(R.layout.activity_font);
        this.pager = (ViewPager) findViewById(R.id.item_font_pager);
        this.pager.setAdapter(new FontPagerAdapter());
        // Reopens the tab stored by saveAndFinish.
        this.pager.setCurrentItem(store.getFontActivityLastPage());
    }

    public void onResume() {
        super.onResume();
        // Redraws the rows so the exists and readable checks pick up file changes made while the
        // activity was paused; skipped while the import page has not been built.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
}
