package talrevo.personabubble.provider;

import android.graphics.Bitmap;
import android.widget.RadioButton;

//Use to store a pending Bitmap waiting to be assigned to an RadioButton view
class PendingRadioButton {
	/**
	 * Same three-field shape as PendingImage, but the target view is a RadioButton.
	 */
	public RadioButton view;
	public String url;
	public Bitmap bitmap;
}
