/*
 * Drives a Garvidor with no engine. A dynamic proxy acts as its peer: it answers each call by
 * method name from the reads map and gives any other call the zero of its return type. Tests feed
 * scans with chosen times and enemy energies. They then either paint into an image and look for
 * the yellow shot marker, or read the robot's private destination field by reflection.
 */
package garvidor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robocode.BulletHitEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * The rules that turn the enemy's energy drops into shots and a collision into a new destination,
 * met through the robot's own event handlers and painting.
 */
final class EnemyFireTest {
    private final Map<String, Object> reads = new HashMap<>(Map.of(
        "getX", 400.0, "getY", 300.0, "getEnergy", 100.0, "getGunCoolingRate", 0.1,
        "getBattleFieldWidth", 800.0, "getBattleFieldHeight", 600.0));
    private final Garvidor robot = new Garvidor();
    
    EnemyFireTest() {
        // In place of the engine's peer: answers the robot's reads and takes its commands.
        robot.setPeer((IAdvancedRobotPeer)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IAdvancedRobotPeer.class}, (peer, method, args) -> {
                Class<?> type = method.getReturnType();
                // Primitive return types need a boxed zero, since returning null for them would
                // throw on unboxing; unlisted reads such as getTime start at zero this way.
                Object zero = type == long.class ? 0L : type == double.class ? 0.0
                    : type == boolean.class ? false : type == int.class ? 0 : null;
                return reads.getOrDefault(method.getName(), zero);
            }));
    }
    
    private void scan(long time, double energy) {
        reads.put("getTime", time);
        // Only time and energy vary: bearing, heading and velocity are zero and the distance is
        // 200.
        robot.onScannedRobot(new ScannedRobotEvent("enemy", energy, 0, 200, 0, 0));
    }
    
    private boolean shotPainted() {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        robot.onPaint(image.createGraphics());
        return Battle.painted(image, colour -> colour == 0xffff00);
    }
    
    @Test
    void anEnergyDropIsAShotUnlessOurBulletOrMoreThanAShotCausedIt() {
        scan(1, 100);
        // The hit reports the enemy left at 97, which accounts for the whole drop seen at tick 2.
        robot.onBulletHit(new BulletHitEvent("enemy", 97, null));
        scan(2, 97);
        assertFalse(shotPainted());
        
        // A drop of 5 exceeds the largest bullet power of 3, so it isn't taken as a shot.
        scan(3, 92);
        assertFalse(shotPainted());
        
        // A drop of 2 lies within bullet powers and no hit explains it, so a shot is painted.
        scan(4, 90);
        assertTrue(shotPainted());
    }
    
    @Test
    void aCollisionPicksANewDestination() throws ReflectiveOperationException {
        scan(1, 100);
        Field destination = Garvidor.class.getDeclaredField("destination");
        destination.setAccessible(true);
        assertNull(destination.get(robot));
        
        // The engine hands a collision to the robot's basic event listener.
        robot.getBasicEventListener().onHitRobot(new HitRobotEvent("enemy", 0, 100, false));
        assertNotNull(destination.get(robot));
    }
};
