/*
 * Projects 3D points to screen pixels with 16.16 fixed-point 4x4 matrices kept in static state.
 * The first setPerspective overload fills a projection matrix, and the second fills a view matrix
 * from an origin and three axis vectors. multiplyMatrix multiplies view by projection, records a
 * plane from the view's third column and a position, and flattens the product into flatMatrix.
 * projectPoint reads only flatMatrix, so multiplyMatrix must run first. setScreenSize sets the
 * half-extents projectPoint scales by, while loadAnimations separately fills the public animations
 * and durations tables from a resource.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Camera
{
	/**
	 * One entry per record read by loadAnimations, each four rows of three ints, with row 3
	 * already passed through mul with 6553.
	 */
	public static int[][][] animations;
	public static int[] durations;
	private static int[][] tempMatrix = new int[4][4];
	private static int[][] combinedMatrix = new int[4][4];
	/**
	 * Row-major copy of the last view-times-projection product at index row*4+column; it stays all
	 * zeros until multiplyMatrix runs, and projectPoint would then divide by a zero w.
	 */
	private static int[] flatMatrix = new int[16];
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int screenWidth = 360;
	private static int screenHeight = 640;
	private static int halfWidth = screenWidth >> 1;
	private static int halfHeight = screenHeight >> 1;
	private static IntList cameraPlane = new IntList();
	private static IntList planeBuffer = new IntList();
	private static int[] planePosition = new int[3];
	private static int[] planeNormal = new int[3];

	// 16.16 fixed-point multiply
	private static int mul(int a, int b)
	{
		// Differing signs multiply the magnitudes and negate, so results truncate toward zero:
		// mul(-1, 0x8000) gives 0, where a plain shift of -32768 would give -1.
		return ((a ^ b) & 0x80000000) != 0 ? -(int)((long)-a * b >> 16) : (int)((long)a * b >> 16);
	}

	/**
	 * Reads an int count, then per record twelve ints and one duration int, and returns the count.
	 * If the count can't be read, including a missing resource whose null stream throws on read,
	 * it returns 0 and leaves the arrays untouched.
	 */
	public static int loadAnimations(String name)
	{
		int count = 0;
		Class c = Application.instance.getClass();
		InputStream is= c.getResourceAsStream(name);
		DataInputStream dis = new DataInputStream(is);

		try
		{
			count = dis.readInt();
		}
		catch (Exception ex)
		{
			try { dis.close(); } catch (Exception e) {}
			return count;
		}

		try
		{
			animations = new int[count][4][3];
			durations = new int[count];

			for (int x = 0; x < count; ++x)
			{
				for (int y = 0; y < 4; ++y)
				{
					for (int z = 0; z < 3; ++z)
					{
						animations[x][y][z] = dis.readInt();

						if (y == 3)
						{
							// Only the fourth row of each record is rescaled; rows 0 to 2 keep the
							// raw values.
							animations[x][y][z] = mul(animations[x][y][z], 6553);
						}

						if (y == 3 && z == 2)
						{
							int value = animations[x][y][z];

							animations[x][y][z] = value;
						}
					}
				}

				durations[x] = dis.readInt();
			}
		}
		catch (Exception ex)
		{
		}
		// A failure mid-read still returns the full count, leaving the unread slots as zero.
		try { dis.close(); } catch (Exception e) {}

		return count;
	}

	public static void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		offsetX = 0;
		offsetY = 0;
	}

	public static void setPerspective(int[][] matrix, int near, int far, int fov, int aspect)
	{
		// 16.16 cotangent of half the field of view
		int halfFov = mul(fov, 0x8000);
		// The sine ratio is formed in 16.16, and dividing 2^32 by it inverts that ratio back into
		// 16.16.
		int cot = (int)(4294967296L / (int)(((long)FixedMath.sin(halfFov) << 16) / FixedMath.sin(halfFov + 4194304)));
		int scaleY = mul(aspect, cot);
		// near equal to far divides by zero here and throws ArithmeticException.
		int depth = (int)(((long)far << 16) / (near - far));
		matrix[0][0] = cot;
		matrix[0][1] = 0;
		matrix[0][2] = 0;
		matrix[0][3] = 0;
		matrix[1][0] = 0;
		matrix[1][1] = scaleY;
		matrix[1][2] = 0;
		matrix[1][3] = 0;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		matrix[2][2] = depth;
		// With 1.0 at [2][3] and 0 at [3][3], a transformed point's w takes its view-space z,
		// which projectPoint later inverts.
		matrix[2][3] = 65536;
		matrix[3][0] = 0;
		matrix[3][1] = 0;
		matrix[3][2] = -mul(depth, near);
		matrix[3][3] = 0;
	}

	public static void setPerspective(int[][] matrix, int[] origin, int[] axisX, int[] axisY, int[] axisZ)
	{
		int m00 = axisX[0];
		int m10 = axisX[1];
		int m20 = axisX[2];
		int m01 = axisY[0];
		int m11 = axisY[1];
		int m21 = axisY[2];
		int m02 = axisZ[0];
		int m12 = axisZ[1];
		int m22 = axisZ[2];
		// Each translation term is minus the dot product of an axis with the origin, so the origin
		// itself maps to (0, 0, 0); the axes become columns because points are row vectors
		// multiplied from the left.
		int tx = -(mul(axisX[0], origin[0]) + mul(axisX[1], origin[1]) + mul(axisX[2], origin[2]));
		int ty = -(mul(axisY[0], origin[0]) + mul(axisY[1], origin[1]) + mul(axisY[2], origin[2]));
		int tz = -(mul(axisZ[0], origin[0]) + mul(axisZ[1], origin[1]) + mul(axisZ[2], origin[2]));
		matrix[0][0] = m00;
		matrix[1][0] = m10;
		matrix[2][0] = m20;
		matrix[0][1] = m01;
		matrix[1][1] = m11;
		matrix[2][1] = m21;
		matrix[0][2] = m02;
		matrix[1][2] = m12;
		matrix[2][2] = m22;
		matrix[3][0] = tx;
		matrix[3][1] = ty;
		matrix[3][2] = tz;
		matrix[0][3] = 0;
		matrix[1][3] = 0;
		matrix[2][3] = 0;
		matrix[3][3] = 65536;
	}

	public static void multiplyMatrix(int[][] view, int[][] projection, int[] position)
	{
		int[][] tempMat = tempMatrix;

		for (int i = 0; i < 4; ++i)
		{
			// Row i of the product is row i of view times projection, so a point goes through view
			// first, then projection.
			tempMat[i][0] = mul(view[i][0], projection[0][0]) + mul(view[i][1], projection[1][0]) + mul(view[i][2], projection[2][0]) + mul(view[i][3], projection[3][0]);
			tempMat[i][1] = mul(view[i][0], projection[0][1]) + mul(view[i][1], projection[1][1]) + mul(view[i][2], projection[2][1]) + mul(view[i][3], projection[3][1]);
			tempMat[i][2] = mul(view[i][0], projection[0][2]) + mul(view[i][1], projection[1][2]) + mul(view[i][2], projection[2][2]) + mul(view[i][3], projection[3][2]);
			tempMat[i][3] = mul(view[i][0], projection[0][3]) + mul(view[i][1], projection[1][3]) + mul(view[i][2], projection[2][3]) + mul(view[i][3], projection[3][3]);
		}

		IntList plane = cameraPlane;
		IntList tempPlane = planeBuffer;
		int[] normal = planeNormal;
		int[] point = planePosition;
		normal[0] = view[0][2];
		normal[1] = view[1][2];
		normal[2] = view[2][2];
		point[0] = position[0];
		point[1] = position[1];
		point[2] = position[2];
		// Both plane lists end up sharing the planeNormal array, not a copy, so the next call
		// overwrites its contents in place; count holds the dot product of position with that
		// normal.
		tempPlane.data = normal;
		tempPlane.count = mul(point[0], normal[0]) + mul(point[1], normal[1]) + mul(point[2], normal[2]);
		int[][] m = combinedMatrix;
		int[][] mp0 = tempMat;

		for (int x = 0; x < 4; ++x)
		{
			for (int y = 0; y < 4; ++y)
			{
				m[x][y] = mp0[x][y];
			}
		}

		plane.data = tempPlane.data;
		plane.count = tempPlane.count;
		int[] m1 = flatMatrix;
		int[][] m2 = combinedMatrix;

		for (int x = 0; x < 4; ++x)
		{
			for (int y = 0; y < 4; ++y)
			{
				m1[(x << 2) + y] = m2[x][y];
			}
		}
	}

	public static boolean projectPoint(int[] result, int[] point)
	{
		result[0] = mul(point[0], flatMatrix[0]) + mul(point[1], flatMatrix[4]) + mul(point[2], flatMatrix[8]) + flatMatrix[12];
		result[1] = mul(point[0], flatMatrix[1]) + mul(point[1], flatMatrix[5]) + mul(point[2], flatMatrix[9]) + flatMatrix[13];
		result[2] = mul(point[0], flatMatrix[2]) + mul(point[1], flatMatrix[6]) + mul(point[2], flatMatrix[10]) + flatMatrix[14];
		result[3] = mul(point[0], flatMatrix[3]) + mul(point[1], flatMatrix[7]) + mul(point[2], flatMatrix[11]) + flatMatrix[15];
		// Inverts w to 16.16; a point with w of zero throws ArithmeticException.
		int w = (int)(4294967296L / result[3]);
		result[0] = mul(result[0], -w) + 65536;
		// Maps each coordinate v to (1 - v) scaled by the half-extent, still in 16.16: v = 0 with
		// a 360-wide screen gives 65536 * 180, that is pixel 180.0, the centre.
		result[0] = result[0] * halfWidth + offsetX;
		result[1] = mul(result[1], -w) + 65536;
		result[1] = result[1] * halfHeight + offsetY;
		result[2] = mul(result[2], w);
		result[3] = w;

		// Reports whether the depth after division by w is non-negative.
		return result[2] >= 0;
	}
}
