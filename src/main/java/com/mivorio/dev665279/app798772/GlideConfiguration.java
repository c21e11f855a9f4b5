/*
 * Makes Glide prefer ARGB_8888, a four-bytes-per-pixel format with alpha, when it decodes images.
 */
package com.mivorio.dev665279.app798772;

import unnamed.DecodeFormat;
import unnamed.GlideBuilder;
import unnamed.GlideModule;

public class GlideConfiguration implements GlideModule {
        @Override
        public final void applyOptions(GlideBuilder builder) {
            builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
        }
}
