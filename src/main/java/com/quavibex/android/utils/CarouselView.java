package com.quavibex.android.utils;

import android.content.Context;
import android.widget.Gallery;

/**
 * Horizontal gallery of covers; a negative spacing lets neighbours overlap.
 */
public class CarouselView extends Gallery {

	public CarouselView(Context context) {
		super(context);
	}
}
