/*
 * A ListView that sets its own layout height to the total height of its rows whenever its item
 * count changes, then draws as usual. Row height comes from the first child's measured height. For
 * Holiday items on screens that are not large, a row counts double unless its description is under
 * 23 characters and the display is at rotation 0 or 180. Any other item type gets one height per
 * row. mOldCount holds the last count, so the resize runs once per change and not on every draw.
 */
package com.selbefen.setnotifications.Controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.selbefen.setnotifications.Classes.Holiday;

public class ExtendListView extends ListView {
    private int mOldCount = 0;
    private ViewGroup.LayoutParams params;

    public ExtendListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setLayoutParams asks for a new layout and draw; the count check keeps that second pass
        // from resizing again.
        if (getCount() != mOldCount) {
            params = getLayoutParams();
            params.height = 0;

            if(getCount() > 0){
                if(getItemAtPosition(0) instanceof  Holiday){
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    for (int i = 0; i < getCount(); i++) {
                        Holiday holiday = (Holiday) getItemAtPosition(i);
                        if((getResources().getConfiguration().screenLayout
                                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){ // для планшетов
                            // On large screens every Holiday row counts as a single child height
                            // plus a divider, whatever the description length.
                            params.height += getChildAt(0).getHeight() + getDividerHeight();
                        }
                        else{
                            if(holiday.Description.length() < 23
                                    && (rotation == Surface.ROTATION_0
                                        || rotation == Surface.ROTATION_180)){
                                params.height += getChildAt(0).getHeight() + getDividerHeight();
                            }
                            else{
                                // Example: with a child height of 60 and a divider of 2, a double
                                // row adds 122, and three of them give 366 before the trailing
                                // divider is removed, which leaves 364.
                                params.height += (getChildAt(0).getHeight() * 2) + getDividerHeight();
                            }
                        }
                    }
                    // One divider was added per row, but dividers sit only between rows, so the
                    // last one is taken off.
                    params.height -= getDividerHeight();
                }
                else{
                    // Uniform rows: for example, 4 items with a child height of 50 and a divider
                    // of 1 give (51 * 4) - 1 = 203.
                    params.height = (getChildAt(0).getHeight() + getDividerHeight()) * getCount() - getDividerHeight();
                }
            }
            setLayoutParams(params);
            mOldCount = getCount();
        }
        super.onDraw(canvas);
    }
}
