/*
 * Builds the app's working folder paths and applies window and system-bar settings to an activity.
 * The image and extract folders live under the cache directory, while thumb, prevmark and font
 * live under the files directory; each helper only returns a string with a trailing slash and
 * creates nothing. applyWindowFlags decides the fullscreen layout and returns the state it
 * applied. That state can then go to applyBarColors, which tints the status and navigation bars to
 * match a background colour.
 */
package com.zalratec.textclip.init;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import app.database.FileUtils;

import com.zalratec.textclip.R;

public class AppPaths {

    /**
     * Android may clear cache-directory contents when storage runs low, unlike the files
     * directory.
     */
    private static String getCacheRoot(Context context) {
        return context.getCacheDir().getPath();
    }

    public static String getImageDir(Context context) {
        return getCacheRoot(context) + "/image/";
    }

    public static String getThumbDir(Context context) {
        return getFilesRoot(context) + "/thumb/";
    }

    public static String getPrevmarkDir(Context c) {
        return getFilesRoot(c) + "/prevmark/";
    }

    public static String getExtractDir(Context context) {
        return getCacheRoot(context) + "/extract/";
    }

    public static String getFilesRoot(Context context) {
        return context.getFilesDir().getPath();
    }

    public static String getFontDir(Context context) {
        return getFilesRoot(context) + "/font/";
    }

    /**
     * theme 0 only toggles FLAG_FULLSCREEN or FLAG_FORCE_NOT_FULLSCREEN. theme 1 lays content
     * under the system bars where possible. Any other theme changes nothing and returns fullscreen
     * as passed.
     */
    public static boolean applyWindowFlags(Activity activity, int theme, boolean fullscreen, int orientation) {
        if (theme == 0) {
            if (fullscreen) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else if (theme == 1) {
            if (fullscreen) {
                // Multi-window (only queried above API 23), TV and ARC devices turn the request
                // into non-fullscreen. For example, theme 1 with fullscreen true in split screen
                // on API 26 sets FLAG_FORCE_NOT_FULLSCREEN and returns false.
                if ((Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())
                        || FileUtils.isTvMode(activity)
                        || FileUtils.isArcDevice(activity)) {
                    fullscreen = false;
                }
            }
            if (fullscreen) {
                // From API 21 the layout extends into overscan and behind the navigation and
                // status bars without hiding them. API 19 and 20 only get the overscan flag.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
                } else {
                    // Below API 19 the bars are hidden with FLAG_FULLSCREEN, and the method
                    // reports false for this case.
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    fullscreen = false;
                }
            } else {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
        return fullscreen;
    }

    /**
     * Acts only when fullscreen is true and fullscreen2 is false. The status bar is tinted from
     * API 23 and the navigation bar from API 27, each with light or dark icons chosen by
     * FileUtils.isLightColor(bgColor).
     */
    public static void applyBarColors(Activity activity, boolean fullscreen, boolean fullscreen2, int bgColor) {
        if (fullscreen && !fullscreen2) {
            boolean isLightColor = FileUtils.isLightColor(bgColor);
            // 상태바 배경 색상
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.getWindow().setStatusBarColor(bgColor);
                // 상태바 글씨 색상
                if (isLightColor) {
                    // The visibility flags are read, one bit is changed, and the result is written
                    // back, so flags set elsewhere survive, such as the layout flags from
                    // applyWindowFlags.
                    activity.getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(activity.getWindow()
                                    .getDecorView()
                                    .getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    activity.getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(activity.getWindow()
                                    .getDecorView()
                                    .getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
                }
            }
            // 내비바 배경 색상
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The navigation bar does not take bgColor itself; it takes one of two fixed
                // colour resources, picked by lightness.
                if (isLightColor) {
                    // 내비바 배경 색상
                    activity.getWindow().setNavigationBarColor(activity.getResources()
                            .getColor(R.color.color_navigationbar_light, activity.getTheme()));
                } else {
                    // 내비바 배경 색상
                    activity.getWindow().setNavigationBarColor(activity.getResources()
                            .getColor(R.color.color_navigationbar_dark, activity.getTheme()));
                }
                // 내비바 글씨 색상
                if (isLightColor) {
                    activity.getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(activity.getWindow()
                                    .getDecorView()
                                    .getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    activity.getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(activity.getWindow()
                                    .getDecorView()
                                    .getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
                }
                // 내비바 아이콘 밝기 모드 설정
                if (isLightColor) {
                    // The activity theme is switched as well, to the navi_light or navi_dark
                    // variant that matches the chosen icon brightness.
                    activity.setTheme(R.style.AppLightTheme_navi_light);
                } else {
                    activity.setTheme(R.style.AppLightTheme_navi_dark);
                }
            }
        }
    }

}
