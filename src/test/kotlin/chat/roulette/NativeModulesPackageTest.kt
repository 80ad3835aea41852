/*
 * Checks the exact set of JavaScript names; two modules sharing a name would collapse into one key
 * in associateBy and fail this comparison.
 */
package chat.roulette

import chat.roulette.host.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeModulesPackageTest {
  @Test
  fun createsTheFourModulesUnderTheirJavaScriptNames() {
    val modules = ReactHost().load(NativeModulesPackage())
    assertEquals(
        setOf("AudioManager", "HeadphonesModule", "InAppBillingModule", "ImageModeration"),
        modules.keys)
  }
}
