/*
 * Hands React Native the app's four native modules, each built on the same
 * ReactApplicationContext, and no view managers.
 */
package chat.roulette

import chat.roulette.billing.InAppBillingModule
import chat.roulette.facedetection.ImageModerationModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** React Native creates the app's native modules through this package. */
class NativeModulesPackage : ReactPackage {
  /**
   * Builds new module instances on every call; ReactHost.load keys them by each module's name.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          AudioModule(reactContext),
          HeadphonesModule(reactContext),
          InAppBillingModule(reactContext),
          ImageModerationModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
