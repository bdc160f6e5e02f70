package org.op.tools.numbers;

/**
 * Rectangle with double coordinates, e.g. a crop area as fractions (0..1) of the frame
 */
public class Rectangle4d
{
	/**
	 * No range is enforced; values outside 0..1 and negative sizes are kept as given.
	 */
	public double x;
	public double y;
	public double w;
	public double h;

	public Rectangle4d(double x, double y, double w, double h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
