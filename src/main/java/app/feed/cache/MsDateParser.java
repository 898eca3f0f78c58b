package app.feed.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser for JSON dates which look like '/Date(123456789)/' */
public class MsDateParser {

   /**
    * Group 1 is the millisecond count, group 2 an optional offset such as "+0500", which parseDate
    * ignores.
    */
   public static final Pattern datePattern = Pattern.compile("\\/Date\\(([0-9]+)([+-][0-9]{4}){0,1}\\)\\/");

   /** @param date string jsondate
    * @return   milliseconds of the date (or null) */
   public static Long parseDate(String date) {
      // A null date throws NullPointerException here instead of returning null.
      final Matcher matcher = datePattern.matcher(date);
      // The whole string must match, so "x/Date(5)/" returns null.
      if (matcher.matches()) {
         // Digits beyond long range make Long.valueOf throw NumberFormatException.
         return Long.valueOf(matcher.group(1));
      }
      return null;
   }

}
