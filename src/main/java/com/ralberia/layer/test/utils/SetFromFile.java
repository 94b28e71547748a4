/*
 * Loads a text file into a string set, one trimmed line per entry, so callers can test membership
 * or take the whole set.
 */
package com.ralberia.layer.test.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

public class SetFromFile {

  private HashSet<String> set;

  public SetFromFile(File f) throws IOException {
    set = new HashSet<String>();
    String line;

    BufferedReader br = new BufferedReader(new FileReader(f));
    while ((line = br.readLine()) != null) {
      // Trimming means surrounding whitespace never blocks a match, and repeated lines collapse
      // into one entry.
      set.addAll(parseLine(line.trim()));
    }
  }

  public HashSet<String> parseLine(String line) {
    HashSet<String> set = new HashSet<String>();
    set.add(line);
    return set;
  }

  public boolean contains(String target) {
    return set.contains(target);
  }

  public HashSet<String> getSet() {
    return set;
  }
}
