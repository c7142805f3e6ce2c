package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way the phone does: LoaderActivity from the launcher, then the screens it
 * opens.
 */
public class Screens {
    public static LoaderActivity loader;

    public static Sector sector(String id) {
        for (Sector sector : ResourceHelper.Current.Sectors.Sectors) if (sector.Id.equals(id)) return sector;
        return null;
    }

    /**
     * Starts LoaderActivity as a fresh process would, waits for its loader thread and returns the
     * intent of the screen it opens.
     */
    public static Intent launch() throws InterruptedException {
        Settings.Instance = null;
        ResourceHelper.Current = null;
        loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 3000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loader).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        return screen.setup().get();
    }

    public static <T extends Activity> T start(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type);
        opened.add(screen);
        return screen.setup().get();
    }

    /**
     * Leaves every screen that a test opened, so that their timers stop as they do on the phone.
     */
    public static void closeAll() {
        for (ActivityController<?> screen : opened)
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
            }
        opened.clear();
    }

    /**
     * The app ends its process with System.exit(0); this runs the action and tells whether it
     * did, without ending the test run.
     */
    public static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            return false;
        } catch (Throwable e) {
            for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof Exit) return true;
            throw e;
        } finally {
            System.setSecurityManager(old);
        }
    }

    private static class Exit extends SecurityException {
    }

    /**
     * The first view under root whose text is the given one.
     */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
