/*
 * Checks what detectFace resolves to for JPEG resources sent as base64, with and without a
 * data-URL prefix, and for a fixed string that is not one of those resources.
 */
package chat.roulette

import android.util.Base64
import chat.roulette.facedetection.ImageModerationModule
import chat.roulette.host.JsPromise
import chat.roulette.host.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageModerationModuleTest {
  private val host = ReactHost()
  private val module = host.load(NativeModulesPackage())["ImageModeration"] as ImageModerationModule

  private fun image(name: String) =
      Base64.encodeToString(javaClass.getResourceAsStream("/images/$name")!!.readBytes(), Base64.NO_WRAP)

  /**
   * Only the resolved value is returned; a rejection would read as null, so false in the
   * assertions means resolved false.
   */
  private fun detectFace(base64: String): Any? {
    val js = JsPromise()
    module.detectFace(base64, js.promise)
    host.idle()
    return js.value
  }

  @Test
  fun detectFaceAnswersFromTheImage() {
    assertEquals(true, detectFace(image("face.jpg")))
    // The data-URL prefix is expected to give the same answer.
    assertEquals(true, detectFace("data:image/jpeg;base64," + image("face.jpg")))
    assertEquals(false, detectFace(image("no-face.jpg")))
    assertEquals(true, detectFace(image("face-exif6.jpg")))
    assertEquals(false, detectFace("bm90IGFuIGltYWdl"))
  }
}
