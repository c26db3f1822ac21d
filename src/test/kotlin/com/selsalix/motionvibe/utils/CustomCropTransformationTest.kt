/*
 * Checks CustomCropTransformation through Glide's public transform call, using native graphics so
 * the pixels in the result are real. A Glide instance is set up before each test with a known
 * LruBitmapPool, so the tests can see what the transformation puts into the pool.
 */
package com.selsalix.motionvibe.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomCropTransformationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 1 shl 20 is 1,048,576 bytes, which is room for the 80,000 bytes of one 200 x 100 ARGB_8888
     * bitmap.
     */
    private val pool = LruBitmapPool(1 shl 20)

    @Before
    fun useThePool() = Glide.init(context, GlideBuilder().setBitmapPool(pool))

    @After
    fun tearDown() = Glide.tearDown()

    /** 200 x 100, red on the left half and blue on the right. */
    private fun halves() = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.BLUE)
            // Blue first fills the whole bitmap; the clip then limits the red fill to columns 0 to
            // 99.
            clipRect(0, 0, 100, 100)
            drawColor(Color.RED)
        }
    }

    /** Through Glide's public entry, as a request applies it. */
    private fun transform(source: Bitmap, xPercentage: Float, width: Int, height: Int): Bitmap =
        CustomCropTransformation(context, xPercentage, 0.5f).transform(context, BitmapResource(source, pool), width, height).get()

    @Test
    fun percentagePicksTheVisiblePart() {
        // With the height unchanged at 100, a 100-wide window is cut from the 200-wide source. At
        // 0 it takes the red left half, and at 1 the blue right half. Columns 10 and 90 both fall
        // inside either half.
        for ((xPercentage, colour) in listOf(0f to Color.RED, 1f to Color.BLUE)) {
            val cropped = transform(halves(), xPercentage, 100, 100)
            assertEquals(100, cropped.width)
            assertEquals(colour, cropped.getPixel(10, 50))
            assertEquals(colour, cropped.getPixel(90, 50))
        }
    }

    @Test
    fun bitmapOfTheAskedSizeComesBackAndThePooledOneIsReturned() {
        val source = halves()
        // When the asked size equals the source size, the same bitmap object must come back. The
        // pool is then expected to hold something.
        assertSame(source, transform(source, 0.5f, 200, 100))
        assertTrue(pool.currentSize > 0)
    }

    @Test
    fun cropsOfOtherPercentagesHaveOtherDiskCacheKeys() {
        fun key(xPercentage: Float) = MessageDigest.getInstance("SHA-256")
            .apply { CustomCropTransformation(context, xPercentage, 0.5f).updateDiskCacheKey(this) }.digest()
        // If two percentages gave the same digest, Glide's disk cache could serve one crop in
        // place of the other.
        assertFalse(key(0f).contentEquals(key(1f)))
    }
}
