/*
 * Opens the screen that Screens.open makes from the intent Screens.launch returns, then prints its
 * class name, its toolbar title and the visible texts in its view tree. It then measures, lays out
 * and draws the window into a 720 by 1280 bitmap and saves that bitmap as a PNG.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does what the phone's launcher does (mvn -q test -Dtest=Start), then prints the
 * screen that opens and saves its picture as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent next = Screens.launch();
        Activity screen = Screens.open(next);
        View root = screen.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        TextView title = screen.findViewById(R.id.title_toolbar);
        // If the screen has no title_toolbar view, the title line is printed empty.
        out.append("Title: ").append(title == null ? "" : title.getText()).append("\n");
        texts(root, out);
        System.out.println(out);

        // Exact specs and a matching layout give the tree the bitmap's size, so drawing fills the
        // whole picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream file = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children, and texts are listed
     * in depth-first child order.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
