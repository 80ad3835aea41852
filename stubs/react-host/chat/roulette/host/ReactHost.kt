// Stand-in for React Native's host, whose JavaScript runtime and native maps can't load on a JVM.
// It plays the JavaScript side under Robolectric: a ReactApplicationContext on the Robolectric
// application that records the events the modules emit, JavaOnlyMap and JavaOnlyArray where React
// Native would make native maps (ShadowArguments), promises that record how they settle, the host
// lifecycle, and the app-start step that ML Kit's manifest provider takes on a device.
package chat.roulette.host

import android.app.Activity
import android.os.Looper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import java.lang.reflect.Proxy
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class ReactHost {
  /** The events that JavaScript received, as (name, data). */
  val events = mutableListOf<Pair<String, Any?>>()
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())

  init {
    MlKitContext.initializeIfNeeded(
        context, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
    val instance = mock(CatalystInstance::class.java, RETURNS_DEEP_STUBS)
    `when`(instance.getJSModule(RCTDeviceEventEmitter::class.java))
        .thenReturn(RCTDeviceEventEmitter { name, data -> events.add(name to data) })
    context.initializeWithInstance(instance)
  }

  /** The modules of a package, under the names JavaScript finds them by. */
  fun load(reactPackage: ReactPackage): Map<String, NativeModule> =
      reactPackage.createNativeModules(context).associateBy { it.name }

  fun resume(activity: Activity) = context.onHostResume(activity)

  /** Runs what the modules posted to the main thread, as the app's looper would. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** A JavaScript promise: what it resolved to, or the code it was rejected with. */
class JsPromise {
  var value: Any? = null
  var error: String? = null
  val promise =
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        if (method.name == "resolve") value = args[0] else error = "${args[0]}"
        null
      } as Promise
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
