package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * Horizontal tube whose bubble follows balance; filled green while TOP or BOTTOM is level.
 */
public class LevelTopBottomView extends View {

    private static final float TOLERANCE = 1f;
    /**
     * balance in degrees that puts the bubble at the end of its travel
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

    public LevelTopBottomView(final Context context) {
        this(context, null);
    }

    public LevelTopBottomView(final Context context, final AttributeSet attrs) {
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
        return (this.orientation == Orientation.TOP || this.orientation == Orientation.BOTTOM)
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
        // tube spans 5%..95% of the width; the bubble centre stays within 30% of the tube length
        // of the middle, so the outer 20% at each end is never covered
        float thickness = Math.min(h * 0.5f, w * 0.12f);
        float cy = h / 2;
        this.tube.set(w * 0.05f, cy - thickness / 2, w * 0.95f, cy + thickness / 2);
        float radius = thickness * 0.4f;
        float travel = this.tube.width() * 0.3f;
        float angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, this.balance));
        float bubbleX = w / 2 + angle / MAX_ANGLE * travel;
        this.line.setStrokeWidth(Math.max(1f, thickness * 0.06f));

        this.fill.setColor(isLevel() ? COLOR_LEVEL : COLOR_NOT_LEVEL);
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.fill);
        canvas.drawRoundRect(this.tube, thickness / 2, thickness / 2, this.line);

        // centre marks just outside a centred bubble
        float mark = radius * 1.3f;
        canvas.drawLine(w / 2 - mark, this.tube.top, w / 2 - mark, this.tube.bottom, this.line);
        canvas.drawLine(w / 2 + mark, this.tube.top, w / 2 + mark, this.tube.bottom, this.line);

        this.fill.setColor(COLOR_BUBBLE);
        canvas.drawCircle(bubbleX, cy, radius, this.fill);
        canvas.drawCircle(bubbleX, cy, radius, this.line);
    }
}
