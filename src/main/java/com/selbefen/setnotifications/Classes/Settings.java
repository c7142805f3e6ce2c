/*
 * Keeps the app's theme choice in one static instance read from the default SharedPreferences.
 * InitSettings must run before Instance is used, since Instance stays null until then and both the
 * dialog and DrawSectorSurface read it. callSetThemeDialog shows a two-button chooser. Either
 * button calls setTheme, which saves the choice and restarts the app so the new theme applies from
 * launch.
 */
package com.selbefen.setnotifications.Classes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.selbefen.setnotifications.LoaderActivity;
import com.selbefen.setnotifications.R;

public class Settings
{
    public enum ThemeTypes
    {
        Light(0),
        Dark(1);

        private final int value;
        private ThemeTypes(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public static void InitSettings(Context context)
    {
        Instance = new Settings(context);
    }

    public ThemeTypes ThemeType;

    public static Settings Instance;

    private static final String ThemeKey = "Theme";

    private Settings(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A stored value of 0, or a missing key, gives Light; any other number gives Dark.
        int themeInt = prefs.getInt(ThemeKey, 0);

        if(themeInt == 0)
            ThemeType = ThemeTypes.Light;
        else
            ThemeType = ThemeTypes.Dark;
    }

    public void setTheme(ThemeTypes theme, final Activity mainActivity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        SharedPreferences.Editor editor = prefs.edit();
        // commit() writes synchronously, so the value is saved before System.exit below ends the
        // process.
        editor.putInt(ThemeKey, theme.getValue());
        editor.commit();

        // Restart the app to apply the new theme
        mainActivity.finish();
        Intent intent = new Intent(mainActivity, LoaderActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so the
        // scheduled launch carries this fresh intent.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mainActivity, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        // LoaderActivity is scheduled 100 ms ahead on the wall clock, which lets the process exit
        // first and the alarm relaunch the app.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

        System.exit(0);
    }

    public static void callSetThemeDialog(final Activity activity)
    {
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(R.layout.change_layout).create();

        // show() comes before the window and view lookups because the dialog's content is set up
        // when it is shown.
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The Light theme keeps the layout's own text colors; Dark recolors the header and both
        // option labels.
        if(Instance.ThemeType == ThemeTypes.Dark)
        {
            ((TextView)dialog.findViewById(R.id.header)).setTextColor(activity.getResources().getColor(R.color.text_alert_item_city_color));
            ((TextView)dialog.findViewById(R.id.light_text)).setTextColor(activity.getResources().getColor(R.color.regular_text_color));
            ((TextView)dialog.findViewById(R.id.dark_text)).setTextColor(activity.getResources().getColor(R.color.regular_text_color));
        }

        dialog.findViewById(R.id.light).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Settings.Instance.setTheme(ThemeTypes.Light, activity);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.dark).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Settings.Instance.setTheme(ThemeTypes.Dark, activity);
                dialog.cancel();
            }
        });
    }
}
