package com.branerix.erpln.ir.connector.transform;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The date wrapper class.
 * 
 */
public class LNDate {

    /**
     * Offset between LN day numbers and days since 1970-01-01.
     */
    private static final long NUMBER_OF_DAYS_TO_1970 = 719163L;

    /** The date format for Cognos purposes. */
    private static final DateFormat COGNOS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00");

    /** The date-time format for Cognos purposes. */
    private static final DateFormat COGNOS_UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * The value, received from IER file.
     */
    private final String lnValue;

    static {
        // Both formats use GMT, so the output does not shift with the server's time zone.
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
        LNDate.COGNOS_DATE_FORMAT.setTimeZone(gmtTimeZone);
        LNDate.COGNOS_UTC_FORMAT.setTimeZone(gmtTimeZone);
    }

    /**
     * Creates this class.
     * 
     * @param lnValue
     *            the date value, stored as string
     */
    public LNDate(String lnValue) {
        this.lnValue = lnValue;
    }

    /**
     * Converts date, which is received from IER file, to UTC date format.
     * 
     * @return converted date in UTC date format
     */
    public String convertUTCToCognosFormat() {
        // The value is seconds since 1970, multiplied by 1000 for milliseconds. 0 means no date
        // and gives "". Example: 86400 gives "1970-01-02T00:00:00".
        long dateValue = Long.parseLong(lnValue);
        long lnUtcDate = dateValue * 1000L;

        return (dateValue == 0 ? "" : LNDate.COGNOS_UTC_FORMAT.format(lnUtcDate));
    }

    /**
     * Converts date, which is received from IER file, to normal date format.
     * 
     * @return converted date in Cognos format
     */
    public String convertDateToCognosFormat() {
        // Subtracting the offset gives days since 1970. Example: 719164 is 1 day and gives
        // "1970-01-02T00:00:00". 0 gives "".
        long dateValue = Long.parseLong(lnValue);
        long lnDate = (dateValue - NUMBER_OF_DAYS_TO_1970);

        return (dateValue == 0 ? "" : LNDate.COGNOS_DATE_FORMAT.format(TimeUnit.MILLISECONDS.convert(lnDate, TimeUnit.DAYS)));
    }
}
