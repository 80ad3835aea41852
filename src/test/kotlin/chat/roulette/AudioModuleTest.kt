/*
 * Checks how AudioModule sets the application's AudioManager mode and speaker, and which onChange
 * device lists reach JavaScript. Each test builds a fresh ReactHost and module when the class is
 * instantiated, so the first test sees the state that construction leaves. Broadcasts reach
 * receivers only at host.idle(), and devices() builds the expected events.
 */
package chat.roulette

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import chat.roulette.host.ReactHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioModuleTest {
  private val host = ReactHost()
  private val module = host.load(NativeModulesPackage())["AudioManager"] as AudioModule
  private val audio = host.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * With no names, it is the event expected when no device is reported.
   */
  private fun devices(vararg names: String) = "onChange" to JavaOnlyMap.of("devices", JavaOnlyArray.of(*names))

  /**
   * A null device leaves EXTRA_DEVICE empty, as the disconnect case needs; idle delivers the
   * intent before the assertions.
   */
  private fun a2dp(state: Int, device: BluetoothDevice? = null) {
    host.context.sendBroadcast(
        Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothA2dp.EXTRA_STATE, state))
    host.idle()
  }

  @Test
  fun startsOnTheLoudspeakerInCommunicationMode() {
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertTrue(audio.isSpeakerphoneOn)
  }

  @Test
  fun switchToHeadphonesPrefersBluetoothThenWiredThenTheSpeaker() {
    // Both A2DP and a wired headset on: Bluetooth wins, with normal mode and SCO on.
    audio.isBluetoothA2dpOn = true
    audio.isWiredHeadsetOn = true
    module.switchToHeadphones()
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertTrue(audio.isBluetoothScoOn)

    // Wired only: normal mode, and the speaker, switched on just before, is expected off.
    audio.isBluetoothA2dpOn = false
    audio.isSpeakerphoneOn = true
    module.switchToHeadphones()
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertFalse(audio.isSpeakerphoneOn)

    // No headphones: back to communication mode on the speaker.
    audio.isWiredHeadsetOn = false
    module.switchToHeadphones()
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertTrue(audio.isSpeakerphoneOn)
  }

  @Test
  fun a2dpConnectionRoutesAndEmitsTheDeviceOrAsksForThePermission() {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")
    shadowOf(device).setName("Buds")
    // Resuming emits an onChange of its own, so the list is cleared to start empty.
    host.resume(activity)
    host.events.clear()

    // Without BLUETOOTH_CONNECT granted, the module is expected to ask the resumed activity for it
    // and emit nothing.
    a2dp(BluetoothA2dp.STATE_CONNECTED, device)
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(1001, request.requestCode)
    assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
    assertEquals(listOf<Any>(), host.events)

    // Once granted, the same broadcast routes audio to normal mode and emits the device's name.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    audio.isBluetoothA2dpOn = true
    a2dp(BluetoothA2dp.STATE_CONNECTED, device)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertEquals(listOf(devices("Buds")), host.events)

    // A disconnect without a device is expected to emit an empty list.
    a2dp(BluetoothA2dp.STATE_DISCONNECTED)
    assertEquals(devices(), host.events.last())
  }

  @Test
  fun adapterSwitchedOffEmitsNoDevices() {
    // With no activity or permission, switching the adapter off alone emits one empty list.
    host.context.sendBroadcast(
        Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    host.idle()
    assertEquals(listOf(devices()), host.events)
  }

  @Test
  fun a2dpConnectionBelowAndroid12NeedsNoPermission() {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")
    shadowOf(device).setName("Buds")
    // API 30 predates the BLUETOOTH_CONNECT runtime permission, so the connect should emit without
    // it; finally sets SDK_INT to VANILLA_ICE_CREAM even if the broadcast throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      a2dp(BluetoothA2dp.STATE_CONNECTED, device)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    assertEquals(listOf(devices("Buds")), host.events)
  }

  @Test
  fun resumeEmitsTheFirstBluetoothOutput() {
    val outputs = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    // A wired headset alone is not reported: the list is empty.
    outputs.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
    host.resume(activity)
    assertEquals(devices(), host.events.last())

    val sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
    // The speaker comes first, yet the event names the SCO device, so the first Bluetooth output
    // is the one picked.
    outputs.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), sco))
    host.resume(activity)
    assertEquals(devices(sco.productName.toString()), host.events.last())
  }
}
