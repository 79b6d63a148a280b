package com.braviria.rycdkh.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type GlideRequests stores as its defaults. No options of its own.
 */
public final class GlideOptions extends RequestOptions {
}
