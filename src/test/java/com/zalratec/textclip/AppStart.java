/*
 * Boots the app under Robolectric the way a device launch would and dumps the visible view tree to
 * standard output. start runs the activity either with the launcher intent or with an ACTION_VIEW
 * intent for a file. It then drains the paused main looper and hands the decor view to print,
 * which recurses through the view tree and uses safeName for id names.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.activity.FileActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone does: the manifest's Application, then the launcher activity
 * with the launcher's intent, the storage permission granted; prints what the screen shows.
 * With -Dstart.file=PATH it opens that file in the reader as another app would (ACTION_VIEW).
 * Run: mvn -B -q test -Dtest=AppStart [-Dstart.file=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() {
        // The permissions are granted before any activity is built, so permission checks made
        // during onCreate already succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The empty default selects the launcher path. Any non-empty value is treated as a file
        // path for the reader.
        String path = System.getProperty("start.file", "");
        Activity activity;
        if (path.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
            activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        }
        // In PAUSED looper mode posted work does not run on its own. This advances the main looper
        // by three seconds so that delayed tasks, such as list loading, have run before printing.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child, so a hidden container hides its whole subtree
        // from the output.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only positive ids are looked up. View.NO_ID (-1) and 0 yield an empty name.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither a name nor text is not printed, but its children are still walked,
        // at one more level of indent.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View view) {
        try {
            // Ids that have no resource entry make getResourceEntryName throw. Returning "" then
            // treats that view as unnamed instead of stopping the dump.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
