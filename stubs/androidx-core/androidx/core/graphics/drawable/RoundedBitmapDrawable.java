/*
 * Stand-in for androidx.core's RoundedBitmapDrawable, which no registry here serves: draws its
 * bitmap clipped to a circle or to rounded corners through a BitmapShader, and nothing for a null
 * bitmap. Only the members that the app calls.
 */
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final int width;
    private final int height;
    private boolean circular;
    private float cornerRadius;

    RoundedBitmapDrawable(Resources resources, Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            int density = resources.getDisplayMetrics().densityDpi;
            width = bitmap.getScaledWidth(density);
            height = bitmap.getScaledHeight(density);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            width = -1;
            height = -1;
        }
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
        invalidateSelf();
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    public void setAntiAlias(boolean antiAlias) {
        paint.setAntiAlias(antiAlias);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        // Stretches the bitmap over all of the bounds and cuts the circle from that; the library
        // places it by gravity, into a centred square for a circle.
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(bounds),
                Matrix.ScaleToFit.FILL);
        paint.getShader().setLocalMatrix(matrix);
        if (circular) {
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        } else {
            canvas.drawRoundRect(new RectF(bounds), cornerRadius, cornerRadius, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent in this stub; the library reports opaque for an opaque bitmap drawn
        // at full alpha without corners.
        return PixelFormat.TRANSLUCENT;
    }
}
