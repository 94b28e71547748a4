package com.ralberia.layer.utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Splits delimited lines into fields. Empty fields are kept: n separators give n+1 fields.
 */
public class PIQSplit {

  /**
   * Splits at the commas that are not inside double quotes. The quotes stay in the fields.
   */
  public static String[] commaSplit(String line) {
    ArrayList<String> fields = new ArrayList<String>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        fields.add(line.substring(start,i));
        start = i + 1;
      }
    }
    fields.add(line.substring(start));
    return fields.toArray(new String[fields.size()]);
  }

  public static String[] charSplit(String line, char separator) {
    return line.split(Pattern.quote(String.valueOf(separator)),-1);
  }
}
