package com.ralberia.layer.datatypes;

import java.io.Serializable;

/**
 * Sorted list of value ranges packed into ints, with a parallel list of
 * attributes.<br>
 * <ul>
 * <li>Retrieve attribute (integer) of a given value</li>
 * </ul>
 */
@SuppressWarnings("unused")
public class RangeArray implements Serializable
{
	private static final long serialVersionUID = 2l ;

	/** List of ranges */
	private int[] arrRange ;

	/** Current length of list of ranges */
	private int arrLength ;

	/** List of attributes */
	private int[] arrAttr ;

	/** Number of tiles covered by the ranges in arrRange[] */
	private int numTiles ;

	public RangeArray ()
	{
		// arrRange and arrAttr always have equal length, and the attribute of entry i is
		// arrAttr[i].
		this.arrRange = new int[4] ;
		this.arrLength = 0 ;
		
		this.arrAttr = new int[4] ;
	}

	public RangeArray (int initialCapacity)
	{
		this.arrRange = new int[initialCapacity] ;
		this.arrAttr = new int[initialCapacity] ;
		// numTiles keeps its default 0.
		this.arrLength = 0 ;
	}

	/**
	 * Add a range with an attribute to the RangeArray
	 * @param low the low of the range
	 * @param high the high of the range
	 * @param attribute the attribute for each tile in this range
	 */
	public boolean addRange (int low, int high, int attribute)
	{
		// Split the range value when the range is larger than the boundary.
		// Use recurrence
		while ( ( high - low ) > 4095 )
		{
			// Chunks of 4096 values because the 12-bit length field holds at most 4095: 0..9000
			// becomes 0..4095, 4096..8191 and 8192..9000.
			addRange(low, low + 4095, attribute) ;
			low += 4096 ;
		}

		// If it is the first range value to be added, or it is not overlapping anything in the entry, simply add the triplet as new entry (append to the end)
		if ( arrLength != 0 && getHigh(arrRange[arrLength - 1]) < low )
		{
			add(low, high, attribute) ;
		}
		else if ( arrLength == 0 )
		{
			add(low, high, attribute) ;
		}
		// Else, insert at proper place, shifting the following entries
		else
		{
			// Inserted after the last entry whose low <= low, or at 0. Overlaps are neither merged
			// nor rejected.
			add(low, high, attribute, floor(low) + 1) ;
		}

		return true ;
	}

	private void add (int low, int high, int attr, int insertIndex)
	{
		if ( insertIndex < 0 )
			insertIndex = 0 ;
		if ( arrLength >= arrRange.length )
		{
			growArrays() ;
		}

		// Make space at point of inserting place
		for ( int i = arrLength - 1 ; i >= insertIndex ; i -- )
		{
			// Both arrays shift together so attributes stay aligned with their ranges.
			arrRange[i + 1] = arrRange[i] ;
			arrAttr[i + 1] = arrAttr[i] ;
		}
		// Enter new range & attr data
		int range = RangeArray.encode(low, high - low) ;
		arrRange[insertIndex] = range ;
		arrAttr[insertIndex] = attr ;
		arrLength ++ ;
		// numTiles is the sum of run lengths and only increases, since this class has no removal.
		numTiles += RangeArray.getRunLength(range) ;
	}

	private void add (int low, int high, int attr)
	{
		// Simplest case; append to the end
		if ( arrLength >= arrRange.length )
		{
			growArrays() ;
		}

		int range = RangeArray.encode(low, high - low) ;
		arrRange[arrLength] = range ;
		arrAttr[arrLength ++] = attr ;
		numTiles += RangeArray.getRunLength(range) ;
	}

	/** Increases size of array when arrays have been filled. */
	private void growArrays ()
	{
		// Doubling is capped at 1000000 entries, and both arrays grow to the same length.
		int newLength = ( arrRange.length ) * 2 ;
		if ( newLength > 1000000 )
			newLength = 1000000 ;
		int[] newArrRange = new int[newLength] ;
		int[] newArrAttr = new int[newLength] ;

		System.arraycopy(arrRange, 0, newArrRange, 0, arrLength) ;
		System.arraycopy(arrAttr, 0, newArrAttr, 0, arrLength) ;

		arrRange = newArrRange ;
		arrAttr = newArrAttr ;
	}

	/** Shrinks the arrays to the current number of ranges. */
	public void trimArrays ()
	{
		// After trimming, capacity equals arrLength, so the next add doubles again.
		if ( arrLength == arrRange.length )
			return ;
		int newLength = ( arrLength ) ;
		if ( newLength > 1000000 )
			newLength = 1000000 ;

		int[] newArrRange = new int[newLength] ;
		int[] newArrAttr = new int[newLength] ;

		System.arraycopy(arrRange, 0, newArrRange, 0, arrLength) ;
		System.arraycopy(arrAttr, 0, newArrAttr, 0, arrLength) ;

		arrRange = newArrRange ;
		arrAttr = newArrAttr ;
	}

	/**
	 * Encode bit format
	 * low -> upper 20 bits 
	 * range_length -> lower 12 bits (4095) 
	 * The attribute is kept separately in arrAttr.
	 */
	public static int encode (int low, int runLength)
	{
		// Worked: encode(10, 2) = 10 * 4096 + 2 = 40962, which decodes to 10..12 with run length
		// 3. low fits 20 bits, and runLength must be 0..4095 or it spills into low.
		int range = low ;
		range <<= 12 ;
		range |= runLength ;
		return range ;
	}

