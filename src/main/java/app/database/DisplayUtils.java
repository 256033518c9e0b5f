/*
 * Static helpers that push stored reader preferences onto an Android window and context:
 * brightness and a dim overlay, requested orientation, the keep-screen-on flag, and a
 * locale-switched Context. Two language-dependent choices both come from SettingsStore's menu
 * locale: the charset in getEncoding and the locale in createLocalizedContext. Nothing is cached;
 * each call reads the store or the window again.
 */
package app.database;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

import java.util.Locale;

public class DisplayUtils {

    /**
     * Menu locale "ja" gives Shift_JIS, "ko" gives EUC-KR, and anything else gives UTF-8.
     */
    public static String getEncoding(Context ctx) {
        String language = getLanguage(ctx);
        String ret = "UTF-8";
        if (language.equals("ja")) {
            ret = "Shift_JIS";
        } else if (language.equals("ko")) {
            ret = "EUC-KR";
        }

        return ret;
    }

    public static int getOrientation(Activity ctx) {
        return ctx.getResources().getConfiguration().orientation;
    }

    public static String getLanguage(Context ctx) {
        SettingsStore settingsStore = new SettingsStore(ctx);
        return settingsStore.getMenuLocale();
    }

    public static void setUnspecifiedOrientation(Activity ctx) {
        // UNSPECIFIED leaves the rotation to the system.
        ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void applyBrightness(Activity ctx, Boolean autoBrightness, float brightness) {
        // Auto gives -1, which the window reads as no override. Otherwise the value is scaled, so
        // 50 becomes 0.5, and zero or negative values become 0.01 rather than 0.
        float fixBrightness = autoBrightness? -1f:brightness > 0f? brightness/100f:0.01f;

        WindowManager.LayoutParams layoutParams = ctx.getWindow().getAttributes();
        layoutParams.screenBrightness = fixBrightness;
        ctx.getWindow().setAttributes(layoutParams);
    }

    public static void applyDimLayer(Activity ctx, Boolean autoBrightness, float brightness) {
        // Dim mode is the case that applyBrightness turns into 0.01: not auto, and a value of zero
        // or below. That negative value then drives the overlay's alpha, so -30 gives 0.4. The
        // activity's layout must contain book_dim_layout.
        boolean isNormalBrightness = autoBrightness || brightness > 0f;
        boolean isDimMode = !isNormalBrightness;

        FrameLayout dimlayout = (FrameLayout) ctx.findViewById(R.id.book_dim_layout);
        if (isDimMode) {
            dimlayout.setVisibility(View.VISIBLE);
            dimlayout.setAlpha(brightness / 75.0f * -1);
        } else {
            dimlayout.setVisibility(View.GONE);
        }
    }
    public static void setOrientation(Activity ctx, int orientation) {
        // Only 1 means landscape, matching isLandscape; any other value requests portrait.
        if (orientation == 1) {
            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * This is the add-only counterpart of setKeepScreenOn below.
     */
    public static void keepScreenOn(Activity ctx, Boolean keepScreenOn) {
        if (keepScreenOn) {
            ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setKeepScreenOn(Activity ctx, Boolean keepScreenOn) {
        if (keepScreenOn) {
            ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ctx.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isLandscape(int orientation) {
        return orientation == 1;
    }

    public static Context createLocalizedContext(Context context) {
        SettingsStore settingsStore = new SettingsStore(context);
        String language = settingsStore.getMenuLocale();
        Locale myLocale = new Locale(language);
        Resources res = context.getResources();
        Configuration config = new Configuration();
        // The Configuration starts empty and carries only the locale. Above API 23, and above API
        // 16, a new Context is derived from it. On older devices the shared Resources are changed
        // in place and the unchanged context is returned, so the locale applies to everything
        // using those Resources.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            config.setLocale(myLocale);
            context = context.createConfigurationContext(config);
        } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
            config.locale = myLocale;
            context = context.createConfigurationContext(config);
        } else {
            config.locale = myLocale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return context;
    }
}
