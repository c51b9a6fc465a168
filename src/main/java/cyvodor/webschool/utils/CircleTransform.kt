/*
 * Crops each loaded bitmap to its central square and paints that square through a shader as a
 * circle; key gives Picasso one fixed cache name for the result.
 */
package cyvodor.webschool.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Crops the image to a centred circle.
 */
class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // For a 300x200 source, size is 200 and the crop starts at x 50, y 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // createBitmap can hand back the source itself for a full-size crop, and recycling it then
        // would free pixels still in use.
        if (square != source) source.recycle()
        val bitmap = Bitmap.createBitmap(size, size, square.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val r = size / 2f
        Canvas(bitmap).drawCircle(r, r, r, paint)
        square.recycle()
        return bitmap
    }

    override fun key() = "circle"
}
