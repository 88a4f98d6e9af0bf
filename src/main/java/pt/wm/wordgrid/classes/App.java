/*
 * Keeps the single Application instance in a static field so that static accessors work from
 * anywhere once the application is created. onCreate sets the preference key, initialises the
 * image loader and installs the crash handler. doInit opens the database and billing and is meant
 * to run off the UI thread. initAnalytics and initAdNetworks need an Activity. Strings in the game
 * language come from a cached Resources object rebuilt only when that language changes, while
 * getMyString and getMyResources use the device configuration.
 */
package pt.wm.wordgrid.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.walkme.wmads.WMAdManager;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.util.Locale;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import pt.wm.admediation.WMAdMediation;
import pt.wm.security.ObfuscatedString;
import pt.wm.security.WMSecurityManager;
import pt.wm.wordgrid.CrashActivity;
import pt.wm.wordgrid.SplashActivity;
import pt.wm.wordgrid.billing.InAppManager;
import pt.wm.wordgrid.db.DBAdapter;
import pt.wm.wordgrid.utils.Constants;
import pt.wm.wordgrid.utils.PreferencesManager;

/**
 * The application; its static accessors serve the whole app, including static initialisers.
 */
public class App extends Application {
    /**
     * Every static accessor dereferences this field, so calling any of them before onCreate throws
     * a NullPointerException.
     */
    private static App _instance;

    private DBAdapter _db;
    private String _language;
    private Resources _localizedResources;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that the calls below, and any accessor they reach, find the
        // instance.
        _instance = this;

        // Every preference is stored encrypted with this key; without it saveValue stores null.
        WMSecurityManager.setSecurityKey(new ObfuscatedString()
                .W().g()._7().k().R()._2().x().M().q()._9().T().z().F()._4().b().N()
                .toString());

        // ImageLoader must be initialised before any displayImage call, such as the picture
        // loading in the friend rows.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // After an uncaught exception the crash handler shows CrashActivity, and a restart from
        // there goes to SplashActivity.
        CustomActivityOnCrash.install(this);
        CaocConfig.Builder.create()
                .errorActivity(CrashActivity.class)
                .restartActivity(SplashActivity.class)
                .apply();
    }

    public static Context getContext() {
        return _instance;
    }

    /**
     * Opened on first use, from whichever thread asks first.
     */
    public static synchronized DBAdapter DB() {
        // The synchronized static method lets only one thread open the database. Any other caller
        // waits and then gets the same adapter.
        if (_instance._db == null) {
            _instance._db = new DBAdapter(_instance).open();
        }
        return _instance._db;
    }

    /**
     * Runs off the UI thread: opening the database copies its files on the first start.
     */
    public static void doInit() {
        // The database is opened here first, so later DB() calls from the UI thread find it
        // already open.
        DB();
        // Billing connects and lists the products before the store can buy.
        InAppManager.INSTANCE.init();
    }

    public static void initAnalytics(Activity activity) {
        WMAnalyticsManager.Companion.init(activity);
    }

    public static void initAdNetworks(Activity activity) {
        // The app id is set before init and sync.
        WMAdMediation.setAppId(Constants.WM_CP_APP_ID);
        WMAdMediation.init(activity);
        WMAdMediation.sync(activity);

        WMAdManager.Companion.init(activity);
        // The ad manager receives the premium flag saved in preferences at this moment.
        WMAdManager.Companion.setPremium(PreferencesManager.IsPremium());
    }

    /**
     * Resources in the game language chosen in Settings, rebuilt when that language changes.
     * Strings the language lacks come from res/values.
     */
    private static Resources getLocalizedResources() {
        // Not the class lock, which DB() holds while the first open copies the databases.
        synchronized (_instance) {
            String language = PreferencesManager.getLanguage();
            // _language starts as null, so the first call always builds the resources. Example:
            // "pt_BR" gives language "pt" and country "BR", and "en" gives "en" with an empty
            // country.
            if (!language.equals(_instance._language)) {
                String[] split = language.split("_");
                // Copying the current configuration means only the locale changes, while screen
                // size, density and the rest stay the device's.
                Configuration configuration = new Configuration(_instance.getResources().getConfiguration());
                configuration.setLocale(new Locale(split[0], split.length > 1 ? split[1] : ""));
                // createConfigurationContext returns resources in the new locale and leaves the
                // application's own configuration on the device language.
                _instance._localizedResources = _instance.createConfigurationContext(configuration).getResources();
                _instance._language = language;
            }
            return _instance._localizedResources;
        }
    }

    public static String getLocalizedString(int resId) {
        return getLocalizedResources().getString(resId);
    }

    public static String getLocalizedString(int resId, String arg) {
        return getLocalizedResources().getString(resId, arg);
    }

    /**
     * The string is found by its resource name, e.g. an achievement's DescriptionKey.
     */
    public static String getLocalizedString(String name, String arg) {
        // Resource ids are the same for every locale, so an id found in the device resources also
        // works in the localized ones. An unknown name gives id 0, and getString(0) throws
        // Resources.NotFoundException.
        return getLocalizedString(getMyResources().getIdentifier(name, "string", _instance.getPackageName()), arg);
    }

    /**
     * In the device language, not the game language.
     */
    public static String getMyString(int resId) {
        return getMyResources().getString(resId);
    }

    public static Resources getMyResources() {
        return _instance.getResources();
    }
}
