package com.alterio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantUtilTest {

	@Test
	public void readsPlatformFileOverCommonFileAndMissingKeyIsNull() {
		// Values come from the files loaded by init, so it runs first.
		ConstantUtil.init(RuntimeEnvironment.getApplication());
		assertEquals("placeholder-api-key", ConstantUtil.getStringValue("apiKey"));
		assertEquals("placeholder-talkingdata-key", ConstantUtil.getStringValue("TALKINGDATE_KEY"));
		// present in both files: the platform file wins, and its UTF-8 text comes back as written
		assertEquals("Việt Nam", ConstantUtil.getStringValue("TALKINGDATE_CHANNEL_NAME"));
		// A key in neither file gives null.
		assertNull(ConstantUtil.getStringValue("no_such_key"));
	}
}
