/*
 * Stand-in for androidx.core's RoundedBitmapDrawableFactory, which no registry here serves: only
 * the member that the app calls.
 */
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class RoundedBitmapDrawableFactory {
    private RoundedBitmapDrawableFactory() {
    }

    public static RoundedBitmapDrawable create(Resources resources, Bitmap bitmap) {
        return new RoundedBitmapDrawable(resources, bitmap);
    }
}
