/*
 * Widens one protected ViewGroup method to public so that code holding the pager can switch custom
 * child drawing order on and off; the constructors only pass through.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the album cover flow. It makes setChildrenDrawingOrderEnabled, which ViewGroup
 * keeps protected, callable from outside.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChildrenDrawingOrderEnabled(boolean enabled) {
        // Only delegates; the override exists to raise access from protected to public.
        super.setChildrenDrawingOrderEnabled(enabled);
    }
}
