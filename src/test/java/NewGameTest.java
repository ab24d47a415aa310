import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 8: a new game, and continuing the game it saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameDriver {

    @Test
    public void job07NewGameShowsTheLevelAndOpensTheWorld() {
        toMainMenu();
        assertEquals(0, game.optionsList[0]);
        choose(0);
        waitFor("the level screen", () -> game.screen == 6);
        assertEquals(0, game.level);
        // Level names are at resources[73 + level].
        assertEquals("1. The docks", game.resources[73 + game.level].toString());
        tap(FIRE);
        waitFor("the world", () -> game.screen == 8);
        assertEquals(12, game.player.life);
        assertEquals(14, game.listEL.size);
        assertEquals(3, game.stateCurrent);
        // The level start saves the game, which turns the first menu entry into 1.
        assertTrue(game.isSaved);
        // back to the main menu: a new game now asks first, and no asks back
        quitToMainMenu();
        assertEquals(1, game.optionsList[0]);
        choose(0);
        assertEquals(1, game.currentOptions);
        tap(DOWN);
        tap(FIRE);
        assertEquals(0, game.currentOptions);
    }

    @Test
    public void job08ContinueBringsBackTheSavedGame() {
        // Fire confirms the new game question.
        choose(0);
        tap(FIRE);
        waitFor("the level screen", () -> game.screen == 6);
        // what a game has gathered by the time a level starts, and the level start saves it
        game.playerMaxLife = 18;
        game.lives = 5;
        game.tokens = 7;
        game.score = 1234;
        game.maxAmmo[2] = 75;
        game.itemCounts[3] = 2;
        game.itemSelecting = 3;
        tap(FIRE);
        waitFor("the world", () -> game.screen == 8 && game.stateCurrent == 3);
        // Changed after the save, so Continue must restore every value from it.
        game.lives = 1;
        game.tokens = 0;
        game.score = 0;
        game.itemCounts[3] = 0;
        quitToMainMenu();
        choose(1);
        waitFor("the level screen", () -> game.screen == 6);
        assertEquals(18, game.playerMaxLife);
        assertEquals(5, game.lives);
        assertEquals(7, game.tokens);
        assertEquals(1234, game.score);
        assertEquals(75, game.maxAmmo[2]);
        assertEquals(2, game.itemCounts[3]);
        assertEquals(3, game.itemSelecting);
        tap(FIRE);
        waitFor("the world", () -> game.screen == 8);
        // The saved max life must reach the player once the world opens.
        assertEquals(18, game.player.maxLife);
    }

    /** The pause menu's main menu entry, confirmed. */
    static void quitToMainMenu() {
        // Soft left pauses, two downs reach the main menu entry, and two fires choose and confirm
        // it.
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        waitFor("the main menu", () -> game.screen == 3);
    }
}
