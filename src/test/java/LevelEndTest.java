/*
 * Plays the end of a level: walking off the top of the last section with a level score of 5000
 * leads through state 4 to the stats screen, where FIRE jumps the counting thermometer to 5000.
 * The bonuses follow, then FIRE opens level 1, and the saved game is read back.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 15: the walk off the last section, the stats and their bonuses, the next level. */
public class LevelEndTest extends GameDriver {

    @Test
    public void job15LevelEndCountsTheScoreAndOffersTheNextLevel() throws Exception {
        play();
        toLastSection();
        game.levelScore = 5000;
        walkOffTheTop();
        waitFor("the walk off the top", () -> game.stateCurrent == 4);
        waitFor("the stats", () -> game.screen == 9);
        waitFor("the count to start", () -> game.thermometerPosition > 0);
        tap(FIRE);
        assertEquals(5000, game.thermometerPosition);
        waitFor("the bonuses", () -> game.ammo[1] == 16);
        assertEquals(1, game.itemCounts[0]);
        assertEquals(3, game.tokens);
        assertEquals(1, game.levelsUnlocked);
        tap(FIRE);
        waitFor("the level screen", () -> game.screen == 6);
        assertEquals(1, game.level);
        RecordStore store = RecordStore.openRecordStore("TOD_Game", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        // The record holds big-endian ints: skipping three puts the fourth next, which holds the
        // unlocked level count of 1, and the sixth holds the 3 tokens.
        saved.skipBytes(12);
        assertEquals(1, saved.readInt());
        saved.skipBytes(4);
        assertEquals(3, saved.readInt());
    }
}
