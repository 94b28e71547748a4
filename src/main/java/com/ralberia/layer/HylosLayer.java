/*
 * Maps tile IDs to attribute strings, keeping each prefix's suffixes in a HylosRangeArray that
 * stores integer attribute ids. A BiMap translates attribute strings to ids and back, with id 0
 * reserved for the empty string and new ids counting up from 1. The file constructor loads
 * comma-delimited records of attribute, prefix, low and abbreviated high into the arrays, then
 * trims them. Lookups and edits split a tile ID into a prefix, a numeric suffix and an optional
 * time period, and fold the period into one integer tile index. Several attributes on one tile are
 * joined with ':' into a single string that gets its own id.
 */
package com.ralberia.layer;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.ralberia.layer.datatypes.HylosRangeArray;
import com.ralberia.layer.utils.PIQSplit;
import com.ralberia.layer.utils.TileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class implements a layer that uses a hashmap
 * with prefixes as keys, and Hylos range arrays as values.
 * Tiles may carry a time period in addition to their suffix.
 *
 * @see com.ralberia.layer.datatypes.HylosRangeArray
 *
 */
public class HylosLayer implements Serializable {
  private static final long serialVersionUID = 4L;
  private static final int MIN_ATTR_NUM = 0;
  /**
   * Equals 2^28 - 1; addTile and addRange refuse any attribute id above it.
   */
  private static final int MAX_ATTR_NUM = 268435455;
  private HashMap<String,HylosRangeArray> map;
  private BiMap<String,Integer> twoway;
  private int attributeNum;

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor

  /**
   * Default constructor.
   */
  public HylosLayer() {
    map = new HashMap<String,HylosRangeArray>();
    twoway = HashBiMap.create();
    attributeNum = MIN_ATTR_NUM + 1;
    // The reserved empty-string entry is why getNumAttributes subtracts one.
    twoway.put("",MIN_ATTR_NUM);
  }

