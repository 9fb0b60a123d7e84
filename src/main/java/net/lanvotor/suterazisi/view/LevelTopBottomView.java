package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * Horizontal tube whose bubble follows balance; filled green while TOP or BOTTOM is level.
 */
public class LevelTopBottomView extends LevelView {

    private final RectF tube = new RectF();

    public LevelTopBottomView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    boolean serves(final Orientation orientation) {
        return orientation == Orientation.TOP || orientation == Orientation.BOTTOM;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // tube spans 5%..95% of the width; the bubble centre stays within 30% of the tube length
        // of the middle, so the outer 20% at each end is never covered
        float thickness = Math.min(h * 0.5f, w * 0.12f);
        float cy = h / 2;
        this.tube.set(w * 0.05f, cy - thickness / 2, w * 0.95f, cy + thickness / 2);
        float radius = thickness * 0.4f;
        // Positive balance moves the bubble right. Example: w = 1000 gives a 900 tube; balance 15
        // puts the bubble at 500 + 0.5 * 270 = 635; past 30 degrees it stops at 770.
        float bubbleX = w / 2 + clamp(this.balance) / MAX_ANGLE * this.tube.width() * 0.3f;
        this.line.setStrokeWidth(Math.max(1f, thickness * 0.06f));

        useLevelColor();
        // Fill first, then outline, so the stroke stays visible over the fill.
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.fill);
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.line);

        // centre marks just outside a centred bubble
        float mark = radius * 1.3f;
        canvas.drawLine(w / 2 - mark, this.tube.top, w / 2 - mark, this.tube.bottom, this.line);
        canvas.drawLine(w / 2 + mark, this.tube.top, w / 2 + mark, this.tube.bottom, this.line);

        // Drawn last, over the marks; drawBubble changes the fill colour, which useLevelColor sets
        // again on the next draw.
        drawBubble(canvas, bubbleX, cy, radius);
    }
}
