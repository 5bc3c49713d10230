/*
 * Drives the robot each tick. It moves toward a randomly chosen destination and spins the radar
 * until the opponent is seen. On every scan it checks for enemy fire, records a snapshot, locks
 * the radar on, and aims and fires. Aiming matches the opponent's latest moves against its
 * recorded track and replays the best matches. Our own snapshot is renewed at most once per tick
 * through refreshMe, and the scan handlers rely on it being current before they read positions.
 */
package garvidor;

import static garvidor.Tools.coin;
import static garvidor.Tools.in;
import static garvidor.Tools.min3;
import static garvidor.Tools.narrow;
import static garvidor.Tools.normalize;
import static garvidor.Tools.randDouble01;
import static garvidor.Tools.randDouble11;
import static garvidor.Tools.randInt;
import static java.lang.Math.PI;
import static java.lang.Math.abs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

public final class Garvidor extends AdvancedRobot {
    private static final double PI2 = Math.PI/2;
    private static final double PI6 = Math.PI/6;
    
    private static final double MIN_MOVEMENT = 8;
    private static final int TOP_SIZE = 50;
    
    /**
     * Static, so it is shared by all instances; gains one entry per tick when refreshMe creates a
     * snapshot.
     */
    private static final List<Me> myTrack = new ArrayList<>(10000);
    
    public Me my = null;
    
    /**
     * A new snapshot is built only when the game clock has advanced, so repeated calls within one
     * tick share the same object.
     */
    private void refreshMe() {
        if(my == null || my.time < getTime()) {
            my = new Me(this);
            myTrack.add(my);
        }
    }
    
    /**
     * One entry per scanned tick. Pattern matching indexes it by position and treats neighbouring
     * entries as one tick apart.
     */
    private static final List<Enemy> enemyTrack = new ArrayList<>(10000);
    
    private Enemy enemy = null;
    
    /**
     * Ignores a second scan in the same tick. It hands over the old snapshot so the new one can
     * compute its deltas.
     */
    private void refreshEnemy(ScannedRobotEvent e) {
        refreshMe();
        if(enemy == null || enemy.time < my.time) {
            enemy = new Enemy(this, e, enemy);
            enemyTrack.add(enemy);
        }
    }
    
    /**
     * Null means a new destination must be chosen.
     */
    private Vector2D destination = null;
    
    /**
     * Within 8 px of the target, the destination is cleared so a new one is picked next tick.
     * Otherwise the robot turns toward the target if it lies within 90 degrees ahead. If not, it
     * adds PI to point its rear at the target and backs up, so it never turns more than a quarter
     * turn. It only moves once the remaining turn is under 30 degrees.
     */
    private void moveToDestination() {
        refreshMe();
        this.destination = this.destination != null ? this.destination : getDestination();
        
        Vector2D offset = this.destination.sub(my.position);
        
        if(offset.length() < MIN_MOVEMENT) {
            this.destination = null;
            return;
        }
        
        double offsetAngle = my.bodyDirection.signedAngle(offset);
        
        if(abs(offsetAngle) < PI2) {
            setTurnLeftRadians(offsetAngle);
            if(abs(offsetAngle) > PI6) return;
            setAhead(offset.length());
        } else {
            offsetAngle = narrow(PI + offsetAngle);
            setTurnLeftRadians(offsetAngle);
            if(abs(offsetAngle) > PI6) return;
            setBack(offset.length());
        }
    }
    
    private void configure() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustRadarForRobotTurn(true);
        
