/*
 * Keeps the player's coin balance in saved preferences and changes it. addCoins adds a signed
 * amount and keeps the balance at zero or above. For gains it plays a coin sound and, unless the
 * coins came from a purchase, adds them to both the main and the temporary stats.
 * giveCoinsForInApp maps a purchased pack key to its amount and adds that amount as a purchase.
 */
package pt.wm.wordgrid.utils;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Stats;

public class CoinsManager {

    /**
     * With nothing saved yet, the balance starts at 50.
     */
    public static int getCoins() {
        return PreferencesManager.getSavedValue("preferences_coin_manager_coins", 50);
    }

    public static void addCoins(int amount) {
        addCoins(amount, true, false);
    }

    public static void addCoins(int amount, boolean sound, boolean inApp) {
        // A balance of 30 with an amount of -50 gives -20, which is saved as 0. A negative amount
        // never touches stats or sound.
        int newValue = getCoins() + amount;
        if (newValue < 0) {
            newValue = 0;
        }
        PreferencesManager.saveValue("preferences_coin_manager_coins", newValue);

        if (amount > 0) {

            if (!inApp) {
                Stats.mainStats.coinsWon += amount;
                Stats.tempStats.coinsWon += amount;

                Stats.mainStats.save(false);
                Stats.tempStats.save(true);
            }

            if (sound) {
                MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeCoins);
            }
        }
    }

    public static void giveCoinsForInApp(String inAppKey) {

        int coins = 0;
        // Keys and amounts come from localized string resources. A key that matches no pack leaves
        // coins at 0, so nothing changes.
        if (inAppKey.equals(App.getLocalizedString(R.string.inAppBigCoinPackSKU))) {
            coins = Integer.parseInt(App.getLocalizedString(R.string.inAppBigCoinsPackAmount));
        } else if (inAppKey.equals(App.getLocalizedString(R.string.inAppMediumCoinPackSKU))) {
            coins = Integer.parseInt(App.getLocalizedString(R.string.inAppMediumCoinsPackAmount));
        } else if (inAppKey.equals(App.getLocalizedString(R.string.inAppSmallCoinPackSKU))) {
            coins = Integer.parseInt(App.getLocalizedString(R.string.inAppSmallCoinsPackAmount));
        }

        if (coins > 0) {
            addCoins(coins, true, true);
        }
    }
}
