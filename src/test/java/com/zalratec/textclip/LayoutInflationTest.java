/*
 * Inflates every app layout on the light theme, attaching each to a throwaway FrameLayout, and
 * fails with one line per broken layout giving that layout's deepest cause.
 */
package com.zalratec.textclip;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout of the app (the R.layout fields with a file in src/main/res/layout; R also holds the
 * libraries' layouts) inflates on the light theme.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppLightTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // The relative path resolves against the working directory, so this test must run from
            // the module folder for any layout to be counted.
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) continue;
            count++;
            try {
                // Inflating into a real parent resolves the root's layout params as in the app;
                // each attempt gets a fresh FrameLayout.
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (Throwable e) {
                // Exceptions from inflation are often wrapped, so the loop walks to the innermost
                // cause to report the real error.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(field.getName() + ": " + cause);
            }
        }
        // Without this guard a wrong working directory would skip every field, and the test would
        // pass with nothing checked.
        assertTrue("no app layouts found", count > 0);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
