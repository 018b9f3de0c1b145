/*
 * Checks that the image loader built for the test application decodes as ARGB_8888, by reading the
 * decodeFormat field from the Glide singleton.
 */
package com.melrevik.danseorienhty;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideStartedInTheAppTakesTheManifestModulesDecodeFormat() throws Exception {
		// The field is private, so reflection is used; Glide.get builds the singleton from the
		// application on first use.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
