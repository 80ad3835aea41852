/*
 * Drives InAppBillingModule's promises against PlayStore's shared products, purchases and flags,
 * which init resets and fills with two in-app products and one subscription. call() idles the main
 * looper so that purchase results posted there settle before the JsPromise is read. Results are
 * expected as JavaOnlyMap and JavaOnlyArray values, and failures as the module's error codes.
 */
package chat.roulette

import android.app.Activity
import chat.roulette.billing.InAppBillingModule
import chat.roulette.host.JsPromise
import chat.roulette.host.ReactHost
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.ShadowBillingClientBuilder as PlayStore
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppBillingModuleTest {
  private val host = ReactHost()
  private val module = host.load(NativeModulesPackage())["InAppBillingModule"] as InAppBillingModule
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  init {
    PlayStore.reset()
    PlayStore.serve("coins_100", INAPP, "100 coins", "€0.99", 990_000, "EUR")
    PlayStore.serve("coins_500", INAPP, "500 coins", "€3.99", 3_990_000, "EUR")
    PlayStore.serve("vip", SUBS, "VIP", "€4.99", 4_990_000, "EUR")
  }

  private fun call(method: (JsPromise) -> Unit) = JsPromise().also { method(it); host.idle() }

  private fun purchase(productId: String, type: String = INAPP) =
      call { module.purchaseProduct(productId, type, "account", "profile", it.promise) }

  /**
   * priceMicros comes back as a Double: 990_000 served micros read 990_000.0.
   */
  private fun product(id: String, title: String, price: String, micros: Double) =
      JavaOnlyMap.of("productId", id, "title", title, "offerToken", "offer-$id", "localizedPrice", price, "currency", "EUR", "priceMicros", micros)

  /**
   * Keeps only each receipt's productId, in the order resolved.
   */
  private fun receipts(value: Any?) = (value as JavaOnlyArray).toArrayList().map { (it as JavaOnlyMap).getString("productId") }

  @Test
  fun getProductDetailsResolvesTheMappedProducts() {
    val inApp = call { module.getProductDetails(JavaOnlyArray.of("coins_100", "coins_500"), INAPP, it.promise) }
    assertEquals(JavaOnlyArray.of(product("coins_100", "100 coins", "€0.99", 990_000.0), product("coins_500", "500 coins", "€3.99", 3_990_000.0)), inApp.value)

    val subs = call { module.getProductDetails(JavaOnlyArray.of("vip"), SUBS, it.promise) }
    assertEquals(JavaOnlyArray.of(product("vip", "VIP", "€4.99", 4_990_000.0)), subs.value)

    // Even offline, an empty id list is expected to resolve an empty array.
    PlayStore.goOffline()
    assertEquals(JavaOnlyArray(), call { module.getProductDetails(JavaOnlyArray(), INAPP, it.promise) }.value)
  }

  @Test
  fun paidPurchaseResolvesAfterTheAcknowledgement() {
    host.resume(activity)
    // With userPays the sheet ends paid; the purchase stored by PlayStore must carry the receipt's
    // purchaseToken and be acknowledged by the time the promise resolves.
    PlayStore.userPays()
    val result = purchase("coins_100").value as JavaOnlyMap
    assertEquals("coins_100", result.getString("productId"))
    val token = JSONObject(result.getString("transactionReceipt")!!).getString("purchaseToken")
    val stored = PlayStore.purchases.single().second
    assertEquals(token, stored.purchaseToken)
    assertTrue(stored.isAcknowledged)
  }

  @Test
  fun purchaseErrorsRejectWithTheModuleCodes() {
    // No activity has been resumed yet.
    assertEquals("E_NO_ACTIVITY", purchase("coins_100").error)
    host.resume(activity)
    assertEquals("E_USER_CANCELED", purchase("coins_100").error)
    // gems is never served.
    assertEquals("E_PRODUCT_NOT_FOUND", purchase("gems").error)

    // The first purchase starts without idling, so it is still open when the second is expected to
    // be rejected as pending; the looper then ends the first one cancelled.
    val first = JsPromise()
    module.purchaseProduct("coins_100", INAPP, null, null, first.promise)
    assertEquals("E_PENDING_PURCHASE", purchase("coins_500").error)
    host.idle()
    assertEquals("E_USER_CANCELED", first.error)
  }

  @Test
  fun restorePurchasesGivesInAppThenSubscriptions() {
    // Before any purchase, restoring resolves an empty array and needs no activity.
    assertEquals(JavaOnlyArray(), call { module.restorePurchases(it.promise) }.value)
    host.resume(activity)
    PlayStore.userPays()
    // The subscription is bought first, yet the restore lists in-app receipts before
    // subscriptions.
    purchase("vip", SUBS)
    purchase("coins_500")
    assertEquals(listOf("coins_500", "vip"), receipts(call { module.restorePurchases(it.promise) }.value))
  }

  @Test
  fun failingBillingCallsRejectWithTheModuleCodes() {
    // Offline, both calls are rejected with their own codes.
    PlayStore.goOffline()
    assertEquals("E_FETCH_PRODUCTS_FAILED", call { module.getProductDetails(JavaOnlyArray.of("vip"), SUBS, it.promise) }.error)
    assertEquals("E_RESTORE_FAILED", call { module.restorePurchases(it.promise) }.error)
  }
}