  /**
   * Constructor that takes a compressed layer file. The compressed file must
   * be comma delimited.
   * @param compressedLayer a properly compressed layer file
   */
  public HylosLayer(File compressedLayer) {
    this();
    readInCompressedFile(compressedLayer);
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Build Methods
  /**
   * Builds the layer data structures based on the file parameter passed in. The file
   * must be a compressed layer file.
   *
   * @param compressedFile the compressed layer file
   */
  private void readInCompressedFile(File compressedFile) {
    try {
      String line;
      BufferedReader br = new BufferedReader(new FileReader(compressedFile));
      String attribute;
      while ((line = br.readLine()) != null) {
        String[] data = PIQSplit.commaSplit(line);
        // With more than four fields, the attribute itself was split on its commas and is rejoined
        // with ':', so "a,b,c,P,10,25" gives attribute "a:b:c".
        if (data.length == 4) {
          attribute = data[0];
        } else if (data.length < 4) {
          System.err.println("Bad record. Record --> " + line);
          continue;
        } else {
          StringBuilder sb = new StringBuilder();
          int i;
          for (i = 0; i < data.length - 4; i++) {
            sb.append(data[i]);
            sb.append(':');
          }
          sb.append(data[i]);
          attribute = sb.toString();
        }
        String prefix = data[data.length - 3];
        String strLow = data[data.length - 2];
        String strHigh = data[data.length - 1];
        int low = Integer.parseInt(strLow);
        // High is stored as only its trailing digits, and the missing leading digits are borrowed
        // from low: low "123400" with high "99" gives "1234" + "99" = 123499. Any exception here
        // ends the whole read at the catch, so later records are not loaded.
        int high = Integer.parseInt(strLow.substring(0, strLow.length() - strHigh.length()) + strHigh);
        
        Integer attrId = twoway.get(attribute);
        if (attrId == null) {
          // Running out of ids stops reading at the first record that would need a new one.
          if (attributeNum >= Integer.MAX_VALUE) {
            System.err.print("Attribute overflow");
            return;
          }
          twoway.put(attribute, attributeNum++);
          attrId = twoway.get(attribute);
        }

        if (!map.containsKey(prefix))
          map.put(prefix, new HylosRangeArray());
        map.get(prefix).addRange(low,high,attrId);

      }
      br.close();
    } catch (Exception e) {
      System.err.println("Problem Reading Compressed File");
    }
    // Runs after reading whether or not an exception was caught.
    this.trimAll();
  }

  /**
   * Trims all range arrays so that there is no extra memory used.
   */
  public void trimAll() {
    for (HylosRangeArray ra : map.values())
      ra.trimArrays();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Main Methods
  /**
   * Returns the attributes associated with a given tile.
   *
   * @param tileID the tile to be looked up
   */
  public String getAttributes(String tileID) {
    tileID = tileID.replace(" ","").trim();
    // The digit scan starts at index 3, so the first three characters always belong to the prefix.
    if (tileID.length()<4)
      return "";
    String prefix="";
    int suffix=0;
    // Period 6 means no time period and indexes by the raw suffix.
    int timePeriod=6;
    int cut=0;
    int cut0 = 0;
    int cut1 = tileID.length();
    try {
      // cut0 is the first digit at or after index 3, and cut1 the first non-digit after that run;
      // if no digit is found, prefix stays empty.
      for (int i=3; i<tileID.length(); i++) {
        if (cut==0 && Character.isDigit(tileID.charAt(i))) {
          cut0 = i;
          cut++;
          prefix = tileID.substring(0,cut0);
        } else if (cut==1 && !Character.isDigit(tileID.charAt(i))) {
          cut1 = i;
          cut++;
        } 
      }
      suffix = Integer.parseInt(tileID.substring(cut0,cut1));
    } catch (NumberFormatException e) {
      return "";
    }

    try {
      // The period is whatever follows the single separator after the suffix: "ABC12345-10" gives
      // prefix "ABC", suffix 12345, period 10.
      if (cut1+1<tileID.length())
        timePeriod = Integer.parseInt(tileID.substring(cut1+1));
    } catch (NumberFormatException e) {
      timePeriod = 6;
    }

    HylosRangeArray ra = map.get(prefix);
    if (ra==null)
      return "";
    if (timePeriod==6)
      return twoway.inverse().get(ra.getAttribute(suffix));
    // Periods 7 to 32 use 26 slots per suffix above 999999; for the example, 999999 + 12345*26 + 4
    // = 1320973. Any other period finds nothing.
    if (timePeriod<33 && timePeriod>6)
      return twoway.inverse().get(ra.getAttribute(999999 + suffix*26 + timePeriod - 6));
    return "";
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Editor Methods
  
  /**
   * Returns the map data structure.
   */ 
  public HashMap<String,HylosRangeArray> getMap() {
    return map;
  }

  public BiMap<String,Integer> getAttributeToInt() {
    return twoway;
  }

  private void addPrefix(String prefix) {
    if (!map.containsKey(prefix))
      map.put(prefix,new HylosRangeArray());
  }

  private void addAttribute(String attribute) {
    if (!twoway.containsKey(attribute)) {
      twoway.put(attribute,attributeNum++);
    }
  }

  public void addTile(String tileID, String attribute) {
    // A period written into the tile ID still overrides the default 6.
    this.addTile(tileID,attribute,6);
  }

  public void addTile(String tileID, String attribute, int timePeriod) {
    String prefix="";
    int suffix=0;
    int cut=0;
    int cut0 = 0;
    int cut1 = tileID.length();
    try {
      for (int i=3; i<tileID.length(); i++) {
        if (cut==0 && Character.isDigit(tileID.charAt(i))) {
          cut0 = i;
          cut++;
          prefix = tileID.substring(0,cut0);
        } else if (cut==1 && !Character.isDigit(tileID.charAt(i))) {
          cut1 = i;
          cut++;
        } 
      }
      suffix = Integer.parseInt(tileID.substring(cut0,cut1));
    } catch (NumberFormatException e) {
      return;
    }

    try {
      if (cut1+1<tileID.length())
        timePeriod = Integer.parseInt(tileID.substring(cut1+1));
    } catch (NumberFormatException e) {
      timePeriod = 6;
    }
    addTile(prefix,suffix,timePeriod,attribute);
  }

  /**
   * Merges new ':'-separated attributes with those already on the tile instead of replacing them.
   */
  public void addTile(String prefix, int suffix, int timePeriod, String attribute) {
    int tileIndex=0;
    if (timePeriod==6)
      tileIndex = suffix;
    else if (timePeriod<33 && timePeriod>6)
      tileIndex = 999999 + suffix*26 + timePeriod - 6;
    else 
      return;
    if (attribute.isEmpty())
      return;
    HylosRangeArray ra = map.get(prefix);
    if (ra==null) {
      addPrefix(prefix);
      ra = map.get(prefix);
    }

    HashSet<String> attributes = new HashSet<String>();
    String[] newData = PIQSplit.charSplit(attribute,':');
    for (int i=0; i<newData.length; i++)
      attributes.add(newData[i]);
    // Reads the tile's current value through getAttributes by rebuilding its ID with the period
    // after a '-'.
    String oldAttr = getAttributes(prefix+TileUtils.toSuffixString(suffix)+"-"+timePeriod);
    String[] data = PIQSplit.charSplit(oldAttr,':');
    StringBuilder sb = new StringBuilder(oldAttr);
    if (!oldAttr.isEmpty())
      sb.append(':');
    // Drops new attributes the tile already has; existing "a:b" plus "b:c" becomes "a:b:c", with
    // new ones appended in HashSet order.
    for (int i=0; i<data.length; i++) {
      if (attributes.contains(data[i]))
        attributes.remove(data[i]);
    }
    for (String s : attributes) {
      if (!s.isEmpty())
        sb.append(s);
      sb.append(':');
    }
    // Nothing new to add leaves the tile unchanged.
    if (attributes.isEmpty())
      return;
    // Removes the trailing ':' left by the append loop.
    if (sb.length()>0)
      sb.deleteCharAt(sb.length()-1);
    attribute = sb.toString();

    Integer attrId = twoway.get(attribute);
    if (attrId==null) {
      addAttribute(attribute);
      attrId = twoway.get(attribute);
    }
    if (attrId>MAX_ATTR_NUM) {
      System.err.println("Attribute Overflow");
      return;
    }
    // The merged string is stored as one id, so each distinct combination uses its own id.
    ra.addTile(tileIndex,attrId);
  }

  // returns false if unable to add the range
  public boolean addRange(String prefix, int low, int high, String attribute) {
    HylosRangeArray ra = map.get(prefix);
    if (ra==null) {
      addPrefix(prefix);
      ra = map.get(prefix);
    }
    // The prefix has already been registered, so an empty attribute still leaves an empty array
    // for it.
    if (attribute == null || attribute.isEmpty())
      return false;
    Integer attrId = twoway.get(attribute);
    if (attrId==null) {
      addAttribute(attribute);
      attrId = twoway.get(attribute);
    }
    if (attrId > MAX_ATTR_NUM) {
      System.err.println("Attribute Overflow");
      return false;
    }
    return ra.addRange(low,high,attrId);
  }

  public int getNumAttributes() {
    return twoway.keySet().size() - 1;
  }

  public int getNumRanges() {
    int sum = 0;
    for (String prefix:map.keySet())
      sum+=map.get(prefix).getArrLength();
    return sum;
  }

  public int getNumTiles() {
    int sum = 0;
    for (String prefix:map.keySet()) {
      int numTiles = map.get(prefix).getNumTiles();
      sum+=numTiles;
      // Prints each prefix with its records minus tiles to standard output as a side effect.
      System.out.println(prefix+" "+(map.get(prefix).getNumRecords()-numTiles));
    }
    return sum;
  }

  public int getNumRecords() {
    int sum = 0;
    for (String prefix:map.keySet())
      sum+=map.get(prefix).getNumRecords();
    return sum;
  }

  public double getCompression() {
    // Percentage of records saved by ranges: 200 ranges over 1000 records gives 80.0; with no
    // records the result is not a finite number.
    return 100*(1-(double)this.getNumRanges()/this.getNumRecords());
  }

}
