/*
 * Captures the robot's own time, position, headings, velocity, energy and gun readiness once, in
 * the constructor, in final fields. Robocode headings pass through normalize and rotate EX into
 * unit direction vectors, so every angle here counts counter-clockwise from the x axis.
 */
package garvidor;

import static garvidor.Tools.normalize;

/**
 * One reading of our own robot, taken once per tick.
 */
public final class Me {
    public final long time;
    
    public final double bodyAngle;
    public final Vector2D position;
    public final Vector2D bodyDirection;
    public final Vector2D gunDirection;
    public final Vector2D radarDirection;
    public final Vector2D speed;
    
    public final double energy;
    public final double iWillFireIn;
    
    public Me(Garvidor robot) {
        this.time = robot.getTime();
        
        this.bodyAngle = normalize(robot.getHeadingRadians());
        this.position = new Vector2D(robot.getX(), robot.getY());
        this.bodyDirection = Vector2D.EX.rotated(bodyAngle);
        this.gunDirection = Vector2D.EX.rotated(normalize(robot.getGunHeadingRadians()));
        this.radarDirection = Vector2D.EX.rotated(normalize(robot.getRadarHeadingRadians()));
        // Velocity is signed, so driving backward gives a vector opposite to bodyDirection.
        this.speed = bodyDirection.mul(robot.getVelocity());
        
        this.energy = robot.getEnergy();
        // Ticks until the gun has cooled down enough to fire.
        this.iWillFireIn = robot.getGunHeat() / robot.getGunCoolingRate();
    }
};
