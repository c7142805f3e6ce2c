/*
 * Draws one sector's clock on a background Timer whose task posts invalidate() to the UI thread.
 * setSector sets the sector, pack name, paint and timer, and onDetachedFromWindow stops the timer.
 * onDraw centres shared bitmap 9 from ResourceHelper.Current, lays the sector image over it, then
 * draws bitmaps 12 and 11 rotated about its centre. Text positions are measured on the first frame
 * that needs them and cached in fields.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one sector's local time. setSector starts a 200 ms redraw loop. Each frame draws the
 * optional name and HH:mm time in the sector's TimeZoneId, plus two hands rotated by that time.
 */
public class LocalClockView extends View
{
	private Sector _sector;
	private Timer _timer;
	private Paint _paint;
	private String _packName;

	/**
	 * Measured once, on the first frame with DisplaySectorName set; 0 means not yet measured.
	 */
	private int _nameX, _timeX;
	public boolean DisplaySectorName;

	/**
	 * Baselines of the name (above the dial) and the time (below the sector image), also cached on
	 * first use with 0 meaning unset.
	 */
	private int _offsetTextTop, _offsetTextBottom;

	public LocalClockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_offsetTextBottom = _offsetTextTop = 0;
		_nameX = _timeX = 0;
	}

	public LocalClockView(Context context)
	{
		super(context);
	}

	/**
	 * Must run before anything is drawn, because onDraw returns early while _sector is null. Each
	 * call replaces the Timer. getContext() must be an Activity, or the cast in the task throws.
	 */
	public void setSector(Sector sector, String packName)
	{
		_packName  = packName;
		// Without this cancel, a second setSector call would leave two loops invalidating the
		// view.
		if (_timer != null) _timer.cancel();
		_timer = new Timer();
		// Timer threads are not the UI thread, so the task posts invalidate() through
		// runOnUiThread; the first redraw comes 200 ms after scheduling.
		_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				((Activity) getContext()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						invalidate();
					}
				});
			}
		}, 200, 200);

		_sector = sector;

		_paint = new Paint();
		Resources resources = getContext().getResources();

		int iColor;
		if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
			iColor = R.color.local_clock_text_color_light;
		else
			iColor =  R.color.local_clock_text_color;

		// Resources.getColor with a Theme argument exists only from API 23 (M); older versions use
		// the overload without a theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			_paint.setColor(resources.getColor(iColor, getContext().getTheme()));
		else
			_paint.setColor(resources.getColor(iColor));
		_paint.setAntiAlias(true);
		_paint.setFilterBitmap(true);
		_paint.setTextSize(resources.getDimension(R.dimen.font_size_local_clock_font_size));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The view leaves with its screen, so its redraw loop ends too.
		if (_timer != null) _timer.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (_sector == null) return;
		// Both the plain and the active image are loaded on the first draw and stored on the
		// Sector, so later frames reuse them; the name is "clock_local_sector_" plus
		// getImageName().
		if (_sector.SectorLocalImage == null)
		{
			_sector.SectorLocalImage = ResourceHelper.loadLocalSectorImage("clock_local_sector_" + _sector.getImageName(), false, getResources(), _packName);
			_sector.SectorLocalImageActive = ResourceHelper.loadLocalSectorImage("clock_local_sector_" + _sector.getImageName(), true, getResources(), _packName);
		}
		// x and y centre bitmap 9 in the view, e.g. a 600 px wide view and a 400 px wide bitmap
		// give x = 100; the sector image and both hands are drawn from the same origin.
		int x =  (getWidth() - ResourceHelper.Current.Sectors.Bitmaps.get(9).getWidth()) / 2;
		int y = (getHeight() - ResourceHelper.Current.Sectors.Bitmaps.get(9).getHeight()) / 2;

		int backgroundColor;
		if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
			backgroundColor = R.color.other_bg_color_light;
		else
			backgroundColor = R.color.other_bg_color;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			canvas.drawColor(getResources().getColor(backgroundColor, getContext().getTheme()));
		else
			canvas.drawColor(getResources().getColor(backgroundColor));
		Paint p = new Paint();
		p.setFilterBitmap(true);

		// TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad TimeZoneId shows GMT
		// time rather than failing.
		Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone(_sector.TimeZoneId));

		if (DisplaySectorName) {
			// Widths are measured only once, so later size changes don't move the text; the time
			// is centred by the width of the sample "00:00", not the actual time.
			if (_nameX == 0) {
				_nameX = (int) (getWidth() - _paint.measureText(_sector.LocalizationName)) / 2;
				_timeX = (int) (getWidth() - _paint.measureText("00:00")) / 2;
			}

			if (_offsetTextTop == 0) {
				// Name baseline sits 6 dp above the top of the centred bitmap.
				_offsetTextTop = y - dpToPx(6);
			}

			// Time baseline sits 30 dp below the bottom of the sector image, found as y plus its
			// height.
			if (_offsetTextBottom == 0)
				_offsetTextBottom =  _sector.getSectorImageLocal().getHeight() + y + dpToPx(30);

			canvas.drawText(_sector.LocalizationName, _nameX, _offsetTextTop, _paint);

			// The formatter gets the same zone as dateTime; its default would be the device
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone(_sector.TimeZoneId));
			canvas.drawText(sdf.format(dateTime.getTime()), _timeX, _offsetTextBottom, _paint);
		}

		canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(9), x, y, p);
		// Refreshes the sector's stored active flag from isActive() before its image is fetched.
		_sector.setIsActive(_sector.isActive());
		canvas.drawBitmap(_sector.getSectorImageLocal(), x, y, p);
		// The hour hand makes one turn per 24 hours, the minute hand one per hour
		int hourAngle = Math.round((dateTime.get(Calendar.HOUR_OF_DAY) * 3600 + dateTime.get(Calendar.MINUTE) * 60 + dateTime.get(Calendar.SECOND)) / 86400f * 360f);
		int minuteAngle = Math.round((dateTime.get(Calendar.MINUTE) * 60 + dateTime.get(Calendar.SECOND)) / 3600f * 360f);

		Matrix m = new Matrix();
		// Each hand turns about the centre of bitmap 9 and is then shifted to x, y, so both hands
		// share that centre; setRotate resets the matrix, clearing the first translation before
		// the second hand.
		m.setRotate(hourAngle, ResourceHelper.Current.Sectors.Bitmaps.get(9).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(9).getHeight() / 2);
		m.postTranslate(x, y);
		canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(12), m, p);
		m.setRotate(minuteAngle, ResourceHelper.Current.Sectors.Bitmaps.get(9).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(9).getHeight() / 2);
		m.postTranslate(x, y);
		canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(11), m, p);
	}
	public int dpToPx(float dp)
	{
		// Converts dp using xdpi, the physical horizontal density, over 160; e.g. xdpi 320 turns 6
		// dp into 12 px.
		return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
