/*
 * A TextView whose three constructors all replace its typeface with one loaded from the app asset
 * HelveticaNeueLTPro-Md.otf.
 */
package com.obdetia.xgps190;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class helvetical_font_MediumTextView extends TextView {

	public helvetical_font_MediumTextView(Context context) {
		super(context);
		setType(context);
	}
	
	public helvetical_font_MediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setType(context);
	}
	
	public helvetical_font_MediumTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setType(context);
	}

	/**
	 * Reads through the application context's assets and creates a new Typeface for every instance
	 * constructed.
	 */
	private void setType(Context context) {
		final Typeface fontFace = Typeface.createFromAsset(
				context.getApplicationContext()
				.getAssets(),"HelveticaNeueLTPro-Md.otf");
		setTypeface(fontFace);
	}
	
}
