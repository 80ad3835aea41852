/*
 * Exposes Google Play Billing to React Native JavaScript as promise-returning methods that fetch
 * product details, launch one purchase and list owned purchases. Each call runs in a coroutine on
 * the main dispatcher and hands the billing work to BillingManager, which init sets up once with
 * this module's purchase-update listener. One purchase at a time is tracked through a single
 * pending-promise field. purchaseProduct stores that promise, and it is settled and cleared later
 * by the update listener, by acknowledgement, by a failed launch or by a non-OK activity result.
 * Product and purchase data reach JavaScript as maps built by two converter helpers.
 */
package chat.roulette.billing

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@ReactModule(name = InAppBillingModule.NAME)
class InAppBillingModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Holds the promise of the one purchase in flight. While it is non-null, purchaseProduct
     * rejects new calls, so every path that settles it must also set it back to null.
     */
    private var purchasePromise: Promise? = null
    private val LOG_TAG = "InAppBilling"
    /**
     * All work this module launches runs on the main dispatcher, and this scope is never cancelled
     * here.
     */
    private val moduleScope = CoroutineScope(Dispatchers.Main)
    /**
     * Receives the outcome of a launched purchase flow. On OK, each returned purchase goes to
     * handleSuccessfulPurchase, which settles the promise. Every other code rejects and clears the
     * promise at once. An OK result with a null list settles nothing here.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Each purchase is handled on its own, and once one has settled and cleared the
                // promise, the safe calls for the others do nothing.
                purchases?.forEach { handleSuccessfulPurchase(it) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchasePromise?.reject("E_USER_CANCELED", "User cancelled the purchase flow.")
                purchasePromise = null
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchasePromise?.reject("E_ALREADY_OWNED", "Item is already owned.")
                purchasePromise = null
            }
            else -> {
                // The numeric response code goes into the message so JavaScript can tell apart
                // failures that have no dedicated error code.
                purchasePromise?.reject("E_PURCHASE_FAILED", "Purchase failed with response code: ${billingResult.responseCode}")
                purchasePromise = null
            }
        }
    }
    private val billingManager = BillingManager

    /**
     * Registering in init ties purchase callbacks to this module instance, and the activity
     * listener lets onActivityResult reject a flow that ends without RESULT_OK.
     */
    init {
        billingManager.initialize(reactContext, purchasesUpdatedListener)
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * Has three outcomes. A purchased but unacknowledged purchase is acknowledged and then
     * resolved. A purchased and already acknowledged purchase resolves directly. Any other state,
     * such as pending, is only logged and leaves the promise open.
     */
    private fun handleSuccessfulPurchase(purchase: Purchase) {
        Log.d(LOG_TAG, "🎉 Handling successful purchase for productId: ${purchase.products.firstOrNull()}")
        moduleScope.launch {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                try {
                    Log.d(LOG_TAG, "🔑 Acknowledging purchase token")
                    // The promise resolves only after acknowledgePurchase returns without
                    // throwing, and a thrown exception takes the catch branch and rejects instead.
                    billingManager.acknowledgePurchase(purchase.purchaseToken)
                    purchasePromise?.resolve(purchaseResultToMap(purchase))
                    Log.d(LOG_TAG, "✅ Purchase acknowledged and promise resolved")
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "🔥 Failed to acknowledge purchase", e)
                    purchasePromise?.reject(
                        "E_ACKNOWLEDGE_FAILED",
                        "Failed to acknowledge purchase.",
                        e
                    )
                } finally {
                    // Clearing in finally covers both success and failure, so the next
                    // purchaseProduct call is accepted.
                    purchasePromise = null
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                Log.d(LOG_TAG, "ℹ️ Purchase already acknowledged")
                purchasePromise?.resolve(purchaseResultToMap(purchase))
                purchasePromise = null
            } else {
                // The promise is neither settled nor cleared here, so later purchaseProduct calls
                // keep getting E_PENDING_PURCHASE until another path clears it.
                Log.w(LOG_TAG, "⚠️ Purchase in unexpected state: ${purchase.purchaseState}")
            }
        }
    }

    /**
     * Flattens product details into the map JavaScript reads. A subscription uses only its first
     * offer and that offer's first pricing phase, while a one-time product uses its single
     * one-time offer. Missing values become empty strings or 0.
     */
    private fun productDetailsToMap(productDetails: ProductDetails): WritableMap {
        val isSubscription = productDetails.productType == BillingClient.ProductType.SUBS

        val offerToken = if (isSubscription) {
            productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        } else {
            productDetails.oneTimePurchaseOfferDetails?.offerToken
        }

        // Both branches return the same three values as a Triple, so the map below is built the
        // same way for either product type.
        val (formattedPrice, currencyCode, priceAmountMicros) = if (isSubscription) {
            val basePlan = productDetails.subscriptionOfferDetails?.firstOrNull()
            val pricingPhase = basePlan?.pricingPhases?.pricingPhaseList?.firstOrNull()
            Triple(
                pricingPhase?.formattedPrice ?: "",
                pricingPhase?.priceCurrencyCode ?: "",
                pricingPhase?.priceAmountMicros ?: 0L
            )
        } else {
            val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
            Triple(
                oneTimeOffer?.formattedPrice ?: "",
                oneTimeOffer?.priceCurrencyCode ?: "",
                oneTimeOffer?.priceAmountMicros ?: 0L
            )
        }

        return Arguments.createMap().apply {
            putString("productId", productDetails.productId)
            putString("title", productDetails.title)
            putString("offerToken", offerToken ?: "")
            putString("localizedPrice", formattedPrice)
            putString("currency", currencyCode)
            // Micros are millionths of the currency unit, so 4990000 becomes 4.99. The value is
            // sent as a double because a bridge map has no long setter, and a double holds whole
            // numbers exactly up to 2^53.
            putDouble("priceMicros", priceAmountMicros.toDouble())
        }
    }

    /**
     * Reports only the purchase's first product id, with its original JSON as the receipt.
     */
    private fun purchaseResultToMap(purchase: Purchase): WritableMap {
        return Arguments.createMap().apply {
            putString("productId", purchase.products.firstOrNull())
            putString("transactionReceipt", purchase.originalJson)
        }
    }

    @ReactMethod
    fun getProductDetails(productIds: ReadableArray, productType: String, promise: Promise) {
        moduleScope.launch {
            try {
                val ids = ArrayList<String>().apply {
                    for (i in 0 until productIds.size()) {
                        // Null entries in the JavaScript array are skipped.
                        productIds.getString(i)?.let { add(it) }
                    }
                }

                // An empty id list resolves with an empty array without querying BillingManager.
                if (ids.isEmpty()) {
                    Log.w(LOG_TAG, "⚠️ No product IDs provided")
                    promise.resolve(Arguments.createArray())
                    return@launch
                }

                Log.d(LOG_TAG, "🔍 Querying product details for: $ids")
                val productDetailsList = billingManager.queryProductDetails(ids, productType)

                if (productDetailsList.isEmpty()) {
                    Log.w(LOG_TAG, "⚠️ No product details found for IDs: $ids")
                }

                val result = Arguments.createArray().apply {
                    for (productDetails in productDetailsList) {
                        pushMap(productDetailsToMap(productDetails))
                    }
                }

                Log.d(LOG_TAG, "✅ Found ${productDetailsList.size} product details")
                promise.resolve(result)

            } catch (e: Exception) {
                Log.e(LOG_TAG, "🔥 Failed to get product details", e)
                // The rejection message is the exception's message, which may be null.
                promise.reject("E_FETCH_PRODUCTS_FAILED", e.message)
            }
        }
    }

    @ReactMethod
    fun purchaseProduct(
        productId: String,
        productType: String,
        obfuscatedAccountIdAndroid: String? = null,
        obfuscatedProfileIdAndroid: String? = null,
        promise: Promise
    ) {
        Log.d(LOG_TAG, "🛒 Starting purchaseProduct for productId: $productId, productType: $productType")

        if (purchasePromise != null) {
            Log.w(LOG_TAG, "⚠️ Purchase already in progress, rejecting new request")
            promise.reject("E_PENDING_PURCHASE", "Another purchase is already in progress.")
            return
        }

        // The activity is captured now and reused after the asynchronous product query.
        val activity = reactContext.currentActivity
        if (activity == null) {
            Log.e(LOG_TAG, "❌ No current activity available for purchase")
            promise.reject("E_NO_ACTIVITY", "No activity is available to launch the purchase flow.")
            return
        }

        purchasePromise = promise

        moduleScope.launch {
            try {
                Log.d(LOG_TAG, "🔍 Querying product details for $productId")
                val productDetailsList = billingManager.queryProductDetails(listOf(productId), productType)
                val productDetails = productDetailsList.firstOrNull()

                if (productDetails == null) {
                    Log.e(LOG_TAG, "❌ Product $productId not found")
                    purchasePromise?.reject("E_PRODUCT_NOT_FOUND", "Product '$productId' not found.")
                    purchasePromise = null
                    return@launch
                }

                Log.d(LOG_TAG, "✅ Product details retrieved: ${productDetails.productId} - ${productDetails.title}")

                // Determine the correct offerToken
                val offerToken = when (productType) {
                    BillingClient.ProductType.INAPP -> productDetails.oneTimePurchaseOfferDetails?.offerToken
                    BillingClient.ProductType.SUBS -> productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                    else -> null
                }

                if (offerToken == null) {
                    Log.e(LOG_TAG, "❌ No offerToken available for product $productId")
                }

                Log.d(LOG_TAG, "▶️ Launching purchase flow with offerToken: $offerToken")

                val billingResult = billingManager.launchPurchaseFlow(
                    activity,
                    productDetails,
                    offerToken,
                    obfuscatedAccountIdAndroid,
                    obfuscatedProfileIdAndroid
                )

                // A non-OK launch result settles the promise here, while OK leaves it pending for
                // the update listener.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(LOG_TAG, "❌ Failed to launch purchase flow: ${billingResult.debugMessage} (code ${billingResult.responseCode})")
                    purchasePromise?.reject("E_PURCHASE_LAUNCH_FAILED", "Failed to launch purchase flow: ${billingResult.debugMessage}")
                    purchasePromise = null
                } else {
                    Log.d(LOG_TAG, "✅ Purchase flow launched successfully")
                }

            } catch (e: Exception) {
                Log.e(LOG_TAG, "🔥 Exception during purchase preparation", e)
                purchasePromise?.reject("E_PURCHASE_PREPARATION_FAILED", e.message, e)
                purchasePromise = null
            }
        }
    }


    @ReactMethod
    fun restorePurchases(promise: Promise) {
        moduleScope.launch {
            try {
                val purchases = billingManager.queryPurchases(BillingClient.ProductType.INAPP)
                val subscriptions = billingManager.queryPurchases(BillingClient.ProductType.SUBS)

                val result = Arguments.createArray().apply {
                    for (purchase in purchases) {
                        pushMap(purchaseResultToMap(purchase))
                    }
                    for (purchase in subscriptions) {
                        pushMap(purchaseResultToMap(purchase))
                    }
                }
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("E_RESTORE_FAILED", e.message)
            }
        }
    }

    // ActivityEventListener overrides
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only while a purchase is pending. Any result code other than RESULT_OK rejects and
        // clears the promise, while RESULT_OK is ignored so the update listener settles it.
        if (purchasePromise != null && resultCode != Activity.RESULT_OK) {
            Log.e(LOG_TAG, "❌ Purchase flow canceled or failed with resultCode $resultCode")
            purchasePromise?.reject("E_PURCHASE_FAILED", "Purchase flow canceled or failed with resultCode $resultCode")
            purchasePromise = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        Log.d(LOG_TAG, "🔄 onNewIntent called")
    }

    override fun onCatalystInstanceDestroy() {
        // Undoes the activity-listener registration made in init.
        reactContext.removeActivityEventListener(this)
        super.onCatalystInstanceDestroy()
    }

    companion object {
        /**
         * JavaScript looks up the module by this name, which both the annotation and getName read.
         */
        const val NAME = "InAppBillingModule"
    }
}
