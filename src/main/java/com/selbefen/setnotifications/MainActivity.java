/*
 * Main screen: it sends the user to the privacy policy until it is accepted, may show an
 * interstitial ad, re-registers stored alerts and links each sector label to LocalClock. It stacks
 * the sector and clock surfaces in clock_layout and toggles the city list. A one-second Timer
 * running DrawClock recolours a sector's label when its active state changes and shows the current
 * UTC time. onDestroy cancels that timer.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selbefen.setnotifications.Classes.Alarm;
import com.selbefen.setnotifications.Classes.Draw.Surfaces.DrawClockSurface;
import com.selbefen.setnotifications.Classes.Draw.Surfaces.DrawSectorSurface;
import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity
{
	private DrawSectorSurface _sectorSurface;
	private Timer _timer;
	private TextView _actionBarTime;
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Clearing _actionBarTime makes any DrawClock tick already queued on the UI thread return
		// early.
		_actionBarTime = null;
		_timer.cancel();
		_timer = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The background is reapplied on each resume so it follows the current ThemeType.
		_sectorSurface.setInitSector(true);
		_sectorSurface.setBackgroundColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.background_color_main_light : R.color.background_color_main));
		_sectorSurface.setInitSector(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitleToolbar(R.string.main_link_header);

		// Without an accepted policy the activity opens PrivacyPolicyActivity and finishes, but
		// the rest of onCreate still runs.
		if (!SettingsHelper.privacyPolicyIsAccept())
		{
			startActivity(new Intent(this, PrivacyPolicyActivity.class));
			finish();
		}
		else
		{
			// setIsRun(true) comes just below, so an onCreate that sees isRun false shows no ad;
			// setIsShowAd(true) is set right after the request, so later creations skip it even if
			// the ad never loads.
			if (SettingsHelper.isRun() && !SettingsHelper.isShowAd())
			{
				final InterstitialAd interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getResources().getString(R.string.ad2));
				final AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
				// The ad is shown from the listener, only once it has loaded.
				interstitial.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						interstitial.show();
					}
				});
				SettingsHelper.setIsShowAd(true);
			}
		}

		SettingsHelper.setIsRun(true);

		if (ResourceHelper.isResourceNull()){
				restartApp(this);
		}

		// Re-registers each stored alert for every sector with a matching Number. Custom alerts
		// use the custom slot (min 0) and pass their minutes as the last argument; others pass 0.
		for (Alarm alarm : AlarmHelper.getSetAlert()) {
			for (Sector sector : ResourceHelper.Current.Sectors.Sectors)
			{
				if(sector.Number == alarm.NumberSector){
					AlarmHelper.setAlarm(this,
							alarm.IsCustom ? 0 : alarm.Time,
							sector,
							alarm.Open,
							alarm.IsCustom ? alarm.Time : 0);
				}
			}
		}
		for (Sector sector : ResourceHelper.Current.Sectors.Sectors){
			// Resetting every flag to false means the first DrawClock tick finds a difference for
			// each sector active at that moment and colours its label.
			sector.setIsActive(false);

			// Labels are found by the id name "text_" plus sector.Id; a sector with no such view
			// gets no click listener.
			TextView textView = findViewById(getResources().getIdentifier("text_" + sector.Id, "id", getApplicationContext().getPackageName()));
			if(textView != null)
			{
				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(getActivity(), LocalClock.class);
						i.putExtra("Sector", sector.Id);
						startActivity(i);
					}
				});
			}
		}

		RelativeLayout rl = findViewById(R.id.clock_layout);

		// Views added later draw above earlier ones, so on API 19 to 25 the sector surface lies
		// over the clock surface; on other versions the order is reversed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
		{
			_sectorSurface = new DrawSectorSurface(this);
			_sectorSurface.setBackgroundColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.background_color_main_light : R.color.background_color_main));
			rl.addView(new DrawClockSurface(this));
			rl.addView(_sectorSurface);
		}
		else
		{
			_sectorSurface = new DrawSectorSurface(this);
			_sectorSurface.setBackgroundColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.background_color_main_light : R.color.background_color_main));

			rl.addView(_sectorSurface);
			rl.addView(new DrawClockSurface(this));
		}

		findViewById(R.id.open_list_cities_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHideCities();
			}
		});

		findViewById(R.id.close_list_cities_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHideCities();
			}
		});

		if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light){
			setLight();
		}

		_actionBarTime = findViewById(R.id.action_bar_clock);

		_timer = new Timer();
		// The first tick runs at once, then every 1000 ms.
		_timer.schedule(new DrawClock(), 0, 1000);
	}

	private void setLight(){
		Button openButton = findViewById(R.id.open_list_cities_button);
		openButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_light));
		openButton.setTextColor(getResources().getColor(R.color.button_text_color_light));

		TextView actionBarTime = findViewById(R.id.action_bar_clock);
		actionBarTime.setTextColor(getResources().getColor(R.color.actionBarTextTimeColor_light));
	}

	private void showHideCities()
	{
		View openCities = findViewById(R.id.open_list_cities);
		View list = findViewById(R.id.list_cities);
		View closeCities = findViewById(R.id.close_list_cities);

		// The open panel's visibility picks the direction: if visible, hide it and show the list
		// and close panel; otherwise collapse back.
		if (openCities.getVisibility() == View.VISIBLE)
		{
			openCities.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			closeCities.setVisibility(View.VISIBLE);
		}
		else
		{
			openCities.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			closeCities.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets anonymous listeners pass the activity where "this" would be the listener itself.
	 */
	private Activity getActivity() {
		return this;
	}

	private class DrawClock extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(_actionBarTime == null) return;

					for (Sector sector : ResourceHelper.Current.Sectors.Sectors){
						boolean isActive = sector.isActive();

						// A label is looked up and recoloured only when the computed state differs
						// from the stored one.
						if (isActive == sector.getIsActive()) continue;

						sector.setIsActive(isActive);

						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
							TextView textView = findViewById(getResources().getIdentifier("text_" + sector.Id, "id", getApplicationContext().getPackageName()));
							if(textView != null){
								if (isActive)
									textView.setTextColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.active_color_text_main_light : R.color.active_color_text_main, getTheme()));
								else
									textView.setTextColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.non_active_color_text_main_light : R.color.non_active_color_text_main, getTheme()));
							}
						}else {
							TextView textView = findViewById(getResources().getIdentifier("text_" + sector.Id, "id", getApplicationContext().getPackageName()));
							if(textView != null){
								if (isActive)
									textView.setTextColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.active_color_text_main_light : R.color.active_color_text_main));
								else
									textView.setTextColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.non_active_color_text_main_light : R.color.non_active_color_text_main));
							}
						}
					}

					// The formatter gets the UTC zone too, so a time of 14:05:09 UTC reads "UTC
					// 14:05:09" whatever the device zone.
					Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					_actionBarTime.setText("UTC " + sdf.format(time.getTime()));
				}
			});
		}
	}
}
