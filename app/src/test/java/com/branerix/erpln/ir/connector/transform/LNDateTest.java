/*
 * Checks the two LNDate conversions to the date-time text: day numbers for dates and seconds for
 * UTC times. Zero gives an empty string in both.
 */
package com.branerix.erpln.ir.connector.transform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LNDateTest {

    @Test
    public void convertsDayNumbersAndUtcSecondsToCognosDates() {
        assertEquals("1970-01-02T00:00:00", new LNDate("719164").convertDateToCognosFormat());
        // One day past 719163 gives the first check; adding 19782 days from that base lands on a
        // leap day.
        assertEquals("2024-02-29T00:00:00", new LNDate(String.valueOf(719163 + 19782)).convertDateToCognosFormat());
        // 90061 seconds is one day plus 3661 seconds, that is one hour, one minute and one second.
        assertEquals("1970-01-02T01:01:01", new LNDate("90061").convertUTCToCognosFormat());
        // 0 is no date.
        assertEquals("", new LNDate("0").convertDateToCognosFormat());
        assertEquals("", new LNDate("0").convertUTCToCognosFormat());
    }
}
