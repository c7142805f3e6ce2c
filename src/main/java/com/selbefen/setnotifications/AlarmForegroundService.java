/*
 * Turns an alarm intent into a notification and re-arms the same alarm for the next day.
 * onStartCommand hands the intent to showNotification, which reads its extras and finds the
 * matching sector in the shared ResourceHelper.Current list, loading that list if this process has
 * none. It then reschedules through AlarmHelper and, unless the sector is on holiday, builds a
 * high-priority notification. How the notification opens depends on whether the app is in the
 * foreground and whether the screen is locked. copyIntentData carries the same five extras on to
 * AlertActivity, whose onDestroy stops this service.
 */
package com.selbefen.setnotifications;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.DataService.SectorService;

import java.util.List;
import java.util.Random;

public class AlarmForegroundService extends Service {
    private static final String NOTIFICATION_CHANNEL_NAME = "alarm";
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(intent);
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed; showNotification reads the intent without a null check.
        return START_NOT_STICKY;
    }

    private void showNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras shows nothing and also skips the rescheduling below, so that
        // alarm is not re-armed here.
        if (extras == null) {
            return;
        }

        // The process may have been started only for this alarm, with no screen having filled the
        // shared list. Images are left out; only Number and the holiday state are read here.
        if (ResourceHelper.Current == null) {
            ResourceHelper.Current = new ResourceHelper();
            ResourceHelper.Current.Sectors.Sectors = SectorService.getSectorsWithoutImage(getResources(), getPackageName());
        }

        String cityName = extras.getString("Name");
        int number = extras.getInt("Number");
        int time = extras.getInt("Min");
        boolean isOpen = extras.getBoolean("IsOpen");
        boolean isCustom = extras.getBoolean("IsCustom");

        // If no sector has this Number, currentSector stays null and isHoliday stays false, so the
        // null sector is passed on and the notification is still shown.
        Sector currentSector = null;
        boolean isHoliday = false;
        for (Sector item : ResourceHelper.Current.Sectors.Sectors) {
            if (item.Number == number) {
                currentSector = item;
                isHoliday = currentSector.isHoliday();
                break;
            }
        }
        // Custom alarms keep the custom slot (min 0) and pass their minutes; other alarms pass 0.
        int customTime = (isCustom ? time : 0);
        // Repeat the alarm once a day
        AlarmHelper.setAlarmInterval(this, isCustom ? 0 : time, currentSector, isOpen, customTime, 86400000);

        // The check comes after the rescheduling, so a holiday skips only today's notification
        // while tomorrow's alarm is still set.
        if (isHoliday) {
            return;
        }

        // For example, IsOpen true and Min 15 give the open message, then 15, then the minutes
        // word, joined by spaces.
        String text = getString(isOpen ? R.string.open_msg : R.string.close_msg) + " " + time + " " + getString(R.string.min);

        Intent newIntent = new Intent(this, AlertActivity.class);
        copyIntentData(intent, newIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier pending intent for
        // AlertActivity and overwrites its extras, so the newest alarm's data is the one
        // delivered.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(cityName)
                .setAutoCancel(true)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher_en_48dp)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setCategory(NOTIFICATION_CHANNEL_NAME)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isForeground = isAppOnForeground(this);
        boolean isPhoneLocked = myKM.isKeyguardLocked();
        // In the background with the screen locked, a full-screen intent opens AlertActivity over
        // the lock screen. In the background and unlocked, a tap opens MainActivity instead. In
        // the foreground no intent is attached.
        if (!isForeground && isPhoneLocked) {
            builder.setFullScreenIntent(pIntent, true);
        } else if (!isPhoneLocked && !isForeground) {
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pIntent);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and up the channel must exist before notifying. Creating a channel whose
        // id already exists is allowed, so this runs on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Random ids keep separate alarms from replacing each other. In the background the service
        // is promoted with this notification and stays in the foreground until AlertActivity's
        // onDestroy stops it.
        if (isForeground) {
            notificationManager.notify(new Random().nextInt(), notification);
        }
        else {
            startForeground(new Random().nextInt(), notification);
        }
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is taken as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly as the package and marked IMPORTANCE_FOREGROUND counts,
            // so other processes of the app are ignored.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void copyIntentData(Intent src, Intent dist)
    {
        // Requires src to carry extras. Absent keys are copied as 0, null or false.
        Bundle extras = src.getExtras();
        dist.putExtra("Number", extras.getInt("Number"));
        dist.putExtra("Name", extras.getString("Name"));
        dist.putExtra("Min", extras.getInt("Min"));
        dist.putExtra("IsCustom", extras.getBoolean("IsCustom"));
        dist.putExtra("IsOpen", extras.getBoolean("IsOpen"));
    }
}
