// Stand-in for the phone's Nokia UI class: 4444 pixel reading and drawing, flips and rotations,
// done over MIDP's getRGB, createRGBImage and drawImage. The image behind a Graphics comes from MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Colour with alpha for the next fills; MIDP's own setColor keeps only the RGB part. */
    public void setARGBColor(int argb) {
        if (g instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
        } else {
            g.setColor(argb);
        }
    }

    /**
     * Format is ignored, so output is always 4444 ARGB, unlike Nokia's.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | (p >> 4 & 15));
            }
        }
    }

    /**
     * Draws width x height pixels, flipped first (manipulation's 8192 part) and then turned
     * counter-clockwise by its 90, 180 or 270 part; a turn by 90 or 270 swaps width and height.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        // Nokia's vertical flip (16384) is not handled. With it set, turn is neither 90, 180 nor
        // 270, so the rotation is dropped as well.
        int turn = manipulation & ~FLIP_HORIZONTAL;
        boolean swap = turn == 90 || turn == 270;
        int outW = swap ? height : width;
        int outH = swap ? width : height;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int dx;
                int dy;
                switch (turn) {
                    case 90:
                        dx = row;
                        dy = width - 1 - sx;
                        break;
                    case 180:
                        dx = width - 1 - sx;
                        dy = height - 1 - row;
                        break;
                    case 270:
                        dx = height - 1 - row;
                        dy = sx;
                        break;
                    default:
                        dx = sx;
                        dy = row;
                }
                int a = transparency ? (p >> 12 & 15) * 17 : 255;
                argb[dy * outW + dx] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        // MicroEmulator's drawRGB neither clips nor blends, so the pixels go through an image.
        g.drawImage(Image.createRGBImage(argb, outW, outH, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
