package garvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

final class ShotTest {
    @Test
    void resolvesOnlyWithABulletOfItsSpeedNearItsWave() {
        // Power 2 flies 14 pixels a turn: ten turns after tick 10, heading east from (100, 100),
        // the wave stands at (240, 100).
        Shot shot = new Shot(10, new Vector2D(100, 100), 2, new Vector2D(300, 200));
        
        shot.resolve(20, new Vector2D(240, 100), 0, 11);
        assertFalse(shot.resolved);
        
        shot.resolve(20, new Vector2D(240, 125), 0, 14);
        assertFalse(shot.resolved);
        
        shot.resolve(20, new Vector2D(240, 110), 0, 14);
        assertTrue(shot.resolved);
        assertEquals(0, shot.heading);
        
        // A resolved shot keeps its heading.
        shot.resolve(20, new Vector2D(100, 240), Math.PI / 2, 14);
        assertEquals(0, shot.heading);
    }
};
