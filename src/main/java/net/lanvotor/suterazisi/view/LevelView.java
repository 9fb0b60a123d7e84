package net.lanvotor.suterazisi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.lanvotor.suterazisi.orientation.Orientation;

/**
 * What the three level views share: the last values from the sensors, the paints, and the
 * level colour, green while an orientation the view serves is level.
 */
abstract class LevelView extends View {

    /**
     * Degrees handed to Orientation.isLevel as its tolerance.
     */
    private static final float TOLERANCE = 1f;
    /**
     * tilt in degrees that puts the bubble at the end of its travel
     */
    static final float MAX_ANGLE = 30f;
    private static final int COLOR_LEVEL = 0xFF2E7D32;
    private static final int COLOR_NOT_LEVEL = 0xFFF9A825;
    private static final int COLOR_BUBBLE = 0xFFF5F5F5;

    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Null until the first onOrientationChanged; the view shows not level until then.
     */
    private Orientation orientation;
    float pitch;
    float roll;
    float balance;

    LevelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Outlines only; fill keeps the default fill style.
        this.line.setStyle(Paint.Style.STROKE);
        this.line.setColor(0xFF424242);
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
        // Schedules onDraw with the new values.
        invalidate();
    }

    abstract boolean serves(Orientation orientation);

    /**
     * Sets the fill to the level colour of the last values.
     */
    void useLevelColor() {
        // A view only turns green for an orientation it serves, so a view for another posture
        // stays not level.
        boolean level = this.orientation != null && serves(this.orientation)
                && this.orientation.isLevel(this.pitch, this.roll, this.balance, TOLERANCE);
        this.fill.setColor(level ? COLOR_LEVEL : COLOR_NOT_LEVEL);
    }

    /**
     * pitch as the signed distance from 0 or +-180, whichever is nearer
     */
    float pitchFromFlat() {
        // Example: pitch 170 gives -10, pitch -175 gives 5, pitch 30 stays 30.
        return Math.abs(this.pitch) <= 90 ? this.pitch : this.pitch - Math.signum(this.pitch) * 180;
    }

    static float clamp(final float angle) {
        // Keeps the tube bubbles within their travel.
        return Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
    }

    void drawBubble(final Canvas canvas, final float x, final float y, final float radius) {
        // Overwrites the fill colour, so useLevelColor must run before the next tube or circle
        // fill.
        this.fill.setColor(COLOR_BUBBLE);
        canvas.drawCircle(x, y, radius, this.fill);
        canvas.drawCircle(x, y, radius, this.line);
    }
}
