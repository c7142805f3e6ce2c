/*
 * Full-screen alarm screen opened from AlarmForegroundService's notification; it can show over the
 * lock screen and turn the screen on. onCreate reads the same five extras and looks the sector up
 * by Number in ResourceHelper.Current. It then shows the open or close message and loops the
 * default alarm sound on the ringer stream. OK only closes the screen, while Disable cancels the
 * alarm and stores it as off. Closing the screen in any way ends the sound and stops
 * AlarmForegroundService.
 */
package com.selbefen.setnotifications;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.DataService.SectorService;

public class AlertActivity extends AppCompatActivity {
    /**
     * Filled in onCreate from the extras and read again by onDisable to cancel and store the
     * alarm.
     */
    Sector _currentSector;
    int _time;
    boolean _isOpen;
    boolean _isCustom;
    MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        // Android 8.1 and up use the activity methods, while older versions need the matching
        // window flags. On a secure lock, dismissing the keyguard still asks for credentials.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        Bundle extras = getIntent().getExtras();
        // The layout is already set when this finishes, so the screen closes without content.
        if (extras == null) {
            this.finish();
            return;
        }

        String cityName = extras.getString("Name");
        int number = extras.getInt("Number");
        _time = extras.getInt("Min");
        _isOpen = extras.getBoolean("IsOpen");
        _isCustom = extras.getBoolean("IsCustom");
        // A screen recreated in a new process loads the sector list, without images, as the
        // service does. If no sector matches, _currentSector stays null.
        if (ResourceHelper.Current == null) {
            ResourceHelper.Current = new ResourceHelper();
            ResourceHelper.Current.Sectors.Sectors = SectorService.getSectorsWithoutImage(getResources(), getPackageName());
        }
        for (Sector item : ResourceHelper.Current.Sectors.Sectors) {
            if (item.Number == number) {
                _currentSector = item;
                break;
            }
        }

       ((TextView)findViewById(R.id.alert_message_city)).setText(cityName);
        String text = getString(_isOpen ? R.string.open_msg : R.string.close_msg) + " " + _time + " " + getString(R.string.min);
        ((TextView)findViewById(R.id.alert_message_text)).setText(text);

        try {
            Uri soundUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, soundUri);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Sound plays only when the ringer volume is above zero. Otherwise the player is
            // created but never prepared or started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            // A failure to set up the sound is only logged; the message still shows.
            Log.d("Ex:", e.getMessage());
        }
    }

    public void onOk(View view) {
        this.finish();
    }

    public void onDisable(View view) {
        SharedPreferences.Editor editor = ApplicationMain.AlarmSettings.edit();
        // An alarm set as custom was scheduled with minute 0, so 0 is cancelled for it, matching
        // AlarmForegroundService. The settings key is sector Id, open or close, then the minutes
        // or INTERVAL_NAME: Id 5, closing, 15 minutes, not custom gives 5_close_15.
        AlarmHelper.cancelAlarm(this, _isCustom ? 0 : _time, _currentSector, _isOpen);
        AlarmHelper.setAlarmSettings(_currentSector.Id + "_" + (_isOpen ? "open": "close") + "_" + (_isCustom ? AlarmHelper.INTERVAL_NAME : "" + _time), false, _isOpen, _currentSector.Number, _time, _isCustom, editor);
        // apply writes the preferences asynchronously.
        editor.apply();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            // A muted ringer leaves the player unprepared, where stop() throws.
            if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        // Ends the service, which also removes a notification it holds through startForeground.
        // One posted with notify stays.
        stopService(new Intent(this, AlarmForegroundService.class));
    }
}
