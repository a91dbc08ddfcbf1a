/*
 * Stand-in for MagicIndicator's CommonNavigatorAdapter, which no registry serves.
 * Written from this app's callers: the number of tabs, a title view per tab and the indicator under them.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    /** Must be a View; its clicks are the adapter's to handle. */
    public abstract IPagerTitleView getTitleView(Context context, int index);

    /** Must be a View, or null for none. */
    public abstract IPagerIndicator getIndicator(Context context);
}
