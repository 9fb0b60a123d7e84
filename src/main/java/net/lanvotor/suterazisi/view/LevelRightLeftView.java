package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * Vertical tube whose bubble follows pitch; filled green while RIGHT or LEFT is level.
 */
public class LevelRightLeftView extends View {

    private static final float TOLERANCE = 1f;
    /**
     * pitch in degrees (from 0 or +-180) that puts the bubble at the end of its travel
     */
    private static final float MAX_ANGLE = 30f;
    private static final int COLOR_LEVEL = 0xFF2E7D32;
    private static final int COLOR_NOT_LEVEL = 0xFFF9A825;
    private static final int COLOR_BUBBLE = 0xFFF5F5F5;
    private static final int COLOR_LINE = 0xFF424242;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tube = new RectF();

    private Orientation orientation;
    private float pitch;
    private float roll;
    private float balance;

    public LevelRightLeftView(final Context context) {
        this(context, null);
    }

    public LevelRightLeftView(final Context context, final AttributeSet attrs) {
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
        return (this.orientation == Orientation.RIGHT || this.orientation == Orientation.LEFT)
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
        // tube spans 5%..95% of the height; the bubble centre stays within 30% of the tube
        // length of the middle, so the outer 20% at each end is never covered
        float thickness = Math.min(w * 0.5f, h * 0.12f);
        float cx = w / 2;
        this.tube.set(cx - thickness / 2, h * 0.05f, cx + thickness / 2, h * 0.95f);
        float radius = thickness * 0.4f;
        float travel = this.tube.height() * 0.3f;
        // signed distance from 0 or +-180, whichever is nearer
        float angle = Math.abs(this.pitch) <= 90
                ? this.pitch : this.pitch - Math.signum(this.pitch) * 180;
        angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
        float bubbleY = h / 2 + angle / MAX_ANGLE * travel;
        this.line.setStrokeWidth(Math.max(1f, thickness * 0.06f));

        this.fill.setColor(isLevel() ? COLOR_LEVEL : COLOR_NOT_LEVEL);
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.fill);
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.line);

        float mark = radius * 1.3f;
        canvas.drawLine(this.tube.left, h / 2 - mark, this.tube.right, h / 2 - mark, this.line);
        canvas.drawLine(this.tube.left, h / 2 + mark, this.tube.right, h / 2 + mark, this.line);

        this.fill.setColor(COLOR_BUBBLE);
        canvas.drawCircle(cx, bubbleY, radius, this.fill);
        canvas.drawCircle(cx, bubbleY, radius, this.line);
    }
}
