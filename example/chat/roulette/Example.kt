/*
 * Drives the package's modules under Robolectric as a JavaScript app would. It loads them by
 * JavaScript name, resumes an activity, calls the audio, headphone, billing and moderation
 * methods, prints each promise's outcome and, last, every emitted event. Order matters: the
 * activity must be resumed before purchaseProduct, the listener must be added before the headset
 * broadcast, and PlayStore must be reset and filled before the billing calls.
 */
package chat.roulette

import android.app.Activity
import android.media.AudioManager
import android.content.Intent
import android.util.Base64
import chat.roulette.billing.InAppBillingModule
import chat.roulette.facedetection.ImageModerationModule
import chat.roulette.host.JsPromise
import chat.roulette.host.ReactHost
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.ShadowBillingClientBuilder as PlayStore
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plays React Native's part: takes the modules from the package, calls each, prints what JavaScript gets. */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val host = ReactHost()

  /**
   * Prints "rejected <code>" when the promise was rejected, else "resolved <value>"; a promise
   * that never settles prints "resolved null".
   */
  private fun call(name: String, method: (JsPromise) -> Unit) {
    val js = JsPromise()
    method(js)
    // Answers posted to the main thread settle the promise only once this runs.
    host.idle()
    println("$name -> " + (js.error?.let { "rejected $it" } ?: "resolved ${js.value}"))
  }

  @Test
  fun run() {
    val modules = host.load(NativeModulesPackage())
    println("NativeModules: ${modules.keys}")
    host.resume(Robolectric.buildActivity(Activity::class.java).setup().get())

    (modules["AudioManager"] as AudioModule).switchToHeadphones()
    (modules["HeadphonesModule"] as HeadphonesModule).addListener("headphonesConnectionChange")
    host.context.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG))
    host.idle()

    PlayStore.reset()
    PlayStore.serve("coins_100", INAPP, "100 coins", "€0.99", 990_000, "EUR")
    val billing = modules["InAppBillingModule"] as InAppBillingModule
    call("getProductDetails([coins_100], inapp)") { billing.getProductDetails(JavaOnlyArray.of("coins_100"), INAPP, it.promise) }
    // Without PlayStore.userPays() the purchase sheet answers cancelled, so this call is expected
    // to reject.
    call("purchaseProduct(coins_100, inapp)") { billing.purchaseProduct("coins_100", INAPP, null, null, it.promise) }

    val face = Base64.encodeToString(javaClass.getResourceAsStream("/images/face.jpg")!!.readBytes(), Base64.NO_WRAP)
    val moderation = modules["ImageModeration"] as ImageModerationModule
    call("detectFace(face.jpg)") { moderation.detectFace(face, it.promise) }
    call("detectFace(not an image)") { moderation.detectFace("bm90IGFuIGltYWdl", it.promise) }
    call("detectNudity(face.jpg)") { moderation.detectNudity(face, it.promise) }

    host.events.forEach { (name, data) -> println("event $name $data") }
  }
}
