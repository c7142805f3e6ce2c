/*
 * Lists all sectors and, depending on the IsList intent extra, either opens LocalClock for the
 * chosen sector or starts alarm setup for it through AlarmHelper. onCreate stores the flag in
 * _isList, which callSelect reads for both row taps and the row's navigate icon. SectorAdapter
 * builds each row from the sector's name and description, coloured for the current theme.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;

import java.util.List;

public class TradingSessionActivity extends BaseActivity
{
	private boolean _isList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		IdLayout = R.layout.activity_trading_session;
		super.onCreate(savedInstanceState);
		// The list view is looked up after super.onCreate, once the layout set through IdLayout is
		// in place.
		ListView listView = findViewById(R.id.list_cities_local);

		// restartApp ends the process, so the adapter below is built only from loaded resources.
		if (ResourceHelper.isResourceNull() || ResourceHelper.Current.Sectors.Bitmaps.size() == 0)
		{
			restartApp(getApplicationContext());
		}

		SectorAdapter adapter = new SectorAdapter(this, ResourceHelper.Current.Sectors.Sectors);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				callSelect(position);
			}
		});

		// A missing extra gives false, the LocalClock mode.
		boolean isList  = getIntent().getBooleanExtra("IsList", false);

		if (!isList)
		{
			setTitleToolbar(R.string.local_link);
		}
		else
		{
			setTitleToolbar(R.string.trades);

			_isList = true;
		}
	}

	private void callSelect(int position)
	{
		if (!_isList)
		{
			Intent i = new Intent(this, LocalClock.class);
			// position indexes the same Sectors list that backs the adapter.
			i.putExtra("Sector", ResourceHelper.Current.Sectors.Sectors.get(position).Id);
			startActivity(i);
		}
		else
		{
			AlarmHelper.callSetAlarm(this, ResourceHelper.Current.Sectors.Sectors.get(position));
		}
	}

	public class SectorAdapter extends ArrayAdapter<Sector>
	{

		Activity _context;
		List <Sector> _sectors;


		public SectorAdapter(Activity context, List<Sector> sectors) {
			super(context, R.layout.sector_item_layout, sectors);
			this._context = context;
			this._sectors = sectors;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = _context.getLayoutInflater();
			// A fresh row is inflated on each call and the recycled view is not used, so each row
			// gets its own listener bound to its position.
			View rowView = inflater.inflate(R.layout.sector_item_layout, null, true);

			TextView text = rowView.findViewById(R.id.sector_item_city);

			// In the light theme the navigate icon is swapped for its light version.
			if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light) {
				ImageView image = rowView.findViewById(R.id.sector_item_navigate);
				image.setImageResource(R.drawable.ic_left_light_36dp);
			}
			text.setText(_sectors.get(position).LocalizationName);
			text.setTextColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.local_text_color_light : R.color.text_name_local_color));

			text = rowView.findViewById(R.id.sector_item_full_name);
			text.setText(_sectors.get(position).Description);
			text.setTextColor(getResources().getColor(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.color.regular_text_color_light : R.color.time_zone_local_color));

			// Tapping the icon does the same as tapping the row.
			rowView.findViewById(R.id.sector_item_navigate).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					callSelect(position);
				}
			});

			return rowView;
		}
	}
}
