package com.ralberia.layer.datatypes;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Sorted list of value ranges (e.g. tile indices), each packed into a single
 * long together with its attribute.<br>
 * <ul>
 * <li>Retrieve attribute (integer) of a given value (e.g. tile index)</li>
 * </ul>
 */
@SuppressWarnings("unused")
public class HylosRangeArray implements Serializable
{
	/**
	 * Changing the packed layout changes what serialized long values decode to, so this id has to
	 * change with it.
	 */
	private static final long serialVersionUID = 4L ;

	// Maximum values of the packed fields (11 + 25 + 28 bits = 64)
	private static final long MAX_RANGE = 2047 ;
	/**
	 * MAX_RANGE is the largest stored high - low, so one entry covers at most 2048 values. MAX_LOW
	 * is 2^25 - 1, the largest low that fits bits 0-24.
	 */
	private static final long MAX_LOW = 33554431 ;
	/**
	 * 2^28 - 1 fills the attribute field up to bit 63, so large attributes set the sign bit of the
	 * packed long.
	 */
	private static final long MAX_ATTR = 268435455 ;
	/**
	 * Cap on the capacity growArrays allocates, counted in entries, not tiles.
	 */
	private static final int MAX_ARRLENGTH = 26000000 ;

	// Minimal attribute value to store
	private static final int MIN_ATTR_NUM = 0 ;

	/** List of ranges */
	private long[] arrRange ;

	/** Current length of list of ranges */
	private int arrLength ;

	/** Tracks the number of records in the array (updated whenever tiles added/removed) */ 
	private int numRecords ;

	public HylosRangeArray ()
	{
		// Starts with room for 4 entries, and growth doubles from there: 4, 8, 16 and so on.
		this.arrRange = new long[4] ;
		this.arrLength = 0 ;
		this.numRecords = 0 ;
	}

	public HylosRangeArray (int initialCapacity)
	{
		// arrLength and numRecords keep their default 0 here.
		this.arrRange = new long[initialCapacity] ;
	}

	/**
	 * Removes tiles from RangeArray
	 * @param tile tiles to be removed
	 */
	public void removeTile (int tile)
	{
		// Find position of tile in range array, using binary search
		int floor = floor(tile) ;

		// If the tile doesn't exist, return
		if ( floor < 0 || tile > getHigh(this.arrRange[floor]) )
			return ;

		// Reads the bounds of the range at floor
		int low = getLow(this.arrRange[floor]) ;
		// Reaching here means floor found an entry and tile <= its high. Each case below keeps
		// numRecords equal to the sum of run lengths.
		int high = getHigh(this.arrRange[floor]) ;

		// See if the range to remove from corresponds to a unit step
		// In this case, upon removal, we filled the void,
		// so shift all following range entries up by 1 as well
		if ( getRunLength(this.arrRange[floor]) == 1 )
		{
			// Shifts left over the removed entry. The slot just past the new arrLength keeps a
			// stale copy that is never read.
			for ( int i = floor ; i < this.arrLength - 1 ; i ++ )
			{
				this.arrRange[i] = this.arrRange[i + 1] ;
			}
			this.arrLength -- ;
			this.numRecords -- ;
		}
		else
		{
			// Not a unit step, but still may need to rearrange entries
			
			// Check against edge cases of entry; if the entry needs to be split apart,
			// remove it and reinsert both halves
			if ( low < tile && high > tile )
			{
				// Case where need to split entry apart (e.g. 2 <= x <= 5, remove 3)
				// Low half of new entries
				long r1 = HylosRangeArray.encode(low, tile - low - 1, this.getAttr(this.arrRange[floor])) ;

				// High half of new entries
				long r2 = HylosRangeArray.encode(tile + 1, high - tile - 1, this.getAttr(this.arrRange[floor])) ;

				// Remove entry, shifting all others up
				for ( int i = floor ; i < this.arrLength - 1 ; i ++ )
				{
					this.arrRange[i] = this.arrRange[i + 1] ;
				}
				this.arrLength -- ;
				// Worked: for 2..5 with 3 removed, this subtracts 4, then the halves 2..2 and 4..5
				// add back 1 and 2 through add, a net change of -1.
				this.numRecords -= high - low + 1 ;
				
				// Add the two reinserted entries
				this.addRange(HylosRangeArray.getLow(r1), HylosRangeArray.getHigh(r1), HylosRangeArray.getAttr(r1)) ;
				// The old entry is removed before reinsertion, so floor places each half among
				// entries that no longer include the split range.
				this.addRange(HylosRangeArray.getLow(r2), HylosRangeArray.getHigh(r2), HylosRangeArray.getAttr(r2)) ;
			}
			else if ( low == tile )
			{
				// Entry start is equal to value to remove: increment low by 1 and rewrite the entry at arrRange[floor]
				arrRange[floor] = HylosRangeArray.encode(low + 1, high - low - 1, getAttr(arrRange[floor])) ;
				// The stored length is high - low - 1 from the new low, so high stays put: 2..5
				// becomes 3..5.
				this.numRecords -- ;
			}
			else if ( high == tile )
			{
				// Entry end is equal to value to remove: decrement high by 1 and rewrite the entry at arrRange[floor]
				arrRange[floor] = HylosRangeArray.encode(low, high - low - 1, getAttr(arrRange[floor])) ;
				// Low is unchanged and the stored length is one shorter, so high drops by one:
				// 2..5 becomes 2..4.
				this.numRecords -- ;
			}
		}
	}
	
