/*
 * Plays three battles once for the whole class, against a sitting, a wall-following and a firing
 * sample robot, with twice the rounds against the firing one. It checks the robot's behaviour only
 * through recorded turn snapshots, bullets, paint and results. The helpers measure distance
 * between two snapshots and tell whether an earlier turn lies in the same round, which keeps sums
 * and comparisons from crossing round boundaries.
 */
package garvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/**
 * The robot's jobs as Robocode runs it, against sample robots. Battles are random, so each check
 * holds in every run with a wide margin.
 */
final class GarvidorTest {
    private static final int ROUNDS = 5;
    
    private static Battle duck;
    private static Battle walls;
    private static Battle fire;
    
    @BeforeAll
    static void fight() {
        duck = Battle.run("sample.SittingDuck", ROUNDS);
        walls = Battle.run("sample.Walls", ROUNDS);
        fire = Battle.run("sample.Fire", 2 * ROUNDS);
    }
    
    private static double distance(IRobotSnapshot a, IRobotSnapshot b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
    
    /**
     * The result is false for i below back, so i - back never goes negative; e.g. i 5 and back 2
     * compare turns 3 and 5.
     */
    private static boolean sameRound(Battle battle, int i, int back) {
        return i >= back && battle.turns.get(i - back).getRound() == battle.turns.get(i).getRound();
    }
    
    @Test
    void startsInItsColoursAndDrivesFromDestinationToDestination() {
        IRobotSnapshot me = duck.turns.get(10).getRobots()[0];
        assertEquals(new Color(0, 0.1f, 0).getRGB(), me.getBodyColor());
        assertEquals(new Color(0, 0.2f, 0).getRGB(), me.getGunColor());
        assertEquals(Color.BLACK.getRGB(), me.getRadarColor());
        
        // A destination lies at most 200 pixels away before the first scan and then about as far as
        // the duck, sideways: over 400 pixels in a round take several destinations.
        double[] path = new double[ROUNDS];
        boolean forward = false, backward = false;
        for(int i = 1; i < duck.turns.size(); i++) {
            ITurnSnapshot turn = duck.turns.get(i);
            me = turn.getRobots()[0];
            // The first turn of a round is skipped, because its predecessor ends the previous
            // round and that jump between positions isn't driven.
            if(sameRound(duck, i, 1))
                path[turn.getRound()] += distance(me, duck.turns.get(i - 1).getRobots()[0]);
            forward |= me.getVelocity() > 0;
            backward |= me.getVelocity() < 0;
        }
        for(double roundPath: path)
            assertTrue(roundPath > 400, "path " + roundPath);
        assertTrue(forward && backward);
    }
    
    @Test
    void locksItsRadarOnTheEnemyAndHits() {
        int turns = 0, locked = 0;
        for(ITurnSnapshot turn: duck.turns) {
            IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
            // The radar gets the first 20 turns to find the enemy, and turns after the enemy dies
            // don't count.
            if(turn.getTurn() < 20 || enemy.getEnergy() <= 0) continue;
            double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
            double off = Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - bearing));
            turns++;
            if(off < Math.toRadians(20)) locked++;
        }
        assertTrue(locked > 0.9 * turns, locked + " of " + turns);
        
        Set<String> fired = new HashSet<>(), hit = new HashSet<>();
        for(ITurnSnapshot turn: duck.turns)
            for(IBulletSnapshot bullet: turn.getBullets()) {
                if(bullet.getOwnerIndex() != 0) continue;
                // Each bullet shows up in many turns; keying it by round and bullet id counts it
                // once.
                String id = turn.getRound() + "/" + bullet.getBulletId();
                fired.add(id);
                if(bullet.getVictimIndex() == 1) hit.add(id);
            }
        // With, say, 30 bullets fired, integer division asks for at least 16 hits.
        assertTrue(hit.size() > fired.size() / 2, hit.size() + " of " + fired.size());
        assertEquals(ROUNDS, duck.results[0].getFirsts());
        // With 5 rounds, integer division asks for at least 3 wins against Walls.
        assertTrue(walls.results[0].getFirsts() > ROUNDS / 2);
    }
    
    @Test
    void holdsFireAndClosesInOnAWeakEnemy() {
        Set<String> fired = new HashSet<>();
        double approach = 0;
        int weakTurns = 0;
        for(int i = 0; i < fire.turns.size(); i++) {
            ITurnSnapshot turn = fire.turns.get(i);
            // The robot reads the enemy's energy a turn late, and the enemy gains energy when its
            // bullet hits: weak means at 0.6 or less for three turns in a row.
            boolean weak = sameRound(fire, i, 2) && turn.getRobots()[1].getEnergy() > 0;
            for(int back = 0; weak && back <= 2; back++)
                weak &= fire.turns.get(i - back).getRobots()[1].getEnergy() <= 0.6;
            for(IBulletSnapshot bullet: turn.getBullets())
                if(bullet.getOwnerIndex() == 0 && fired.add(turn.getRound() + "/" + bullet.getBulletId()))
                    assertTrue(!weak, "fired at a weak enemy in round " + turn.getRound() + " turn " + turn.getTurn());
            if(weak) {
                IRobotSnapshot before = fire.turns.get(i - 1).getRobots()[0];
                // Both distances are taken to the enemy's current position, so this measures how
                // far the robot's own move brought it closer in one turn.
                approach += distance(before, turn.getRobots()[1]) - distance(turn.getRobots()[0], turn.getRobots()[1]);
                weakTurns++;
            }
        }
        // Sideways driving alone closes in by about nothing a turn.
        assertTrue(weakTurns > 0 && approach / weakTurns > 1, approach + " over " + weakTurns);
    }
    
    @Test
    void paintsInferredEnemyShots() {
        assertTrue(fire.painted(colour -> colour == 0xffff00));
    }
    
    @Test
    void paintsTheHeadingsOfMatchedBullets() {
        assertTrue(fire.painted(colour -> colour == 0x00ff00));
    }
    
    @Test
    void paintsPredictionsAsRedDots() {
        // Any shade that has a red byte but no green or blue counts as red.
        assertTrue(fire.painted(colour -> colour > 0xffff && (colour & 0xffff) == 0));
    }
};
