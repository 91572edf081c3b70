/*
 * Draws a month as a grid of 42 day cells under a weekday row, all built once in the constructor.
 * fillCells refills them whenever the month, the max day or a day background changes. Each cell's
 * day is kept as a "yyyy-MM-dd" string in cellDates; because those strings sort like dates, the
 * max-day test is a plain string comparison. A tap goes through onCellClick to the click listener.
 * showCalendar, which the month steps and toNow use, tells the date listener after refilling.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.szxlw.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A month grid: a row of weekdays from Sunday, then six weeks, with the days of the neighbouring
 * months in grey. Months run 1..12. A day after the max day is shown lighter and is not
 * selectable: tapping it calls onCalendarNorClick.
 */
public class KCalendar extends LinearLayout {

	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);

		void onCalendarNorClick();
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	private static final int[] weekdays = { R.string.sunday, R.string.monday, R.string.thesday,
			R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };

	/**
	 * Zero-padded fields make string order match date order, which isAfterMaxDay relies on.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Six weeks fit every month: at most six leading days plus 31 days makes 37 cells.
	 */
	private TextView[][] cells = new TextView[6][7];
	private String[][] cellDates = new String[6][7];
	private int calendarYear, calendarMonth;
	/**
	 * null until setMaxDay is called, meaning no day is blocked.
	 */
	private String maxDay;
	/**
	 * Maps a date string to a drawable resource, kept across month changes.
	 */
	private HashMap<String, Integer> dayBgColors = new HashMap<String, Integer>();
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(context);
		for (int col = 0; col < 7; col++) {
			TextView textView = new TextView(context);
			textView.setText(weekdays[col]);
			textView.setGravity(Gravity.CENTER);
			header.addView(textView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(header);
		for (int row = 0; row < 6; row++) {
			LinearLayout week = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				// Per-cell copies that the click listener captures.
				final int cellRow = row, cellCol = col;
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 12, 0, 12);
				cell.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onCellClick(cellRow, cellCol);
					}
				});
				cells[row][col] = cell;
				week.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(week);
		}
		// No listener is set yet, so this first showCalendar notifies no one.
		toNow();
	}

	private void onCellClick(int row, int col) {
		if (onCalendarClickListener == null) {
			return;
		}
		// A grey day of a neighbour month is still clickable and passes its own date.
		if (isAfterMaxDay(cellDates[row][col])) {
			onCalendarClickListener.onCalendarNorClick();
		} else {
			onCalendarClickListener.onCalendarClick(row, col, cellDates[row][col]);
		}
	}

	private boolean isAfterMaxDay(String date) {
		return maxDay != null && date.compareTo(maxDay) > 0;
	}

	/**
	 * Fills the grid of the shown month: numbers, colours and the backgrounds set per date.
	 */
	private void fillCells() {
		Calendar calendar = Calendar.getInstance();
		// clear drops the current date and time, so only the fields set next count.
		calendar.clear();
		calendar.set(calendarYear, calendarMonth - 1, 1);
		// Steps back to the Sunday on or before the 1st. If the 1st is a Wednesday, DAY_OF_WEEK is
		// 4 and 1 - 4 = -3 days; if it is a Sunday, the step is 0.
		calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				String date = format.format(calendar.getTime());
				TextView cell = cells[row][col];
				cellDates[row][col] = date;
				cell.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
				// The max-day test comes first, so a blocked day is light grey even in a neighbour
				// month.
				if (isAfterMaxDay(date)) {
					cell.setTextColor(Color.LTGRAY);
				} else if (calendar.get(Calendar.MONTH) != calendarMonth - 1) {
					cell.setTextColor(Color.GRAY);
				} else {
					cell.setTextColor(Color.BLACK);
				}
				Integer drawable = dayBgColors.get(date);
				// 0 clears any background the cell had for its previous date.
				cell.setBackgroundResource(drawable == null ? 0 : drawable);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	public void setMaxDay(Date date) {
		maxDay = format.format(date);
		fillCells();
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	/**
	 * 1..12.
	 */
	public int getCalendarMonth() {
		return calendarMonth;
	}

	/**
	 * month must be 1..12 and is not checked.
	 */
	public void showCalendar(int year, int month) {
		calendarYear = year;
		calendarMonth = month;
		fillCells();
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(year, month);
		}
	}

	/**
	 * date is "yyyy-MM-dd"; the background stays with that date when the month changes.
	 */
	public void setCalendarDayBgColor(String date, int drawable) {
		// A second call for the same date replaces its drawable.
		dayBgColors.put(date, drawable);
		fillCells();
	}

	public void removeAllBgColor() {
		dayBgColors.clear();
		fillCells();
	}

	public void lastMonth() {
		// January steps back to December of the year before; nextMonth mirrors this at December.
		if (calendarMonth == 1) {
			showCalendar(calendarYear - 1, 12);
		} else {
			showCalendar(calendarYear, calendarMonth - 1);
		}
	}

	public void nextMonth() {
		if (calendarMonth == 12) {
			showCalendar(calendarYear + 1, 1);
		} else {
			showCalendar(calendarYear, calendarMonth + 1);
		}
	}

	public void toNow() {
		Calendar now = Calendar.getInstance();
		// Calendar months are 0-based, hence the +1.
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	public void setOnCalendarClickListener(OnCalendarClickListener onCalendarClickListener) {
		this.onCalendarClickListener = onCalendarClickListener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener onCalendarDateChangedListener) {
		this.onCalendarDateChangedListener = onCalendarDateChangedListener;
	}
}