	/**
	 * Adds a tile to the RangeArray. If the neighboring tile has the same attribute then add it to that entry. Else, add it as a new entry
	 * 
	 * @param tile tile to be added
	 * @param attr attribute of the tile to be added
	 */
	public void addTile (int tile, int attr)
	{
		// Current attribute of the tile (0 if absent)
		int result = getAttribute(tile) ;
		// In case tile doesn't exist, add to range array
		if ( result == MIN_ATTR_NUM )
		{
			// getAttribute returns 0 both for a missing tile and for one stored with attribute 0,
			// so both come here. A tile that already has attr is left alone.
			this.addRange(tile, tile, attr) ;
		}
		// In case tile exists, but with different attribute, update array
		else if ( result > MIN_ATTR_NUM && result != attr )
		{
			// First find if its above an existing tile with the same attribute.
			// If yes, add to the top.
			int floor = floor(tile) ;
			if ( floor != -1 && HylosRangeArray.getHigh(this.arrRange[floor]) + 1 == tile && HylosRangeArray.getAttr(this.arrRange[floor]) == attr )
			{
				this.arrRange[floor] = HylosRangeArray.encode(HylosRangeArray.getLow(this.arrRange[floor]), tile - HylosRangeArray.getLow(this.arrRange[floor]), attr) ;
			}
			// If not, just remove old attribute and add the new one
			else
			{
				// Removing first means no entry still covers tile when the single-tile range is
				// inserted, so later lookups see attr.
				this.removeTile(tile) ;
				this.addRange(tile, tile, attr) ;
			}
		}
	}

	/**
	 * Add a range with an attribute to the RangeArray
	 * @param low the low of the range
	 * @param high the high of the range
	 * @param attribute the attribute for each tile in this range
	 */
	public boolean addRange (int low, int high, int attribute)
	{
		//Split the range value when the range is larger than the boundary.  Use recurrence
		while ( (high - low) > MAX_RANGE )
		{
			// Worked: 0..5000 becomes 0..2047, 2048..4095 and 4096..5000. The recursive call never
			// loops because its span equals MAX_RANGE.
			addRange(low, low + (int) MAX_RANGE, attribute) ;
			low += MAX_RANGE + 1 ;
		}

		// If it is the first range value to be added, or it is not overlapping anything in the entry, simply add the triplet as new entry (append to the end)
		if ( arrLength == 0 || HylosRangeArray.getHigh(arrRange[arrLength - 1]) < low )
		{
			add(low, high, attribute) ;
		}
		// Else, insert at proper place, shifting the following entries
		else
		{
			// floor(low) + 1 lands just after the last entry whose low <= low, or at 0 when low
			// precedes all. Ranges are neither merged nor checked for overlap.
			add(low, high, attribute, floor(low) + 1) ;
		}

		return true ;
	}

