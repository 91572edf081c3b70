package com.fw.gps.util;

import com.fw.gps.szxlw.R;

/**
 * Map icon and heading name for a device: course is in degrees clockwise from north, status is
 * 0 not enabled, 1 moving, 2 still, 3 offline, 4 in arrears.
 */
public class CaseData {

	/**
	 * All four arrays run N, NE, E, SE, S, SW, W, NW, the order direction() counts in; keep them
	 * in step.
	 */
	private static final int[] movingIcons = { R.drawable.arrow_moving_n, R.drawable.arrow_moving_ne,
			R.drawable.arrow_moving_e, R.drawable.arrow_moving_se, R.drawable.arrow_moving_s,
			R.drawable.arrow_moving_sw, R.drawable.arrow_moving_w, R.drawable.arrow_moving_nw };

	private static final int[] stillIcons = { R.drawable.arrow_still_n, R.drawable.arrow_still_ne,
			R.drawable.arrow_still_e, R.drawable.arrow_still_se, R.drawable.arrow_still_s,
			R.drawable.arrow_still_sw, R.drawable.arrow_still_w, R.drawable.arrow_still_nw };

	private static final int[] offIcons = { R.drawable.arrow_off_n, R.drawable.arrow_off_ne,
			R.drawable.arrow_off_e, R.drawable.arrow_off_se, R.drawable.arrow_off_s,
			R.drawable.arrow_off_sw, R.drawable.arrow_off_w, R.drawable.arrow_off_nw };

	private static final int[] courses = { R.string.course_north, R.string.course_northeast,
			R.string.course_east, R.string.course_southeast, R.string.course_south,
			R.string.course_southwest, R.string.course_west, R.string.course_northwest };

	/**
	 * One of eight 45-degree sectors, 0 = north (337.5 to 22.5), counting clockwise.
	 */
	private static int direction(int course) {
		// Example: 30 gives 0.67, rounded to 1 (NE); 350 gives 7.78, rounded to 8, % 8 gives 0
		// (N). course must not be negative: -30 gives -1.
		return Math.round(course / 45f) % 8;
	}

	/**
	 * An arrow along the heading: green when moving, blue when still, grey otherwise.
	 */
	public static int returnIconInt(int course, int status) {
		// Statuses 0, 3, 4 and any other value all take the grey arrow.
		if (status == 1) {
			return movingIcons[direction(course)];
		} else if (status == 2) {
			return stillIcons[direction(course)];
		}
		return offIcons[direction(course)];
	}

	public static int returnCourse(int course) {
		return courses[direction(course)];
	}
}
