package com.melrevik.danseorienhty;

/**
 * The largest bitmap the hardware canvas can draw, read once by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
	/**
	 * Both stay 0 until something sets them.
	 */
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
