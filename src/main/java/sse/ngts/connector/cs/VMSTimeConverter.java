package sse.ngts.connector.cs;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
* Class VMSTimeConverter
* To convert VMS Timstamp to Calendar
* and vice versa
*/
public class VMSTimeConverter {

    // Base calendar to calculate
    private static final GregorianCalendar BaseCalendar =
                           new GregorianCalendar(1858, Calendar.NOVEMBER, 17, 0, 0, 0);;

    // Get the milisecond from the base calendar
    private static final long baseTimeInMillis =
                           BaseCalendar.getTimeInMillis();

    // Nanosecond Factor
    private static final long nanoSecondFactor = 10000000;
    private static final long milliSecondFactor = 1000;


    /**
    * Converts VMS Timestamp to a calendar object
    *
    * @param VMSTimeStamp The VMS Timstamp
    * @return The calendar
    */
    public static Calendar ConvertFromVMSTimeStamp(long VMSTimeStamp){
      // Cloning leaves the shared base calendar unchanged. The base is built in the JVM default
      // time zone. Integer division drops sub-millisecond ticks, so 25000 ticks give 2 ms.
      Calendar newCalendar= (Calendar)BaseCalendar.clone();
      // VMS ticks are 100ns, 10000 ticks per millisecond
      newCalendar.setTimeInMillis(newCalendar.getTimeInMillis()+VMSTimeStamp/10000L);
      return newCalendar;
    }

    /**
     * Converts VMS Timestamp to a millisecond
     *
     * @param VMSTimeStamp The VMS Timstamp
     * @return The millisecond value
     */
    public static long toMilliSecFromVMSTimeStamp(long VMSTimeStamp) {
        // Same result in milliseconds as ConvertFromVMSTimeStamp, without creating a Calendar.
        return baseTimeInMillis + VMSTimeStamp / 10000L;
    }

    /**
    * Converts a calendar object to VMS Timestamp
    *
    * @param calendar The Calendar
    * @return long The VMS Timstamp
    */
    public static long ConvertToVMSTimeStamp(Calendar calendar){
        // Scales milliseconds back to 100 ns ticks, so a round trip loses the sub-millisecond
        // part.
        return (calendar.getTimeInMillis() - BaseCalendar.getTimeInMillis()) * 10000L;
    }
}
