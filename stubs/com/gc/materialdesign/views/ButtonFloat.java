// Stand-in for the material-design views library's floating button: that library is not served
// by any registry used here, so this small working replacement holds only what the app calls.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round floating button: an icon over an oval background of one colour.
 */
public class ButtonFloat extends ImageButton {

	private float rippleSpeed;
	private final GradientDrawable roundBackground = new GradientDrawable();

	public ButtonFloat(Context context) {
		super(context);
		init();
	}

	public ButtonFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		roundBackground.setShape(GradientDrawable.OVAL);
		roundBackground.setColor(0xff1e88e5);
		setBackground(roundBackground);
	}

	/** Shows the icon in the middle of the button. */
	public void setDrawableIcon(Drawable drawableIcon) {
		setImageDrawable(drawableIcon);
	}

	/** Colours the round background; the button stays round. */
	@Override
	public void setBackgroundColor(int color) {
		roundBackground.setColor(color);
		invalidate();
	}

	/** Kept only: no ripple is drawn here. */
	public void setRippleSpeed(float rippleSpeed) {
		this.rippleSpeed = rippleSpeed;
	}
}
