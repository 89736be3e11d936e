package com.hs.frmwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

/**
 * Error strings of the HSFConstants codes from com/hs/frmwk/Resources.properties.
 */
public class ResourcesUtilTest {

	@Test
	public void errorStringsOfTheCodes() {
		assertEquals("Server busy", ResourcesUtil.getErrorString(HSFConstants.HNET_SERVER_BUSY));
		// Locale.KOREA is still expected to give the English string.
		assertEquals("File write error", ResourcesUtil.getErrorString(Locale.KOREA, HSFConstants.HNET_FWRITE_ERROR));
		assertEquals("No response from server", ResourcesUtil.getString("err", "108"));
		// A code with no entry gives null; it does not throw.
		assertNull(ResourcesUtil.getErrorString(999));
	}
}
