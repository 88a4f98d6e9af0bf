/*
 * Keeps the app's user settings in one private SharedPreferences file. Every value is written as
 * an encrypted string, and booleans are first turned into "1" or "0". getSavedValue and saveValue
 * are the only access path; the typed methods build on them for premium state, sound, language,
 * login identity and saved purchases. The type of a read follows the default value passed in, and
 * a value that cannot be decrypted or parsed is reset to that default. Each write is committed
 * synchronously and followed by a backup request.
 */
package pt.wm.wordgrid.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.walkme.wmads.WMAdManager;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

import pt.wm.backup.WMBackupAgent;
import pt.wm.security.WMSecurityManager;
import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Stats;

public class PreferencesManager {
    public static final String[] SUPPORTED_LANGUAGES = {"br", "de", "en", "es", "fr", "it", "pt"};

    /**
     * Also passes the flag to the ad manager.
     */
    public static void setIsPremium(boolean isPremium) {
        saveValue("preferences_is_premium", isPremium);
        WMAdManager.Companion.setPremium(isPremium);
    }

    public static boolean IsPremium() {
        return getSavedValue("preferences_is_premium", false);
    }

    public static void setSoundSettings(boolean canPlaySound) {
        saveValue("preferences_sound", canPlaySound);
    }

    /**
     * Sound needs two things: the user setting (on by default) and the app state preference set to
     * "open". That preference defaults to "closed", in which case nothing plays.
     */
    public static boolean canPlaySound() {
        return getSavedValue("preferences_sound", true)
                && getSavedValue("preferences_app_state", "closed").equalsIgnoreCase("open");
    }

    public static void setLanguage(String lang) {
        saveValue("preferences_language", lang.equalsIgnoreCase("br") ? "pt_BR" : lang);
    }

    /**
     * A stored value with a country part is returned as is. A bare code is checked against
     * SUPPORTED_LANGUAGES: an unknown one is replaced by "en_US", which is also saved. A known one
     * gets the device country appended, and that result is not saved. For example, a device set to
     * French in Canada with nothing saved gives "fr_CA", while a device in Japanese gives and
     * stores "en_US".
     */
    public static String getLanguage() {
        String _language = getSavedValue("preferences_language", Locale.getDefault().getLanguage());
        if (_language.split("_").length < 2) {
            boolean exists = false;
            for (String language : SUPPORTED_LANGUAGES) {
                if (language.equalsIgnoreCase(_language)) {
                    exists = true;
                    break;
                }
            }
            if (!exists)
                setLanguage(_language = "en_US");
            else
                _language += "_" + Locale.getDefault().getCountry();
        }

        return _language;
    }

    /**
     * Reduces the full code to the short form used in SUPPORTED_LANGUAGES: "pt_BR" becomes "br",
     * and "fr_CA" becomes "fr".
     */
    public static String getLanguageShort() {
        String language = getLanguage();

        if (language.equalsIgnoreCase("pt_BR"))
            language = "br";

        String[] split = language.split("_");
        if (split.length > 0)
            language = split[0];

        return language;
    }

