package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * Vertical tube whose bubble follows pitch; filled green while RIGHT or LEFT is level.
 */
public class LevelRightLeftView extends LevelView {

    private final RectF tube = new RectF();

    public LevelRightLeftView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    boolean serves(final Orientation orientation) {
        return orientation == Orientation.RIGHT || orientation == Orientation.LEFT;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // tube spans 5%..95% of the height; the bubble centre stays within 30% of the tube
        // length of the middle, so the outer 20% at each end is never covered
        float thickness = Math.min(w * 0.5f, h * 0.12f);
        float cx = w / 2;
        this.tube.set(cx - thickness / 2, h * 0.05f, cx + thickness / 2, h * 0.95f);
        float radius = thickness * 0.4f;
        // Positive pitch moves the bubble down. Example: h = 1000 gives a 900 tube; pitch 15 puts
        // the bubble at 500 + 0.5 * 270 = 635; past 30 degrees it stops at 770.
        float bubbleY = h / 2 + clamp(pitchFromFlat()) / MAX_ANGLE * this.tube.height() * 0.3f;
        this.line.setStrokeWidth(Math.max(1f, thickness * 0.06f));

        useLevelColor();
        // Fill first, then outline, so the stroke stays visible over the fill.
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.fill);
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.line);

        // Marks sit 1.3 bubble radii from the middle, just outside a centred bubble.
        float mark = radius * 1.3f;
        canvas.drawLine(this.tube.left, h / 2 - mark, this.tube.right, h / 2 - mark, this.line);
        canvas.drawLine(this.tube.left, h / 2 + mark, this.tube.right, h / 2 + mark, this.line);

        drawBubble(canvas, cx, bubbleY, radius);
    }
}
