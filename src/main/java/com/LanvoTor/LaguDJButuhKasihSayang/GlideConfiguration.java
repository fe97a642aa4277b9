package com.LanvoTor.LaguDJButuhKasihSayang;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded as ARGB_8888 rather than the smaller default format, which costs
        // memory in exchange for full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