	/**
	 * Inserts at insertIndex and shifts later entries right by one. numRecords grows by the new
	 * run length.
	 */
	private void add (int low, int high, int attr, int insertIndex)
	{
		if ( insertIndex < 0 )
			insertIndex = 0 ;
		// Grows before shifting so that slot arrLength exists for the last moved entry.
		if ( arrLength >= arrRange.length )
		{
			growArrays() ;
		}

		// Make space at point of inserting place
		for ( int i = arrLength - 1 ; i >= insertIndex ; i -- )
		{
			arrRange[i + 1] = arrRange[i] ;
		}
		// Enter new range & attr data
		long range = HylosRangeArray.encode(low, high - low, attr) ;
		arrRange[insertIndex] = range ;
		arrLength ++ ;
		numRecords += HylosRangeArray.getRunLength(range) ;
	}

	/**
	 * Append variant. Order by low holds only if low exceeds the last entry's high, as addRange
	 * checks.
	 */
	private void add (int low, int high, int attr)
	{
		// Simplest case; append to the end
		if ( arrLength >= arrRange.length )
		{
			growArrays() ;
		}

		long range = HylosRangeArray.encode(low, high - low, attr) ;
		arrRange[arrLength ++] = range ;
		numRecords += HylosRangeArray.getRunLength(range) ;
	}

	/** Increases size of array when arrays have been filled. */
	private void growArrays ()
	{
		// Doubles capacity, clipped to MAX_ARRLENGTH. Only the first arrLength slots are copied.
		int newLength = ( arrRange.length ) * 2 ;
		if ( newLength > MAX_ARRLENGTH )
			newLength = MAX_ARRLENGTH ;
		long[] newArrRange = new long[newLength] ;
		System.arraycopy(arrRange, 0, newArrRange, 0, arrLength) ;
		// Replaces the array, so a reference taken earlier from getArrRange no longer sees later
		// changes.
		arrRange = newArrRange ;
	}

	/** Shrinks the array to the current number of ranges. */
	public void trimArrays ()
	{
		// After trimming, capacity equals arrLength, so the next add grows again.
		if ( arrLength == arrRange.length )
			return ;
		int newLength = ( arrLength ) ;
		if ( newLength > MAX_ARRLENGTH )
			newLength = MAX_ARRLENGTH ;

		long[] newArrRange = new long[newLength] ;
		System.arraycopy(arrRange, 0, newArrRange, 0, arrLength) ;
		arrRange = newArrRange ;
	}

	/**
	 * Encode bit format (64 bits)
	 * <pre>{@code 
	 * low          -> 25 bits, bits 0-24 
	 * range_length -> 11 bits (2047), bits 25-35 
	 * attribute    -> 28 bits (268435455), bits 36-63 
	 * }</pre>
	 */
	public static long encode (int low, int runLength, int attr)
	{
		// Worked: encode(10, 2, 3) decodes to 10..12, run length 3, attribute 3. Needs 0 <= low <=
		// MAX_LOW and runLength <= MAX_RANGE. A negative low would sign-extend over the upper
		// fields when ORed in.
		long range = ((long) attr << 11L) | runLength ;
		// 9+8+8 = 25 puts the run length at bit 25 and the attribute at bit 36.
		range <<= (9+8+8) ;
		range |= low ;
		return range ;
	}

	public static int getLow (long range)
	{
		return (int) (range & ((1 << 8+8+9) - 1)) ;
	}

	public static int getHigh (long range)
	{
		// High is low plus the stored high - low, so no separate high field exists.
		return (int) ((range & (1 << 8+8+9) - 1) + ((range >>> 8+8+9) & (1 << 11) - 1)) ;
	}

	public static int getAttr (long range)
	{
		// The unsigned shift keeps an attribute whose top bit sits at bit 63 from turning
		// negative.
		return (int) ((range >>> 8+8+9+11) & ((1 << 28) - 1)) ;
	}

