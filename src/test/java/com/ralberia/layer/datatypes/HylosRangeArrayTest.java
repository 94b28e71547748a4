/*
 * Checks HylosRangeArray with integer attributes, where 0 means no attribute and getNumRecords
 * counts tiles.
 */
package com.ralberia.layer.datatypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HylosRangeArrayTest {

  @Test
  public void removesAndReplacesTiles() {
    HylosRangeArray ra = new HylosRangeArray();
    ra.addRange(10, 20, 1);
    ra.removeTile(10);
    ra.removeTile(20);
    ra.removeTile(15);
    assertEquals(0, ra.getAttribute(10));
    assertEquals(0, ra.getAttribute(15));
    assertEquals(0, ra.getAttribute(20));
    assertEquals(1, ra.getAttribute(11));
    assertEquals(1, ra.getAttribute(14));
    assertEquals(1, ra.getAttribute(16));
    assertEquals(1, ra.getAttribute(19));
    // The 11 tiles of 10..20, minus the 3 removed, leave 8.
    assertEquals(8, ra.getNumRecords());

    // Replacing a tile inside the range changes only tile 12 and keeps the count at 8.
    ra.addTile(12, 2);
    assertEquals(2, ra.getAttribute(12));
    assertEquals(1, ra.getAttribute(11));
    assertEquals(1, ra.getAttribute(13));
    assertEquals(8, ra.getNumRecords());
  }

  @Test
  public void splitsLongRangeWithoutOverlap() {
    HylosRangeArray ra = new HylosRangeArray();
    ra.addRange(0, 5000, 1);
    // A count of exactly 5001 shows that no tile of the long range is lost or doubled; 2048 and
    // 5000 sample a middle tile and the end tile.
    assertEquals(5001, ra.getNumRecords());
    assertEquals(1, ra.getAttribute(2048));
    assertEquals(1, ra.getAttribute(5000));
  }
}
