/*
 * Wraps the Play Billing client as one shared object that loads product details, launches purchase
 * flows and settles completed purchases. init builds the client on the main thread and starts a
 * connection. onBillingSetupFinished then queries in-app product details, and onSkuDetailsResponse
 * caches them and stores prices and the current inventory in preferences. buy retries every 100 ms
 * until the client is connected and ready, then launches the flow for a cached product. Results
 * arrive in onPurchasesUpdated, which saves the inventory, consumes or acknowledges each purchase
 * and reports the last one to the stored delegate.
 */
package pt.wm.wordgrid.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pt.wm.wordgrid.R
import pt.wm.wordgrid.classes.App
import pt.wm.wordgrid.utils.PreferencesManager

object InAppManager : PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, ConsumeResponseListener {
    private var mBillingClient: BillingClient? = null
    private var isInited = false
    private var isConnected = false
    /**
     * Stops a second startConnection while one is pending; connect and buy check it, and both
     * connection callbacks clear it.
     */
    private var isConnecting = false
    private var isIniting = false
    /**
     * Product ids read from localized strings, filled once by the first init that finds the list
     * empty, and sent as the in-app product list in the details query.
     */
    private val SKUs = ArrayList<String>()

    /**
     * Keyed by product id and filled only by successful details responses, so buy fails for any
     * product not yet listed here.
     */
    private val skuDetailList = HashMap<String, SkuDetails>()

    /**
     * Set by buy so that onPurchasesUpdated knows which product an ITEM_ALREADY_OWNED response
     * refers to.
     */
    private var currentPurchaseSku = ""
    /**
     * Receives the outcome of the current purchase; buy overwrites it, and each reporting branch
     * in onPurchasesUpdated sets it back to null, so one flow is reported once.
     */
    private var delegate: InAppDelegate? = null

    init {
        // Runs when the object is first touched, so any first access starts client setup.
        init()
    }

