/*
 * Records one detected enemy shot: tick, firing point, speed derived from power, and our position
 * when it fired. resolve matches an observed bullet against it and, once matched, stores its
 * heading and the angle between our old position and the hit.
 */
package garvidor;

import robocode.Rules;

public final class Shot {
    public final long time;
    public final Vector2D source;
    private final Vector2D position;
    public final double bulletSpeed;
    
    public boolean resolved = false;
    public double heading;
    private double angle;
    
    public Shot(long time, Vector2D source, double bulletPower, Vector2D position) {
        this.time = time;
        this.source = source;
        this.position = position;
        this.bulletSpeed = Rules.getBulletSpeed(bulletPower);
    }
    
    public final void resolve(long time, Vector2D hit, double heading, double bulletSpeed) {
        if(resolved) return;
        
        double deltaSpeed = bulletSpeed - this.bulletSpeed;
        // Bullets with another speed belong to another shot.
        if(Math.abs(deltaSpeed) > 0.1) {
            return;
        }
        
        long deltaTime = time - this.time;
        double distance = bulletSpeed * deltaTime;
        Vector2D canHit = source.add(Vector2D.EX.rotated(heading).mul(distance));
        Vector2D deltaHit = hit.sub(canHit);
        
        // The bullet must lie within 20 px of where this shot's heading and speed would have
        // carried it.
        if(deltaHit.length() <= 20) {
            this.resolved = true;
            this.heading = heading;
            this.angle = position.sub(source).signedAngle(hit.sub(source));
        }
    }
    
};
