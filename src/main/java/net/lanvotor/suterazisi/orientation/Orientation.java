/*
 * Lists the positions a device can be held in, each with a sign and a rotation in degrees, and
 * decides per position whether given angles count as level.
 */
package net.lanvotor.suterazisi.orientation;

public enum Orientation {
    
    LANDING(1, 0),
    TOP(1, 0),
    RIGHT(1, 90),
    BOTTOM(-1, 180),
    LEFT(-1, -90);
    

    private int reverse;
    private int rotation;

    public int getReverse() {
        return reverse;
    }
    public int getRotation() {
        return rotation;
    }


    Orientation(final int pReverse, final int pRotation) {
        this.reverse = pReverse;
        this.rotation = pRotation;
    }

    /**
     * With sensibility 1, LANDING is level when roll lies within [-1, 1] and |pitch| is at most 1
     * or at least 179; TOP and BOTTOM test only balance, RIGHT and LEFT only pitch.
     */
    public boolean isLevel(
            final float pitch, final float roll, final float balance, final float sensibility) {
        boolean result = false;
        switch ( this ) {
        case LANDING:
            result = (roll  <= sensibility && roll  >= -sensibility
                   && (Math.abs(pitch) <= sensibility || Math.abs(pitch) >= 180 - sensibility) );
            break;
        case TOP:
        case BOTTOM:
            result = (balance  <= sensibility && balance  >= -sensibility);
            break;
        case RIGHT:
        case LEFT:
            result = (Math.abs(pitch) <= sensibility || Math.abs(pitch) >= 180 - sensibility);
            break;
        default:
            result = false;
        }
        return result;
    }

}
