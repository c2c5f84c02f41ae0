package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The fixed-width fields of the exports and the rounding of amounts. */
class ABSStringAndNumberUtilsTest {

	@Test
	void fixedWidthFieldsArePaddedOrCut() {
		assertEquals("AB   ", ABSStringUtils.rightPadAndTrim("AB", 5, ' '));
		assertEquals("ABCDE", ABSStringUtils.rightPadAndTrim("ABCDEFG", 5, ' '));
		assertEquals("00042", ABSStringUtils.LeftPad("42", 5, '0'));
		assertEquals("ABC", ABSStringUtils.LeftPadAndTrim("ABCDEF", 3, ' '));
		assertEquals("    ", ABSStringUtils.getFixLengthString(null, 4));
		assertEquals("07", ABSStringUtils.fill2chars("7"));
		assertEquals("ORA-20001: no stock", ABSStringUtils.extractORAErrorCode("java.sql.SQLException: ORA-20001: no stock\nORA-06512: at line 1"));
		assertTrue(ABSStringUtils.isValidEmail("a.b@example.com"));
		assertFalse(ABSStringUtils.isValidEmail("a.b@example"));
	}

	@Test
	void amountsRoundHalfUpAndCompareWithinNoise() {
		assertEquals(2.68, ABSNumberUtils.round(2.675, 2));
		assertEquals(-2.68, ABSNumberUtils.round(-2.675, 2));
		assertEquals(3.0, ABSNumberUtils.roundUp(2.0000001));
		assertEquals(2.0, ABSNumberUtils.roundUp(2.00000001));
		assertEquals(0, ABSNumberUtils.compareDoubles(0.1 + 0.2, 0.3));
		assertEquals(-1, ABSNumberUtils.toInt("x", -1));
		assertEquals(12L, ABSNumberUtils.toLong(" 12 ", -1));
	}
}
