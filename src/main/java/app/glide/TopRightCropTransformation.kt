/*
 * Glide bitmap transformation that scales an image to cover the requested size and places the
 * overflow by fixed fractions. transform takes a bitmap from the pool, cropBitmap draws the scaled
 * source into it, and a pooled bitmap that goes unused is returned to the pool. The cache key
 * mixes a fixed id with both fractions, so results for different fractions are cached apart.
 */
package app.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * Crop that fills the target size, shifting the overflowing part by [xPercentage] horizontally
 * or [yPercentage] vertically.
 */
class TopRightCropTransformation(private val context: Context, private val xPercentage: Float, private val yPercentage: Float) : BitmapTransformation() {

    companion object {
        /**
         * Fixed UTF-8 bytes written into the digest by updateDiskCacheKey.
         */
        private val idBytes = ("com.pribeza.finsamobile.util.glide.TopRightCropTransformation").toByteArray(Charset.forName("UTF-8"))
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val config = toTransform.config ?: Bitmap.Config.ARGB_8888
        val result = pool.get(outWidth, outHeight, config)
        val transformBitmap = cropBitmap(result, toTransform, outWidth, outHeight, xPercentage, yPercentage)
        // When cropBitmap returns toCrop unchanged, the bitmap from pool.get went unused and is
        // passed to pool.put.
        if (result != transformBitmap) {
            pool.put(result)
        }
        // toTransform is non-null, so cropBitmap cannot take its null branch here and the !!
        // holds.
        return transformBitmap!!
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(idBytes)
        // Eight bytes hold the two floats at four bytes each, x first and then y.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(xPercentage).putFloat(yPercentage).array())
    }

    private fun cropBitmap(recyclable: Bitmap?, toCrop: Bitmap?, outWidth: Int, outHeight: Int, xPercentage: Float, yPercentage: Float): Bitmap? {
        if (toCrop == null) {
            return null
        }
        if (toCrop.width == outWidth && toCrop.height == outHeight) {
            return toCrop
        }

        val matrix = Matrix()
        val deltaX: Float
        val deltaY: Float
        val scale: Float

        // Cross-multiplied aspect test that avoids division. It is true when the source is
        // relatively wider than the target, so the height is fitted and the width overflows.
        // Example: 400x200 into 100x100 gives 40000 > 20000 and a scale of 0.5, so the scaled
        // width is 200 and deltaX = (100 - 200) * xPercentage; 0.5 shifts the image left by 50.
        if (toCrop.width * outHeight > toCrop.height * outWidth) {
            scale = outHeight.toFloat() / toCrop.height.toFloat()
            deltaX = (outWidth - toCrop.width * scale) * xPercentage
            deltaY = 0f
        } else {
            // Otherwise the width is fitted and the taller overflow moves by yPercentage. A value
            // of 0 keeps the top edge and 1 aligns the bottom edge.
            scale = outWidth.toFloat() / toCrop.width.toFloat()
            deltaX = 0f
            deltaY = (outHeight - toCrop.height * scale) * yPercentage
        }

        matrix.setScale(scale, scale)
        // The translation is applied after the scale, so deltas and the half-pixel offset are in
        // output pixels.
        matrix.postTranslate(deltaX + 0.5f, deltaY + 0.5f)

        // A new bitmap is created only when recyclable is null. Calls from transform always pass one.
        val result = recyclable ?: Bitmap.createBitmap(outWidth, outHeight, getSafeConfig(toCrop))
        // Copies the source's has-alpha setting onto the target before drawing.
        TransformationUtils.setAlpha(toCrop, result)
        val canvas = Canvas(result)
        val paint = Paint(6)
        canvas.drawBitmap(toCrop, matrix, paint)
        return result
    }

    private fun getSafeConfig(bitmap: Bitmap): Bitmap.Config {
        return bitmap.config ?: Bitmap.Config.ARGB_8888
    }
}
