// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which runs only on a phone:
// it holds the bitmap that OnDeviceOcr hands to the recognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /**
         * rotationDegrees is dropped here, unlike ML Kit, whose InputImage keeps it.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
