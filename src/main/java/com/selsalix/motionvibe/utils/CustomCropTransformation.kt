/*
 * Scales a source bitmap so it fully covers the requested size and crops the overflow. xPercentage
 * and yPercentage choose where the kept window sits along the cropped axis: 0 keeps the start, 1
 * keeps the end. transform takes a target bitmap from Glide's pool and draws into it through crop.
 * If crop returns a different bitmap, the pooled one goes back to the pool. updateDiskCacheKey
 * mixes the id bytes with both percentages, so different offsets are cached separately.
 */
package com.selsalix.motionvibe.utils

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

class CustomCropTransformation(
	val context: Context,
	val xPercentage: Float = 0f,
	val yPercentage: Float = 0f) : BitmapTransformation() {

	override fun updateDiskCacheKey(messageDigest: MessageDigest) {
		messageDigest.update(idBytes)
		// Eight bytes hold the two floats, x then y, in ByteBuffer's default big-endian order.
		messageDigest.update(ByteBuffer.allocate(8).putFloat(xPercentage).putFloat(yPercentage).array())
	}

	override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
		val toReuse = pool[outWidth, outHeight, getSafeConfig(toTransform)]
		val transformed = crop(toReuse, toTransform, outWidth, outHeight, xPercentage, yPercentage)
		if (toReuse != transformed) {
			pool.put(toReuse)
		}
		return transformed
	}

	private fun crop(recycled: Bitmap?, toCrop: Bitmap?, width: Int, height: Int, xPercentage: Float, yPercentage: Float): Bitmap? {
		if (toCrop == null) {
			return null
		} else if (toCrop.width == width && toCrop.height == height) {
			// The source is returned as is when it already matches, and transform then returns the
			// unused pool bitmap.
			return toCrop
		}
		val scale: Float
		var dx = 0f
		var dy = 0f
		val matrix = Matrix()
		// Aspect ratios are compared by cross-multiplying. For example, a 200x100 source cropped
		// to 100x100 is wider, so scale is 1 and dx = -100·xPercentage, which gives -50 (centred)
		// at 0.5.
		if (toCrop.width * height > width * toCrop.height) {
			scale = height / toCrop.height.toFloat()
			dx = (width - toCrop.width * scale) * xPercentage
		} else {
			scale = width / toCrop.width.toFloat()
			// This is the mirror case: width is matched and the extra height is cropped, so dy is
			// zero or negative.
			dy = (height - toCrop.height * scale) * yPercentage
		}
		matrix.setScale(scale, scale)
		matrix.postTranslate(dx + 0.5f, dy + 0.5f)
		val result = recycled ?: Bitmap.createBitmap(width, height, getSafeConfig(toCrop))
		// We don't add or remove alpha, so keep the alpha setting of the Bitmap we were given.
		TransformationUtils.setAlpha(toCrop, result)
		val canvas = Canvas(result)
		val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
		canvas.drawBitmap(toCrop, matrix, paint)
		return result
	}

	private fun getSafeConfig(bitmap: Bitmap): Bitmap.Config {
		// Falls back to ARGB_8888 when the bitmap reports no config.
		return bitmap.config ?: Bitmap.Config.ARGB_8888
	}

	companion object {
		private val id = "com.selsalix.motionvibe.utils.CustomCropTransformation"
		/**
		 * This UTF-8 form of the id starts the disk cache key; the percentages follow it.
		 */
		private val idBytes = id.toByteArray(Charset.forName("UTF-8"))
	}
}
