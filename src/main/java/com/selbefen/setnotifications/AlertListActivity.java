/*
 * Shows the user's set alarms as a list, or a tutorial panel when there are none. setListAlert
 * rebuilds the adapter from AlarmHelper.getSetAlert on create and on every resume, so changes made
 * on other screens show up on return. Each row finds its sector by number in
 * ResourceHelper.Current to get the display name. Its edit button opens AlarmHelper.callSetAlarm,
 * whose callback refreshes the list. The add button opens TradingSessionActivity with IsList set.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.arch.core.util.Function;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Alarm;
import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;

import java.util.ArrayList;
import java.util.List;

public class AlertListActivity extends BaseActivity {
    /**
     * Setup view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which inflates IdLayout.
        IdLayout = R.layout.activity_alert_list;
        super.onCreate(savedInstanceState);
        setTitleToolbar(R.string.alert_link);
        // On first show the list is built here and again in onResume.
        setListAlert();
        // Runs after the base layout is in place, since setLight looks up its views.
        if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
            setLight();
    }

    public void setLight() {
        findViewById(R.id.button_set_alert).setBackgroundResource(R.drawable.orange_button_light);
        ((TextView)findViewById(R.id.text_preview)).setTextColor(getResources().getColor(R.color.text_alert_item_time_color_light));
        ((TextView)findViewById(R.id.header)).setTextColor(getResources().getColor(R.color.text_alert_item_time_color_light));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setListAlert();
    }

    public void onCallSetAlert(View view) {
        Intent intent = new Intent(this, TradingSessionActivity.class);
        intent.putExtra("IsList", true);
        this.startActivity(intent);
    }

    private void setListAlert() {
        ArrayList<Alarm> alarms = AlarmHelper.getSetAlert();

        if (alarms.size() == 0) {
            findViewById(R.id.alert_list_tutor).setVisibility(View.VISIBLE);
            findViewById(R.id.list_of_alarms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.alert_list_tutor).setVisibility(View.GONE);
            findViewById(R.id.list_of_alarms).setVisibility(View.VISIBLE);
        }

        // The adapter is attached even for an empty list, so an older list is always replaced.
        ListAlertAdapter adapter = new ListAlertAdapter(this, alarms);
        ListView listView = findViewById(R.id.list_set_alert);
        listView.setAdapter(adapter);
    }

    /**
     * Adapter model of list alert
     */
    private class ListAlertAdapter extends ArrayAdapter<Alarm> {
        private Activity _activity;
        private List<Alarm> _alerts;

        public ListAlertAdapter(Activity activity, List<Alarm> alerts) {
            super(activity, R.layout.item_alert_layout, alerts);
            this._alerts = alerts;
            this._activity = activity;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = _activity.getLayoutInflater();
            // A fresh row is inflated on every call; the recycled view is not reused.
            View item = inflater.inflate(R.layout.item_alert_layout, null, true);

            // Without loaded resources or bitmaps the app restarts. restartApp ends the process,
            // so in that case the code below does not run.
            if (ResourceHelper.isResourceNull() || ResourceHelper.Current.Sectors.Bitmaps.size() == 0)
            {
                BaseActivity.restartApp(this.getContext());
            }

            Sector currentSector = null;
            // Only active alarms are matched. With no break, the last sector with that number
            // wins, and an inactive alarm leaves currentSector null.
            for (int i = 0; i < ResourceHelper.Current.Sectors.Sectors.size(); i++) {
                if (_alerts.get(position).IsActive && ResourceHelper.Current.Sectors.Sectors.get(i).Number == _alerts.get(position).NumberSector) {
                    currentSector = ResourceHelper.Current.Sectors.Sectors.get(i);
                }
            }
            TextView cityName = item.findViewById(R.id.list_alert_item_name_text);
            cityName.setText(currentSector.LocalizationName);
            if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                cityName.setTextColor(getResources().getColor(R.color.text_alert_item_city_color_light));

            TextView timeAlert = item.findViewById(R.id.alert_time);
            // The time is padded with one space on each side, so 15 shows as " 15 ".
            timeAlert.setText(" " + _alerts.get(position).Time + " ");
            TextView openClose = item.findViewById(R.id.close_text);
            openClose.setText(_alerts.get(position).Open ? R.string.open : R.string.close);
            if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                openClose.setTextColor(getResources().getColor(R.color.text_alert_item_time_color_light));

            // An effectively final copy, so the listener can capture it.
            Sector finalCurrentSector = currentSector;
            item.findViewById(R.id.edit_alert).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmHelper.callSetAlarm(getActivity(), finalCurrentSector, new Function<Boolean, Boolean>() {
                        @Override
                        public Boolean apply(Boolean result) {
                            // The result is ignored; the list is always reloaded and true
                            // returned.
                            setListAlert();
                            return true;
                        }
                    });
                }
            });
            return item;
        }
    }

    /**
     * Inside anonymous listeners this refers to the listener, so this method supplies the
     * activity.
     */
    private Activity getActivity() {
        return this;
    }
}
