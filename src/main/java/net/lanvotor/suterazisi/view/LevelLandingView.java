package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * Round level for a device lying flat: the bubble follows roll (horizontal) and pitch
 * (vertical); the circle is filled green while LANDING is level.
 */
public class LevelLandingView extends View {

    private static final float TOLERANCE = 1f;
    /**
     * tilt in degrees that puts the bubble at the end of its travel
     */
    private static final float MAX_ANGLE = 30f;
    private static final int COLOR_LEVEL = 0xFF2E7D32;
    private static final int COLOR_NOT_LEVEL = 0xFFF9A825;
    private static final int COLOR_BUBBLE = 0xFFF5F5F5;
    private static final int COLOR_LINE = 0xFF424242;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Orientation orientation;
    private float pitch;
    private float roll;
    private float balance;

    public LevelLandingView(final Context context) {
        this(context, null);
    }

    public LevelLandingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.fill.setStyle(Paint.Style.FILL);
        this.line.setStyle(Paint.Style.STROKE);
        this.line.setColor(COLOR_LINE);
    }

    public void onOrientationChanged(
            final Orientation orientation,
            final float pitch,
            final float roll,
            final float balance) {
        this.orientation = orientation;
        this.pitch = pitch;
        this.roll = roll;
        this.balance = balance;
        invalidate();
    }

    private boolean isLevel() {
        return this.orientation == Orientation.LANDING
                && this.orientation.isLevel(this.pitch, this.roll, this.balance, TOLERANCE);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = w / 2;
        float cy = h / 2;
        // the bubble never gets further than 0.68 * outer from the centre, so the ring between
        // 0.68 and 1.0 of the radius always shows the fill colour
        float outer = Math.min(w, h) * 0.45f;
        float radius = outer * 0.18f;
        float travel = outer * 0.5f;
        // pitch as the signed distance from 0 or +-180, whichever is nearer
        float vertical = Math.abs(this.pitch) <= 90
                ? this.pitch : this.pitch - Math.signum(this.pitch) * 180;
        float dx = this.roll / MAX_ANGLE;
        float dy = vertical / MAX_ANGLE;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length > 1) {
            dx /= length;
            dy /= length;
        }
        this.line.setStrokeWidth(Math.max(1f, outer * 0.03f));

        this.fill.setColor(isLevel() ? COLOR_LEVEL : COLOR_NOT_LEVEL);
        canvas.drawCircle(cx, cy, outer, this.fill);
        canvas.drawCircle(cx, cy, outer, this.line);
        canvas.drawCircle(cx, cy, radius * 1.3f, this.line);

        this.fill.setColor(COLOR_BUBBLE);
        canvas.drawCircle(cx + dx * travel, cy + dy * travel, radius, this.fill);
        canvas.drawCircle(cx + dx * travel, cy + dy * travel, radius, this.line);
    }
}
