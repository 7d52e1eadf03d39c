package com.brirolia.melivideoshot;

import com.bumptech.glide.f_2;

/** Image loading configuration class for the Glide image loader.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