	public static int getRunLength (long range)
	{
		// The stored field is high - low, so a stored 0 means one tile.
		return (int) (((range >>> 8+8+9) & ((1 << 11) - 1)) + 1) ;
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
		if ( arrLength == 0 || key < HylosRangeArray.getLow(arrRange[0]) )
			return -1 ;

		// Search for key
		int lowIndex = 0 ;
		// Needs entries sorted by low. Returns the last entry whose low <= key, which may end
		// before key, so callers compare key with its high. Worked: lows 1, 4, 7, 10 with key 8
		// give index 2.
		int highIndex = arrLength ;

		// Runs until arrRange[lowIndex] <= key < arrRange[highIndex] or until a lowIndex+1 = highIndex (found range)
		while ( highIndex - lowIndex > 1 )
		{
			// highIndex starts one past the end, so midIndex is always a valid index.
			int midIndex = lowIndex + ( ( highIndex - lowIndex ) / 2 ) ;
			if ( HylosRangeArray.getLow(arrRange[midIndex]) <= key )
				lowIndex = midIndex ;
			else
				highIndex = midIndex ;
		}

		return lowIndex ;
	}

	/**
	 * Given a tile, find its attribute. Zero if doesn't reside in range list.
	 * 
	 * @param key Key to check
	 * @return attribute of the tile
	 */
	public int getAttribute (int key)
	{
		int index = floor(key) ;
		// Attribute 0 cannot be told apart from a missing tile.
		if ( index == -1 || key > HylosRangeArray.getHigh(arrRange[index]) )
			return MIN_ATTR_NUM ;
		else
			return HylosRangeArray.getAttr(arrRange[index]) ;
	}

	/**
	 * Determines whether two ranges intersect
	 * @param a first range to check
	 * @param b second range to check
	 * @return true if the two ranges intersect
	 */
	public static boolean intersect (long a, long b)
	{
		// Bounds are inclusive: 1..2 and 2..3 intersect, while 1..2 and 3..4 do not.
		return( HylosRangeArray.getHigh(a) >= HylosRangeArray.getLow(b) && HylosRangeArray.getHigh(b) >= HylosRangeArray.getLow(a) ) ;
	}

	/**
	 * Small manual check of range insertion and attribute lookup.
	 */
	public static void main (String[] args)
	{
		HylosRangeArray ra = new HylosRangeArray() ;
		ra.addRange(1, 2, 2) ;
		ra.addRange(4, 5, 3) ;

		// MAX_ATTR sets the top bit of the packed long, which exercises the unsigned shift in
		// getAttr.
		ra.addRange(10, 12, (int) MAX_ATTR) ;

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
		// Prints 11, the run lengths 2+2+3+2+1+1.
		System.out.println( ra.getNumRecords() ) ;
	}

	//-------------------------------------------
	// Getters and Setters
	//-------------------------------------------
	
	public long[] getArrRange ()
	{
		return arrRange ;
	}

	public void setArrRange (long[] arrRange)
	{
		this.arrRange = arrRange ;
	}

	public int getArrLength ()
	{
		return arrLength ;
	}

	public void setArrLength (int arrLength)
	{
		// Setters change fields independently. arrLength must stay within arrRange.length with
		// entries sorted by low, and numRecords is not recomputed.
		this.arrLength = arrLength ;
	}
	
	public int getNumRecords()
	{
		return this.numRecords ;
	}
	
	public void setNumRecords( int numRecords )
	{
		this.numRecords = numRecords ;
	}
	
	/**
	 * Iterates through main list and counts the number of distinct tiles.
	 * 
	 * @return number of tiles 
	 */
	public int getNumTiles()
	{
		// Cost grows with the total tiles covered, not the number of entries.
		HashSet<Integer> suffixes = new HashSet<Integer>() ;
		for ( int i = 0; i < this.arrLength ; i++ )
		{
			for ( int j = getLow(arrRange[i]) ; j <= getHigh(arrRange[i] ) ; j++ )
			{
				// Indices above 999999 are mapped to a shared tile id
			 	if ( j > 999999 )
					suffixes.add( (j - 1000000) / 26 ) ;
				else
					suffixes.add(j) ;
			}
		}
		return suffixes.size() ;
	}
}
