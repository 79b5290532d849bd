/*
 * Line geometry on PointF values, with a line held as slope k and intercept b. Double.MAX_VALUE is
 * used as the slope of a vertical line, and then b holds the line's x value instead of a
 * y-intercept. calculateK and calculateB build a line from two points, the two B methods shift it
 * sideways, and calculateIntersection crosses two lines.
 */
package com.elnenia.xd.user.util;

import android.graphics.PointF;

public class MathUtil {

	public static double calculateK(PointF point1, PointF point2) {
		return (point1.x == point2.x) ? Double.MAX_VALUE : ((point2.y - point1.y) / (point2.x - point1.x));
	}

	public static double calculateB(PointF point1, PointF point2) {
		double k = calculateK(point1, point2);
		return (k == Double.MAX_VALUE) ? point2.x : (point2.y - k * point2.x);
	}

	public static void calculateIntersection(double mk1, double mb1, double mk2, double mb2, PointF result) {
		final double verticalK = Double.MAX_VALUE;

		// Parallel or identical lines have no single crossing, so result is left unchanged.
		if (mk1 == mk2) {
			return;
		}

		if (mk1 == verticalK) {
			result.x = (float) mb1;
			result.y = (float) (mk2 * result.x + mb2);
			return;
		} else if (mk2 == verticalK) {
			result.x = (float) mb2;
			result.y = (float) (mk1 * result.x + mb1);
			return;
		}

		result.x = (float) ((mb2 - mb1) / (mk1 - mk2));
		result.y = (float) (mk1 * result.x + mb1);
	}

	public static double calculateLowerBwithDistanceAndAnotherB(double distance, double b, double k) {
		final double verticalK = Double.MAX_VALUE;

		if (verticalK == k) {
			return (b + distance);
		}

		// A perpendicular offset of distance moves the intercept by distance·sqrt(1+k²), e.g. k =
		// 1 and distance 2 give b − 2.83.
		return (b - distance * Math.sqrt(1 + Math.pow(k, 2)));
	}

	public static double calculateUperBwithDistanceAndAnotherB(double distance, double b, double k) {
		final double verticalK = Double.MAX_VALUE;

		if (verticalK == k) {
			return (b - distance);
		}

		return (b + distance * Math.sqrt(1 + Math.pow(k, 2)));
	}

	public static float calculatePointsDistant(PointF point1, PointF point2) {
		// sqrt(pow( (point1.x - point2.x),2 ) + pow((point1.y - point2.y),2 ))
		return (float) Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
	}
}
