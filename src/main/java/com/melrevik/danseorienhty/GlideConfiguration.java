package com.melrevik.danseorienhty;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Decode images with full 32-bit color rather than a lower-memory format, trading memory
        // for quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
