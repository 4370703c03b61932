/*
 * Checks fensazaCommonMethod's static helpers: comma grouping of integers, turning milliseconds
 * into clock strings, and comparing a "yyyy-MM-dd HH:mm" string with the present.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class fensazaCommonMethodTest {
    @Test
    public void formatsNumbersAndPlayTimes() {
        assertEquals("1,234,567", fensazaCommonMethod.FormatNumberWithComma(1234567));
        assertEquals("0", fensazaCommonMethod.FormatNumberWithComma(0));
        // 3723999 ms is 1 h 2 min 3.999 s; the fraction is dropped, not rounded, giving 01:02:03,
        // while MarkToTimeString2 keeps only hours and minutes, 01:02.
        assertEquals("01:02:03", fensazaCommonMethod.MarkToTimeString(3723999));
        assertEquals("01:02", fensazaCommonMethod.MarkToTimeString2(3723999));
    }

    @Test
    public void comparesADateWithToday() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar c = Calendar.getInstance();
        assertEquals(0, fensazaCommonMethod.CompareTimeWithToday(day.format(c.getTime())));
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(fensazaCommonMethod.CompareTimeWithToday(day.format(c.getTime())) < 0);
        // c went back one day and now forward two, so this string is one day ahead and must
        // compare as positive.
        c.add(Calendar.DAY_OF_MONTH, 2);
        assertTrue(fensazaCommonMethod.CompareTimeWithToday(day.format(c.getTime())) > 0);
    }
}
