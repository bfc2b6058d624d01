/*
 * Stacks three rows: a header the constructor builds, short weekday names from Sunday to Saturday,
 * and a seven-column grid that buildMonth clears and refills. mYear, mMonth and mDay hold the
 * shown month and the selected day, and the mark and event fields hold the decorations. Each
 * change to any of them ends in buildMonth, so the grid always matches them. The header arrows go
 * through moveMonth, which fires both listeners. A day tap fires only the day listener, and
 * setDaysEventDrawable and setDayMark fire neither.
 */
package bridavex.swiftconnection.widget.Calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import bridavex.swiftconnection.R;

/**
 * A month calendar: a title with the previous/next month buttons, then the days in weeks. Tapping
 * a day selects it; the shown month and the selected day each have a listener. Days given to
 * setDaysEventDrawable are drawn with the event background (activated state), the day given to
 * setDayMark in bold. Month() counts from 0, like java.util.Calendar.
 */
public class CalendarView extends LinearLayout
{
	public interface OnMonthChangedListener
	{
		void onMonthChanged(CalendarView view);
	}

	public interface OnSelectedDayChangedListener
	{
		void onSelectedDayChanged(CalendarView view);
	}

	/**
	 * Shown year and 0-based month, plus the selected day; the constructor starts all three at
	 * today.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * -1 equals no shown year, so no day is bold until setDayMark is called.
	 */
	private int mMarkYear = -1;
	private int mMarkMonth;
	private int mMarkDay;
	/**
	 * Empty means no day is activated. setDaysEventDrawable replaces this array and moveMonth
	 * empties it.
	 */
	private Integer[] mEventDays = new Integer[0];

	private TextView mTitle;
	private GridLayout mDays;
	private OnMonthChangedListener mMonthListener;
	private OnSelectedDayChangedListener mDayListener;

	public CalendarView(Context context)
	{
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);

		Calendar today = Calendar.getInstance();
		mYear = today.get(Calendar.YEAR);
		mMonth = today.get(Calendar.MONTH);
		mDay = today.get(Calendar.DAY_OF_MONTH);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		TextView prev = headerButton(context, "<");
		prev.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				moveMonth(-1);
			}
		});
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		TextView next = headerButton(context, ">");
		next.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				moveMonth(1);
			}
		});
		header.addView(prev);
		header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(next);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout weekdays = new LinearLayout(context);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		// SUNDAY is 1 and SATURDAY is 7, matching getShortWeekdays' indexes; index 0 of that array
		// is not used.
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
		{
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setText(names[i]);
			weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mDays = new GridLayout(context);
		mDays.setId(R.id.calendar_days);
		// One column per weekday, so the blank cells that buildMonth adds push day 1 under its
		// weekday.
		mDays.setColumnCount(7);
		addView(mDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		buildMonth();
	}

	private static TextView headerButton(Context context, String text)
	{
		TextView button = new TextView(context);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setMinWidth(96);
		button.setMinHeight(96);
		button.setBackgroundResource(R.drawable.calendar_day);
		return button;
	}

	public int Year()
	{
		return mYear;
	}

	public int Month()
	{
		return mMonth;
	}

	public int Day()
	{
		return mDay;
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener)
	{
		mMonthListener = listener;
	}

	public void setOnSelectedDayChangedListener(OnSelectedDayChangedListener listener)
	{
		mDayListener = listener;
	}

	/**
	 * A null listener is skipped. The setters call neither method, so a caller that changes the
	 * data can fire one itself.
	 */
	public void invokeMonthChangedListener()
	{
		if (mMonthListener != null)
			mMonthListener.onMonthChanged(this);
	}

	public void invokeSelectedDayChangedListener()
	{
		if (mDayListener != null)
			mDayListener.onSelectedDayChanged(this);
	}

	/**
	 * The days of the shown month that have events; a new month clears them.
	 */
	public void setDaysEventDrawable(Integer[] days)
	{
		// The array is stored as given, not copied, and the grid is rebuilt at once. null entries
		// are skipped when drawing.
		mEventDays = days;
		buildMonth();
	}

	public void setDayMark(int year, int month, int day)
	{
		mMarkYear = year;
		mMarkMonth = month;
		mMarkDay = day;
		buildMonth();
	}

	/**
	 * Shows the month before or after; the selected day keeps its number where the month has it.
	 */
	private void moveMonth(int delta)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mYear, mMonth, 1);
		c.add(Calendar.MONTH, delta);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = Math.min(mDay, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Event days are valid for one month only. The month listener fired below is where a
		// caller can set the new month's days.
		mEventDays = new Integer[0];
		buildMonth();
		// Both listeners run after buildMonth, so Year(), Month() and Day() already return the new
		// values.
		invokeMonthChangedListener();
		invokeSelectedDayChangedListener();
	}

	private void buildMonth()
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mYear, mMonth, 1);
		// mMonth is 0-based, as getMonths() is, so it indexes the default-locale month name
		// directly.
		mTitle.setText(String.format(Locale.getDefault(), "%s %d",
				new DateFormatSymbols().getMonths()[mMonth], mYear));

		mDays.removeAllViews();
		// The blanks before day 1 are its DAY_OF_WEEK minus SUNDAY: a month starting on Wednesday
		// (4) gets 3. Weeks always start on Sunday, matching the header row.
		int blanks = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int width = getResources().getDisplayMetrics().widthPixels / 7;
		for (int i = 0; i < blanks; i++)
			mDays.addView(new View(getContext()), new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, 1)));

		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++)
		{
			final int day = d;
			TextView cell = new TextView(getContext());
			cell.setText(Integer.toString(d));
			cell.setGravity(Gravity.CENTER);
			cell.setMinHeight(width * 2 / 3);
			cell.setBackgroundResource(R.drawable.calendar_day);
			cell.setTag(Integer.valueOf(d));
			// The selected day uses the selected state and event days use the activated state; the
			// calendar_day background draws these states.
			cell.setSelected(d == mDay);
			for (Integer e : mEventDays)
			{
				// The null check comes first because e == d unboxes e.
				if (e != null && e == d)
					cell.setActivated(true);
			}
			// All three fields must match, so a marked day appears in bold only in its own month
			// and year.
			if (mMarkYear == mYear && mMarkMonth == mMonth && mMarkDay == d)
				cell.setTypeface(Typeface.DEFAULT_BOLD);
			cell.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// The whole grid is rebuilt so only the tapped day is selected; the month does
					// not change.
					mDay = day;
					buildMonth();
					invokeSelectedDayChangedListener();
				}
			});
			mDays.addView(cell, new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)));
		}
	}
}
