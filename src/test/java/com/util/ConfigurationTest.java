/*
 * Tests Configuration's parsing of comma-separated key:value pairs and its null answer for absent
 * keys and for null or empty input.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Test
	public void parsesCommaDelimitedKeyValuePairs() {
		// Traced: the space before "lang" is dropped from the key, "URL" splits only at its first
		// colon, "odd" has no colon and gives no entry, and the later "mode:3" wins over "mode:2".
		final Configuration configuration = new Configuration(
				" lang:en-US, mode:2,URL:http://host:80/a,odd,mode:3");
		assertEquals("en-US", configuration.getValue("lang"));
		assertEquals("http://host:80/a", configuration.getValue("URL"));
		assertEquals("3", configuration.getValue("mode"));
		assertNull(configuration.getValue("odd"));
	}

	@Test
	public void valuesKeepTheirSpacesAndEmptyInputHasNone() {
		// Only keys lose their spaces: ", b: 2" gives key "b" and value " 2".
		assertEquals(" 2", new Configuration("a:1, b: 2").getValue("b"));
		assertNull(new Configuration(null).getValue("a"));
		assertNull(new Configuration("").getValue("a"));
	}
}
