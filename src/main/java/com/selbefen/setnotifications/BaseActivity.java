/*
 * Common base for the app's screens: it builds the toolbar, the navigation drawer, an optional ad
 * banner and the light or dark theme, and offers share and store actions wired from layouts. A
 * subclass sets IdLayout before calling super.onCreate. That call needs the settings loaded,
 * applies the theme before inflating the layout and then looks up views every such layout must
 * contain. Drawer choices go through onSelectMenu, whose CurrentMenu guard is cleared in onResume.
 * restartApp is the static way out when shared resources are missing: it schedules LoaderActivity
 * and ends the process.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusShare;
import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;
import com.selbefen.setnotifications.Classes.Settings;

/**
 * Activity what contains standard view
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Inflated by onCreate. It must hold the toolbar, drawer_layout, navigation_view_menu,
     * color_theme and title_toolbar views, and for the light theme also navigation_view and
     * share_button.
     */
    public int IdLayout = R.layout.activity_main;
    /**
     * Id of the drawer item last opened from this screen; 0 until one is chosen and again when the
     * screen comes back.
     */
    public int CurrentMenu = 0;
    DrawerLayout _drawerLayout;
    ActionBarDrawerToggle _drawerToggle;

    /**
     * Builds a link share from share_link and lets the dialog choose native or web mode; the SDK
     * is initialised in onCreate.
     */
    public void shareFb(View view) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getString(R.string.share_link)))
                .setContentTitle("Cool application")
                .build();
        ShareDialog shareDialog = new ShareDialog(this.getActivity());
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public void shareGoogle(View view) {
        Intent shareIntent = new PlusShare.Builder(this)
                .setType("text/plain")
                .setContentUrl(Uri.parse(getString(R.string.share_link)))

                .getIntent();
        // Opens the share intent with request code 0.
        this.startActivityForResult(shareIntent, 0);
    }

    public void shareTwitter(View view) {
        // String.format places the fixed text and share_link into the query as given.
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/intent/tweet?text=%s&url=%s", "Market24hClock", this.getString(R.string.share_link))));
        this.startActivity(shareIntent);
    }

    public void onShowApp(View view) {
        // The flag is stored before the store page is opened.
        SettingsHelper.setIsShowPlusApp(true);
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selbefen.setnotificationsplus")));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (_drawerToggle != null)
            _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // The toolbar's home indicator opens the drawer from the start edge instead of
                // navigating up.
                _drawerLayout.openDrawer(Gravity.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // A null tint keeps the menu icons in their own colours.
        navigationView.setItemIconTintList(null);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        onSelectMenu(menuItem.getItemId());
                        menuItem.setChecked(true);
                        _drawerLayout.closeDrawers();
                        // Returning true shows the item as selected; the drawer is already
                        // closing.
                        return true;
                    }
                });
    }

    /**
     * Choosing the item just opened again, before this screen comes back, does nothing. Unknown
     * ids start nothing and leave CurrentMenu as it was.
     */
    protected void onSelectMenu(int itemId) {
        if (itemId == CurrentMenu) {
            return;
        }
        Intent newActivity = null;
        switch (itemId) {
            case R.id.privacy_policy:
                newActivity = new Intent(this, PrivacyPolicyActivity.class);
                break;
            case R.id.action_main:
                newActivity = new Intent(this, MainActivity.class);
                break;
            case R.id.action_list_local:
                newActivity = new Intent(this, ListLocalClockActivity.class);
                break;
            case R.id.action_alert:
                newActivity = new Intent(this, AlertListActivity.class);
                break;
            case R.id.action_local:
                newActivity = new Intent(this, TradingSessionActivity.class);
                break;
            case R.id.action_calendar:
                newActivity = new Intent(this, CalendarActivity.class);
                break;
            case R.id.action_site:
                // Opens site_url in an outside app rather than a screen of this app.
                newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.site_url)));
                break;
        }
        if (newActivity != null) {
            CurrentMenu = itemId;
            startActivity(newActivity);
        }
    }

    protected void setTitleToolbar(int resourceId) {
        // Needs a title_toolbar view in the current layout.
        TextView title = findViewById(R.id.title_toolbar);
        title.setText(this.getString(resourceId));
    }

    protected void setTitleToolbar(String name) {
        TextView title = findViewById(R.id.title_toolbar);
        title.setText(name);
    }

    private void setLight() {
        findViewById(R.id.drawer_layout).setBackgroundColor(getResources().getColor(R.color.other_bg_color_light));
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setBackgroundColor(getResources().getColor(R.color.other_bg_color_light));
        // A ColorStateList uses the first row whose states match. Enabled and not-enabled cover
        // every state, so the later rows never apply, and all four rows give
        // actionBarTextColor_light anyway.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_pressed}
                },
                new int[]{
                        getResources().getColor(R.color.actionBarTextColor_light),
                        getResources().getColor(R.color.actionBarTextColor_light),
                        getResources().getColor(R.color.actionBarTextColor_light),
                        getResources().getColor(R.color.actionBarTextColor_light)
                }
        );
        navigationView.setItemTextColor(csl);
        navigationView.setItemIconTintList(csl);

        // The drawer menu view gets only its text colour. Its icons keep the null tint from
        // setupDrawerContent, which runs before this.
        navigationView = findViewById(R.id.navigation_view_menu);
        navigationView.setBackgroundColor(getResources().getColor(R.color.other_bg_color_light));
        csl = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_pressed}
                },
                new int[]{
                        getResources().getColor(R.color.actionBarTextColor_light),
                        getResources().getColor(R.color.actionBarTextColor_light),
                        getResources().getColor(R.color.actionBarTextColor_light),
                        getResources().getColor(R.color.actionBarTextColor_light)
                }
        );
        navigationView.setItemTextColor(csl);

        ((TextView) findViewById(R.id.title_toolbar)).setTextColor(getResources().getColor(R.color.actionBarTextColor_light));
        ((TextView) findViewById(R.id.share_button)).setTextColor(getResources().getColor(R.color.actionBarTextColor_light));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings must exist before the theme is read below and before any subclass code runs.
        if (Settings.Instance == null) {
            Settings.InitSettings(this);
        }
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // setTheme has to come before setContentView so the inflated views take the light theme.
        if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
            setTheme(R.style.AppThemeLight);

        this.setContentView(IdLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Called here and again on every resume.
        AlarmHelper.isSetAlarm(this);

        // Non-null because the toolbar was just set as the action bar.
        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.drawable.ic_nav_light_36dp :  R.drawable.ic_nav_or_36dp);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        _drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.navigation_view_menu);
        // Drawer elevation is removed on Android 5.0 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationView.setElevation(0.0f);
        }
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        AdView adView = findViewById(R.id.gcmAdView);
        // Layouts without the banner load no ad.
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // The light theme recolours the drawer and toolbar views; the dark theme only sets the
        // toolbar background.
        if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light) {
            setLight();
            ab.setBackgroundDrawable(new ColorDrawable (getResources().getColor(R.color.actionBarBgColor_light)));
        } else
            findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.actionBarBgColor));

        // The palette button opens the theme dialog, and the icon set below matches the current
        // theme.
        findViewById(R.id.color_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.callSetThemeDialog(getActivity());
            }
        });

        ((ImageView)findViewById(R.id.color_theme)).setImageResource(Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? R.drawable.ic_palette_light_36dp :  R.drawable.ic_palette_dark_36dp);
    }

    public static void restartApp(Context context) {
        Intent intent = new Intent(context, LoaderActivity.class);
        // FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier restart with this
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC fires 100 ms from now but does not wake a sleeping device. System.exit ends the
        // process right after, so nothing after a restartApp call runs, and static state such as
        // Settings.Instance is built again on relaunch.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    /**
     * For anonymous listeners, where this refers to the listener.
     */
    private Activity getActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so the item opened earlier can be chosen again once the user is back on this
        // screen.
        CurrentMenu = 0;
        AlarmHelper.isSetAlarm(this);
    }
}
