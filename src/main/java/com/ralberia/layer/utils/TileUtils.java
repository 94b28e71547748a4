/*
 * Helpers for tile IDs that split into a leading prefix and a numeric suffix, and for storing a
 * high ID relative to a low one. getPrefixNumDivision finds the split point that the prefix and
 * suffix getters share, and they return "" or -1 for IDs under 9 characters. getAbbreviatedHigh
 * drops the leading characters a high ID shares with a low ID, and getHigh rebuilds the high ID
 * from low.
 */
package com.ralberia.layer.utils;

/**
 * The prefix of a tileID is split from its numeric suffix at the first digit.
 */
public class TileUtils {

  /**
   * Index of the first digit at or after position 2, or -1 for IDs shorter than 9 characters.
   */
  public static int getPrefixNumDivision(String tileID) {
    if (tileID.length() < 9)
      return -1;
    int division = 2;
    // The scan starts at 2, so the first two characters always stay in the prefix. For "AB1234567"
    // the split is 2, giving "AB" and "1234567".
    for(; division < tileID.length(); division++)
      if (Character.isDigit(tileID.charAt(division)) )
        break;
    return division;
  }

  public static String getTilePrefix(String tileID) {
    int division = getPrefixNumDivision(tileID);
    if (division == -1) return "";
    return tileID.substring(0,division);
  }

  public static String getTileSuffix(String tileID) {
    int division = getPrefixNumDivision(tileID);
    if (division == -1) return "";
    return tileID.substring(division);
  }

  public static int getTileSuffixAsInt(String tileID) {
    int division = getPrefixNumDivision(tileID);
    if (division == -1) return -1;
    int ret = -1;
    try {
      ret = Integer.parseInt(tileID.substring(division));
    }
    catch(NumberFormatException nfe) {
      // An empty, non-numeric or overflowing suffix also yields -1.
      ret = -1;
    }
    return ret;
  }

  /**
   * Zero-pads the suffix to six digits.
   */
  public static String toSuffixString(int suffix) {
    if (suffix < 1000000) {
      // 42 gives "0000" plus "42", which is "000042".
      return "000000".substring(0,6-Integer.toString(suffix).length()) + Integer.toString(suffix);
    }
    return Integer.toString(suffix);
  }

  public static int getMatchingPrefixLength(String t1, String t2) {
    int i = 0;
    int stop = Math.min(t1.length(), t2.length());

    for(; i < stop && t1.charAt(i) == t2.charAt(i); i++)
      ;

    return i;
  }

  public static String getAbbreviatedHigh(String low, String high) {
    int division = getMatchingPrefixLength(low,high);
    // For low "AB000120" and high "AB000175", six characters match, so "75" is returned.
    return high.substring(division);
  }

  public static String getHigh(String low, String abbrHigh) {
    // getHigh("AB000120", "75") gives "AB0001" plus "75", which is "AB000175". The result has
    // low's length.
    return low.substring(0,low.length() - abbrHigh.length()) + abbrHigh;
  }
}