	public static int getLow (int range)
	{
		// The unsigned shift keeps lows of 2^19 and above, which set the sign bit, positive.
		return range >>> 12 ;
	}

	public static int getHigh (int range)
	{
		// High is low plus the stored high - low.
		return (range & ((1 << 12) - 1)) + (range >>> 12) ;
	}

	public static int getRunLength (int range)
	{
		return (range & ((1 << 12) - 1)) + 1 ;
	}

	/**
	 * Obtains a range that a tile resides in using binary search
	 * 
	 * @param key tile to be searched for
	 * @return index of the entry in arrRange[] where the tile resides
	 */
	private int floor (int key)
	{
		// If the array is empty or the key lies below the first range, return -1
		if ( arrLength == 0 || key < RangeArray.getLow(arrRange[0]) )
			return -1 ;

		// Search for key
		int lowIndex = 0 ;
		// Needs entries sorted by low. Returns the last entry whose low <= key, so callers still
		// compare key with its high.
		int highIndex = arrLength ;

		// Runs until arrRange[lowIndex] <= key < arrRange[highIndex] or until a lowIndex+1 = highIndex (found range)
		while ( highIndex - lowIndex > 1 )
		{
			int midIndex = lowIndex + ( ( highIndex - lowIndex ) / 2 ) ;
			if ( RangeArray.getLow(arrRange[midIndex]) <= key )
				lowIndex = midIndex ;
			else
				highIndex = midIndex ;
		}

		return lowIndex ;
	}

	/**
	 * Given a tile, find its attribute. MIN_INT if doesn't reside in range
	 * list.
	 * 
	 * @param key tile to look up
	 * @return attribute of the tile
	 */
	public int getAttribute (int key)
	{
		int index = floor(key) ;
		// Integer.MIN_VALUE marks absence, so any other int, 0 included, can be stored as an
		// attribute.
		if ( index == -1 || key > RangeArray.getHigh(arrRange[index]) )
			return Integer.MIN_VALUE ;
		else
			return arrAttr[index] ;
	}

	/**
	 * Determines whether two ranges intersect
	 * @param a first range to check
	 * @param b second range to check
	 * @return true if the two ranges intersect
	 */
	public static boolean intersect (int a, int b)
	{
		// Bounds are inclusive: 1..2 and 2..3 intersect.
		return( RangeArray.getHigh(a) >= RangeArray.getLow(b) && RangeArray.getHigh(b) >= RangeArray.getLow(a) ) ;
	}

	/**
	 * Small manual check of range insertion and attribute lookup.
	 */
	public static void main (String[] args)
	{
		RangeArray ra = new RangeArray() ;
		ra.addRange(1, 2, 2) ;
		ra.addRange(4, 5, 3) ;

		ra.addRange(10, 12, 4) ;

		ra.addRange(7, 8, 5) ;
		ra.addRange(13, 13, 6) ;
		ra.addRange(14, 14, 7) ;

		System.out.println("0  " + ra.getAttribute(0)) ;
		System.out.println(ra.getAttribute(1)) ;
		System.out.println(ra.getAttribute(2)) ;
		System.out.println(ra.getAttribute(3)) ;
		System.out.println(ra.getAttribute(4)) ;
		System.out.println(ra.getAttribute(5)) ;
		System.out.println(ra.getAttribute(6)) ;
		System.out.println(ra.getAttribute(7)) ;
		System.out.println("8  " + ra.getAttribute(8)) ;
		System.out.println(ra.getAttribute(9)) ;
		System.out.println(ra.getAttribute(10)) ;
		System.out.println(ra.getAttribute(11)) ;
		System.out.println(ra.getAttribute(12)) ;
		System.out.println(ra.getAttribute(13)) ;
		System.out.println(ra.getAttribute(14)) ;
		System.out.println(ra.getAttribute(15)) ;
		System.out.println(ra.getAttribute(16)) ;
		System.out.println(ra.getAttribute(17)) ;
		System.out.println(ra.getAttribute(18)) ;
		System.out.println(ra.getAttribute(19)) ;
		System.out.println("-----------") ;
	}

	//-------------------------------------------
	// Getters and Setters
	//-------------------------------------------
	
	public int[] getArrRange ()
	{
		return arrRange ;
	}

	public void setArrRange (int[] arrRange)
	{
		this.arrRange = arrRange ;
	}

	public int getArrLength ()
	{
		return arrLength ;
	}

	/**
	 * Setters change fields independently. arrLength must stay within both array lengths, and
	 * numTiles is not recomputed.
	 */
	public void setArrLength (int arrLength)
	{
		this.arrLength = arrLength ;
	}

	public int[] getArrAttr ()
	{
		return arrAttr ;
	}

	public void setArrAttr (int[] arrAttr)
	{
		this.arrAttr = arrAttr ;
	}

	public int getNumTiles ()
	{
		return numTiles ;
	}

	public void setNumTiles (int numTiles)
	{
		this.numTiles = numTiles ;
	}
}