    /**
     * Reads the string under key. A value equal to the default's text is used as is; any other
     * value is decrypted first. The result is parsed to the default's type: String, Float,
     * Integer, Long or Boolean, where only "1" is true. Any other type gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSavedValue(String key, T defaultValue) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("wm_word_grid_user_prefs", Context.MODE_PRIVATE);

        Object _defaultValue = defaultValue;
        // Booleans are stored as "1" / "0"
        if (defaultValue instanceof Boolean)
            _defaultValue = (Boolean) defaultValue ? "1" : "0";

        T result = null;
        try {
            String savedValue = prefs.getString(key, "" + _defaultValue);
            if (!savedValue.equals("" + _defaultValue))
                savedValue = WMSecurityManager.decryptString(savedValue);

            if (defaultValue instanceof String)
                result = (T) savedValue;
            else if (defaultValue instanceof Float)
                result = (T) Float.valueOf(Float.parseFloat(savedValue));
            else if (defaultValue instanceof Integer)
                result = (T) Integer.valueOf(Integer.parseInt(savedValue));
            else if (defaultValue instanceof Long)
                result = (T) Long.valueOf(Long.parseLong(savedValue));
            else if (defaultValue instanceof Boolean)
                result = (T) Boolean.valueOf(savedValue.equals("1"));
        } catch (Exception e) {
            // If decrypting or parsing fails, the default is saved and read back. For example, an
            // Integer key holding unreadable text returns its default, and the key is overwritten
            // with it.
            saveValue(key, defaultValue);
            result = getSavedValue(key, defaultValue);
        }
        return result;
    }

    /**
     * Values are stored as "" + value, so null becomes the text "null". commit writes before
     * returning, and every call also requests a backup.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveValue(String key, Object value) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("wm_word_grid_user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (value instanceof Boolean)
            value = (Boolean) value ? "1" : "0";

        editor.putString(key, WMSecurityManager.encryptString("" + value));
        editor.commit();
        WMBackupAgent.backup(App.getContext());
    }

    /**
     * The saved ID also encodes login state: "-1" means no login, "0" means anonymous, and any
     * other value is a Facebook user ID.
     */
    public static String getFacebookId() {
        String fbId = getSavedValue("preferences_facebook_id", "-1");
        return "" + fbId;
    }

    public static boolean hasAnonymousLogin() {
        String fbId = getSavedValue("preferences_facebook_id", "-1");
        return ("" + fbId).equals("0");
    }

    public static boolean hasLogin() {
        String fbId = getSavedValue("preferences_facebook_id", "-1");
        return !("" + fbId).equals("-1");
    }

