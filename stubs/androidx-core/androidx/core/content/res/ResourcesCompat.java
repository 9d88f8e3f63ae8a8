/*
 * Stand-in for androidx.core's ResourcesCompat, which no registry here serves: only the member
 * that the app calls, handing on to the platform's Resources.
 */
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
