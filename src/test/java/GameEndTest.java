import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: the eighth level leads to the end, and then any level can be chosen, even after a game over. */
public class GameEndTest extends GameDriver {

    @Test
    public void job16TheLastLevelEndsTheGame() {
        toMainMenu();
        choose(0);
        waitFor("the level screen", () -> game.screen == 6);
        // as if the first seven levels were won
        game.levelsUnlocked = 7;
        // Levels count from zero, so level 7 is the eighth and last.
        game.level = 7;
        tap(FIRE);
        waitFor("the world", () -> game.screen == 8);
        skipDialog();
        toLastSection();
        walkOffTheTop();
        waitFor("the end screen", () -> game.screen == 11);
        assertEquals(8, game.levelsUnlocked);
        assertTrue(game.gameCompleted);
        paintsCleanly();
        tap(SOFT_RIGHT);
        // The first right soft key on the end screen must move the credits timer to at least 15000
        // rather than leave the screen.
        assertTrue(game.creditsTimer >= 15000);
        paintsCleanly();
        tap(SOFT_RIGHT);
        // Fire is held back until the thermometer has counted the whole level score.
        waitFor("the stats counted", () -> game.screen == 9 && game.thermometerPosition == game.levelScore);
        tap(FIRE);
        waitFor("the level screen", () -> game.screen == 6);
        // Once the game is completed, the level screen opens at level 0 and left and right move
        // freely between levels.
        assertEquals(0, game.level);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(2, game.level);
        tap(LEFT);
        assertEquals(1, game.level);

        // after a game over, Continue still lets left / right choose the level
        tap(FIRE);
        waitFor("the world", () -> game.screen == 8);
        skipDialog();
        // With one life left, a single shot ends the game.
        game.lives = 1;
        keepOnly(enemy(0));
        DeathTest.shotAt(enemy(0));
        waitFor("game over", () -> game.stateCurrent == 8);
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> game.screen == 3);
        choose(1);
        waitFor("the level screen", () -> game.screen == 6);
        // One press left must still move the choice, landing on level 1.
        tap(LEFT);
        assertEquals(1, game.level);
    }
}