        setColors(
            new Color(0, 0.1f, 0),
            new Color(0, 0.2f, 0),
            new Color(0, 0.0f, 0)
        );
    }
    
    @Override
    public final void run() {
        configure();
        while (true) {
            refreshMe();
            
            if(this.destination == null)
                this.destination = getDestination();
            
            moveToDestination();
            
            checkRadarLocking();
            execute();
        }
    }
    
    /**
     * Each scan resets this to 0 and each loop increments it. After one tick without a scan the
     * radar sweeps endlessly again. It starts at 1 so the first tick sweeps.
     */
    private int ticksWithoutLock = 1;
    
    private void checkRadarLocking() {
        if(ticksWithoutLock > 0)
            setTurnRadarRight(Double.POSITIVE_INFINITY);
        ticksWithoutLock++;
    }
    
    private double signModifier = randDouble11();
    private double distanceModifier = randDouble11() * TOP_SIZE;
    
    /**
     * With a known opponent, it tries up to 100 random points. Each lies along a direction turned
     * roughly a quarter turn from the line to the opponent, plus a random share of PI6, so
     * movement tends to circle it. The step length is spread around distanceModifier toward 0.6 of
     * the enemy distance. The first point inside the field wins. Otherwise it picks a random field
     * point and caps the step at 200 px. For example, a point 500 px away is scaled by 200/500 to
     * 200 px.
     */
    private Vector2D getDestination() {
        if(coin(2)) signModifier = randDouble11();
        if(coin(2)) distanceModifier = randDouble11() * TOP_SIZE;
        
        if(this.enemy != null) {
            double maxDistance = 0.6 * enemy.distance;

            for(int i = 0; i < 100; i++) {
                double angle = PI2 + randDouble11() * PI6;
                Vector2D way = enemy.offset.rotated(angle).normalized();
                double sign = randDouble11() > signModifier ? +1 : -1;
                double distance = distanceModifier + randDouble01() * (maxDistance - distanceModifier) * sign;
                Vector2D offset = way.mul(distance);
                Vector2D destination = this.my.position.add(offset);

                if(isInsideField(destination))
                    return destination;
            }
        }
        
        int x = randInt(20, (int)getBattleFieldWidth() - 40);
        int y = randInt(20, (int)getBattleFieldHeight() - 40);
        
        Vector2D destination = new Vector2D(x,y);
        Vector2D delta = destination.sub(this.my.position);
        
        if(delta.length() > 200) delta = delta.mul(200 / delta.length());
        
        return this.my.position.add(delta);
    }
    
    /**
     * Half the robot's size is kept as a margin so its body stays off the walls.
     */
    private boolean isInsideField(Vector2D point) {
        double minX = getWidth()/2;
        double minY = getHeight()/2;
        double maxX = getBattleFieldWidth() - getWidth()/2;
        double maxY = getBattleFieldHeight() - getHeight()/2;
        
        return point.x >= minX && point.y >= minY &&
            point.x <= maxX && point.y <= maxY;
    }
    
    @Override
    public final void onScannedRobot(ScannedRobotEvent e) {
        refreshMe();
        
        // Must run before refreshEnemy: it compares the previous snapshot's energy with the new
        // scan.
        detectGunFire(e);
        
        refreshEnemy(e);
        
        setRadarRotation();
        setGunFire();
    }
    
    @Override
    public final void onBulletHit(BulletHitEvent event) {
        // The event reports the opponent's energy after our hit. Storing it keeps the damage we
        // dealt from being read as enemy fire on the next scan.
        this.enemy.energy = event.getEnergy();
    }
    
    private void detectGunFire(ScannedRobotEvent e) {
        if(enemy == null) return;
        
        double energyDrop = enemy.energy - e.getEnergy();
        
        // A drop inside the legal bullet power range, with a small tolerance, counts as a shot;
        // for example, energy 100 falling to 98 means power 2.
        if(0.099 <= energyDrop && energyDrop <= 3.001)
            onGunFireDetected(energyDrop);
    }
    
    private final List<Shot> enemyShots = new ArrayList<>(1000);
    
    private void onGunFireDetected(double bulletPower) {
        // Runs before the snapshot is refreshed, so the shot gets the previous scan's time and
        // position.
        Shot shot = new Shot(this.enemy.time, this.enemy.position, bulletPower, this.my.position);
        enemyShots.add(shot);
    }
    
    @Override
    public final void onHitByBullet(HitByBulletEvent e) {
        resolveBulletHit(e.getBullet(), e.getTime());
        this.destination = getDestination();
    }
    
    @Override
    public final void onBulletHitBullet(BulletHitBulletEvent e) {
        resolveBulletHit(e.getHitBullet(), e.getTime()-1);
    }
    
    private void resolveBulletHit(Bullet bullet, long time) {
        Vector2D hit = new Vector2D(bullet.getX(), bullet.getY());
        double angle = normalize(bullet.getHeadingRadians());
        
        // Only the 10 newest shots are offered the bullet; each one decides whether it matches.
        for(int i = enemyShots.size()-1; 0 <= i && i >= enemyShots.size()-10; i--) {
            Shot shot = enemyShots.get(i);
            shot.resolve(time, hit, angle, bullet.getVelocity());
        }
    }
    
    private void setGunFire() {
        // Against a nearly drained opponent it sometimes heads straight at its position.
        if(this.enemy.energy <= 0.6 && randDouble11() > 0.5)
            this.destination = this.enemy.position;
        
        // Skips aiming and firing until the gun can fire this tick.
        if(getGunHeat() > getGunCoolingRate())
            return;
        
        double bulletPower = getBulletPower();
        double bulletSpeed = Rules.getBulletSpeed(bulletPower);
        Vector2D shot = predictShotByAngularDensity(bulletSpeed);
        
        double gunDeltaAngle = this.my.gunDirection.signedAngle(shot);
        setTurnGunLeftRadians(gunDeltaAngle);
        
        // Fires only when the gun is within 1.2 ticks of turning from the aim; the turn is still
        // ordered so a later tick can fire.
        if(Math.abs(gunDeltaAngle) > 1.2 * Rules.GUN_TURN_RATE_RADIANS)
            return;
        
        // Never fires at 0.6 energy or below, or with power under the legal minimum.
        if(this.enemy.energy > 0.6 && bulletPower >= Rules.MIN_BULLET_POWER)
            setFire(bulletPower);
    }
    
    private void setRadarRotation() {
        // Aims at where the opponent will be relative to us one tick ahead: its offset plus its
        // velocity, minus ours.
        Vector2D nextDeltaToEnemy = this.enemy.offset.add(this.enemy.speed).sub(this.my.speed);
        double radarDeltaAngle = this.my.radarDirection.signedAngle(nextDeltaToEnemy);
        setTurnRadarLeftRadians(radarDeltaAngle);
        ticksWithoutLock = 0;
    }
    
    /**
     * Linear aim: flight time is distance over bullet speed, and the aim point moves along the
     * enemy velocity for that time. This is refined up to 10 times until it moves less than 1 px.
     * For example, at 400 px with speed 14 (power 2) t is about 28.6 ticks, so at velocity 8 the
     * aim point moves about 229 px.
     */
    private Vector2D predictShotBySpeed(double bulletSpeed) {
        double t = this.enemy.offset.length() / bulletSpeed;
        Vector2D shot = this.enemy.offset.add(this.enemy.speed.mul(t));
        
        for(int i = 0; i < 10; i++) {
            Vector2D prev = shot;
            t = shot.length()/bulletSpeed;
            shot = this.enemy.offset.add(this.enemy.speed.mul(t));
            if(shot.sub(prev).length() < 1) {
                break;
            }
        }
        
        return insideShot(shot);
    }
    
    private Vector2D predictShotByAngularDensity(double bulletSpeed) {
        collectPredictions(bulletSpeed);
        
        // Falls back to linear aim until the full TOP_SIZE matches exist.
        if(predictions.size() < TOP_SIZE)
            return predictShotBySpeed(bulletSpeed);
        
        // Starting at 1 keeps the divisor at least 1.
        double maxError = 1;
        for(Prediction prediction: predictions) {
            maxError = Math.max(maxError, prediction.error);
        }
        
        final int STEP_COUNT = 100;
        final double step = 2*Math.PI/STEP_COUNT;
        double[] density = new double[STEP_COUNT+1]; // compensate rounding
        
        // Each match votes into one of 100 slices of 3.6 degrees, weighted 1 - (error/maxError)^2.
        // A match with half the worst error weighs 0.75. Angle -0.1 gives round(-1.59) = -2, which
        // wraps to slice 98.
        for(Prediction prediction: predictions) {
            double angle = Vector2D.EX.signedAngle(prediction.shot);
            int index = (int)Math.round(angle/step);
            if(index < 0) index = STEP_COUNT + index;
            density[index] += 1 - Math.pow(prediction.error/maxError, 2);
        }
        
        int maxDensityIndex = 0;
        double maxDensity = 0;
        
        for(int i = 0; i < (STEP_COUNT+1); i++)
            if(density[i] > maxDensity) {
                maxDensityIndex = i;
                maxDensity = density[i];
            }
        
        double maxDensityAngle = narrow(maxDensityIndex*step);
        
        // Only the direction matters to the gun, so a unit vector for the densest slice is
        // returned.
        return Vector2D.EX.rotated(maxDensityAngle);
    }
    
    private Vector2D predictShotByBestPattern(double bulletSpeed) {
        collectPredictions(bulletSpeed);
        
        if(predictions.isEmpty())
            return predictShotBySpeed(bulletSpeed);
        
        return predictions.first().shot;
    }
    
    private final long predictionsTime = -1;
    /**
     * collectPredictions treats last() as the worst match, evicting it when the set exceeds
     * TOP_SIZE.
     */
    private final SortedSet<Prediction> predictions = new TreeSet<>();
    
    /**
     * Scores each past track index i against the latest 7 snapshots by a weighted sum of squared
     * differences. It searches back at most 5000 entries and starts T+10 entries before the end,
     * so replays from i mostly stay inside the recorded track. Heading change counts double.
     * Distance is divided by 1000, so a gap of about 31.6 px weighs like 1 unit of velocity
     * difference.
     */
    private void collectPredictions(double bulletSpeed) {
        final double T = this.enemy.offset.length() / bulletSpeed;
        final int PATTERN_LENGTH = 7;
        final int PATTERN_AREA = 5000;
        final int PREDICTION_OFFSET = (int)Math.round(T) + 10;
        
        final int TRACK_SIZE = enemyTrack.size();
        
        if(this.predictionsTime == this.my.time) return;
        
        predictions.clear();
        
        int startFrom = enemyTrack.size() - PREDICTION_OFFSET;
        int endBy = enemyTrack.size() - PATTERN_AREA;
        endBy = Math.max(endBy, PATTERN_LENGTH);
        
        // The loop runs only when startFrom is at least 7, so i-j and the latest indices never go
        // below zero.
        for(int i = startFrom; startFrom >= PATTERN_LENGTH && i >= endBy; i--) {
            double error = 0;
            
            for(int j = 0; j < PATTERN_LENGTH; j++) {
                Enemy current = enemyTrack.get(TRACK_SIZE-j-1);
                Enemy history = enemyTrack.get(i-j);
                
                double bodyAngleFactor = current.bodyAngleChange - history.bodyAngleChange;
                double velocityFactor = current.velocity - history.velocity;
                double accelerationFactor = current.acceleration - history.acceleration;
                double distanceFactor = current.distance - history.distance;
                double iWillFireInFactor = current.iWillFireIn - history.iWillFireIn;
                
                error += bodyAngleFactor * bodyAngleFactor * 2;
                error += velocityFactor * velocityFactor;
                error += accelerationFactor * accelerationFactor;
                error += distanceFactor * distanceFactor / 1000;
                error += iWillFireInFactor * iWillFireInFactor;
            }
            
            // Once the set is full, a worse match is skipped before the costly replay.
            if((this.predictions.size() == TOP_SIZE) && (this.predictions.last().error < error))
                    continue;
            
            // The replayed displacement is added to the current offset and clamped into the field.
            // Flight time is then recomputed from the new aim, plus one tick, up to 5 times.
            Vector2D shot = this.enemy.offset.add(predictEnemyOffsetByTrack(T, i));
            shot = insideShot(shot);
            
            for(int k = 0; k < 5; k++) {
                Vector2D prev = shot;
                double t = shot.length()/bulletSpeed + 1;
                shot = this.enemy.offset.add(predictEnemyOffsetByTrack(t, i));
                shot = insideShot(shot);
                if(shot.sub(prev).length() < 1) {
                    break;
                }
            }
            
            Vector2D enemyPosition = this.my.position.add(shot);
            
            predictions.add(new Prediction(error, shot, enemyPosition));
            
            if(predictions.size() > TOP_SIZE)
                predictions.remove(predictions.last());
        }
    }
    
    /**
     * Uses the same bounds as isInsideField, applied to each coordinate through in.
     */
    private Vector2D inside(Vector2D position) {
        double minX = getWidth()/2;
        double minY = getHeight()/2;
        double maxX = getBattleFieldWidth() - getWidth()/2;
        double maxY = getBattleFieldHeight() - getHeight()/2;
        
        return new Vector2D(
            in(position.x, minX, maxX),
            in(position.y, minY, maxY)
        );
    }
    
    /**
     * Converts a relative aim to a field point, keeps it inside, and converts it back to an offset
     * from us.
     */
    private Vector2D insideShot(Vector2D shot) {
        Vector2D randevu = this.my.position.add(shot);
        return inside(randevu).sub(this.my.position);
    }
    
    /**
     * Replays the track from index: it takes the entry int(t) later, capped at the last one, and
     * extends it along that entry's velocity by the fraction of t. The start position is
     * subtracted, and the result is turned by the heading difference so the old path fits the
     * current heading. For t=12.4 this is 12 entries plus 0.4 of a tick.
     */
    private Vector2D predictEnemyOffsetByTrack(double t, int index) {
        Enemy start = enemyTrack.get(index);
        double rotation = this.enemy.bodyAngle - start.bodyAngle;
        int turn = (int)t;
        int endIndex = Math.min(index + turn, enemyTrack.size() - 1);
        Enemy end = enemyTrack.get(endIndex);
        // A later entry with an earlier time means the tick counter restarted, so it falls back to
        // a straight line along the start velocity.
        if(end.time < start.time) {
            return start.speed.rotated(rotation).mul(t);
        }
        
        double overTurn = t - turn;
        Vector2D position = end.position.add(end.speed.mul(overTurn));
        Vector2D offset = position.sub(start.position);
        
        return offset.rotated(rotation);
    }
    
    private double getBulletPower() {
        double powerByEnemy = getBulletPowerByEnemy();
        double powerByDistance = getBulletPowerByDistance();
        double powerByMe = getBulletPowerByMe();
        
        // Takes the weakest of the three limits.
        return min3(powerByEnemy, powerByDistance, powerByMe);
    }
    
    private double getBulletPowerByDistance() {
        if(this.enemy.distance > 400) return 1.5;
        if(this.enemy.distance > 200) return 2;
        return 3;
    }
    
    private double getBulletPowerByMe() {
        // Firing costs its power in energy, so 0.1 is always kept; at 1.2 energy the cap is 1.1.
        return this.my.energy - 0.1;
    }
    
    private double getBulletPowerByEnemy() {
        // Picks the power whose damage (4p up to power 1, then 6p-2) equals enemy energy minus
        // 0.3. Both formulas give 1 at 4.3. At energy 10 the power is 1.95, which deals 9.7.
        if(this.enemy.energy <= 4.3) return (this.enemy.energy - 0.3) / 4;
        return (this.enemy.energy + 1.7) / 6;
    }
    
    @Override
    public final void onHitRobot(HitRobotEvent e) {
        this.destination = getDestination();
    }
    
    @Override
    public final void onPaint(Graphics2D g) {
        // Paints matches in red, brighter for lower error. For the 7 newest enemy shots it draws
        // the firing point and a wave of radius speed times elapsed ticks, plus a green line along
        // the heading once a shot is resolved.
        double maxError = 1;
        for(Prediction prediction: predictions)
            maxError = Math.max(maxError, prediction.error);
        
        for(Prediction prediction: predictions) {
            double color = 1 - prediction.error/maxError;
            
            g.setColor(new Color((float)color, 0, 0));
            g.drawOval((int)prediction.position.x-1, (int)prediction.position.y-1, 3, 3);
        }

        for(int i = enemyShots.size()-1; 0 <= i && i >= enemyShots.size()-7; i--)
        {
            Shot shot = enemyShots.get(i);
            g.setColor(Color.yellow);
            g.drawOval((int)shot.source.x-2, (int)shot.source.y-2, 5, 5);
            
            long ticks = this.my.time - shot.time;
            double radius = shot.bulletSpeed * ticks; 
            g.drawOval((int)(shot.source.x - radius), (int)(shot.source.y - radius), (int)(2*radius), (int)(2*radius));
            
            if(shot.resolved) {
                g.setColor(Color.green);
                Vector2D hit = shot.source.add(Vector2D.EX.rotated(shot.heading).mul(radius));
                g.drawLine((int)shot.source.x, (int)shot.source.y, (int)hit.x, (int)hit.y);
            }
        }
    }
    
}
