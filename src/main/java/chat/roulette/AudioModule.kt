/*
 * A React Native module that routes call audio to a Bluetooth headset, a wired headset or the
 * speaker, and tells JavaScript which Bluetooth output is present. Building it sets communication
 * mode on the speaker, registers a receiver for A2DP connection changes and adapter state changes,
 * and listens to host lifecycle. A2DP connects and disconnects, the adapter switching off, and
 * host resume all lead to onChange. onChange re-applies routing through switchToHeadphones and
 * then emits an "onChange" event whose devices array holds zero or one name.
 */
package chat.roulette

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AudioModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  private val audioManager: AudioManager =
      reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private var receiver: BroadcastReceiver? = null

  init {
    Log.d("AudioModule", "AudioModule init")
    // Until a headset event arrives, audio plays on the speaker in communication mode.
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isSpeakerphoneOn = true

    val intentFilter =
        IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).apply {
          addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }

    receiver =
        object : BroadcastReceiver() {
          private val tag = "BluetoothHeadsetDetect"

          @RequiresApi(Build.VERSION_CODES.O)
          override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
              BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(
                    BluetoothDevice.EXTRA_DEVICE)
                // A missing extra reads as 0, which equals STATE_DISCONNECTED, so it takes the
                // disconnect branch.
                val state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0)

                // Intermediate states such as connecting or disconnecting fall through and emit
                // nothing.
                when (state) {
                  BluetoothA2dp.STATE_CONNECTED -> {
                    val permission = Manifest.permission.BLUETOOTH_CONNECT
                    // BLUETOOTH_CONNECT exists only from API 31; older releases need no prompt.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(context, permission) !=
                            PackageManager.PERMISSION_GRANTED) {
                      Log.d(tag, "requestPermissions $permission")
                      // With no attached activity, no prompt appears; the connection goes
                      // unreported either way until a later broadcast or a host resume.
                      currentActivity?.let { activity ->
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), 1001)
                      }
                      // Returning skips onChange, because the device name is read only after the
                      // permission check passes.
                      return
                    }
                    // The extra device is assumed present here.
                    onChange(device!!.name)
                  }
                  BluetoothA2dp.STATE_DISCONNECTED -> {
                    onChange("")
                  }
                }
              }

              BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // The adapter switched off drops every headset.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                  // Other adapter states, including STATE_ON, emit nothing; a reconnect arrives
                  // through the A2DP broadcast.
                  BluetoothAdapter.STATE_OFF -> {
                    onChange("")
                  }
                }
              }
            }
          }
        }
    reactContext.registerReceiver(receiver, intentFilter)
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Restores the same speaker state that init sets.
   */
  private fun fallbackToSpeaker() {
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isSpeakerphoneOn = true
  }

  private fun isWiredHeadsetConnected(): Boolean {
    Log.d("AudioModule", "AudioModule wired " + audioManager.isWiredHeadsetOn)
    return audioManager.isWiredHeadsetOn
  }

  private fun isWirelessHeadsetConnected(): Boolean {
    Log.d("AudioModule", "AudioModule wireless " + audioManager.isBluetoothA2dpOn)
    return audioManager.isBluetoothA2dpOn
  }

  /**
   * An empty name gives an empty devices array; a name such as "Buds" gives ["Buds"].
   */
  private fun onChange(deviceName: String) {
    val map: WritableMap = Arguments.createMap()
    val availableDeviceNames: WritableArray = Arguments.createArray()

    if (deviceName.isNotEmpty()) {
      availableDeviceNames.pushString(deviceName)
    }

    // Routing is applied before the event, so JavaScript hears about a device after audio has
    // moved to it.
    switchToHeadphones()

    map.putArray("devices", availableDeviceNames)

    return reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("onChange", map)
  }

  override fun getName(): String {
    // JavaScript looks the module up by this string, not by the class name.
    return "AudioManager"
  }

  override fun onHostResume() {
    // Without an activity, nothing is emitted on resume.
    val activity = currentActivity ?: return
    val deviceName =
        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .find {
              // Only Bluetooth SCO and A2DP outputs count, and the first match's product name is
              // used. A wired headset still affects routing but yields "" and an empty list.
              when (it.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
                else -> false
              }
            }
            ?.let { it.productName.toString() } ?: ""

    onChange(deviceName)
  }

  override fun onHostPause() {}

  override fun onHostDestroy() {}

  @ReactMethod
  fun startModule() {
    // Only logs; all setup happens in the constructor.
    Log.d("AudioModule", "AudioModule started")
  }

  @ReactMethod
  fun switchToHeadphones() {
    // Bluetooth wins over wired, and the speaker is the fallback when neither is on.
    when {
      isWirelessHeadsetConnected() -> {
        // Bluetooth audio goes through SCO, which is started and then switched on.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.startBluetoothSco()
        audioManager.isBluetoothScoOn = true
      }
      isWiredHeadsetConnected() -> {
        audioManager.mode = AudioManager.MODE_NORMAL
        // Turning the speaker off lets the wired headset carry the audio.
        audioManager.isSpeakerphoneOn = false
      }
      else -> fallbackToSpeaker()
    }
  }
}
