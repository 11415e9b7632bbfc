/*
 * Converts between the default local time zone and epoch milliseconds, compares the device clock
 * with a time read over a socket from a time server, and tests whether a yyyyMMdd date has passed.
 * isMegaplanTimeCorect relies on getAtomicTime, which blocks on network I/O while it reads plain
 * text lines.
 */
package com.fenvidex.businesscardreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils {
    private static String LOG_TAG = "DateUtils";


    public static final String ATOMICTIME_SERVER = "129.6.15.30";
    public static final int ATOMICTIME_PORT = 13;


    /**
     * Gives the offset of the default zone from UTC at this moment in milliseconds, with daylight
     * saving included; a zone at UTC+2 gives 7200000.
     */
    public static int getMilisecOffsetTimeZone(){
        TimeZone tz =  TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) ;

        return offsetFromUtc;
    }

    /**
     * Keeps only the calendar day of tms as seen in the default zone, sets the given hour, minute
     * and second in local time, and returns that instant. clear() first zeroes the other fields,
     * so hour 9, minute 0 and second 0 give exactly 09:00:00.000 local time on that day. The month
     * is lowered by 1 because Calendar months start at 0.
     */
    public static long convertTrimLocaleDateToUTC(long tms, int hourOffets, int minuteOffset, int secOffset){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String[] ss = sdf.format(tms).split("-");
        calendar.set(Integer.parseInt(ss[0]),
                Integer.parseInt(ss[1]) - 1,
                Integer.parseInt(ss[2]), hourOffets, minuteOffset, secOffset);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Log.e(LOG_TAG, "sendToSalesForceCrm; dt = " + sdf.format(calendar.getTimeInMillis()));
        Log.e(LOG_TAG, "sendToSalesForceCrm; dt 2 = " + sdf.format(calendar.getTimeInMillis()
                + DateUtils.getMilisecOffsetTimeZone()));
        
        return calendar.getTimeInMillis();
    }


    /**
     * Returns 1 when the device clock is within 14 whole minutes of the server time, 0 when it is
     * 15 or more minutes off in either direction, and -1 when the read fails with an IOException.
     * Example: a gap of 899999 ms truncates to 14 minutes and passes; 900000 ms gives 15 and
     * fails.
     */
    public static int isMegaplanTimeCorect() throws IOException {
        GregorianCalendar serverTime;
        try {
            serverTime = DateUtils.getAtomicTime();


            Date dtServerTime = serverTime.getTime();
            Date dtTimeNow = new Date();
            long milsecondsDiff = Math.abs(dtTimeNow.getTime() - dtServerTime.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i(LOG_TAG,
                    "atomic time = "
                            + sdf.format(dtServerTime) + "\n"
                            + "now time = "
                            + sdf.format(dtTimeNow) + "\n"
                            + " dif (min) = " + ((((milsecondsDiff / 1000) / 60))));

            return ((((milsecondsDiff / 1000) / 60)) > 14) ? 0 : 1;

        } catch (IOException e) {
            Log.e(LOG_TAG, "exception : " + e.getMessage());
            return -1;
        }
    }


    /**
     * Reads lines until one contains *, and throws IOException if the stream ends first. That line
     * is split on spaces. The second token is year-month-day with a two-digit year, and the third
     * is hours:minutes:seconds, which the code treats as UTC and shifts by the local offset.
     */
    public static GregorianCalendar getAtomicTime() throws IOException {

        Socket s = null;
        BufferedReader rd = null;

        try {

            //Connect to the server
            s = new Socket(ATOMICTIME_SERVER, ATOMICTIME_PORT);

            //Read the time
            rd = new BufferedReader(
                    new InputStreamReader(s.getInputStream()));

            String atomicTime = "";

            //Check each line for timestamp
            do {
                atomicTime = rd.readLine();
                if (atomicTime == null) {
                    throw new IOException("Time server closed connection without timestamp");
                }

                //Check for timestamp in line
                if (atomicTime.indexOf("*") > -1) {
                    break;
                }

            } while (true);

            Log.i(LOG_TAG, "atomicTime = " + atomicTime);

            String[] tokens = atomicTime.split(" ");
            GregorianCalendar cal = new GregorianCalendar();

            //Tokenize the date
            String[] date = tokens[1].split("-");
            cal.set(Calendar.YEAR, Integer.parseInt(date[0]) + 2000);
            cal.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));


            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();

            Boolean isDayLightTime = tz.inDaylightTime(now);
            int iOffsetDst = tz.getDSTSavings();
            if (!tz.inDaylightTime(now))
                iOffsetDst = 0;
            Log.i(LOG_TAG, String.format("getRawOffset %d   getDSTSavings %d (%s) ",
                    tz.getRawOffset(),  tz.getDSTSavings(), isDayLightTime));

            // Takes whole hours of the offset, daylight saving included; the leftover minutes go
            // into MINUTE below. Example: +5:30 is 19800000 ms, which gives 5 hours and 330 % 60 =
            // 30 minutes. The lenient calendar rolls values past 59 or 23 into the next hour or
            // day.
            int offsetFromUtc = (tz.getRawOffset() + iOffsetDst) / 3600000 ;

            //Tokenize the time
            String[] time = tokens[2].split(":");
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]) + offsetFromUtc);
            cal.set(Calendar.MINUTE, Integer.parseInt(time[1])
                    + ((tz.getRawOffset() + iOffsetDst) / 60000) % 60);
            cal.set(Calendar.SECOND, Integer.parseInt(time[2]));

            //Return the date
            return cal;

        } finally {

            if (rd != null) {
                rd.close();
            }

            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Parses sdt as local midnight of that day and reports whether now is later, so today's date
     * counts as over once midnight has passed. An unparseable value returns true.
     */
    public static boolean isNowOverDate(String sdt){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date dtNow = new Date();
            Date dt = sdf.parse(sdt);

            return dtNow.getTime() > dt.getTime();

        } catch (Exception e) {
            Log.e(LOG_TAG, "isNowOverDate E: " + e.getMessage());
            return true;
        }
    }

}