    public static boolean hasFacebookLogin() {
        String fbId = getSavedValue("preferences_facebook_id", "-1");
        fbId = "" + fbId;
        return !fbId.equals("-1") && !fbId.equals("0");
    }

    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("wm_word_grid_user_prefs", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("wm_word_grid_user_prefs", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Analytics records "Anonymous" for "0", "Facebook" for any other ID except "-1", and nothing
     * for "-1" or null. The FB_EVENT_SESSION_STATE_CHANGED timestamp changes on every call, so
     * registered listeners see a change.
     */
    public static void login(String userId, String userName) {
        saveValue("preferences_user_name", userName);
        saveValue("preferences_facebook_id", userId);
        if (userId != null) {
            String loginMethod = null;
            if (userId.equals("0"))
                loginMethod = "Anonymous";
            else if (!userId.equals("-1"))
                loginMethod = "Facebook";

            if (loginMethod != null)
                WMAnalyticsManager.Companion.logLogInWithMethod(loginMethod, true, null);
        }
        saveValue("FB_EVENT_SESSION_STATE_CHANGED", System.currentTimeMillis());
    }

    /**
     * The login method is read before the ID is reset to "-1". After the reset, hasFacebookLogin
     * would be false and the logout would be logged as anonymous. Analytics is skipped when
     * isFBLogout is true.
     */
    public static void logout(boolean isFBLogout) {
        if (!isFBLogout) {
            String loginMethod = hasFacebookLogin() ? "Facebook" : "Anonymous";
            WMAnalyticsManager.Companion.logLogOutWithMethod(loginMethod, true, null);
        }

        saveValue("preferences_user_name", "");
        saveValue("preferences_facebook_id", "-1");
        saveValue("preferences_user_cover_image", "");
        FacebookManager.logout();
        Stats.mainStats.logout(false);
        Stats.tempStats.logout(true);
        saveValue("FB_EVENT_SESSION_STATE_CHANGED", System.currentTimeMillis());
        FileCopy.deletePictures(App.getContext());
    }

    /**
     * A bare code gets a default country; for example, "br" becomes pt/BR. The drawable
     * "world_flag_" plus the lowercase country is then looked up, so "en_GB" finds world_flag_gb.
     * A null or unlisted bare code, or a drawable that is not found (identifier 0), falls back to
     * world_flag_ww.
     */
    public static int getLanguageWorldFlag(String languageAndCode) {
        if (languageAndCode != null) {
            String[] split = languageAndCode.split("_");
            if (split.length == 1) {
                switch (languageAndCode) {
                    case "pt":
                        split = new String[]{"pt", "PT"};
                        break;
                    case "en":
                        split = new String[]{"en", "US"};
                        break;
                    case "fr":
                        split = new String[]{"fr", "FR"};
                        break;
                    case "it":
                        split = new String[]{"it", "IT"};
                        break;
                    case "de":
                        split = new String[]{"de", "DE"};
                        break;
                    case "es":
                        split = new String[]{"es", "ES"};
                        break;
                    case "br":
                        split = new String[]{"pt", "BR"};
                        break;
                }
            }
            if (split.length > 1) {
                String countryCode = split[1].toLowerCase(Locale.ENGLISH);
                int flagIdentifier = App.getMyResources().getIdentifier("world_flag_" + countryCode, "drawable", App.getContext().getPackageName());
                if (flagIdentifier > 0)
                    return flagIdentifier;
            }
        }

        return R.drawable.world_flag_ww;
    }

    public static void setNextLikeDialog(long time) {
        saveValue("user_prefs_next_show_like_popup", time);
    }

    /**
     * Each purchase becomes one JSON object, with its first SKU as productId. Account identifiers
     * are added only when present. If building the JSON throws, the empty string is saved instead.
     */
    public static void saveInventory(List<Purchase> purchases) {
        Log.e("InApp", "SavePSize: " + (purchases == null ? 45 : purchases.size()));
        String jsonString = "";
        try {
            JSONStringer json = new JSONStringer().array();
            if (purchases != null) {
                for (Purchase p : purchases) {

                    json.object()
                            .key("orderId").value(p.getOrderId())
                            .key("packageName").value(p.getPackageName())
                            .key("productId").value(p.getSkus().get(0))
                            .key("purchaseTime").value(p.getPurchaseTime())
                            .key("purchaseState").value(p.getPurchaseState())
                            .key("developerPayload").value(p.getDeveloperPayload())
                            .key("purchaseToken").value(p.getPurchaseToken())
                            .key("acknowledged").value(p.isAcknowledged())
                            .key("autoRenewing").value(p.isAutoRenewing())
                            .key("signature").value(p.getSignature());
                    if (p.getAccountIdentifiers() != null) {
                        if (p.getAccountIdentifiers().getObfuscatedAccountId() != null)
                            json.key("obfuscatedAccountId").value(p.getAccountIdentifiers().getObfuscatedAccountId());
                        if (p.getAccountIdentifiers().getObfuscatedProfileId() != null)
                            json.key("obfuscatedProfileId").value(p.getAccountIdentifiers().getObfuscatedProfileId());
                    }

                    json.endObject();
                }
            }
            json.endArray();
            jsonString = json.toString();
        } catch (Exception e) {
        }

        saveValue("user_prefs_in_app_inventory", jsonString);
    }

    /**
     * Each stored object is rebuilt into a Purchase from its own JSON text and signature. Any
     * failure returns what was read so far, so a saved empty string gives an empty list.
     */
    public static List<Purchase> getInventory() {
        List<Purchase> recoveredPurchases = new ArrayList<>();
        try {
            String inventory = getSavedValue("user_prefs_in_app_inventory", "[]");
            JSONArray array = new JSONArray(inventory);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String signature = object.has("signature") ? object.getString("signature") : "";
                Purchase p = new Purchase(object.toString(), signature);

                recoveredPurchases.add( p );
            }

        } catch (Exception e) { }

        return recoveredPurchases;
    }
}
