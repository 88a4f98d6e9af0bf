/*
 * Runs the in-app store screen. onCreate wires the click listeners and fills the labels and
 * prices, and onResume refreshes the coin balance. Tapping a coin pack or the remove-ads item goes
 * through doButtonBuy, which checks the connection, maps the tapped view to a localized SKU and
 * passes it to InAppManager.INSTANCE.buy with this activity as the delegate. The result comes back
 * through onPurchaseComplete. It logs the outcome to analytics, then either grants coins, hides
 * the remove-ads item and checks the premium achievement, or shows an error dialog unless the user
 * cancelled.
 */
package pt.wm.wordgrid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.util.HashMap;
import java.util.Map;

import pt.wm.wordgrid.billing.InAppManager;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.utils.AchievementsManager;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

/**
 * Implements InAppManager.InAppDelegate so that the activity itself can be passed to
 * InAppManager.buy and receive onPurchaseComplete and getActivityContext.
 */
public class StoreActivity extends SuperActivity implements InAppManager.InAppDelegate {

    // --
    // -- LIFECYCLE
    // --

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        setListeners();
        // Labels and prices are filled once, at creation, so a price saved to preferences later is
        // shown only when the activity is created again.
        updateString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the balance on every resume, so coin changes made while this screen was in the
        // background are shown when it returns.
        updateCoins();
    }


    // --
    // -- INTERFACE
    // --

    @Override
    public void onClick(View v) {
        // Guards against a null view before reading its id.
        if (v == null) return;

        switch (v.getId()) {
            case R.id.backButtonImageViewButton:
                doButtonBack();
                break;
            // The three coin packs and the remove-ads item all use doButtonBuy, which turns the
            // view id into the SKU to buy.
            case R.id.smallCoinPackLinerLayout:
            case R.id.mediumCoinPackLinerLayout:
            case R.id.bigCoinPackLinerLayout:
            case R.id.removeAdsContainerLinearLayout:
                doButtonBuy(v.getId());
                break;
        }
    }

    @Override
    public void onPurchaseComplete(boolean success, Purchase purchase, BillingResult billingResult) {

        // Only the first SKU of the purchase is looked up. A null purchase is looked up with an
        // empty SKU. Analytics logging is skipped whenever no SkuDetails comes back.
        SkuDetails skuDetails = InAppManager.INSTANCE.getSkuDetails(purchase == null ? "" : purchase.getSkus().get(0));
        if(skuDetails != null) {
            Map<String, String> additionalParams = new HashMap<>();
            // billingResult is read only on failure. A user cancel is tagged "Cancelled", any
            // other failure is tagged "Error" with the billing debug message, and a success sends
            // an empty map.
            if(!success && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                additionalParams.put("Cancelled", "true");
            }else if(!success) {
                additionalParams.put("Error", billingResult.getDebugMessage());
            }

            // The price is passed in micros, the Play Billing unit, so a price of 0.99 arrives as
            // 990000.
            WMAnalyticsManager.Companion.logPurchaseWithPrice(skuDetails.getPriceAmountMicros(),
                    skuDetails.getPriceCurrencyCode(),
                    success,
                    skuDetails.getTitle(),
                    skuDetails.getType(),
                    skuDetails.getSku(), additionalParams);
        }

        if (success) {

            // Reads the purchase without a null check, so a successful callback must carry a
            // purchase.
            String sku = purchase.getSkus().get(0);
            // The remove-ads SKU grants no coins. Every other SKU is credited through
            // CoinsManager.giveCoinsForInApp, and then the balance label is refreshed.
            if (!sku.equals(App.getLocalizedString(R.string.inAppRemoveAdsSKU))) {
                // Add coins
                CoinsManager.giveCoinsForInApp(sku);
                updateCoins();
            }

            // Remove ads
            findViewById(R.id.removeAdsContainerLinearLayout).setVisibility(View.INVISIBLE);

            // Any successful purchase, coin pack or remove-ads, hides the remove-ads item and
            // checks the premium achievement. This matches the "any purchase removes ads" label.
            // INVISIBLE keeps the item's layout space.
            AchievementsManager.checkPremiumAchievement(this, true);
        }
        else {
            // A user cancel is silent. Every other failure shows a generic warning dialog whose
            // callbacks do nothing.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                // Error
                new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                    @Override
                    public void onClose() {
                        // do nothing
                    }

                    @Override
                    public void onOptionChosen(int which) {
                        // do nothing
                    }

                    // Returns the store activity so the dialog is attached to this screen.
                    @Override
                    public Activity getActivity() {
                        return StoreActivity.this;
                    }
                }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral), App.getLocalizedString(R.string.ok)).show();
            }
        }
    }


    // --
    // -- DELEGATE
    // --

    @Override
    public Activity getActivityContext() {
        // Gives InAppManager this activity as the context for the billing flow.
        return this;
    }


    // --
    // -- CLASS
    // --

    private void setListeners() {

        findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);
        findViewById(R.id.smallCoinPackLinerLayout).setOnClickListener(this);
        findViewById(R.id.mediumCoinPackLinerLayout).setOnClickListener(this);
        findViewById(R.id.bigCoinPackLinerLayout).setOnClickListener(this);
        findViewById(R.id.removeAdsContainerLinearLayout).setOnClickListener(this);
    }

    /**
     * Each price is the value saved in preferences under "preferences_in_app_price_" plus that
     * item's SKU. If nothing is saved, the default is the localized price string followed by the
     * localized currency format string. For example, with no saved small-pack price, the label is
     * inAppSmallCoinPackPrice concatenated with currencyFormat. Coin amounts go through
     * Utils.normalizeScoreForDisplay before display.
     */
    private void updateString() {

        // Prices
        String bigPackPrice = "";
        bigPackPrice += (String) PreferencesManager.getSavedValue("preferences_in_app_price_" + App.getLocalizedString(R.string.inAppBigCoinPackSKU), App.getLocalizedString(R.string.inAppBigCoinPackPrice) + App.getLocalizedString(R.string.currencyFormat));

        String mediumPackPrice = "";
        mediumPackPrice += (String) PreferencesManager.getSavedValue("preferences_in_app_price_" + App.getLocalizedString(R.string.inAppMediumCoinPackSKU), App.getLocalizedString(R.string.inAppMediumCoinPackPrice) + App.getLocalizedString(R.string.currencyFormat));

        String smallPackPrice = "";
        smallPackPrice += (String) PreferencesManager.getSavedValue("preferences_in_app_price_" + App.getLocalizedString(R.string.inAppSmallCoinPackSKU), App.getLocalizedString(R.string.inAppSmallCoinPackPrice) + App.getLocalizedString(R.string.currencyFormat));

        String removeAdsPrice = "";
        removeAdsPrice += (String) PreferencesManager.getSavedValue("preferences_in_app_price_" + App.getLocalizedString(R.string.inAppRemoveAdsSKU), App.getLocalizedString(R.string.inAppRemoveAdsPrice) + App.getLocalizedString(R.string.currencyFormat));


        // Values
        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.store));
        ((TextView) findViewById(R.id.bonusTextView)).setText(App.getLocalizedString(R.string.anyPurchaseRemovesAds));
        ((TextView) findViewById(R.id.coinsPack1QuantityTextView)).setText(Utils.normalizeScoreForDisplay(App.getLocalizedString(R.string.inAppSmallCoinsPackAmount)));
        ((TextView) findViewById(R.id.coinsPack2QuantityTextView)).setText(Utils.normalizeScoreForDisplay(App.getLocalizedString(R.string.inAppMediumCoinsPackAmount)));
        ((TextView) findViewById(R.id.coinsPack3QuantityTextView)).setText(Utils.normalizeScoreForDisplay(App.getLocalizedString(R.string.inAppBigCoinsPackAmount)));
        ((TextView) findViewById(R.id.coinsPack1LabelTextView)).setText(App.getLocalizedString(R.string.coins));
        ((TextView) findViewById(R.id.coinsPack2LabelTextView)).setText(App.getLocalizedString(R.string.coins));
        ((TextView) findViewById(R.id.coinsPack3LabelTextView)).setText(App.getLocalizedString(R.string.coins));
        ((TextView) findViewById(R.id.coinsPack1PriceTextView)).setText(smallPackPrice);
        ((TextView) findViewById(R.id.coinsPack2PriceTextView)).setText(mediumPackPrice);
        ((TextView) findViewById(R.id.coinsPack3PriceTextView)).setText(bigPackPrice);
        ((TextView) findViewById(R.id.removeAdsTextView)).setText(App.getLocalizedString(R.string.removeAds));
        ((TextView) findViewById(R.id.removeAdsPriceTextView)).setText(removeAdsPrice);
    }

    /**
     * Overrides the SuperActivity hook. It is called from onResume and after coins are granted by
     * a purchase.
     */
    @Override
    protected void updateCoins() {

        ((TextView) findViewById(R.id.coinsValueTextView)).setText(Utils.normalizeScoreForDisplay(CoinsManager.getCoins()));
    }


    // --
    // -- AUXILIARY
    // --

    private void doButtonBack() {

        MediaUtils.playClick();
        finish();
    }

    private void doButtonBuy(int viewId) {

        MediaUtils.playClick();

        // The connection is checked before any SKU is chosen. Offline, a warning dialog is shown
        // and no billing flow starts.
        if (!TestConnection.test()) {
            new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onClose() {
                    // do nothing
                }

                @Override
                public void onOptionChosen(int which) {
                    // do nothing
                }

                @Override
                public Activity getActivity() {
                    return StoreActivity.this;
                }
            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedConnection), App.getLocalizedString(R.string.ok)).show();
            return;
        }

        // sku stays null for an id not listed below, and then nothing is bought.
        String sku = null;
        switch (viewId) {
            case R.id.smallCoinPackLinerLayout:
                sku = App.getLocalizedString(R.string.inAppSmallCoinPackSKU);
                break;
            case R.id.mediumCoinPackLinerLayout:
                sku = App.getLocalizedString(R.string.inAppMediumCoinPackSKU);
                break;
            case R.id.bigCoinPackLinerLayout:
                sku = App.getLocalizedString(R.string.inAppBigCoinPackSKU);
                break;
            case R.id.removeAdsContainerLinearLayout:
                sku = App.getLocalizedString(R.string.inAppRemoveAdsSKU);
                break;
        }

        if (sku != null) {
            InAppManager.INSTANCE.buy(this, sku);
        }
    }
}
