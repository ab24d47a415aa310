import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and plays it through the keys
 * of its canvas. Each test class runs in a JVM of its own, so each gets a fresh game and an empty
 * record store.
 */
public abstract class GameDriver {
    /**
     * Negative codes stand for the arrows, fire and soft keys. KEY_0 and POUND are the MIDP codes
     * 48 and 35, the characters themselves.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_0 = '0';
    static final int POUND = '#';

    static StreamUtil game;

    /** Boots the MIDlet and waits for its first screen, the sound question. */
    static void boot() {
        // The record store lives in memory, so no save outlasts the JVM.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Main"});
        waitFor("the canvas", () -> Main.canvas != null);
        game = Main.canvas;
        waitFor("the sound question", () -> game.screen == 0 && game.optionsString != null);
    }

    /** Boots, answers no to the sound question, skips the intro and waits for the main menu. */
    static void toMainMenu() {
        boot();
        // DOWN moves to "No" before FIRE answers.
        tap(DOWN);
        tap(FIRE);
        waitFor("the intro", () -> game.screen == 1);
        while (game.screen == 1) {
            tap(FIRE);
        }
        waitFor("the main menu", () -> game.screen == 3 && game.titleImage != null);
    }

    /** On the main menu: browses right to the entry with this id and chooses it. */
    static void choose(int id) {
        // At most eight taps, so an id that never comes up still ends with FIRE on whatever entry
        // is selected.
        for (int i = 0; i < 8 && game.optionsList[game.optionsIndex] != id; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
    }

    /** From the main menu: a new game (confirmed over a saved one), the level screen, the world. */
    static void startLevel() {
        choose(0);
        // currentOptions 1 is the confirmation shown over a saved game, and FIRE accepts it.
        if (game.currentOptions == 1) {
            tap(FIRE);
        }
        waitFor("the level screen", () -> game.screen == 6);
        tap(FIRE);
        waitFor("the world", () -> game.screen == 8);
    }

    /** Skips the dialog that opens the first section and waits out the message after it. */
    static void skipDialog() {
        while (game.stateCurrent == 3) {
            tap(SOFT_RIGHT);
        }
        waitFor("play", () -> game.stateCurrent == 0);
    }

    /** From the main menu: the first level, past its opening dialog, in play. */
    static void play() {
        toMainMenu();
        startLevel();
        skipDialog();
    }

    /** The n-th enemy of the section, in the order the level lists them. */
    static Monster enemy(int n) {
        for (int i = 0; i < game.listEL.size; i++) {
            Entity entity = game.listEL.items[i];
            // Enemies are monsters of monsterType 3, told apart by enemyType; null if none
            // matches.
            if (entity.type == 1 && ((Monster) entity).monsterType == 3 && ((Monster) entity).enemyType == n) {
                return (Monster) entity;
            }
        }
        return null;
    }

    /** Takes every enemy but the one given out of play, so that a job can be watched alone. */
    static void keepOnly(Monster kept) {
        for (int i = 0; i < game.listEL.size; i++) {
            Entity entity = game.listEL.items[i];
            if (entity != kept && entity.type == 1 && ((Monster) entity).monsterType == 3) {
                entity.active = false;
            }
        }
    }

    /**
     * Opens the first section as its fallen enemies would, walks up into the last one and shoots
     * its guard, whose fall opens it.
     */
    static void toLastSection() {
        parkEnemies();
        // The section opens directly while the parked enemies are still alive.
        game.sectionLocked = false;
        walkOffTheTop();
        waitFor("the upper section", () -> game.levelSection == 1);
        shootDown(enemy(0));
    }

    static void walkOffTheTop() {
        // Ten pixels below the section's top, so 300 ms of UP carries the player off it.
        game.player.y = game.sectionTop + 10;
        hold(UP, 300);
    }

    /** Brings the enemy in front of the player and fires until it falls. */
    static void shootDown(Monster enemy) {
        waitFor("play", () -> game.stateCurrent == 0);
        tap(UP);
        enemy.x = game.player.x;
        // 50 pixels straight above the player, who faces up after the tap.
        enemy.y = game.player.y - 50;
        game.keyPressed(FIRE);
        waitFor("the enemy to fall", () -> enemy.life == 0);
        game.keyReleased(FIRE);
    }

    /** Moves the four enemies to the top of the first section, out of sight of the play below. */
    static void parkEnemies() {
        for (int i = 0; i < 4; i++) {
            Monster enemy = enemy(i);
            enemy.x = 20 + i * 40;
            enemy.y = 330;
        }
    }

    /** The first entity of this type (0 a unit, 1 a monster) and kind (a unit's, a monster's type). */
    static Entity find(int type, int kind) {
        for (int i = 0; i < game.listEL.size; i++) {
            Entity entity = game.listEL.items[i];
            if (entity.type == type && (type == 0 ? ((Unit) entity).kind : ((Monster) entity).monsterType) == kind) {
                return entity;
            }
        }
        return null;
    }

    /** Paints the current screen onto an image, so that a drawing fault fails the test. */
    static void paintsCleanly() {
        // paint runs on the test thread, onto an offscreen image.
        waitFor("a settled screen", () -> game.screen != 13);
        game.paint(javax.microedition.lcdui.Image.createImage(game.width, game.height).getGraphics());
    }

    /** Presses and releases a key, each held over whole frames so that the game sees both. */
    static void tap(int key) {
        game.keyPressed(key);
        // Two frames each way, so the press and the release each last through at least one whole
        // frame.
        frames(2);
        game.keyReleased(key);
        frames(2);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            long start = game.lastTime;
            // The wait also ends once the game thread has stopped, so a stopped loop doesn't cost
            // the full timeout.
            waitFor("a frame", () -> game.lastTime != start || !game.threadRunning);
        }
    }

    static void hold(int key, int millis) {
        game.keyPressed(key);
        // Held for wall-clock time, not frames, so the distance covered depends on the frame rate.
        sleep(millis);
        game.keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
