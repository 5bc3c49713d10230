package garvidor;

import robocode.util.Utils;

/**
 * Random draws, clamping and angle conversions shared by the robot's classes.
 */
public final class Tools {
    private Tools() {}
    
    /**
     * True once in n throws.
     */
    public static boolean coin(int n) {
        return Math.random() * n < 1;
    }
    
    public static double in(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
    
    public static double min3(double a, double b, double c) {
        return Math.min(a, Math.min(b, c));
    }
    
    /**
     * Wraps an angle into -PI to PI.
     */
    public static double narrow(double angle) {
        return Utils.normalRelativeAngle(angle);
    }
    
    /**
     * Turns a Robocode heading, clockwise from north, into an angle counter-clockwise from EX.
     */
    public static double normalize(double heading) {
        return narrow(Math.PI / 2 - heading);
    }
    
    public static double randDouble01() {
        return Math.random();
    }
    
    public static double randDouble11() {
        return 2 * Math.random() - 1;
    }
    
    /**
     * From min up to, not including, max.
     */
    public static int randInt(int min, int max) {
        return min + (int)(Math.random() * (max - min));
    }
};
