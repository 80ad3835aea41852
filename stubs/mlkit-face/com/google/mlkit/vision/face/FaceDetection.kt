// Stand-in for ML Kit's face detection (com.google.mlkit.vision.face), which no registry here
// serves. It holds only the members that ImageModerationModule calls, and hands the detection on to
// OpenCV's cascade classifier (org.openpnp:opencv, with the cascade file of Debian's opencv-data).
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import nu.pattern.OpenCV
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

/** One face that the detector found. */
class Face

/** The cascade has one mode only: fast, with no landmarks and no classification. */
class FaceDetectorOptions private constructor() {
  class Builder {
    fun setPerformanceMode(performanceMode: Int) = this

    fun setLandmarkMode(landmarkMode: Int) = this

    fun setClassificationMode(classificationMode: Int) = this

    fun build() = FaceDetectorOptions()
  }

  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val LANDMARK_MODE_NONE = 1
    const val CLASSIFICATION_MODE_NONE = 1
  }
}

object FaceDetection {
  @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector()
}

class FaceDetector internal constructor() {
  fun process(image: InputImage): Task<List<Face>> =
      try {
        Tasks.forResult(detect(image))
      } catch (e: Exception) {
        Tasks.forException(e)
      }

  private fun detect(image: InputImage): List<Face> {
    val bitmap = image.bitmapInternal!!
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val grey = Mat(bitmap.height, bitmap.width, CvType.CV_8UC1)
    grey.put(0, 0, ByteArray(pixels.size) { i -> luma(pixels[i]).toByte() })
    // The rotation is the clockwise turn that makes the image upright.
    val turn = when (image.rotationDegrees) {
      90 -> Core.ROTATE_90_CLOCKWISE
      180 -> Core.ROTATE_180
      270 -> Core.ROTATE_90_COUNTERCLOCKWISE
      else -> null
    }
    val upright = if (turn == null) grey else Mat().also { Core.rotate(grey, it, turn) }
    Imgproc.equalizeHist(upright, upright)
    val found = MatOfRect()
    classifier.detectMultiScale(upright, found)
    return found.toList().map { Face() }
  }

  private fun luma(argb: Int) =
      ((argb shr 16 and 0xff) * 299 + (argb shr 8 and 0xff) * 587 + (argb and 0xff) * 114) / 1000

  companion object {
    private const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"

    private val classifier = OpenCV.loadLocally().let { CascadeClassifier(CASCADE) }
  }
}
