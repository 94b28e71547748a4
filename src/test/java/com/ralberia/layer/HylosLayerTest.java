/*
 * Checks that HylosLayer loads compressed lines, adds tiles that carry a time period after a dash,
 * joins a tile's several attributes with colons, and counts tiles.
 */
package com.ralberia.layer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HylosLayerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsCompressedFileAndAddsTiles() throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), Arrays.asList("x,y,ABC,000010,5", "z,ABC,000016,9"));
    HylosLayer layer = new HylosLayer(file);
    // "x,y" comes back as "x:y"; low 000016 with high "9" ends at 000019, so 000020 is empty.
    assertEquals("x:y", layer.getAttributes("ABC000012"));
    assertEquals("z", layer.getAttributes("ABC000019"));
    assertEquals("", layer.getAttributes("ABC000020"));

    layer.addTile("ABC000020-7", "t");
    assertEquals("t", layer.getAttributes("ABC000020-7"));
    // A tile with a period is stored apart from its bare tile.
    assertEquals("", layer.getAttributes("ABC000020"));

    layer.addTile("ABC000030", "p");
    layer.addTile("ABC000030", "q");
    // Adding to an existing tile appends the new attribute after the old one.
    assertEquals("p:q", layer.getAttributes("ABC000030"));

    layer.addTile("ABC000040-33", "w");
    assertEquals("", layer.getAttributes("ABC000041-7"));
  }

  @Test
  public void countsTimePeriodsUnderTheirTile() {
    HylosLayer oneTile = new HylosLayer();
    oneTile.addTile("DEF000042-7", "a");
    oneTile.addTile("DEF000042-32", "c");
    // Several periods of one tile count as a single tile.
    assertEquals(1, oneTile.getNumTiles());

    HylosLayer twoTiles = new HylosLayer();
    twoTiles.addTile("DEF000042-32", "c");
    twoTiles.addTile("DEF000043-7", "c");
    assertEquals(2, twoTiles.getNumTiles());
  }
}
