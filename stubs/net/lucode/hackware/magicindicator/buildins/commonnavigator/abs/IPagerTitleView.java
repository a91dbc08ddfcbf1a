/*
 * Stand-in for MagicIndicator's IPagerTitleView, which no registry serves.
 * Written from this app's callers: a tab title that shows how selected it is.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    /** 0 = not selected, 1 = selected; in between while the pager scrolls. */
    void onSelectionChanged(float fraction);
}
