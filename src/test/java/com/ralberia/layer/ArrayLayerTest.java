/*
 * Checks ArrayLayer lookups on ranges loaded from a file or added by hand, along with attribute
 * renaming and tile counts. Each compressed line ends with a prefix, a low suffix and an
 * abbreviated high whose digits replace the tail of the low, and all earlier fields together form
 * the attribute text. Lookups outside every range return an empty string.
 */
package com.ralberia.layer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArrayLayerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes each argument as one line of a fresh temporary file, then loads the layer from that
   * file.
   */
  private ArrayLayer load(String... lines) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), Arrays.asList(lines));
    return new ArrayLayer(file);
  }

  @Test
  public void looksUpTilesOfCompressedFile() throws Exception {
    // "bad,ABC" has too few fields and adds nothing, so only three attributes count; "a,b" keeps
    // its comma as a single attribute.
    ArrayLayer layer = load("red,ABC,123400,10", "blue,ABC,200000,10000", "a,b,DEF,000100,5", "bad,ABC");
    assertEquals("red", layer.getAttributes("ABC123400"));
    // Low 123400 with high "10" covers 123400 to 123410 inclusive, so 123410 is in and 123411 is
    // out; the total below is 11 + 10001 + 6.
    assertEquals("red", layer.getAttributes("ABC123410"));
    assertEquals("", layer.getAttributes("ABC123411"));
    assertEquals("blue", layer.getAttributes("ABC205000"));
    assertEquals("blue", layer.getAttributes("ABC210000"));
    assertEquals("", layer.getAttributes("ABC210001"));
    assertEquals("a,b", layer.getAttributes("DEF000105"));
    assertEquals("", layer.getAttributes("XYZ000001"));
    assertEquals(3, layer.getNumAttributes());
    assertEquals(11 + 10001 + 6, layer.getNumTiles());
  }

  @Test
  public void editsAndCounts() {
    ArrayLayer layer = new ArrayLayer();
    layer.addRange("ABC", 10, 19, "red");
    layer.addRange("ABC", 30, 34, "blue");
    layer.addRange("DEF", 1, 1, "red");
    layer.addRange("DEF", 2, 2, "reddish");
    // Renaming matches whole names only, so "reddish" is left alone.
    layer.renameAttribute("red", "pink");
    assertEquals("pink", layer.getAttributes("DEF000001"));
    assertEquals("reddish", layer.getAttributes("DEF000002"));
    assertEquals("blue", layer.getAttributes("ABC000032"));
    assertEquals(3, layer.getNumAttributes());
    assertEquals(4, layer.getNumRanges());
    // Inclusive bounds give 10 + 5 + 1 + 1 = 17 tiles.
    assertEquals(17, layer.getNumTiles());

    // Renaming onto an existing name merges the two, which drops the attribute count to 2.
    layer.renameAttribute("pink", "blue");
    assertEquals("blue", layer.getAttributes("ABC000010"));
    assertEquals("blue", layer.getAttributes("DEF000001"));
    assertEquals(2, layer.getNumAttributes());

    layer.addRange("GHI", 0, 5000, "blue");
    assertEquals(17 + 5001, layer.getNumTiles());
  }

  @Test
  public void renamesAllAttributes() throws Exception {
    ArrayLayer layer = load("red,ABC,123400,10", "blue,ABC,123500,10");
    layer.renameAllAttributes("any");
    assertEquals("any", layer.getAttributes("ABC123405"));
    assertEquals("any", layer.getAttributes("ABC123505"));
    // The gap between the two ranges stays empty after renaming.
    assertEquals("", layer.getAttributes("ABC123450"));
    assertEquals(1, layer.getNumAttributes());
  }
}
