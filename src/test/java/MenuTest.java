/*
 * Boots the game and walks its menus in the order a player meets them, with one running game
 * shared across tests. NAME_ASCENDING runs job01 to job06 in name order, and each starts on the
 * screen the one before left, so job02 relies on the main menu that job01 reached and job06 ends
 * the MIDlet. The text and sprite tests sort after the jobs and build their own objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-6: the start and the screens of the main menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

    @Test
    public void job01StartAsksForSoundPlaysTheIntroAndLoads() {
        boot();
        // The sound question offers two answers; FIRE takes the highlighted one, which turns sound
        // on.
        assertEquals(2, game.optionsCount);
        tap(FIRE);
        assertTrue(game.soundOn);
        waitFor("the intro", () -> game.screen == 1 && game.introSprite != null);
        tap(RIGHT);
        assertEquals(1, game.introFrame);
        waitFor("the loading bar", () -> game.screen == 2);
        waitFor("the main menu", () -> game.screen == 3);
        // Loading ends with progress at 75, 89 resources, 10 monster animation tables and the
        // first sound playing, since 0 is Sound's playing state.
        assertEquals(75, game.progress);
        assertEquals(89, game.resources.length);
        assertEquals(10, Monster.animTable.length);
        assertEquals(0, game.sounds[0].getState());
    }

    @Test
    public void job02MainMenuBrowsesLeftAndRight() {
        assertFalse(game.verticalMenu);
        assertEquals(0, game.optionsList[0]);
        // LEFT from the first entry wraps round to entry 7; two RIGHT steps then reach 4, which
        // SOFT_LEFT opens as the options.
        tap(LEFT);
        assertEquals(7, game.optionsList[game.optionsIndex]);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(4, game.optionsList[game.optionsIndex]);
        tap(SOFT_LEFT);
        waitFor("the options", () -> game.screen == 4);
    }

    @Test
    public void job03OptionsTakeEffectAndAreSaved() throws Exception {
        waitFor("the options", () -> game.screen == 4);
        // Sound off stops the music, 1 being Sound's stopped state; turning sound back on plays it
        // again.
        tap(FIRE);
        assertFalse(game.soundOn);
        assertEquals(1, game.sounds[0].getState());
        // On the vibrate row LEFT turns it off and FIRE turns it on again; the last FIRE on the
        // sound row leaves sound off, so the saved bytes read 0 for sound and 1 for vibrate.
        tap(DOWN);
        tap(LEFT);
        assertFalse(game.vibrateOn);
        tap(FIRE);
        assertTrue(game.vibrateOn);
        tap(UP);
        tap(FIRE);
        assertTrue(game.soundOn);
        assertEquals(0, game.sounds[0].getState());
        tap(FIRE);
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> game.screen == 3);
        RecordStore store = RecordStore.openRecordStore("TOD_Cfg", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(0, saved[0]);
        assertEquals(1, saved[1]);
    }

    @Test
    public void job04HelpScrollsAndReturns() {
        choose(5);
        waitFor("the help", () -> game.screen == 5);
        assertTrue(game.maxHelpOffset > game.maxLinesHelp + 1);
        tap(UP);
        assertEquals(0, game.helpOffset);
        // Forty DOWN presses overrun the range, so the offset stops at maxHelpOffset -
        // maxLinesHelp - 1, just as UP at the top stays at 0.
        for (int i = 0; i < 40; i++) {
            tap(DOWN);
        }
        assertEquals(game.maxHelpOffset - game.maxLinesHelp - 1, game.helpOffset);
        tap(UP);
        assertEquals(game.maxHelpOffset - game.maxLinesHelp - 2, game.helpOffset);
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> game.screen == 3);
    }

    @Test
    public void job05CreditsTurnTheirPagesAndLoop() {
        choose(6);
        waitFor("the credits", () -> game.screen == 12 && game.creditsFrame == 0);
        assertEquals(2000L, game.creditsDuration);
        long start = System.currentTimeMillis();
        waitFor("the second page", () -> game.creditsFrame == 1);
        assertTrue(System.currentTimeMillis() - start > 1500);
        // A zero duration forces the next turn at once; page 8 then gets CREDITS[8].length times
        // 100 ms, and a turn from the last page wraps to page 0.
        game.creditsFrame = 7;
        game.creditsDuration = 0;
        waitFor("a long page, shown longer", () -> game.creditsFrame == 8 && game.creditsDuration == game.CREDITS[8].length * 100L);
        game.creditsFrame = game.CREDITS.length - 1;
        game.creditsDuration = 0;
        waitFor("the first page again", () -> game.creditsFrame == 0);
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> game.screen == 3);
    }

    @Test
    public void job06ExitAsksAndEnds() {
        choose(7);
        // Exit asks first: DOWN and FIRE pick the second answer and close the question, while FIRE
        // on the first answer ends the MIDlet, clearing Main.instance and Main.canvas and stopping
        // the game thread.
        assertEquals(2, game.currentOptions);
        tap(DOWN);
        tap(FIRE);
        assertEquals(0, game.currentOptions);
        choose(7);
        tap(FIRE);
        waitFor("the MIDlet to end", () -> Main.instance == null);
        assertNull(Main.canvas);
        assertFalse(game.threadRunning);
    }

    @Test
    public void textWrapsAtWordsAndBreaksAndPages() {
        TextLayout layout = new TextLayout(0);
        CharBuffer words = new CharBuffer("one two three four");
        int oneWord = layout.stringWidth(new CharBuffer("three")) + 1;
        // Measuring returns the line count: four words fit one wide line, or take one line each
        // when the width is the longest word plus one; both \n and ^ break a line; and a ten-m
        // word in a four-m width needs three lines.
        layout.measureOnly = true;
        assertEquals(1, layout.drawWrappedString(null, words, 0, 0, 0, 1000, 10000, 20));
        assertEquals(4, layout.drawWrappedString(null, words, 0, 0, 0, oneWord, 10000, 20));
        assertEquals(3, layout.drawWrappedString(null, new CharBuffer("a\nb^c"), 0, 0, 0, 1000, 10000, 20));
        assertEquals(3, layout.drawWrappedString(null, new CharBuffer("mmmmmmmmmm"), 0, 0, 0, layout.stringWidth(new CharBuffer("mmmm")), 10000, 20));
        layout.measureOnly = false;
        // Drawing returns where the next page starts: two lines of room hold "one" and "two", so
        // "three" at index 8 begins the next page; with -1 as the last argument it returns the
        // height used instead, two lines less one.
        int twoLines = 2 * (layout.lineHeight + 1);
        assertEquals(8, layout.drawWrappedString(null, words, 0, 0, 0, oneWord, twoLines, 20));
        assertEquals(twoLines - 1, layout.drawWrappedString(null, new CharBuffer("one two"), 0, 0, 0, oneWord, 10000, -1));
        assertEquals("the next page starts past the second break", 4, layout.drawWrappedString(null, new CharBuffer("ab\n\ncd"), 0, 0, 0, 1000, layout.lineHeight + 1, 20));
    }

    @Test
    public void spriteFramesTallerThan127Draw() throws Exception {
        // A 2 by 130 black PNG behind a two-byte length makes a one-frame sheet; 130 is past 127,
        // the largest signed byte, and the frame's bottom row at y 129 must come out opaque black.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 130, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeShort(png.size());
        png.writeTo(bytes);
        SpriteSheet tall = new SpriteSheet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 2, 130);
        Image screen = Image.createImage(176, 208);
        SpriteSheet.directGraphics = DirectUtils.getDirectGraphics(screen.getGraphics());
        tall.drawFrameTransformed(0, 0, 0, 0, 20);
        int[] bottom = new int[1];
        screen.getRGB(bottom, 0, 1, 1, 129, 1, 1);
        assertEquals("the black frame's last row", 0xff000000, bottom[0]);
    }
}
