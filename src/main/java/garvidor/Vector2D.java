package garvidor;

/**
 * A point or offset on the battle field: x right, y up, angles counter-clockwise from EX.
 */
public final class Vector2D {
    public static final Vector2D EX = new Vector2D(1, 0);
    
    public final double x;
    public final double y;
    
    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
    
    public Vector2D add(Vector2D other) {
        return new Vector2D(x + other.x, y + other.y);
    }
    
    public Vector2D sub(Vector2D other) {
        return new Vector2D(x - other.x, y - other.y);
    }
    
    public Vector2D mul(double factor) {
        return new Vector2D(x * factor, y * factor);
    }
    
    public Vector2D rotated(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vector2D(x * cos - y * sin, x * sin + y * cos);
    }
    
    public Vector2D normalized() {
        return mul(1 / length());
    }
    
    public double length() {
        return Math.hypot(x, y);
    }
    
    /**
     * The turn from this direction to other, positive counter-clockwise, within -PI to PI.
     */
    public double signedAngle(Vector2D other) {
        return Math.atan2(x * other.y - y * other.x, x * other.x + y * other.y);
    }
};
