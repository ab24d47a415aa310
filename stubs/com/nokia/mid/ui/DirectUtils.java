// Stand-in for the phone's Nokia UI class, over MIDP and MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** Decodes PNG bytes into a mutable image that can be read back pixel by pixel. */
    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }
}
