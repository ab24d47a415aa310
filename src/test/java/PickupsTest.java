/*
 * Walks the player onto pickups in turn and checks each effect, including the refusals at full
 * life and full ammo. The upper section, reached once the lock is lifted, holds invulnerability
 * and an extra life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: walking onto items, health, invulnerability, tokens, extra lives and ammo. */
public class PickupsTest extends GameDriver {

    /**
     * Returns the first type-0 unit of the given kind whose life equals value, so life tells
     * pickups of one kind apart; returns null if none matches.
     */
    static Unit pickup(int kind, int value) {
        for (int i = 0; i < game.listEL.size; i++) {
            Entity entity = game.listEL.items[i];
            if (entity.type == 0 && ((Unit) entity).kind == kind && ((Unit) entity).life == value) {
                return (Unit) entity;
            }
        }
        return null;
    }

    /** Puts the player just below the pickup and walks up onto it. */
    static void stepOnto(Unit pickup) {
        // Starts 4 px below the pickup's bottom edge and holds UP for 250 ms, then lets 150 ms of
        // frames pass before the checks.
        waitFor("play", () -> game.stateCurrent == 0);
        game.player.x = pickup.x;
        game.player.y = pickup.y + pickup.height + 4;
        hold(UP, 250);
        sleep(150);
    }

    @Test
    public void job12Pickups() {
        play();
        Monster player = game.player;
        parkEnemies();
        Unit sniper = pickup(21, 0);
        stepOnto(sniper);
        assertFalse(sniper.active);
        assertEquals(1, game.itemCounts[0]);
        assertEquals(0, game.itemSelecting);

        Unit health = pickup(21, 7);
        stepOnto(health);
        assertTrue("refused at full life", health.active);
        player.life = 6;
        // At life 6 the health pickup adds 3.
        stepOnto(health);
        assertFalse(health.active);
        assertEquals(9, player.life);

        // The tenth token resets the count to 0 and raises max life and life to 18.
        game.tokens = 9;
        stepOnto(pickup(21, 10));
        assertEquals(0, game.tokens);
        assertEquals(18, player.maxLife);
        assertEquals(18, player.life);
        assertTrue(game.messageText.toString().contains(game.resources[40].toString()));

        Unit shells = pickup(22, 1);
        // drawY is the bottom edge, so depth sorting goes by where a unit stands.
        assertEquals("sorted by its bottom edge", shells.y + shells.height, shells.drawY);
        stepOnto(shells);
        assertFalse(shells.active);
        assertEquals(16, game.ammo[1]);
        assertEquals(1, game.weapon);
        assertTrue(game.messageText.toString().startsWith(game.resources[16].toString()));

        Unit bullets = pickup(22, 2);
        game.ammo[2] = game.maxAmmo[2];
        stepOnto(bullets);
        assertTrue("refused by a full weapon", bullets.active);

        // the upper section holds invulnerability and an extra life
        game.sectionLocked = false;
        waitFor("play", () -> game.stateCurrent == 0);
        walkOffTheTop();
        waitFor("the upper section", () -> game.levelSection == 1);
        stepOnto(pickup(21, 9));
        assertTrue(game.invulnerable);
        assertEquals(4, player.AI_status);
        stepOnto(pickup(21, 11));
        assertEquals(4, game.lives);
    }
}
