/*
 * A process-wide singleton that holds the shared WebServiceManager plus app, device and language
 * details. init must run with a Context before other code reads these fields; ChatFragment reads
 * webServiceManager in onCreate. init starts Realm before DataManager is created, then fills the
 * device fields and sets isInitialized.
 */
package it.syreren.android.smypass;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.realm.Realm;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.Locale;

public class AppDelegate {

    public static String TAG = "SmyPass";

    private static AppDelegate instance;

    public String currentLanguageCode;
    public WebServiceManager webServiceManager;

    public int appVersionCode;
    public String appVersionName;
    public String osVersion;
    public String bundleId;
    public String udid;

    public String deviceName;  //nome del device
    public String deviceModel; //il modello di device es. Samsung...
    public String deviceVersion; //il livello API del device (SDK_INT)
    public String deviceType; //device type (my case is Android)

    public boolean isInitialized = false;

    public boolean isOfflineMode = false;

    private AppDelegate() {
    }

    public static AppDelegate getInstance() {

        // Created lazily on the first call; later calls return the same object.
        if (instance == null)
            instance = new AppDelegate();
        return instance;
    }

    public void init(Context context) {
        // Calling init again replaces this manager, and delegates registered on the old one stay
        // attached to it.
        webServiceManager = new WebServiceManager();

        Realm.init(context);
        DataManager.getInstance(context);

        // Takes the Java package of this class, not the installed application id.
        this.bundleId = this.getClass().getPackage().getName();
        this.deviceName = "androidDeviceName";
        this.deviceModel = Build.MODEL;
        this.deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.deviceType = "android";
        // The version number and name are fixed here rather than read from the installed package.
        this.appVersionCode = 2;
        this.appVersionName = "1.0.1";
        this.osVersion = Build.VERSION.RELEASE;
        this.udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only an Italian default locale gives "it"; every other language falls back to "en".
        this.currentLanguageCode = Locale.getDefault().getLanguage().equals("it") ? "it" : "en";

        isInitialized = true;
    }

}
