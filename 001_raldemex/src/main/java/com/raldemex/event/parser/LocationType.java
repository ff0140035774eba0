/*
 * Holds the four corner coordinates of a location and turns them into text as a parenthesised,
 * comma-separated list of four numbers, written with '.' as the decimal point, no grouping and every
 * digit that Double.toString gives, so Double.parseDouble reads each back exactly in any default locale.
 */
package com.raldemex.event.parser;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Data object for the Location type.
 * 
 */
public class LocationType
{
	private double x1,y1,x2,y2;

	/**
	 * Constructs a Location object with the corners specified.
	 * @param x1 bottom left
	 * @param y1
	 * @param x2 top right
	 * @param y2
	 */
	public LocationType(double x1, double y1, double x2, double y2) {
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
	}

	public LocationType() {
		x1=y1=x2=y2=0.0;
	}


	/**
	 * @return x coordinate of the left/bottom corner
	 */
	public double getX1() {
		return this.x1;
	}
	/**
	 * @return x coordinate of the right/top corner
	 */
	public double getX2() {
		return this.x2;
	}
	/**
	 * @return y coordinate of the left/bottom corner
	 */
	public double getY1() {
		return this.y1;
	}
	/**
	 * @return y coordinate of the right/top corner
	 */
	public double getY2() {
		return this.y2;
	}

	/** 
	 * Returns string representation based on numeric representation used
	 * by MonitorScript locations.
	 */
	@Override
    public String toString() {
		NumberFormat f = NumberFormat.getInstance(Locale.ROOT);
		f.setGroupingUsed(false);
		f.setMaximumFractionDigits(Integer.MAX_VALUE);
		StringBuffer res = new StringBuffer();
		res.append('(');
		// Turning off the always-shown decimal separator makes whole values print without a
		// fractional part, so a location built with the no-argument constructor prints as
		// (0,0,0,0).
		if(f instanceof DecimalFormat) {
			((DecimalFormat)f).setDecimalSeparatorAlwaysShown(false);
		}
		// One FieldPosition is reused for all four calls; each format call appends its number to
		// res, so the separators added in between keep the numbers apart.
		FieldPosition fp = new FieldPosition(0);
		f.format(x1,res,fp);
		res.append(',');
		f.format(y1,res,fp);
		res.append(',');
		f.format(x2,res,fp);
		res.append(',');
		f.format(y2,res,fp);
		res.append(')');
		return res.toString();
	}
}
