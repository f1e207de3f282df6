/*
 * Checks RegistryValue.getByteLength: REG_BINARY data "0a ff" gives 4, one per hex digit, and
 * empty REG_NONE data gives 0.
 */
package win.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistryValueTest {

	@Test
	public void binaryDataGivesOneEntryPerHexDigit() throws Exception {
		assertEquals(4, new RegistryValue("k", "v", RegistryValue.REG_BINARY, "0a ff").getByteLength());
		assertEquals(0, new RegistryValue("k", "v", RegistryValue.REG_NONE, "").getByteLength());
	}
}
