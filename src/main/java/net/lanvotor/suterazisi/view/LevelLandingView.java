package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * Round level for a device lying flat: the bubble follows roll (horizontal) and pitch
 * (vertical); the circle is filled green while LANDING is level.
 */
public class LevelLandingView extends LevelView {

    public LevelLandingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    boolean serves(final Orientation orientation) {
        return orientation == Orientation.LANDING;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // the bubble never gets further than 0.68 * outer from the centre, so the ring between
        // 0.68 and 1.0 of the radius always shows the fill colour
        float outer = Math.min(cx, cy) * 0.9f;
        float radius = outer * 0.18f;
        float travel = outer * 0.5f;
        // Tilt as a fraction of MAX_ANGLE; roll 15 gives dx = 0.5.
        float dx = this.roll / MAX_ANGLE;
        float dy = pitchFromFlat() / MAX_ANGLE;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Diagonal tilts are scaled back onto the unit circle so the bubble stays within travel;
        // dx = dy = 1 becomes about 0.707 each.
        if (length > 1) {
            dx /= length;
            dy /= length;
        }
        // At least 1 px so the outlines still show on very small views.
        this.line.setStrokeWidth(Math.max(1f, outer * 0.03f));

        useLevelColor();
        canvas.drawCircle(cx, cy, outer, this.fill);
        canvas.drawCircle(cx, cy, outer, this.line);
        canvas.drawCircle(cx, cy, radius * 1.3f, this.line);

        drawBubble(canvas, cx + dx * travel, cy + dy * travel, radius);
    }
}
