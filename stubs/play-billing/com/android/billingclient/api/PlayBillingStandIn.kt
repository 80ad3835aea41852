// Stand-in for Google Play's billing service, which no machine here has. A Robolectric shadow of
// BillingClient.Builder makes build() return PlayBillingStandIn in place of the client that talks to
// Play. It serves the products that a test or the example lists and answers unpaid: no purchases, and
// every purchase flow ends with the user cancelling. Only a test's own call to userPays() makes
// purchase flows end paid. It lives in the billing package to build ProductDetails from JSON.
package com.android.billingclient.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
  @RealObject private lateinit var builder: BillingClient.Builder
  private var listener: PurchasesUpdatedListener? = null

  @Implementation
  fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
    this.listener = listener
    return builder
  }

  @Implementation fun build(): BillingClient = PlayBillingStandIn(listener!!)

  companion object {
    internal val products = mutableListOf<ProductDetails>()
    internal val purchases = mutableListOf<Pair<String, Purchase>>()
    internal var paying = false
    internal var available = true

    /** Lists a product: in-app with a one-time offer, or a subscription with one base plan. */
    fun serve(productId: String, type: String, title: String, price: String, micros: Long, currency: String) {
      val offer = JSONObject().put("formattedPrice", price).put("priceAmountMicros", micros)
          .put("priceCurrencyCode", currency).put("offerIdToken", "offer-$productId")
      val json = JSONObject().put("productId", productId).put("type", type).put("title", title).put("name", title)
      if (type == BillingClient.ProductType.SUBS) {
        offer.put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0)
        json.put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("basePlanId", "monthly")
            .put("offerIdToken", "offer-$productId").put("offerTags", JSONArray())
            .put("pricingPhases", JSONArray().put(offer))))
      } else {
        json.put("oneTimePurchaseOfferDetails", offer)
      }
      products += ProductDetails(json.toString())
    }

    /** A test's own call: from now on the user pays in each purchase flow. */
    fun userPays() {
      paying = true
    }

    /** A test's own call: Google Play can't be reached. */
    fun goOffline() {
      available = false
    }

    /** Back to a store that serves nothing and answers unpaid; its state outlives a test, so tests call this first. */
    fun reset() {
      products.clear()
      purchases.clear()
      paying = false
      available = true
    }
  }
}

class PlayBillingStandIn(private val listener: PurchasesUpdatedListener) : BillingClient() {
  private val store = ShadowBillingClientBuilder
  private var connected = false

  private fun result(code: Int) =
      BillingResult.newBuilder().setResponseCode(code).setDebugMessage("response code $code").build()

  override fun isReady() = connected

  override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

  override fun startConnection(listener: BillingClientStateListener) {
    connected = store.available
    listener.onBillingSetupFinished(result(if (connected) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE))
  }

  override fun endConnection() {
    connected = false
  }

  // The parameters' getters are the library's minified ones: here zza() is the product list, and a
  // product's zza() and zzb() are its id and type; a flow's zzk() is its product list.
  override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val wanted = (params.zza() as List<*>).map { (it as QueryProductDetailsParams.Product).zza() to it.zzb() }
    val found = store.products.filter { (it.productId to it.productType) in wanted }
    listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(found, listOf()))
  }

  override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    listener.onQueryPurchasesResponse(
        result(BillingResponseCode.OK), store.purchases.filter { it.first == params.zza() }.map { it.second })
  }

  override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val product = (params.zzk().first() as BillingFlowParams.ProductDetailsParams).zza()
    // The purchase sheet answers after the flow was launched.
    Handler(Looper.getMainLooper()).post {
      if (!store.paying) {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
      } else {
        val json = JSONObject().put("productIds", JSONArray().put(product.productId)).put("purchaseState", 1)
            .put("acknowledged", false).put("purchaseToken", UUID.randomUUID().toString())
        val purchase = Purchase(json.toString(), "")
        store.purchases += product.productType to purchase
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
      }
    }
    return result(BillingResponseCode.OK)
  }

  override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    val index = store.purchases.indexOfFirst { it.second.purchaseToken == params.purchaseToken }
    if (index >= 0) {
      val (type, purchase) = store.purchases[index]
      val json = JSONObject(purchase.originalJson).put("acknowledged", true)
      store.purchases[index] = type to Purchase(json.toString(), "")
    }
    listener.onAcknowledgePurchaseResponse(
        result(if (index >= 0) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
  }

  private fun unused(): Nothing = throw UnsupportedOperationException("not used by this app")

  override fun isFeatureSupported(feature: String) = unused()
  override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unused()
  override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unused()
  override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unused()
  override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = unused()
  override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
  override fun createBillingProgramReportingDetailsAsync(p: BillingProgramReportingDetailsParams, l: BillingProgramReportingDetailsListener) = unused()
  override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
  override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
  override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
  override fun isBillingProgramAvailableAsync(program: Int, l: BillingProgramAvailabilityListener) = unused()
  override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
  override fun launchExternalLink(a: Activity, p: LaunchExternalLinkParams, l: LaunchExternalLinkResponseListener) = unused()
}
