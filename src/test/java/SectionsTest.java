/*
 * Starts a level and follows its opening: a dialog line that advances after more than 2 s, and a
 * message that slides in and out. Next comes the first section, locked until its four enemies
 * fall, then the upper section, locked until a guard with event flag 1 falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: dialogs, messages, and sections that open when their enemies or flagged unit fall. */
public class SectionsTest extends GameDriver {

    @Test
    public void job14SectionsOpenAndLeadOn() {
        toMainMenu();
        startLevel();
        assertEquals(3, game.stateCurrent);
        assertEquals(0, game.dialogLine);
        long start = System.currentTimeMillis();
        waitFor("the next dialog line by time", () -> game.dialogLine == 1);
        assertTrue(System.currentTimeMillis() - start > 2000);
        waitFor("the line shown", () -> game.dialogEnd == game.dialogText.length);
        // SOFT_RIGHT ends the dialog and shows message 45 in state 1.
        tap(SOFT_RIGHT);
        assertEquals(1, game.stateCurrent);
        assertEquals(game.resources[45].toString(), game.messageText.toString());
        waitFor("the message to slide in", () -> game.messageState == 1);
        waitFor("the message to slide out", () -> game.stateCurrent == 0);
        assertEquals(0, game.messageText.length);

        Monster player = game.player;
        parkEnemies();
        // While the section is locked, walking up stops at sectionTop.
        walkOffTheTop();
        assertEquals(game.sectionTop, player.y);
        assertEquals(0, game.levelSection);
        for (int i = 0; i < 4; i++) {
            assertTrue(game.sectionLocked);
            player.y = 560;
            shootDown(enemy(i));
        }
        assertFalse(game.sectionLocked);
        walkOffTheTop();
        waitFor("the upper section", () -> game.levelSection == 1);
        // The upper section places the player between y 250 and 300, with sectionTop at 16 and the
        // lock on again.
        assertTrue(player.y <= 300 && player.y > 250);
        assertEquals(16, game.sectionTop);
        assertTrue(game.sectionLocked);
        assertEquals(0, game.sectionMode);

        Monster guard = enemy(0);
        assertEquals(1, guard.eventFlags);
        player.y = 250;
        shootDown(guard);
        assertFalse(game.sectionLocked);
    }
}
