/*
 * Stand-in for MagicIndicator's LinePagerIndicator, which no registry serves.
 * Written from this app's callers: a rounded line at the bottom, under the selected title, sliding with the pager.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {

    /** The line as wide as the title view. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line as wide as the title's text. */
    public static final int MODE_WRAP_CONTENT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();
    /**
     * Only the match-edge and wrap-content modes exist here. The library also has MODE_EXACTLY, a
     * line of a fixed width.
     */
    private int mode = MODE_MATCH_EDGE;
    private float lineHeight;
    private float roundRadius;
    private Integer[] colors;
    private List<View> titles;
    private int position;
    private float positionOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    public float getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    /** One colour per title, repeating. */
    public void setColors(Integer... colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    public void onPageScrolled(List<View> titles, int position, float positionOffset) {
        this.titles = titles;
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles == null || position >= titles.size()) {
            return;
        }
        View from = titles.get(position);
        View to = position + 1 < titles.size() ? titles.get(position + 1) : from;
        line.set(left(from) + (left(to) - left(from)) * positionOffset, getHeight() - lineHeight,
                right(from) + (right(to) - right(from)) * positionOffset, getHeight());
        if (colors != null && colors.length > 0) {
            // The colour snaps to the one for position. The library's LinePagerIndicator blends
            // towards the next title's colour by positionOffset.
            paint.setColor(colors[position % colors.length]);
        }
        canvas.drawRoundRect(line, roundRadius, roundRadius, paint);
    }

    private float left(View title) {
        return title.getLeft() + (title.getWidth() - lineWidth(title)) / 2;
    }

    private float right(View title) {
        return left(title) + lineWidth(title);
    }

    private float lineWidth(View title) {
        // Only a TextView's whole text is measured here, and any other view gets its full width.
        // The library takes content bounds from title views that report them.
        if (mode == MODE_WRAP_CONTENT && title instanceof TextView) {
            TextView text = (TextView) title;
            return text.getPaint().measureText(text.getText().toString());
        }
        return title.getWidth();
    }
}
