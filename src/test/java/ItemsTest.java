import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the weapon and item menu, and each of the seven items in use. */
public class ItemsTest extends GameDriver {

    /**
     * Opens the weapon and item menu, steps down to the item, closes the menu and uses it with key
     * 0. The message shown must be that item's text at resources[20 + item]. The first wait makes
     * sure each use starts from plain play with no item running.
     */
    static void use(int item) {
        waitFor("no item in use", () -> !game.itemActive && game.stateCurrent == 0);
        tap(SOFT_RIGHT);
        while (game.itemSelecting != item) {
            tap(DOWN);
        }
        tap(SOFT_RIGHT);
        tap(KEY_0);
        assertEquals(game.resources[20 + item].toString(), game.messageText.toString());
        waitFor("play", () -> game.stateCurrent == 0);
    }

    @Test
    public void job11WeaponsAndItems() {
        play();
        Monster player = game.player;
        Monster[] enemies = {enemy(0), enemy(1), enemy(2), enemy(3)};
        parkEnemies();
        player.x = 80;
        player.y = 600;
        // Only weapon 2 gets ammo, so one press right is expected to land on weapon 2.
        game.ammo[2] = 10;
        // One of each of the seven items, so every use() below has something to use.
        for (int i = 0; i < 7; i++) {
            game.itemCounts[i] = 1;
        }
        game.itemSelecting = 0;
        tap(SOFT_RIGHT);
        assertEquals(6, game.stateCurrent);
        paintsCleanly();
        tap(RIGHT);
        assertEquals(2, game.weapon);
        tap(LEFT);
        assertEquals(0, game.weapon);
        tap(DOWN);
        assertEquals(1, game.itemSelecting);
        tap(UP);
        assertEquals(0, game.itemSelecting);
        tap(SOFT_RIGHT);
        assertEquals(0, game.stateCurrent);

        // sniper shots: fire opens the cursor, fire again hits what lies under it
        tap(KEY_0);
        waitFor("play", () -> game.stateCurrent == 0);
        assertTrue(game.sniperMode);
        tap(FIRE);
        assertEquals(2, game.stateCurrent);
        Monster mark = enemies[0];
        // The aim starts just beside the enemy, and holding up must bring the cursor onto it.
        game.aimX = mark.x + 6;
        game.aimY = mark.y + 20;
        hold(UP, 200);
        waitFor("the cursor on the enemy", () -> game.target == mark);
        tap(FIRE);
        assertEquals(0, mark.life);
        // the two shots left, each opened and fired at nothing
        for (int i = 0; i < 8 && (game.sniperMode || game.stateCurrent == 2); i++) {
            tap(FIRE);
        }
        assertEquals(0, game.sniperShots);
        assertFalse(game.sniperMode);
        assertEquals(0, game.stateCurrent);

        // the spinning attack turns once round, firing
        use(1);
        assertEquals(5, game.playerState);
        waitFor("the spin to end", () -> game.playerState == 0);
        assertEquals(0, player.faceDirection);

        // the charge runs ahead at speed 8 and cannot be hurt
        use(2);
        assertEquals(6, game.playerState);
        assertEquals(8, game.moveSpeed);
        // Moves the item timer forward so the charge ends soon instead of after its full time.
        game.itemTimer = 4900;
        waitFor("the charge to end", () -> game.playerState == 0 && game.moveSpeed == 4);

        // the beacon draws an enemy in, then explodes
        player.x = 80;
        player.y = 560;
        tap(UP);
        use(3);
        Projectile beacon = game.beacon;
        player.y = 615;
        Monster drawn = enemies[2];
        // The enemy starts 60 above the beacon. Being within 40 shows it walked toward it.
        drawn.x = beacon.x - 6;
        drawn.y = beacon.y - 60;
        waitFor("the enemy to walk to the beacon", () -> drawn.y > beacon.y - 40);
        waitFor("the beacon to explode", () -> !game.beaconActive && !beacon.active);
        waitFor("the enemy caught in it", () -> drawn.life == 0);

        // double fire: two streams at once
        use(4);
        assertEquals(7, game.playerState);
        waitFor("two shots in the air", () -> bullets() >= 2);
        game.itemTimer = 7400;
        waitFor("double fire to end", () -> game.playerState == 0);

        // the runner ally appears, fights the enemy in reach and leaves after its time
        Monster prey = enemies[1];
        use(5);
        Monster runner = game.ally;
        assertEquals(1, runner.monsterType);
        prey.x = runner.x;
        prey.y = runner.y - 70;
        waitFor("the runner to knock the enemy down", () -> prey.life == 0);
        // Moves the timer past 15000, where the ally's time is expected to end.
        game.itemTimer = 15001;
        waitFor("the runner to leave", () -> game.ally == null && !runner.active);

        // the gunner ally shoots the enemy in reach, and follows when it is gone
        Monster target = enemies[3];
        use(6);
        Monster gunner = game.ally;
        assertEquals(2, gunner.monsterType);
        target.x = gunner.x;
        target.y = gunner.y - 100;
        waitFor("the gunner to shoot the enemy down", () -> target.life == 0);
        // The player is 120 above the gunner. Following means the gunner closes to within 100.
        player.y = gunner.y - 120;
        waitFor("the gunner to follow", () -> gunner.y < player.y + 100);
        game.itemTimer = 15001;
        waitFor("the gunner to leave", () -> game.ally == null);
        assertNull(game.ally);
    }

    /**
     * Counts active entities of type 2 with particle type 0, the shots in flight. The cast holds
     * only because type 2 entries are projectiles.
     */
    static int bullets() {
        int count = 0;
        for (int i = 0; i < game.listEL.size; i++) {
            Entity entity = game.listEL.items[i];
            if (entity.type == 2 && entity.active && ((Projectile) entity).particleType == 0) {
                count++;
            }
        }
        return count;
    }
}
