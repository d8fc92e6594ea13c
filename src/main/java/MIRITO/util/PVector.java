package MIRITO.util;

/**
 * A 2-D or 3-D vector of doubles: agent positions and the collision maths.
 */
public class PVector
{
	public double x;
	public double y;
	public double z;

	/**
	 * All three parts are 0.
	 */
	public PVector()
	{
	}

	/**
	 * z stays 0, so add and mag act as in 2-D.
	 */
	public PVector(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public PVector(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Angle of the vector in the x-y plane, in radians.
	 */
	public double heading()
	{
		// Ignores z. The result lies in -π..π; for example, (0, 1) gives π/2.
		return Math.atan2(y, x);
	}

	/**
	 * Adds v to this vector in place.
	 */
	public PVector add(PVector v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
		// Returns this, not a copy, so calls can be chained.
		return this;
	}

	/**
	 * New vector v1 - v2.
	 */
	public static PVector sub(PVector v1, PVector v2)
	{
		return new PVector(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
	}

	/**
	 * Length of the vector.
	 */
	public double mag()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}
}
