/*
 * Holds one image download: target view, source URL, fetched bitmap.
 */
package talrevo.personabubble.provider;

import android.graphics.Bitmap;
import android.widget.ImageView;

class PendingImage {
	public ImageView view;
	public String url = null;
	public Bitmap bitmap;
}
