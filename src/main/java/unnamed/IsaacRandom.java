/*
 * Produces pseudo-random ints in batches of 256. mix scrambles a set of equal starting words into
 * the 256-word state, optionally folding in seed words that seed leaves in output, then calls
 * generate, which rewrites state and fills output. next hands out output from the highest entry
 * down and makes a new batch when the current one runs out. mixA, carry and counter persist across
 * batches and are not reset by seed.
 */
package unnamed;

public final class IsaacRandom
{
  private int index;
  private int mixA;
  private int carry;
  private int counter;
  private int[] state = new int[256];
  private int[] output = new int[256];
  
  public IsaacRandom()
  {
    mix(false);
  } // Constructor
  
  
  /**
   * With bs true, the 256 words already in output act as the seed; with false, state comes from
   * the constants alone, so every unseeded instance gives the same sequence.
   */
  private void mix(boolean bs)
  {
    // All eight words start equal; the four rounds below make them differ before any of them is
    // stored in state.
    int a = 0x9E3779B9;
    int b = 0x9E3779B9;
    int c = 0x9E3779B9;
    int d = 0x9E3779B9;
    int e = 0x9E3779B9;
    int f = 0x9E3779B9;
    int g = 0x9E3779B9;
    int h = 0x9E3779B9;

    // scramble it
    for (int i = 0; i < 4; ++ i)
    {
      a ^= b << 11; 
      d += a; 
      b += c; 
      b ^= c >>> 2; 
      e += b; 
      c += d; 
      c ^= d << 8; 
      f += c; 
      d += e; 
      d ^= e >>> 16; 
      g += d; 
      e += f; 
      e ^= f << 10; 
      h += e; 
      f += g; 
      f ^= g >>> 4; 
      a += f; 
      g += h; 
      g ^= h << 8; 
      b += g; 
      h += a; 
      h ^= a >>> 9; 
      c += h; 
      a += b; 
    } // for I
    
    
    for (int i = 0; i < 256; i += 8)
    {
      if (bs)
      {
        // Seed words are added eight at a time, and each block is mixed before it fills the
        // matching eight state slots.
        a += output[i]; 
        b += output[i + 1]; 
        c += output[i + 2]; 
        d += output[i + 3]; 
        e += output[i + 4]; 
        f += output[i + 5]; 
        g += output[i + 6]; 
        h += output[i + 7]; 
      } // if (bs)

      a ^= b << 11; 
      d += a; 
      b += c; 
      b ^= c >>> 2; 
      e += b; 
      c += d; 
      c ^= d << 8; 
      f += c; 
      d += e; 
      d ^= e >>> 16; 
      g += d; 
      e += f; 
      e ^= f << 10; 
      h += e; 
      f += g; 
      f ^= g >>> 4; 
      a += f; 
      g += h; 
      g ^= h << 8; 
      b += g; 
      h += a; 
      h ^= a >>> 9; 
      c += h; 
      a += b; 

      state[i] = a; 
      state[i + 1] = b; 
      state[i + 2] = c; 
      state[i + 3] = d; 
      state[i + 4] = e; 
      state[i + 5] = f; 
      state[i + 6] = g; 
      state[i + 7] = h; 

    } // for I
    
    if (bs)
    {
      // do a second pass to make all of the seed affect all of the state
      for (int i = 0; i < 256; i += 8)
      {
        a += state[i]; 
        b += state[i + 1]; 
        c += state[i + 2]; 
        d += state[i + 3]; 
        e += state[i + 4]; 
        f += state[i + 5]; 
        g += state[i + 6]; 
        h += state[i + 7]; 

        a ^= b << 11; 
        d += a; 
        b += c; 
        b ^= c >>> 2; 
        e += b; 
        c += d; 
        c ^= d << 8; 
        f += c; 
        d += e; 
        d ^= e >>> 16; 
        g += d; 
        e += f; 
        e ^= f << 10; 
        h += e; 
        f += g; 
        f ^= g >>> 4; 
        a += f; 
        g += h; 
        g ^= h << 8; 
        b += g; 
        h += a; 
        h ^= a >>> 9; 
        c += h; 
        a += b; 

        state[i] = a; 
        state[i + 1] = b; 
        state[i + 2] = c; 
        state[i + 3] = d; 
        state[i + 4] = e; 
        state[i + 5] = f; 
        state[i + 6] = g; 
        state[i + 7] = h; 
      } // for I
    } // if (bs)
    // Filling output here, with index at 256, means the first next() returns output[255] without
    // generating again.
    generate();
    index = 256;
  } // mix
  
  
  private void generate()
  {
    int a;
    int b;

    ++ counter;
    carry += counter;

    // The first loop pairs j in 0..127 with i in 128..255, and the second pairs j in 128..255 with
    // i in 0..127, so each word is mixed with a word from the other half.
    int i = 128;
    int j;
    for (j = 0; j < 128; )
    {
      a = state[j];
      // The shift on mixA cycles through left 13, unsigned right 6, left 2 and unsigned right 16
      // over each group of four words.
      mixA ^= (mixA << 13); 
      mixA += state[i ++]; 
      // (a & 1020) >> 2 keeps bits 2 to 9 of a, giving an index from 0 to 255 (a = 0x3FC gives
      // 255). The carry line takes bits 10 to 17 the same way.
      output[j] = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(state[j] >> 8 & 1020) >> 2]);
      output[j ++] = carry;

      a = state[j];
      mixA ^= (mixA >>> 6); 
      mixA += state[i ++]; 
      output[j] = b = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(b >> 8 & 1020) >> 2]);
      output[j ++] = carry; 

      a = state[j];
      mixA ^= (mixA << 2); 
      mixA += state[i ++]; 
      output[j] = b = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(b >> 8 & 1020) >> 2]);
      output[j ++] = carry; 

      a = state[j];
      mixA ^= (mixA >>> 16); 
      mixA += state[i ++]; 
      output[j] = b = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(b >> 8 & 1020) >> 2]);
      output[j ++] = carry; 
    } // for (int j = 0; j < 128; )

    for (i = 0; i < 128; )
    {
      a = state[j];
      mixA ^= (mixA << 13); 
      mixA += state[i ++]; 
      output[j] = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(state[j] >> 8 & 1020) >> 2]);
      output[j ++] = carry; 

      a = state[j];
      mixA ^= (mixA >>> 6); 
      mixA += state[i ++]; 
      output[j] = b = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(b >> 8 & 1020) >> 2]);
      output[j ++] = carry; 

      a = state[j];
      mixA ^= (mixA << 2); 
      mixA += state[i ++]; 
      output[j] = b = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(b >> 8 & 1020) >> 2]);
      output[j ++] = carry; 

      a = state[j];
      mixA ^= (mixA >>> 16); 
      mixA += state[i ++]; 
      output[j] = b = state[j] = (int)(state[(a & 1020) >> 2] + mixA + carry);
      carry = (int)(a + state[(b >> 8 & 1020) >> 2]);
      output[j ++] = carry;
    } // for (i = 0; i < 128; )
  } // generate
  
  
  public final int next()
  {
    // Post-decrement: when index is 0 the test passes, a new batch is made and output[255] is
    // returned, so values are used from the top index down.
    if (index -- == 0)
    { 
      generate();
      index = 255;
    } // if
    return output[index];
  } // next
  
  
  public final void seed(int seed)
  {
    for (int i = 0; i < 256; ++ i)
    { 
      // Each seed word is seed * i xor seed, so output[0] equals seed; mix(true) then takes these
      // words in.
      output[i] = seed * i ^ seed;
    } // for I
    mix(true);
  } // seed
} // class IsaacRandom