    // Falls back to the stored inventory when the billing client reports no purchases
    val purchases: List<Purchase>?
        get() {
            // Subscriptions and in-app purchases are merged into one list. A failing query only
            // logs and keeps whatever was gathered, and before the client is built both queries
            // give null.
            val purchases = mutableListOf<Purchase>()
            try {
                val purchasesResult =  mBillingClient?.queryPurchases(BillingClient.SkuType.SUBS)
                val purchasesResult2 =  mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)
                purchasesResult?.purchasesList?.forEach { purchases.add(it) }
                purchasesResult2?.purchasesList?.forEach { purchases.add(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // For example, with no client built yet the list is empty and the saved inventory is
            // returned.
            if(purchases.isEmpty()) {
                return PreferencesManager.getInventory()
            }
            return purchases
        }

    fun init() {
        // isIniting stays true until setup finishes, so repeat calls while the client is being
        // built are ignored.
        if(isInited || isIniting) {
            return
        }
        isIniting = true
        Log.e("InAppManager", "Init")
        if(SKUs.size == 0) {
            SKUs.add(App.getLocalizedString(R.string.inAppRemoveAdsSKU))
            SKUs.add(App.getLocalizedString(R.string.inAppSmallCoinPackSKU))
            SKUs.add(App.getLocalizedString(R.string.inAppMediumCoinPackSKU))
            SKUs.add(App.getLocalizedString(R.string.inAppBigCoinPackSKU))
        }
        // Building and connecting are posted to the main looper, so mBillingClient is still null
        // when init returns.
        Handler(Looper.getMainLooper()).post {
            mBillingClient = BillingClient.newBuilder(App.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build()
            connect()
        }
    }

    private fun connect() {
        if(isConnecting || isConnected) {
            return
        }
        isConnecting = true
        isConnected = false
        mBillingClient?.startConnection(this)
    }

    fun getSkuDetails(sku:String):SkuDetails? {
        return skuDetailList[sku]
    }

    fun buy(delegate: InAppDelegate, sku: String) {
        this.delegate = delegate
        currentPurchaseSku = sku
        // When not ready, buy schedules itself again in 100 ms and reconnects if no connection is
        // pending; this repeats without limit until the client is ready.
        if(!isConnected || mBillingClient?.isReady != true) {
            Handler().postDelayed({
                buy(delegate, sku)
            }, 100)
            if(!isConnecting) {
                connect()
            }
            return
        }

        val flowParams = BillingFlowParams.newBuilder()
        // A product with no cached details ends the purchase at once with a failure and no result.
        val skuDetails: SkuDetails = getSkuDetails(sku) ?: return delegate.onPurchaseComplete(false, null, null)
        flowParams.setSkuDetails(skuDetails)
        mBillingClient?.launchBillingFlow(delegate.getActivityContext(), flowParams.build())
    }

    private fun isConsumable(skuName: String) : Boolean {
        // Only the remove-ads product is kept; every other id counts as consumable.
        return skuName != App.getLocalizedString(R.string.inAppRemoveAdsSKU)
    }

    override fun onPurchasesUpdated(responseCode: BillingResult, purchases: MutableList<Purchase>?) {
        if(responseCode.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            PreferencesManager.saveInventory(purchases)
            purchases.forEach { purchase ->
                acknowledgePurchases(purchase)
            }
            if(delegate != null && purchases.isNotEmpty()) {
                // Only the last purchase in the list is reported. Success means it is in the
                // PURCHASED state, not pending.
                val lastPurchase = purchases[purchases.size - 1]
                delegate?.onPurchaseComplete(lastPurchase.purchaseState == Purchase.PurchaseState.PURCHASED, lastPurchase, responseCode)
                delegate = null
            }
        } else if (responseCode.responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            delegate?.onPurchaseComplete(false,null, responseCode)
            delegate = null
        } else if(responseCode.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && isConsumable(currentPurchaseSku)) {
            consumeAndTryAgain(delegate!!, currentPurchaseSku)
        } else {
            delegate?.onPurchaseComplete(false,null, responseCode)
            delegate = null
        }
    }

    private fun acknowledgePurchases(purchase: Purchase) {
        // Pending purchases are left alone until a later update reports them as purchased.
        if(purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        // Only the first product id of a purchase decides how it is settled.
        val skuName = purchase.skus.first()
        if(isConsumable(skuName)) {
            // Consumables are consumed, and the result of the consume call is ignored.
            mBillingClient?.consumeAsync(
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            ) { _, _ ->
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
            // Non-consumables that are not yet acknowledged use the suspending acknowledgePurchase
            // extension on the IO dispatcher.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }
        }
    }

    /**
     * Runs whatever the response code is: it marks the connection open and requests details for
     * the INAPP type only.
     */
    override fun onBillingSetupFinished(responseCode: BillingResult) {
        isConnecting = false
        isConnected = true
        isIniting = false
        isInited = false
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(SKUs).setType(BillingClient.SkuType.INAPP)
        mBillingClient?.querySkuDetailsAsync(
            params.build(), this
        )
    }

    /**
     * Clears both flags so that the next buy call starts a new connection.
     */
    override fun onBillingServiceDisconnected() {
        isConnecting = false
        isConnected = false
    }

    override fun onSkuDetailsResponse(responseCode: BillingResult, skuDetails: MutableList<SkuDetails>?) {
        // Set even when the response is not OK.
        isInited = true
        if(responseCode.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
            for (skuDetailObj in skuDetails) {
                val sku = skuDetailObj.sku
                // The price is stored under a key built from the product id, so an id "coins"
                // gives "preferences_in_app_price_coins".
                PreferencesManager.saveValue("preferences_in_app_price_" + sku, skuDetailObj.price)
                Log.e("InAppManager", "SKU: $skuDetailObj")
                skuDetailList[sku] = skuDetailObj
            }
            // Reads the property getter; if the client reports nothing, this returns the stored
            // inventory, which is then saved back unchanged.
            val purchases = purchases
            if (purchases != null) {
                for (purchase in purchases) {
                    Log.e("InAppManager", "P: ${purchase.originalJson}")
                }
                PreferencesManager.saveInventory(purchases)
            }
        }
    }

    private fun consumeAndTryAgain(delegate: InAppDelegate, sku: String) {
        // Filtered from the purchases property, so with no live purchases it searches the saved
        // inventory instead.
        val purchases = purchases?.filter { it.skus.first() == sku }
        if(purchases?.isEmpty() == true) {
            return delegate.onPurchaseComplete(false, null, null)
        }
        // Once consumption returns, with any result, buy runs again with the same delegate and
        // product.
        mBillingClient?.consumeAsync(
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchases!!.first().purchaseToken)
                .build()
        ) { _, _ ->
            buy(delegate, sku)
        }
    }

    override fun onConsumeResponse(responseCode: BillingResult, purchaseToken: String) {

    }

    /**
     * Supplies the Activity for the billing flow and receives a single outcome. The purchase and
     * result are null when the flow never launched.
     */
    interface InAppDelegate {
        fun getActivityContext(): Activity
        fun onPurchaseComplete(success: Boolean, purchase: Purchase?, billingResult: BillingResult?)
    }
}
