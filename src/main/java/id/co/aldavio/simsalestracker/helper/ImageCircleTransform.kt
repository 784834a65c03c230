package id.co.aldavio.simsalestracker.helper

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to a circle: the centred square of the source, drawn through a circular shader.
 */
class ImageCircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        val squared = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        // Picasso requires the source to be recycled when another bitmap is returned.
        if (squared != source) squared.recycle()
        source.recycle()
        return result
    }

    override fun key(): String = "circle"
}
