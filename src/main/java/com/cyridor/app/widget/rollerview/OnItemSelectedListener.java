/*
 * Declares a single callback method, which implementers receive with an integer position argument.
 */
package com.cyridor.app.widget.rollerview;

public interface OnItemSelectedListener
{
	public void onItemSelected(int pos);
}
