/*
 * Runs one Robocode battle of the robot against a named opponent on an 800 by 600 field, and
 * collects each turn's snapshot and the final results as a battle listener. The engine is built
 * once from the robocode.home system property and then reused by every run. Each run adds its own
 * listener and removes it afterwards, so later battles don't feed earlier Battle objects. painted
 * replays the robot's recorded paint calls into an image and scans the pixels for a colour.
 */
package garvidor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs the robot in Robocode's engine against one sample robot and keeps every turn. The robot is
 * robot 0 of each turn, the sample robot 1.
 */
final class Battle extends BattleAdaptor {
    private static RobocodeEngine engine;
    
    final List<ITurnSnapshot> turns = new ArrayList<>();
    BattleResults[] results;
    
    static Battle run(String opponent, int rounds) {
        if(engine == null)
            engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
        Battle battle = new Battle();
        engine.addBattleListener(battle);
        // The last argument makes runBattle wait for the end, so turns and results are filled when
        // run returns; the pattern picks robots named from garvidor.Garvidor on, plus the
        // opponent.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
            engine.getLocalRepository("garvidor.Garvidor*," + opponent)), true);
        engine.removeBattleListener(battle);
        return battle;
    }
    
    @Override
    public void onTurnEnded(TurnEndedEvent e) {
        turns.add(e.getTurnSnapshot());
    }
    
    @Override
    public void onBattleCompleted(BattleCompletedEvent e) {
        // Indexed results follow robot order, so results[0] belongs to the robot, as the tests
        // read it.
        results = e.getIndexedResults();
    }
    
    /**
     * Whether the robot painted the colour in any turn, each turn replayed by the engine's own
     * classes, which it loads apart from the test's.
     */
    boolean painted(IntPredicate colour) {
        for(ITurnSnapshot turn: turns) {
            IRobotSnapshot robot = turn.getRobots()[0];
            BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            try {
                // The snapshot's class and the paint replayer come from the engine's class loader,
                // so they are reached only by reflection; any reflective failure fails the test.
                Object calls = robot.getClass().getMethod("getGraphicsCalls").invoke(robot);
                Class<?> replay = robot.getClass().getClassLoader()
                    .loadClass("net.sf.robocode.robotpaint.Graphics2DSerialized");
                Object graphics = replay.getConstructor().newInstance();
                replay.getMethod("setPaintingEnabled", boolean.class).invoke(graphics, true);
                replay.getMethod("processTo", Graphics2D.class, Object.class)
                    .invoke(graphics, image.createGraphics(), calls);
            } catch(ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            if(painted(image, colour)) return true;
        }
        return false;
    }
    
    static boolean painted(BufferedImage image, IntPredicate colour) {
        // The mask drops the alpha byte, so the predicate sees plain 0xRRGGBB values.
        for(int pixel: ((DataBufferInt)image.getRaster().getDataBuffer()).getData())
            if(colour.test(pixel & 0xffffff)) return true;
        return false;
    }
};
