package com.melrevik.danseorienhty;

/**
 * The attributes the custom views read, in the order of their indexes.
 */
final class Styleables {
	/**
	 * Each array is the styleable as generated; read attributes at the indexes noted below.
	 */
	static final class Attrs {
		// Index 0: the panel's fade duration
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		// Index 0: the image's tint
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
