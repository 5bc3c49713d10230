/*
 * Captures one scan of the opponent as an immutable snapshot, except energy: its heading, distance
 * and velocity, its offset from our position and its absolute position, and a velocity vector.
 * When the previous snapshot is given, heading change and velocity change against it are also
 * stored.
 */
package garvidor;

import static garvidor.Tools.narrow;
import static garvidor.Tools.normalize;

import robocode.ScannedRobotEvent;

public final class Enemy {
    public final long time;
    
    public final double bodyAngle;
    public final double distance;
    public final double velocity;
    
    private final double offsetAngle;
    public final Vector2D offset;
    public final Vector2D position;
    public final Vector2D speed;
    
    public double energy;
    /**
     * Copied from our own snapshot, not from the scan, so matching over the track also compares
     * our firing state.
     */
    public final double iWillFireIn;
    
    public double bodyAngleChange = 0;
    public double acceleration = 0;
    
    public Enemy(Garvidor robot, ScannedRobotEvent e, Enemy previous) {
        this.time = robot.my.time;
        this.bodyAngle = normalize(e.getHeadingRadians());
        this.distance = e.getDistance();
        this.velocity = e.getVelocity();
        
        this.offsetAngle = robot.my.bodyAngle - e.getBearingRadians();
        this.offset = Vector2D.EX.rotated(offsetAngle).mul(distance);
        this.position = robot.my.position.add(offset);
        this.speed = Vector2D.EX.rotated(bodyAngle).mul(velocity);
        
        this.energy = e.getEnergy();
        this.iWillFireIn = robot.my.iWillFireIn;
        
        // The first snapshot keeps zero deltas. Scans can skip ticks, so a delta may span more
        // than one tick.
        if(previous != null) {
            this.bodyAngleChange = narrow(this.bodyAngle - previous.bodyAngle);
            this.acceleration = this.velocity - previous.velocity;
        }
    }
};
