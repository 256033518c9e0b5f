/*
 * Application subclass that starts app-wide services when the process is created. It stores the
 * application context, initializes Firebase and mobile ads with a list of test device ids, and
 * registers LifecycleTracker for activity callbacks. It then fetches remote config on a background
 * thread. The fetched values flow through applyRemoteConfig into BaseDataStore, and two JSON
 * strings are parsed separately by applyReleaseInfo and applyLicenseCheck.
 */
package com.zalratec.textclip.init;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.etc.TestDevices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppClass extends MultiDexApplication {

    /**
     * Parses a JSON object and stores six licence values in BaseDataStore. A missing key or a
     * wrong type throws JSONException before the store call, so a partial object stores nothing.
     * Keys are read as written, including "undateCode".
     */
    private void applyLicenseCheck(String json) throws JSONException {
        JSONObject jso = new JSONObject(json);
        int expireCode = jso.getInt(("expireCode"));
        int blockCode = jso.getInt(("blockCode"));
        int updateCode = jso.getInt(("undateCode"));
        boolean chngYN = jso.getBoolean(("chngYN"));
        String chngMsg = jso.getString(("chngMsg"));
        String chngUrl = jso.getString(("chngUrl"));

        BaseDataStore baseDataStore = new BaseDataStore(this);
        baseDataStore.setRemoteLicenceInfo(expireCode, blockCode, updateCode, chngYN, chngMsg, chngUrl);
    }

    /**
     * Copies the ad settings into BaseDataStore, narrowing each long to int with a cast, so values
     * outside the int range wrap. The two JSON strings sit in separate try blocks, so a bad
     * release-info string does not stop the licence values from being applied.
     */
    private void applyRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        boolean adEnabled = remoteConfig.getBoolean("remote_ad_enable");
        boolean adPreventEnabled = remoteConfig.getBoolean("remote_ad_prevent_enable");
        long adPreventTime = remoteConfig.getLong("remote_ad_prevent_sec");
        long adTimerType = remoteConfig.getLong("remote_ad_timer_type");
        long adTimerSec = remoteConfig.getLong("remote_ad_timer_sec");
        long adSize = remoteConfig.getLong("remote_ad_size");
        long adWall = remoteConfig.getLong("remote_ad_wall");
        BaseDataStore baseDataStore = new BaseDataStore(this);
        baseDataStore.setRemoteAdEnabled(adEnabled);
        baseDataStore.setRemoteAdPreventEnabled(adPreventEnabled);
        baseDataStore.setRemoteAdPreventSec((int)adPreventTime);
        baseDataStore.setRemoteAdTimerType((int)adTimerType);
        baseDataStore.setRemoteAdTimerSec((int)adTimerSec);
        baseDataStore.setRemoteAdSize((int)adSize);
        baseDataStore.setRemoteAdWall((int)adWall);

        String releaseInfo = remoteConfig.getString("remote_info_release");
        try {
            applyReleaseInfo(releaseInfo);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        String checkLicence = remoteConfig.getString("remote_check_licence");
        try {
            applyLicenseCheck(checkLicence);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    private void fetchRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetched values are reused for at least 9000 seconds (2.5 hours) before a new fetch goes
        // to the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(9000L)
                .build();
        // Only remote_ad_enable has an in-app default (true). The other keys fall back to the
        // library's static defaults when no fetched value exists.
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("remote_ad_enable", true);
        remoteConfig.setDefaultsAsync(defaults);
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                task.isSuccessful();
                // This runs after success and failure alike. On failure the getters return the
                // previously activated values or the defaults, so BaseDataStore is written on
                // every completion.
                applyRemoteConfig(remoteConfig);
            }
        });
    }

    private void applyReleaseInfo(String json) throws JSONException {
        JSONObject jso = new JSONObject(json);
        int code = jso.getInt(("code"));
        String name = jso.getString(("name"));
        String langKo = jso.getString(("lang_ko"));
        String langEn = jso.getString(("lang_en"));

        BaseDataStore baseDataStore = new BaseDataStore(this);
        baseDataStore.setRemoteReleaseInfo(code, name, langKo, langEn);
    }

    private boolean isPlayServicesAvailable() {
        // the availability result is not used; remote config is always attempted
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
        return true;
    }

    /**
     * The remote config work runs off the main thread, and onCreate returns without waiting for
     * it.
     */
    private void startRemoteConfigInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("debug AppClass", "GooglePlayService:"+ isPlayServicesAvailable());
                if (isPlayServicesAvailable()) {
                    fetchRemoteConfig();
                }
            }
        });
        thread.start();
    }

    @Override
    public void onCreate() {
        Log.d("debug AppClass", "--------create-----------");
        super.onCreate();
        // This must run before anything reads AppContext.getContext, such as the AppStorage
        // constructor and LifecycleTracker's cleanup.
        AppContext.initContext(getApplicationContext());

        // Firebase initialize
        FirebaseApp.initializeApp(getApplicationContext());

        // Ads initialize
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // One id is added inline and the rest come from TestDevices. The ads SDK serves test ads
        // to requests from all of these devices.
        List<String> testDeviceList = new ArrayList<String>();
        testDeviceList.add("B3EEABB8EE11C2BE770B684D95219ECB");
        String[] testDeviceIds = TestDevices.testDeviceIds;
        for (int i = 0; i < testDeviceIds.length; i++) {
            testDeviceList.add(testDeviceIds[i]);
        }
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceList).build();
        MobileAds.setRequestConfiguration(configuration);

        // It is registered once here, so a single tracker counts starts and stops across every
        // activity of the app.
        registerActivityLifecycleCallbacks(new LifecycleTracker());

        startRemoteConfigInBackground();
    }
}
