/*
 * A gradient drawable whose fill is set to one solid colour when constructed.
 */
package com.cyridor.app.utils;

import android.graphics.drawable.GradientDrawable;

public class ClipDrawableSRC extends GradientDrawable {
	public ClipDrawableSRC(int colour) {
		setColor(colour);
	}
}
