/*
 * Counts the calendar days between two dates, regardless of their order.
 */
package se.brisatra.quizkampen.helpers;

import java.util.Calendar;

/**
 * Date helpers
 */
public class DateHelper {

   public static int daysBetween(Calendar c1, Calendar c2) {
      // Clones, so the callers' calendars are never moved.
      c1 = (Calendar) c1.clone();
      c2 = (Calendar) c2.clone();
      if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
         return Math.abs(c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR));
      } else {
         // Swaps the two so c1 holds the later year. It then adds up each year's length from c2's
         // year up to the year before c1's, subtracts c2's day and adds c1's original day. For
         // example, the last day of a 365-day year and the first day of the next year give 365 -
         // 365 + 1 = 1.
         if (c2.get(Calendar.YEAR) > c1.get(Calendar.YEAR)) {
            Calendar temp = c1;
            c1 = c2;
            c2 = temp;
         }
         int day = 0;
         int origDay = c1.get(Calendar.DAY_OF_YEAR);
         while (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            c1.add(Calendar.YEAR, -1);
            day += c1.getActualMaximum(Calendar.DAY_OF_YEAR);
         }
         return day - c2.get(Calendar.DAY_OF_YEAR) + origDay;
      }
   }
}
