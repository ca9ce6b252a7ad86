/*
 * Turns a Date into GMT text of the form "YYMMDDhhmmssZ" for the contents and parses such contents
 * back into a Date, with a single format builder for both directions.
 */
package com.garnetor.security.asn1;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The ASN.1 <code>UTCTime</code> type, in its DER form "YYMMDDhhmmssZ".
 * Two-digit years from 50 stand for 19YY, the others for 20YY.
 */
public class UTCTime extends Primitive {
    private Date date;

    UTCTime() {
        tagNum = 23;
    }

    public UTCTime(Date date) {
        this();
        this.date = date;
        // Every character produced by the pattern is an ASCII digit or 'Z'.
        contents = format().format(date).getBytes();
    }

    /**
     * Returns the time, to the second.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Builds a new format on each call rather than sharing one SimpleDateFormat.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        GregorianCalendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        start.clear();
        // Two-digit years fall in 1950 through 2049: "49" parses as 2049 and "50" as 1950.
        start.set(1950, 0, 1);
        format.set2DigitYearStart(start.getTime());
        // Non-lenient parsing rejects fields out of range, such as month 13, instead of rolling
        // them over.
        format.setLenient(false);
        return format;
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        String str = new String(contents);
        ParsePosition pos = new ParsePosition(0);
        date = format().parse(str, pos);
        // The index and length checks reject trailing text, missing seconds and offsets such as
        // "+0100"; only the 13-character form passes.
        if (date == null || pos.getIndex() != str.length() || str.length() != 13) {
            throw new Asn1Exception("Invalid UTC time");
        }
        this.contents = contents;
    }
}
