package com.ralberia.layer;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.ralberia.layer.datatypes.RangeArray;
import com.ralberia.layer.utils.PIQSplit;
import com.ralberia.layer.utils.TileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class implements the Array Layer design. It uses a hashmap
 * with prefixes as keys, and range arrays as values.
 *
 * @see com.ralberia.layer.datatypes.RangeArray
 *
 */
public class ArrayLayer implements Serializable {
  private static final long serialVersionUID = 3L;
  private HashMap<String,RangeArray> map;
  private BiMap<String,Integer> twoway;
  private int attributeNum;

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor

  /**
   * Default constructor.
   */
  public ArrayLayer() {
    map = new HashMap<String,RangeArray>();
    twoway = HashBiMap.create();
    // Id Integer.MIN_VALUE is reserved for the empty attribute, so new attributes are numbered
    // upward from Integer.MIN_VALUE + 1.
    attributeNum = Integer.MIN_VALUE + 1;
    twoway.put("",Integer.MIN_VALUE);
  }

  /**
   * Constructor that takes a compressed layer file. The compressed file must
   * be comma delimited.
   * @param compressedLayer a properly compressed layer file
   */
  public ArrayLayer(File compressedLayer) {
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
        if (data.length == 4) {
          attribute = data[0];
        } else if (data.length < 4) {
          System.err.println("Bad record. Record --> " + line);
          continue;
        } else {
          // More than four fields means the attribute itself contained commas. The leading fields
          // are rejoined with commas, and the last three are always prefix, low and high.
          StringBuilder sb = new StringBuilder();
          int i;
          for (i = 0; i < data.length - 4; i++) {
            sb.append(data[i]);
            sb.append(',');
          }
          sb.append(data[i]);
          attribute = sb.toString();
        }
        String prefix = data[data.length - 3];
        String strLow = data[data.length - 2];
        String strHigh = data[data.length - 1];
        int low = Integer.parseInt(strLow);
        // The high field holds only the trailing digits of the high end, and the missing leading
        // digits come from low. For example, low 12345 and high 78 give 12378. A high field longer
        // than low throws, which ends reading.
        int high = Integer.parseInt(strLow.substring(0, strLow.length() - strHigh.length()) + strHigh);

        Integer attrId = twoway.get(attribute);
        if (attrId == null) {
          // Running out of ids stops the whole read, but records read so far are kept and still
          // trimmed.
          if (attributeNum >= Integer.MAX_VALUE) {
            System.err.print("Attribute overflow");
            return;
          }
          twoway.put(attribute, attributeNum++);
          attrId = twoway.get(attribute);
        }

        if (!map.containsKey(prefix))
          map.put(prefix, new RangeArray());
        int i;
        // Ranges wider than 4096 tiles are stored as consecutive pieces of at most 4096 tiles, so
        // low 0 and high 10000 become 0-4095, 4096-8191 and 8192-10000.
        while ((high-low)>4095) {
          i = low + 4095;
          map.get(prefix).addRange(low,i,attrId);
          low = i + 1;
        }
        map.get(prefix).addRange(low,high,attrId);
      }
      br.close();
    } catch (Exception e) {
      System.err.println("Problem Reading Compressed File");
    }
    this.trimAll();
  }

  /**
   * Trims all range arrays so that there is no extra memory used.
   */
  public void trimAll() {
    for (RangeArray ra : map.values())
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
    tileID = tileID.replace(" ","");
    int division = TileUtils.getPrefixNumDivision(tileID);
    if (division==-1)
      return "";
    String prefix = tileID.substring(0,division);
    RangeArray ra = map.get(prefix);
    if (ra==null)
      return "";
    int suffix;
    try {
      suffix = Integer.parseInt(tileID.substring(division));
    } catch (NumberFormatException e) {
      return "";
    }
    // Ranges store ids, and the inverse map turns the id back into its attribute name.
    return twoway.inverse().get(ra.getAttribute(suffix));
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Editor Methods
  
  /**
   * Returns the map data structure.
   */ 
  public HashMap<String,RangeArray> getMap() {
    return map;
  }

  public BiMap<String,Integer> getAttributeToInt() {
    return twoway;
  }

  public void addPrefix(String prefix) {
    if (!map.containsKey(prefix))
      map.put(prefix,new RangeArray());
  }

  public void addAttribute(String attribute) {
    if (!twoway.containsKey(attribute)) {
      twoway.put(attribute,attributeNum++);
    }
  }

  // returns false if unable to add the range
  public boolean addRange(String prefix, int low, int high, String attribute) {
    RangeArray ra = map.get(prefix);
    if (ra==null) {
      addPrefix(prefix);
      ra = map.get(prefix);
    }

    Integer attrId = twoway.get(attribute);
    if (attrId==null) {
      addAttribute(attribute);
      attrId = twoway.get(attribute);
    }
    return ra.addRange(low,high,attrId);
  }

  public void renameAttribute(String oldName, String newName) {
    Integer oldId = twoway.get(oldName);
    Integer newId = twoway.get(newName);
    if (oldId == null || oldId.equals(newId))
      return;
    if (newId == null) {
      // newName is unused, so the existing id is simply rebound to it and no tile needs touching.
      twoway.inverse().put(oldId, newName);
      return;
    }
    // newName already exists: its id takes over the tiles of oldName
    for (RangeArray ra : map.values())
      for (int i = 0; i < ra.getArrLength(); i++)
        if (ra.getArrAttr()[i] == oldId)
          ra.getArrAttr()[i] = newId;
    twoway.inverse().remove(oldId);
  }

  public void renameAllAttributes(String newName) {
    // Every tile with a non-empty attribute gets one fresh id, and the name map is rebuilt with
    // only the empty entry and newName.
    int newId = attributeNum++;
    for (RangeArray ra : map.values())
      for (int i = 0; i < ra.getArrLength(); i++)
        if (ra.getArrAttr()[i] != Integer.MIN_VALUE)
          ra.getArrAttr()[i] = newId;
    twoway.clear();
    twoway.put("",Integer.MIN_VALUE);
    twoway.put(newName,newId);
  }

  public int getNumAttributes() {
    // Excludes the reserved empty attribute.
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
    for (String prefix:map.keySet())
      sum+=map.get(prefix).getNumTiles();
    return sum;
  }

  public double getCompression() {
    // Percentage of tiles that need no range entry of their own, so 100 ranges over 1000 tiles
    // give 90. An empty layer yields NaN.
    return 100*(1-(double)this.getNumRanges()/this.getNumTiles());
  }

}
