/*
 * Holds a bit set whose size comes from a stream. readFrom reads a bit count, resize allocates
 * enough ints for it while keeping the words already held, and then the words are read in; get
 * tests one bit.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.IOException;

// Set of bits packed into ints, read from a data stream
public final class BitArray
{
  private int size = 0;
  private int[] bits = null;

  
  private void resize(int length)
  {
  	if (size != length)
  	{
  	  size = length;
  	
  	  int ints = 0;
  	  if (size > 0)
  	    ints = ((size - 1) / 32) + 1;
  	  else
  	    bits = null;
  	
  	  if (ints > 0)
  	  {
  	  	int[] temp = new int[ints];
  	  	int shorter = (ints < ((bits != null) ? bits.length : 0)) ? ints : ((bits != null) ? bits.length : 0);
  	  	for (int i = 0; i < shorter; ++ i)
  	  	{
  	  		temp[i] = bits[i];
  	  	}
  	  	bits = temp;  	
  	  }
  	}
  }

  public BitArray()
  {
    resize(0);
  } 
  

  public final void readFrom(DataInputStream dis) throws IOException
  {
    int length = dis.readInt();
    resize(length);
    
    for (int i = 0; bits != null && i < bits.length; ++ i)
    {
      bits[i] = dis.readInt();
    } // for I
  } // readFrom
  
  public final boolean get(int index)
  {
    // Index 37 reads word 1 (37 >> 5) and bit 5 (37 & 31); bits past size but inside the last word
    // can still be read.
    int bitSet = bits[index >> 5];
    int mask = 1 << (index & 0x1F);
    boolean result = ((bitSet & mask) != 0);

    return result;
  } // get
  
  @Override
  public final String toString()
  {
    String result = new String();
    if (bits != null)
    {
      for (int i = bits.length - 1; i >= 0; -- i)
      { 
        result = result.concat(FixedMath.toBinaryString(bits[i]));
        result = result.concat(" "); 
      } // for I
    } // if
    return result;
  } // toString
} // class BitArray
