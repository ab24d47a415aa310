/*
 * Pauses play and checks the pause menu: it opens from SOFT_LEFT, from pauseApp and from
 * hideNotify, draws over a dimmed world, and leads to options, back to play, and to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Job 18: the pause menu over the dimmed world, from the soft key or the phone. */
public class PauseTest extends GameDriver {

    /** A pixel of what the phone's screen shows. */
    static int pixel(int x, int y) {
        // Reads the display image the emulator shows, so the check covers what was actually
        // painted; the mask drops alpha.
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void job18PauseMenu() {
        play();
        int wall = pixel(4, 100);
        tap(SOFT_LEFT);
        assertEquals(7, game.stateCurrent);
        assertEquals(4, game.optionsCount);
        // Dimmed means the wall pixel has changed but is not black.
        waitFor("the world dimmed, not hidden", () -> pixel(4, 100) != wall && pixel(4, 100) != 0);
        tap(FIRE);
        assertEquals(0, game.stateCurrent);

        // State 7 is the pause; FIRE and SOFT_RIGHT each resume to state 0.
        Main.instance.pauseApp();
        assertEquals(7, game.stateCurrent);
        tap(SOFT_RIGHT);
        assertEquals(0, game.stateCurrent);
        game.hideNotify();
        assertEquals(7, game.stateCurrent);

        // Options open over the pause, and SOFT_RIGHT comes back to the world with the pause still
        // up.
        tap(DOWN);
        tap(FIRE);
        assertEquals(4, game.screen);
        tap(FIRE);
        assertEquals(true, game.soundOn);
        tap(SOFT_RIGHT);
        assertEquals(8, game.screen);
        assertEquals(7, game.stateCurrent);

        tap(UP);
        assertEquals(3, game.optionsList[game.optionsIndex]);
        tap(FIRE);
        assertEquals(10, game.stateCurrent);
        tap(DOWN);
        tap(FIRE);
        assertEquals(7, game.stateCurrent);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(9, game.stateCurrent);
        tap(FIRE);
        waitFor("the main menu", () -> game.screen == 3);
    }
}
