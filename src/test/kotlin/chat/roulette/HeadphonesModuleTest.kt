/*
 * Checks that HeadphonesModule emits headphonesConnectionChange events only while JavaScript holds
 * a subscription under that exact name, with subscriptions counted. broadcast sends intents
 * without extras and idles once, so every receiver has run before the assertion.
 */
package chat.roulette

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.AudioManager
import chat.roulette.host.ReactHost
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeadphonesModuleTest {
  private val host = ReactHost()
  private val module = host.load(NativeModulesPackage())["HeadphonesModule"] as HeadphonesModule

  private fun broadcast(vararg actions: String) {
    actions.forEach { host.context.sendBroadcast(Intent(it)) }
    host.idle()
  }

  private fun change(type: String) = "headphonesConnectionChange" to JavaOnlyMap.of("type", type)

  @Test
  fun afterAddListenerHeadsetChangesAreEmitted() {
    module.addListener("headphonesConnectionChange")
    // Headset plug maps to wired; ACL connect and SCO state update both map to bluetooth, emitted
    // in broadcast order.
    broadcast(AudioManager.ACTION_HEADSET_PLUG, BluetoothDevice.ACTION_ACL_CONNECTED, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
    assertEquals(listOf(change("wired"), change("bluetooth"), change("bluetooth")), host.events)
  }

  @Test
  fun anotherEventNameRegistersNothing() {
    // Subscribing under any other name emits nothing.
    module.addListener("somethingElse")
    broadcast(AudioManager.ACTION_HEADSET_PLUG, BluetoothDevice.ACTION_ACL_CONNECTED)
    assertEquals(listOf<Any>(), host.events)
  }

  @Test
  fun afterRemoveListenersNoMoreEvents() {
    module.addListener("headphonesConnectionChange")
    module.removeListeners(1)
    // Even a Bluetooth disconnect emits nothing once the single subscription is removed.
    broadcast(AudioManager.ACTION_HEADSET_PLUG, BluetoothDevice.ACTION_ACL_DISCONNECTED)
    assertEquals(listOf<Any>(), host.events)
  }

  @Test
  fun twoSubscriptionsShareOneReceiverUntilBothAreRemoved() {
    // Two subscriptions: the first removeListeners(1) keeps events coming and the second stops
    // them, so only two of the three plugs are seen.
    module.addListener("headphonesConnectionChange")
    module.addListener("headphonesConnectionChange")
    broadcast(AudioManager.ACTION_HEADSET_PLUG)
    module.removeListeners(1)
    broadcast(AudioManager.ACTION_HEADSET_PLUG)
    module.removeListeners(1)
    broadcast(AudioManager.ACTION_HEADSET_PLUG)
    assertEquals(listOf(change("wired"), change("wired")), host.events)
  }
}
