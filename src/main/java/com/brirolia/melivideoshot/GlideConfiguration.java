/*
 * Makes Glide decode images in ARGB_8888 where it can, registering no extra components.
 */
package com.brirolia.melivideoshot;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/** Image loading configuration class for the Glide image loader.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefers 32-bit colour over smaller formats.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
