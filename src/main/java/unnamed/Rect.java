/*
 * Holds a rectangle with short fields and a static routine that normalizes a 16.16 fixed-point 2D
 * vector. normalize picks a branch by squared length and rescales the vector so the value handed
 * to FixedMath.sqrt stays in int range and keeps precision. It then multiplies each component by
 * the reciprocal of the root.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.FixedMath;

public final class Rect {
	public short x;
	public short y;
	public short width;
	public short height;

	public Rect() {
	}

    /**
     * posY is the vertical position; x starts at 0.
     */
    public Rect( int posY, int w, int h ) {
		x = 0;
		y = ( short ) posY;
		// The casts keep only 16 bits, so sizes above 32767 wrap.
		width = ( short ) ( w );
		height = ( short ) ( h );
	}

	// normalizes the 16.16 fixed point vector into result and returns its length
	public static int normalize( int[] result, int[] vector ) {
		// Each square is shifted right by 16 to stay in 16.16, so (3.0, 4.0) gives 25.0, stored as
		// 1638400, which takes the scaled-up branch.
		long lengthSquared = ( ( long ) vector[ 0 ] * vector[ 0 ] >> 16 ) + ( ( long ) vector[ 1 ] * vector[ 1 ] >> 16 );
		int squared = ( int ) lengthSquared;
		int length;
		// 16 in 16.16 is 1/4096, so a vector this short yields the zero vector and length 0.
		if ( lengthSquared <= 16L ) {
			result[ 1 ] = 0;
			result[ 0 ] = 0;
			length = 0;
		} else if ( lengthSquared < 2097152L ) {
			// short vectors are scaled up before taking the root to keep precision
			int[] scaled = { vector[ 0 ] < 0 ? -( -vector[ 0 ] << 5 ) : vector[ 0 ] << 5, vector[ 1 ] < 0 ? -( -vector[ 1 ] << 5 ) : vector[ 1 ] << 5 };
			int root = FixedMath.sqrt( ( int ) ( ( ( long ) scaled[ 0 ] * scaled[ 0 ] >> 16 ) + ( ( long ) scaled[ 1 ] * scaled[ 1 ] >> 16 ) ) );
			// 2^32 divided by a 16.16 root is its reciprocal in 16.16; (3.0, 4.0) is scaled to
			// (96.0, 128.0), giving root 160.0, and 2^32 / (160 * 65536) truncates to 409.
			int inverse = ( int ) ( 4294967296L / root );
			result[ 0 ] = ( ( scaled[ 0 ] ^ inverse ) & 0x8000000 ) != 0 ? -( int ) ( ( long ) -scaled[ 0 ] * inverse >> 16 )
					: ( int ) ( ( long ) scaled[ 0 ] * inverse >> 16 );
			result[ 1 ] = ( ( scaled[ 1 ] ^ inverse ) & 0x8000000 ) != 0 ? -( int ) ( ( long ) -scaled[ 1 ] * inverse >> 16 )
					: ( int ) ( ( long ) scaled[ 1 ] * inverse >> 16 );
			// Undoes the factor 32 applied to each component, giving 5.0 for the example.
			length = root >> 5;
		} else if ( lengthSquared > 2147483647L ) {
			// long vectors are scaled down so the squared length fits into an int
			int[] scaled = { vector[ 0 ] < 0 ? -( -vector[ 0 ] >> 8 ) : vector[ 0 ] >> 8, vector[ 1 ] < 0 ? -( -vector[ 1 ] >> 8 ) : vector[ 1 ] >> 8 };
			int root = FixedMath.sqrt( ( int ) ( ( ( long ) scaled[ 0 ] * scaled[ 0 ] >> 16 ) + ( ( long ) scaled[ 1 ] * scaled[ 1 ] >> 16 ) ) );
			int inverse = ( int ) ( 4294967296L / root );
			result[ 0 ] = ( ( scaled[ 0 ] ^ inverse ) & 0x8000000 ) != 0 ? -( int ) ( ( long ) -scaled[ 0 ] * inverse >> 16 )
					: ( int ) ( ( long ) scaled[ 0 ] * inverse >> 16 );
			result[ 1 ] = ( ( scaled[ 1 ] ^ inverse ) & 0x8000000 ) != 0 ? -( int ) ( ( long ) -scaled[ 1 ] * inverse >> 16 )
					: ( int ) ( ( long ) scaled[ 1 ] * inverse >> 16 );
			// Undoes the division by 256 applied to each component.
			length = root << 8;
		} else {
			length = FixedMath.sqrt( squared );
			int inverse = ( int ) ( 4294967296L / length );
			result[ 0 ] = ( ( vector[ 0 ] ^ inverse ) & 0x8000000 ) != 0 ? -( int ) ( ( long ) -vector[ 0 ] * inverse >> 16 )
					: ( int ) ( ( long ) vector[ 0 ] * inverse >> 16 );
			result[ 1 ] = ( ( vector[ 1 ] ^ inverse ) & 0x8000000 ) != 0 ? -( int ) ( ( long ) -vector[ 1 ] * inverse >> 16 )
					: ( int ) ( ( long ) vector[ 1 ] * inverse >> 16 );
		}
		return length;
	}
}
