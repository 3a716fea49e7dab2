/*
 * Callback contract delivering either a fetched Bitmap or an integer error code with its source.
 */
package selvivia;

import android.graphics.Bitmap;

public interface RenderCallback {
    public void onBitmapFetched(Bitmap bitmap, boolean disposeOnly);
    public void onErrorFetched(Object source, int error);
}
