/*
 * Prints a Calendar as a year-month-day hour-minute-second stamp, and prints the seconds elapsed
 * between two Calendars.
 */
package typeform.topics.utils

import java.text.SimpleDateFormat
import java.util.Calendar

object TimeFunctionalities {

  def printDate(date: Calendar): Unit =
    println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime))

  def difference(start: Calendar, end: Calendar): Unit =
    println(s"Elapsed time : ${(end.getTimeInMillis - start.getTimeInMillis) / 1000.0} s")
}
