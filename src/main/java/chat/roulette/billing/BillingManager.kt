/*
 * Wraps Play Billing's callback API as suspend functions over one BillingClient. initialize must
 * run first; until then every other call throws UninitializedPropertyAccessException from the
 * lateinit field. Each query, acknowledgement and purchase launch gets the client from
 * readyClient, which connects on demand, and non-OK answers pass through orThrow. A purchase's
 * outcome arrives later through the listener given to initialize, not from launchPurchaseFlow.
 */
package chat.roulette.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The app's one BillingClient. Each call connects first when the client is not ready, and a call
 * that Google Play answers with anything but OK throws with that result's message.
 */
object BillingManager {
    /**
     * Replaced by each initialize call; its isReady is checked again on every call.
     */
    private lateinit var billingClient: BillingClient

    fun initialize(context: Context, listener: PurchasesUpdatedListener) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    private suspend fun readyClient(): BillingClient {
        if (!billingClient.isReady) {
            // Suspends until the connection listener answers, either with setup's result or with a
            // SERVICE_DISCONNECTED result built here.
            suspendCancellableCoroutine { continuation ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        // A client can report setup and then a later disconnect; the isActive
                        // checks stop the second callback from resuming the continuation again,
                        // which would throw.
                        if (continuation.isActive) continuation.resume(billingResult)
                    }

                    override fun onBillingServiceDisconnected() {
                        if (continuation.isActive) continuation.resume(
                            BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                                .setDebugMessage("Billing service disconnected.")
                                .build()
                        )
                    }
                })
            }.orThrow()
        }
        return billingClient
    }

    private fun BillingResult.orThrow() {
        // The exception carries only the debug message, so callers can't tell response codes apart
        // from it.
        if (responseCode != BillingClient.BillingResponseCode.OK) throw IllegalStateException(debugMessage)
    }

    suspend fun queryProductDetails(productIds: List<String>, productType: String): List<ProductDetails> {
        // One Product entry per id, duplicates included, and all of them share productType.
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }
        val result = readyClient().queryProductDetails(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        )
        result.billingResult.orThrow()
        // A null list becomes empty, so callers always get a list.
        return result.productDetailsList.orEmpty()
    }

    suspend fun queryPurchases(productType: String): List<Purchase> {
        val result = readyClient().queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(productType).build()
        )
        result.billingResult.orThrow()
        return result.purchasesList
    }

    suspend fun acknowledgePurchase(purchaseToken: String) {
        // The suspending extension returns the BillingResult, so a non-OK acknowledgement throws
        // here.
        readyClient().acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        ).orThrow()
    }

    suspend fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String?,
        obfuscatedAccountId: String?,
        obfuscatedProfileId: String?
    ): BillingResult {
        // A null offerToken leaves the token unset.
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply { offerToken?.let { setOfferToken(it) } }
            .build()
        // Only one product goes into the flow; null account or profile ids are left out.
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .apply {
                obfuscatedAccountId?.let { setObfuscatedAccountId(it) }
                obfuscatedProfileId?.let { setObfuscatedProfileId(it) }
            }
            .build()
        // The launch result is returned without orThrow, so only a failed connection throws here;
        // the caller must check the code itself.
        return readyClient().launchBillingFlow(activity, flowParams)
    }
}
