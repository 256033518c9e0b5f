/*
 * Persists app-wide settings in the private "basedata" SharedPreferences file. These cover an
 * ad-invalid counter with its timestamp, rating-prompt counters, a book counter, remotely supplied
 * ad settings, licence codes and release info. One Editor is made in the constructor and shared by
 * every setter. Each setter puts its values and then applies, except the two rating setters, which
 * commit synchronously. Getters return fixed defaults when a key was never written, so callers can
 * read before anything is stored.
 */
package com.zalratec.textclip.component;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class BaseDataStore {

    // =========================================================================
    // Shared
    // =========================================================================

    final SharedPreferences prefs;

    /**
     * Created once and reused by every setter, so every write in this class goes through this
     * single Editor instance.
     */
    final SharedPreferences.Editor editor;





    // =========================================================================
    // shared Read Write
    // =========================================================================

    public BaseDataStore(Context ctx) {
        // MODE_PRIVATE restricts the file to this app; every getter and setter below reads and
        // writes keys in this one file.
        prefs = ctx.getSharedPreferences("basedata", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }


    /**
     * Stores only the current wall-clock time; the counter under ad_invalid_cnt changes separately
     * through setAdInvalidCount.
     */
    public void markAdInvalidNow() {
        editor.putLong("ad_invalid_time", System.currentTimeMillis());
        editor.apply();
    }

    public int getAdInvalidCount() {
        return prefs.getInt("ad_invalid_cnt", 0);
    }



    public long getAdInvalidTime() {
        return prefs.getLong("ad_invalid_time", 0);
    }

    public void setAdInvalidCount(int cnt) {
        editor.putInt("ad_invalid_cnt", cnt);
        editor.apply();
    }

    /**
     * Zeroes the counter when the last mark is older than six hours. Example: marked at 09:00 and
     * checked at 16:00, the limit is 10:00, and 09:00 is earlier, so the count resets. Checked at
     * 14:00, the limit is 08:00 and the count stays. With no mark stored the time reads 0, which
     * is below any limit, so the count is reset.
     */
    public void resetAdInvalidCountIfStale() {

        Calendar now = Calendar.getInstance();
        now.add(Calendar.HOUR, -6);
        long limitTime = now.getTimeInMillis();

        if (getAdInvalidTime() < limitTime) {
            setAdInvalidCount(0);
        }
    }

    public int getRateLaterCount() {
        return prefs.getInt("rat_later_count", 0);
    }

    /**
     * Reads the stored value and adds one, then commits synchronously, so the new count is on disk
     * before the method returns.
     */
    public void incrementRateLaterCount() {
        int cnt = getRateLaterCount() + 1;
        editor.putInt("rat_later_count", cnt);
        editor.commit();
    }

    public int getRateUserFeedback() {
        return prefs.getInt("rat_user_feedback", 0);
    }

    public void setRateFeedback(int testNum) {
        editor.putInt("rat_user_feedback", testNum);
        editor.commit();
    }

    public int getBookCount() {
        return prefs.getInt("base_bookcnt", 0);
    }

    /**
     * Returns the new value so callers need not read it back; apply updates the in-memory prefs at
     * once and writes to disk in the background.
     */
    public int incrementBookCount() {
        int cnt = getBookCount() + 1;
        editor.putInt("base_bookcnt", cnt);
        editor.apply();
        return cnt;
    }


    /**
     * True only for multiples of five above five: 5 gives false, 10 and 15 give true, 12 gives
     * false.
     */
    public boolean isBookCountMilestone(Context ctx) {
        int cnt = getBookCount();
        return cnt > 5 && cnt % 5 == 0;
    }
    // =========================================================================
    // Main
    // =========================================================================

    public boolean isRemoteAdEnabled() {
        return prefs.getBoolean("remote_ad_enable", false);
    }

    public void setRemoteAdEnabled(boolean b) {
        editor.putBoolean("remote_ad_enable", b);
        editor.apply();
    }

    /**
     * Defaults to true, unlike remote_ad_enable, so prevention counts as on until a false is
     * stored.
     */
    public boolean isRemoteAdPreventEnabled() {
        return prefs.getBoolean("remote_ad_prevent_enable", true);
    }

    public void setRemoteAdPreventEnabled(boolean b) {
        editor.putBoolean("remote_ad_prevent_enable", b);
        editor.apply();
    }

    /**
     * Falls back to 5 when unset; the timer seconds below fall back to 60.
     */
    public int getRemoteAdPreventSec() {
        return prefs.getInt("remote_ad_prevent_sec", 5);
    }

    public void setRemoteAdPreventSec(int sec) {
        editor.putInt("remote_ad_prevent_sec", sec);
        editor.apply();
    }

    public int getRemoteAdSize() {
        return prefs.getInt("remote_ad_size", 0);
    }

    public void setRemoteAdSize(int size) {
        editor.putInt("remote_ad_size", size);
        editor.apply();
    }

    public int getRemoteAdTimerSec() {
        return prefs.getInt("remote_ad_timer_sec", 60);
    }

    public void setRemoteAdTimerSec(int sec) {
        editor.putInt("remote_ad_timer_sec", sec);
        editor.apply();
    }

    public int getRemoteAdTimerType() {
        return prefs.getInt("remote_ad_timer_type", 0);
    }

    public void setRemoteAdTimerType(int type) {
        editor.putInt("remote_ad_timer_type", type);
        editor.apply();
    }

    public int getRemoteAdWall() {
        return prefs.getInt("remote_ad_wall", 92);
    }

    public void setRemoteAdWall(int i) {
        editor.putInt("remote_ad_wall", i);
        editor.apply();
    }

    // =========================================================================
    // Licence
    // =========================================================================

    public int getRemoteLicenceExpireCode() {
        return prefs.getInt("remote_check_licence_expireCode", 0);
    }

    public int getRemoteLicenceBlockCode() {
        return prefs.getInt("remote_check_licence_blockCode", 0);
    }

    public int getRemoteLicenceUpdateCode() {
        return prefs.getInt("remote_check_licence_undateCode", 0);
    }

    public boolean isRemoteLicenceChanged() {
        return prefs.getBoolean("remote_check_licence_chngYN", false);
    }

    public String getRemoteLicenceChangeMsg() {
        return prefs.getString("remote_check_licence_chngMsg", "");
    }

    public String getRemoteLicenceChangeUrl() {
        return prefs.getString("remote_check_licence_chngUrl", "");
    }

    /**
     * All six licence values go out under one apply, so readers of prefs see them change together
     * rather than one key at a time.
     */
    public void setRemoteLicenceInfo(int expireCode, int blockCode, int updateCode, boolean chngYn,
                                     String chngMsg, String chngUrl) {

        editor.putInt("remote_check_licence_expireCode", expireCode);
        editor.putInt("remote_check_licence_blockCode", blockCode);
        // Stored under the remote_check_licence_undateCode key, the same key
        // getRemoteLicenceUpdateCode reads; both spellings must change together.
        editor.putInt("remote_check_licence_undateCode", updateCode);
        editor.putBoolean("remote_check_licence_chngYN", chngYn);
        editor.putString("remote_check_licence_chngMsg", chngMsg);
        editor.putString("remote_check_licence_chngUrl", chngUrl);
        editor.apply();
    }

    // =========================================================================
    // Etc
    // =========================================================================

    public int getRemoteReleaseCode() {
        return prefs.getInt("remote_info_release_code", 0);
    }

    public String getRemoteReleaseName() {
        return prefs.getString("remote_info_release_name", "");
    }

    public String getRemoteReleaseLangKo() {
        return prefs.getString("remote_info_release_lang_ko", "");
    }

    public String getRemoteReleaseLangEn() {
        return prefs.getString("remote_info_release_lang_en", "");
    }

    /**
     * Same pattern as setRemoteLicenceInfo: four puts and one apply. The string getters return an
     * empty string when nothing was stored.
     */
    public void setRemoteReleaseInfo(int releaseCode, String releaseName, String langKo, String langEn) {
        editor.putInt("remote_info_release_code", releaseCode);
        editor.putString("remote_info_release_name", releaseName);
        editor.putString("remote_info_release_lang_ko", langKo);
        editor.putString("remote_info_release_lang_en", langEn);
        editor.apply();
    }
}
