package com.lantavel.arianagrande;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // Requests full 32-bit ARGB_8888 decoding instead of a lower-memory format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
