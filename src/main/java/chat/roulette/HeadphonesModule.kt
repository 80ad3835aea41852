/*
 * Reports headphone connection changes to JavaScript as "headphonesConnectionChange" events. A
 * subscription counter decides when one BroadcastReceiver is created and registered on the React
 * context, which is the first addListener for that event, and when it is unregistered, which is
 * when removeListeners brings the count to zero. The receiver turns wired-headset and Bluetooth
 * broadcasts into a type string. sendEvent converts that Kotlin map into a bridge map and emits it
 * through the device event emitter.
 */
package chat.roulette

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class HeadphonesModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Non-null only while the receiver is registered; removeListeners checks it so that
     * unregisterReceiver is never called without a prior registration.
     */
    private var headphonesReceiver: BroadcastReceiver? = null
    private var audioManager: AudioManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Number of active JS subscriptions to headphonesConnectionChange; only addListener calls with
     * that exact event name raise it.
     */
    private var listenerCount = 0

    override fun getName(): String {
        return "HeadphonesModule"
    }

    /**
     * Copies each entry into a bridge map by its runtime type, so mapOf("type" to "wired") becomes
     * {type: "wired"}; any other value type, such as Long or Float, throws
     * IllegalArgumentException before anything is emitted.
     */
    private fun sendEvent(params: Map<String, Any>) {
        val eventEmitter = reactContext.catalystInstance
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

        val dataMap = Arguments.createMap()
        for ((key, value) in params) {
            when (value) {
                is Boolean -> dataMap.putBoolean(key, value)
                is Int -> dataMap.putInt(key, value)
                is Double -> dataMap.putDouble(key, value)
                is String -> dataMap.putString(key, value)
                is ReadableArray -> dataMap.putArray(key, value)
                is ReadableMap -> dataMap.putMap(key, value)
                else -> throw IllegalArgumentException("Unsupported data type for key: $key")
            }
        }
        // The safe call skips emitting when getJSModule yields null.
        eventEmitter?.emit("headphonesConnectionChange", dataMap)
    }

    /**
     * Because of the && short-circuit, the postfix increment runs only for
     * "headphonesConnectionChange", and setup runs only when the count moves from 0 to 1; later
     * calls just add to the count.
     */
    @ReactMethod
    fun addListener(eventName: String) {

        // JS calls this once per subscription; one receiver serves them all.
        if (eventName == "headphonesConnectionChange" && listenerCount++ == 0) {

            Log.d("TEST ->", "headphonesConnectionChange")
            audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val bluetoothManager =
                reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter
            // Each matching broadcast sends one event whose payload carries only the source,
            // "wired" or "bluetooth", not whether a device was attached or removed.
            headphonesReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Log.d("TEST ->", "intent.action " + intent.action)
                    when (intent.action) {
                        AudioManager.ACTION_HEADSET_PLUG -> {
                            Log.d("TEST ->", "ACTION_HEADSET_PLUG")
                            sendEvent(mapOf("type" to "wired"))
                        }

                        AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                            Log.d("TEST ->", "ACTION_SCO_AUDIO_STATE_UPDATED")
                            sendEvent(mapOf("type" to "bluetooth"))
                        }

                        // ACL connect, disconnect and disconnect-requested all report "bluetooth",
                        // so JS cannot tell these three broadcasts apart.
                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            Log.d("TEST ->", "ACTION_ACL_CONNECTED")
                            sendEvent(mapOf("type" to "bluetooth"))
                        }

                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            Log.d("TEST ->", "ACTION_ACL_DISCONNECTED")
                            sendEvent(mapOf("type" to "bluetooth"))
                        }

                        BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                            Log.d("TEST ->", "ACTION_ACL_DISCONNECT_REQUESTED")
                            sendEvent(mapOf("type" to "bluetooth"))
                        }
                    }
                }
            }

            // Every action handled in onReceive must also be listed here; an action missing from
            // the filter never reaches the receiver.
            val intentFilter = IntentFilter().apply {
                addAction(AudioManager.ACTION_HEADSET_PLUG)
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            }
            reactContext.registerReceiver(headphonesReceiver, intentFilter)

        }

    }

    /**
     * Subtracts count and clamps at 0, so extra removals cannot drive the counter negative. For
     * example, two addListener calls followed by removeListeners(2) give 0 and unregister the
     * receiver; nulling it lets the next addListener, which again sees 0, register a fresh one.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount = maxOf(0, listenerCount - count)
        if (listenerCount == 0 && headphonesReceiver != null) {
            reactContext.unregisterReceiver(headphonesReceiver)
            headphonesReceiver = null
        }
    }


}
