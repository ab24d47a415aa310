/*
 * Decodes a length-prefixed PNG from a stream, copies each frame's pixels out of it into
 * 4444-format short arrays, and draws those arrays with the Nokia DirectGraphics API. Frames are
 * cut either by one packed rectangle per frame or by a fixed grid, and either way each frame's
 * width and height are packed into frameSizes as height<<8|width. Drawing goes through the static
 * directGraphics field, which the constructors do not set, so it must point at the target surface
 * before drawFrame or drawFrameTransformed is called.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public short[][] frameData;
    public short[] frameSizes;
    /**
     * Packed height<<8|width; set by the grid constructor and overwritten by each draw with the
     * drawn frame's size.
     */
    public short frameSize;
    public int drawWidth;
    public int drawHeight;
    public int frameCount;
    public static DirectGraphics directGraphics;
    /**
     * Index 0 maps to 0, which is why drawFrameTransformed skips the lookup when transform is 0.
     */
    public static final int[] TRANSFORM_MAP = {0, 8372, 8192, 180, 8462, 90, 270, 8282};

    public final void release() {
        frameData = null;
        frameSizes = null;
        System.gc();
    }

    public SpriteSheet(DataInputStream dis) throws IOException {
        Image image = loadImage(dis);   //加载png
        // This local shadows the static field and is only used to read pixels from the decoded
        // image.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        int[] frames = StreamUtil.readInts(dis); //加载帧数据
        this.frameCount = frames.length; //帧数
        this.frameSizes = new short[this.frameCount];
        this.frameData = new short[this.frameCount][];
        for (int i = 0; i < this.frameCount; i++) {
            // Each int packs x, y, w and h one byte each from low to high; for example 0x0C100804
            // gives x 4, y 8, w 16, h 12 and a packed size of 3088.
            int packed = frames[i];
            int x = packed & 255;
            int y = (packed >> 8) & 255;
            int w = (packed >> 16) & 255;
            int h = (packed >> 24) & 255;
            this.frameSizes[i] = (short) ((h << 8) | w);     //short size
            this.frameData[i] = new short[(w * h)];     //分配子精灵区域
            directGraphics.getPixels(this.frameData[i], 0, w, x, y, w, h, 4444);
        }
    }

    public SpriteSheet(DataInputStream dis, int frameWidth, int frameHeight) throws IOException {
        Image image = loadImage(dis);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        // Frames run row by row and partial tiles at the right or bottom edge are dropped; for
        // example a 64x32 image with 16x16 frames gives 8 frames, with frame 5 at (16,16).
        this.frameCount = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);   //帧数
        this.frameSizes = new short[this.frameCount];
        this.frameData = new short[this.frameCount][];
        this.frameSize = (short) ((frameHeight << 8) | frameWidth);
        for (int i = 0; i < this.frameCount; i++) {
            int frameX = (i % (image.getWidth() / frameWidth)) * frameWidth;
            int frameY = (i / (image.getWidth() / frameWidth)) * frameHeight;
            this.frameSizes[i] = this.frameSize;
            this.frameData[i] = new short[(frameWidth * frameHeight)];
            directGraphics.getPixels(this.frameData[i], 0, frameWidth, frameX, frameY, frameWidth, frameHeight, 4444);
        }
    }

    //加载png
    public static Image loadImage(DataInputStream dis) throws IOException {
        System.gc();
        // The length prefix is an unsigned short, so an image is at most 65535 bytes.
        byte[] imageData = new byte[dis.readUnsignedShort()];
        StreamUtil.readFully(dis, imageData, 0, imageData.length);
        Image image = DirectUtils.createImage(imageData, 0, imageData.length);
        System.gc();
        return image;
    }

    public final int getFrameWidth(int frame) {
        return this.frameSizes[frame] & 255;
    }

    public final int getFrameHeight(int frame) {
        // Masking after the shift recovers heights above 127 even though the stored short is then
        // negative.
        return (this.frameSizes[frame] >> 8) & 255;
    }

    //绘图
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        drawFrameTransformed(frame, x, y, 0, anchor);
    }

    public final void drawFrameTransformed(int frame, int x, int y, int transform, int anchor) {
        this.frameSize = this.frameSizes[frame];
        this.drawWidth = this.getFrameWidth(frame); //W
        this.drawHeight = this.getFrameHeight(frame);  //H
        // Only the exact HCENTER|VCENTER anchor shifts the position and any other anchor draws
        // from the top-left; for example a 16x12 frame centred at (100,50) is drawn from (92,44).
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {      //居中
            x -= this.drawWidth >> 1;
            y -= this.drawHeight >> 1;
        }
        if (transform != 0) {
            // transform is an index from 0 to 7 into TRANSFORM_MAP.
            transform = TRANSFORM_MAP[transform];       //转换为 DirectGraphics 的翻转/旋转值
        }
        // Pixels are drawn with transparency on, in the same 4444 format they were read in.
        directGraphics.drawPixels(this.frameData[frame], true, 0, this.drawWidth, x, y, this.drawWidth, this.drawHeight, transform, 4444);
    }
}
