/*
 * Decides whether a base64-encoded image contains at least one face using ML Kit face detection,
 * and resolves a React Native promise with a boolean. detectFace first passes the data to
 * decodeBase64ToBitmapWithRotation, which strips a data-URI prefix, reads the EXIF rotation and
 * downsamples by a power of two based on MAX_DIMENSION. The bitmap and rotation then feed an
 * InputImage for the detector. Every failure path resolves false instead of rejecting, so JS never
 * receives an error.
 */
package chat.roulette.facedetection

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.exifinterface.media.ExifInterface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ImageModerationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "ImageModeration"

  companion object {
    private const val MAX_DIMENSION = 2048
  }

  /**
   * Doubles the factor until both halved sides divided by it fall below reqSize. Example:
   * 5000x3000 with 2048 gives halves 2500 and 1500; factor 1 fails on 2500, factor 2 gives 1250
   * and 750, so 2 is returned and the decode comes out near 2500x1500.
   */
  private fun computeInSampleSize(width: Int, height: Int, reqSize: Int): Int {
    if (height <= reqSize && width <= reqSize) return 1
    var inSampleSize = 1
    val halfH = height / 2
    val halfW = width / 2
    while (halfH / inSampleSize >= reqSize || halfW / inSampleSize >= reqSize) {
      inSampleSize *= 2
    }
    return inSampleSize
  }

  private fun decodeBase64ToBitmapWithRotation(base64: String): Pair<Bitmap, Int>? {
    return try {
      // For input of the form "data:...,payload", only the text after the first comma is decoded.
      val pure = if (base64.startsWith("data:")) base64.substringAfter(',') else base64
      val bytes = Base64.decode(pure, Base64.DEFAULT)

      // Flipped or transposed orientations, a missing tag and EXIF read errors all yield 0; the
      // degrees go to InputImage so the detector sees the image upright.
      val rotation = try {
        val exif = ExifInterface(bytes.inputStream())
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
          ExifInterface.ORIENTATION_ROTATE_90 -> 90
          ExifInterface.ORIENTATION_ROTATE_180 -> 180
          ExifInterface.ORIENTATION_ROTATE_270 -> 270
          else -> 0
        }
      } catch (_: Throwable) { 0 }

      // The bounds-only decode fills outWidth and outHeight without allocating pixels. For
      // undecodable bytes both are set to -1, so the size check returns 1 and the full decode
      // below yields null.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      val scale = computeInSampleSize(bounds.outWidth, bounds.outHeight, MAX_DIMENSION)

      val decodeOpts = BitmapFactory.Options().apply { inSampleSize = scale }
      val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
      if (bmp != null) Pair(bmp, rotation) else null
    } catch (t: Throwable) {
      null
    }
  }

  @ReactMethod
  fun detectFace(base64: String, promise: Promise) {
    try {
      val pair = decodeBase64ToBitmapWithRotation(base64)
      if (pair == null) {
        promise.resolve(false); return
      }
      val image = InputImage.fromBitmap(pair.first, pair.second)
      // A new detector is built on each call in fast mode with landmarks and classification off,
      // since only whether any face is found matters.
      val options = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
      val detector = FaceDetection.getClient(options.build())
      detector.process(image)
        .addOnSuccessListener { faces -> promise.resolve(faces.isNotEmpty()) }
        .addOnFailureListener { _ ->
          promise.resolve(false)
        }
    } catch (t: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun detectNudity(base64: String, promise: Promise) {
    promise.resolve(false)
  }
}
