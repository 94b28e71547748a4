/*
 * Checks splitting tile IDs into a letter prefix and a six-digit suffix, and converting a high
 * suffix to its abbreviated tail and back.
 */
package com.ralberia.layer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileUtilsTest {

  @Test
  public void splitsTileIDs() {
    assertEquals("ABC", TileUtils.getTilePrefix("ABC123456"));
    assertEquals(123456, TileUtils.getTileSuffixAsInt("ABC123456"));
    // An ID too short for a six-digit suffix yields an empty prefix and -1.
    assertEquals("", TileUtils.getTilePrefix("ABC1234"));
    assertEquals(-1, TileUtils.getTileSuffixAsInt("ABC1234"));
  }

  @Test
  public void abbreviatesHigh() {
    assertEquals("10", TileUtils.getAbbreviatedHigh("123400", "123410"));
    assertEquals("123410", TileUtils.getHigh("123400", "10"));
  }
}
