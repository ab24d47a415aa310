/*
 * Plays the first section: the player moves right and up, an enemy brought in front is targeted
 * and walks up to shoot, and the player's last shotgun shell kills it for score and a combo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: moving, targeting, shooting, enemies, damage, score and combos. */
public class PlayTest extends GameDriver {

    @Test
    public void job09PlayMovesTargetsShootsAndScores() {
        play();
        Monster player = game.player;
        int x = player.x;
        hold(RIGHT, 300);
        assertTrue(player.x > x);
        int y = player.y;
        // The '2' key moves up as UP does and leaves the player facing direction 0.
        hold('2', 300);
        assertTrue(player.y < y);
        assertEquals(0, player.faceDirection);

        Monster enemy = enemy(0);
        keepOnly(enemy);
        enemy.x = player.x;
        enemy.y = player.y - 90;
        waitFor("the enemy in front targeted", () -> game.target == enemy);
        waitFor("the enemy to walk up and shoot", () -> player.life < 12);
        assertTrue(enemy.y > player.y - 90);

        // With combo 2, the kill adds 30 and makes a 3 combo, after the last shell drops the
        // weapon back to 0.
        game.ammo[1] = 1;
        game.weapon = 1;
        game.combo = 2;
        game.comboTimer = 0;
        game.keyPressed(FIRE);
        waitFor("the empty shotgun to step down", () -> game.weapon == 0 && game.ammo[1] == 0);
        waitFor("the enemy to fall and score", () -> game.score == 30);
        game.keyReleased(FIRE);
        assertEquals(0, enemy.life);
        assertEquals(3, game.combo);
        assertTrue(game.messageText.toString().startsWith("3 combo!"));
        paintsCleanly();
    }
}
