/*
 * Picasso transformation that crops a bitmap to a centred square and paints it as an anti-aliased
 * circle, with an optional ring drawn over the edge. The stroke width and colour set in the
 * constructor drive both the drawing and the cache key.
 */
package app.ads2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Squares off an image and draws it in a circle, with an optional stroke around it.
 */
public class CircleTransform implements Transformation {
    private int strokeWidth;
    private int strokeColor;

    public CircleTransform(int strokeWidth, int strokeColor) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @Override
    public String key() {
        // Picasso uses this key to tell cached outputs apart, so it is built only from the two
        // values that change the drawing.
        return String.valueOf(strokeWidth) + String.valueOf(strokeColor);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int size = Math.min(sourceWidth, sourceHeight);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (sourceWidth != sourceHeight) {
            // Center square bitmap if non-square
            Matrix matrix = new Matrix();
            // The unary minus applies before the integer division, so a 300x200 source gives size
            // 200, translateX -50 and translateY 0, which shifts the shader to show the middle 200
            // columns.
            int translateX = -(sourceWidth - size) / 2;
            int translateY = -(sourceHeight - size) / 2;
            matrix.setTranslate(translateX, translateY);
            shader.setLocalMatrix(matrix);
        }
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        // The output is size x size, so the circle is centred on the square
        float cx = size / 2f;
        float cy = size / 2f;
        // Shrinking the radius by the stroke width keeps the ring inside the bitmap: with size 200
        // and stroke 10, r is 95 and the stroke spans 90 to 100 from the centre.
        float r = (size - strokeWidth) / 2f;

        Canvas canvas = new Canvas(output);
        canvas.drawCircle(cx, cy, r, paint);

        // A fresh paint with no shader draws only the coloured ring, at the same centre and radius
        // as the image circle.
        if (strokeWidth > 0) {
            paint = new Paint();
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(cx, cy, r, paint);
        }

        // Picasso's transformation contract requires recycling the input when a new bitmap is
        // returned.
        source.recycle();

        return output;
    }
}
