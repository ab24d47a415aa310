/*
 * Plays the first level and lets an enemy shoot the player at one point of life. It follows the
 * fall, the lost life, the blinking invulnerability and the saved record. Then, on the last life,
 * it checks that game over saves the lives reset to three and that the right soft key returns to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 17: the fall, a life lost and the spell of invulnerability, then game over. */
public class DeathTest extends GameDriver {

    /**
     * Reads the lives from the first saved record as the int after its first eight bytes; any
     * failure, including a store that does not exist yet, becomes a RuntimeException.
     */
    static int savedLives() {
        try {
            RecordStore store = RecordStore.openRecordStore("TOD_Game", false);
            DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
            store.closeRecordStore();
            saved.skipBytes(8);
            return saved.readInt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves the player with one point of life before an enemy in range. */
    static void shotAt(Monster shooter) {
        waitFor("play", () -> game.stateCurrent == 0);
        game.player.life = 1;
        shooter.x = game.player.x;
        shooter.y = game.player.y - 60;
    }

    @Test
    public void job17DeathCostsALifeAndEndsTheGame() {
        play();
        Monster player = game.player;
        Monster shooter = enemy(0);
        keepOnly(shooter);
        shotAt(shooter);
        waitFor("the fall", () -> game.playerState == 8);
        assertEquals(3, player.sequence);
        // Index 65 holds "You died" in the generated texts.
        assertEquals(game.resources[65].toString(), game.messageText.toString());
        waitFor("a life lost and told", () -> game.lives == 2 && game.stateCurrent == 1);
        assertEquals(12, player.life);
        assertTrue(game.invulnerable);
        assertEquals(4, player.AI_status);
        // Index 66 holds "Lives left:", so the message must begin with it.
        assertTrue(game.messageText.toString().startsWith(game.resources[66].toString()));
        assertEquals(2, savedLives());
        boolean shown = game.fastBlink;
        // Waiting for fastBlink to flip proves the blink runs, whatever value it started with.
        waitFor("the spell to blink", () -> game.fastBlink != shown);

        game.lives = 1;
        // Pushes the timer ahead so the spell ends without being waited out.
        game.invulnerableTimer = 5001;
        waitFor("the spell to end", () -> !game.invulnerable);
        shotAt(shooter);
        // Both conditions are polled together, so the save must show three lives while the game
        // over state holds.
        waitFor("game over, saved with the lives reset", () -> game.stateCurrent == 8 && savedLives() == 3);
        assertEquals(3, game.lives);
        paintsCleanly();
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> game.screen == 3);
    }
}
