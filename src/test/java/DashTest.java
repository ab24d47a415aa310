/*
 * Plays the first level and checks the dash: with fire held, a slow-motion dash fires, knocks two
 * enemies down and back, ends in one of the praise messages, and a second dash breaks a crate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the dash in slow motion breaks objects, throws enemies back and can fire. */
public class DashTest extends GameDriver {

    @Test
    public void job10DashBreaksObjectsAndThrowsEnemiesBack() {
        play();
        Monster player = game.player;
        Monster first = enemy(0);
        Monster second = enemy(2);
        // keepOnly deactivates every other enemy, so the second one is switched back on to give
        // the dash two targets.
        keepOnly(first);
        second.active = true;
        tap(UP);
        player.x = 80;
        player.y = 420;
        first.x = 74;
        first.y = 396;
        second.x = 88;
        second.y = 396;
        // Fire is held before the dash, so a shot has to leave during it.
        game.keyPressed(FIRE);
        tap(POUND);
        assertTrue(game.slowMotion);
        waitFor("a shot fired in the dash", () -> player.cooldown > 0);
        waitFor("both enemies down", () -> first.life == 0 && second.life == 0);
        game.keyReleased(FIRE);
        waitFor("the dash to end in praise", () -> game.playerState == 0 && game.stateCurrent == 1);
        // Thrown back means moved up the screen, above the y 396 where they stood.
        assertTrue(first.y < 396 && second.y < 396);
        String praise = game.messageText.toString();
        boolean praised = false;
        for (int i = 50; i < 56; i++) {
            praised |= praise.contains(game.resources[i].toString());
        }
        assertTrue(praise, praised);
        assertEquals(false, game.slowMotion);

        // Unit kind 13 is the object DataGen places at x 142 in the lower section; the player
        // stands 26 pixels below it, facing up.
        Unit target = (Unit) find(0, 13);
        waitFor("play", () -> game.stateCurrent == 0);
        player.x = target.x;
        player.y = target.y + 26;
        tap(UP);
        tap(POUND);
        waitFor("the crate broken", () -> target.life == 0 && !target.active);
    }
}
