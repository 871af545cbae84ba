/*
 * Loads the image at a URL into an ImageView using Ion.
 */
package com.renroro.relay.lalibrairie.utils;

import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class RenroroImageLoader {

	public static void load(ImageView view, String url) {
		
		Ion.with(view).load(url);
		
	}
}
