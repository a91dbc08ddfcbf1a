/*
 * Stand-in for MagicIndicator's IPagerIndicator, which no registry serves.
 * Written from this app's callers: a mark under the tab titles that follows the pager.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {

    /** The pager shows titles[position], moved positionOffset of the way towards titles[position + 1]. */
    void onPageScrolled(List<View> titles, int position, float positionOffset);
}
