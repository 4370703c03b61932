/*
 * Checks that UtilPlayer_Cls.fixDigit pads 0 to 9 to two digits and leaves 10 and larger numbers,
 * such as 123, unchanged.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilPlayer_ClsTest {
    @Test
    public void numbersBelowTenGetALeadingZero() {
        assertEquals("00", UtilPlayer_Cls.fixDigit(0));
        assertEquals("09", UtilPlayer_Cls.fixDigit(9));
        assertEquals("10", UtilPlayer_Cls.fixDigit(10));
        assertEquals("123", UtilPlayer_Cls.fixDigit(123));
    }
}
