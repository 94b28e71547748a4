/*
 * Runs HylosObjectBuilder as a Hadoop tool on a folder of CSV rows and a whitelist, then reads
 * back the Java-serialized HylosLayer it writes. Each row holds a tile ID, three path fields and a
 * value. The path fields are joined with "->" and checked against the whitelist, and the value is
 * appended after "^".
 */
package com.ralberia.layer.tilemergers;

import static org.junit.Assert.assertEquals;

import com.ralberia.layer.HylosLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HylosObjectBuilderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildsLayerFromWhitelistedRows() throws Exception {
    File input = tmp.newFolder("in");
    // Row 3 fails the whitelist, row 5 has quoted fields whose quotes are stripped while the inner
    // comma is kept, and row 6 has no value and adds nothing.
    Files.write(new File(input, "rows.csv").toPath(), Arrays.asList(
        "ABC000010,a,b,c,v1",
        "ABC000010,a,b,d,v2",
        "ABC000011,x,y,z,off",
        "ABC000010-7,a,b,c,v3",
        "ABC000012,\"a\",b,c,\"sports, outdoor\"",
        "ABC000013,a,b,c"));
    File whitelist = tmp.newFile("whitelist.txt");
    Files.write(whitelist.toPath(), Arrays.asList("a->b->c", "a->b->d"));
    File output = new File(tmp.getRoot(), "out");

    // The tool's run result must be 0; the arguments are the -maxsplit option followed by the
    // input, output and whitelist paths.
    assertEquals(0, ToolRunner.run(new HylosObjectBuilder(),
        new String[] {"-maxsplit", "1000000", input.getPath(), output.getPath(), whitelist.getPath()}));

    HylosLayer layer;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(output, "part-r-00000")))) {
      layer = (HylosLayer) in.readObject();
    }
    // Two attributes on one tile come in no fixed order, so they are compared as sets.
    assertEquals(new HashSet<String>(Arrays.asList("a->b->c^v1", "a->b->d^v2")),
        new HashSet<String>(Arrays.asList(layer.getAttributes("ABC000010").split(":"))));
    assertEquals("", layer.getAttributes("ABC000011"));
    assertEquals("a->b->c^v3", layer.getAttributes("ABC000010-7"));
    assertEquals("a->b->c^sports, outdoor", layer.getAttributes("ABC000012"));
    assertEquals("", layer.getAttributes("ABC000013"));
  }
}
