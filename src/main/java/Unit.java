/*
 * Map objects and the base for monsters. Per-kind tables (sheet and frame pairs, heights, column
 * shapes and quad outlines) are shared statics that must be loaded before any Unit is built. The
 * constructor sizes an object from its sprite frame and sets its sort position. sideOf then
 * decides whether a moving entity is drawn behind or in front of it, containsPoint tests a point
 * against its quad outline, overlaps compares boxes, and paint and drawHealthBar draw it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for map objects and characters
 */
public class Unit extends Entity {
    // Class-level sprite data
    public static SpriteSheet sheetA;
    public static SpriteSheet sheetB;
    /**
     * Two bytes per kind: 0 for sheetA or another value for sheetB, then the frame index.
     */
    public static byte[] frameTable;
    /**
     * Per-kind distance from the top edge separating behind from in front when shape is null; also
     * added to y to give drawY.
     */
    public static byte[] heights;
    public static byte[][] shapes;
    /**
     * Eight bytes per kind, four x,y corners relative to the object's top-left, read from kind *
     * 8.
     */
    public static byte[] polygons;

    public short maxLife;
    public short life;
    public byte eventFlags;  // Level event bits; non-zero also shows the health bar
    public int shapeOffset;
    public boolean solid;
    public byte kind;
    public int x;
    public int y;
    public byte width;
    public byte height;
    public byte[] shape;     // Per-column depth threshold

    /**
     * hp is cut to a byte, so it must lie in -128 to 127. Kind 14 uses every table entry of kind
     * 13 during construction but keeps 14 as its kind, and only kinds below 21 are solid.
     */
    public Unit(byte kind, int x, int y, int hp) {
        this.type = 0;
        this.active = true;
        this.kind = kind;
        this.x = x;
        this.y = y;
        byte savedKind = this.kind;
        this.kind = this.kind != 14 ? this.kind : 13;
        this.solid = this.kind < 21;
        this.state = 1;
        this.maxLife = this.life = (short) ((byte) hp);
        this.eventFlags = 0;
        this.shape = shapes[this.kind];

        // Only kinds 1 to 20 take their size from their frame; kind 3, for example, reads
        // frameTable[6] for the sheet and frameTable[7] for the frame. Other kinds keep width,
        // height and shapeOffset at 0 unless a subclass sets them.
        if (this.kind > 0 && this.kind < 21) {
            int idx = this.kind << 1;
            byte frame = frameTable[idx + 1];
            if (frameTable[idx] == 0) {
                this.width = (byte) sheetA.getFrameWidth(frame);
                this.height = (byte) sheetA.getFrameHeight(frame);
            } else {
                this.width = (byte) sheetB.getFrameWidth(frame);
                this.height = (byte) sheetB.getFrameHeight(frame);
            }

            this.shapeOffset = this.kind << 3;
        }

        switch (this.kind) {
            case 0:
                break;
            case 22:
                // Kind 22 sorts by its bottom edge (loadSection sets it again once the height
                // is known); other kinds use their per-kind heights value, and kind 0 sets its
                // own drawY.
                this.drawY = this.y + this.height;
                break;
            default:
                this.drawY = this.y + heights[this.kind];
        }

        this.kind = savedKind;
    }

    // Returns which side of this object the entity is on: 0=not overlapping, -1=behind, 1=in front
    public final int sideOf(Entity other) {
        int centerX = 0;
        Unit unit = null;
        switch (other.type) {
            case 1:
                unit = (Monster) other;
                // Monsters are placed by their horizontal center and projectiles by their x; other
                // entity types use 0.
                centerX = unit.x + (unit.width >> 1);
                break;
            case 2:
                Projectile line = (Projectile) other;
                centerX = line.x;
        }

        int dx = centerX - this.x;
        int dy = other.drawY - this.y;
        if (dx >= 0 && dx < this.width) {
            if (dy >= 0 && dy <= this.height) {
                if (this.shape != null) {
                    // Example: with shape[dx] of 10 and the other entity's drawY 8 below this top,
                    // the entity counts as behind.
                    if (dy < this.shape[dx]) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (dy < heights[this.kind]) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // A monster whose feet are below the object but whose top edge lies within its height
            // still counts as in front.
            if (other.type == 1 && (dy -= unit.height) >= 0 && dy <= this.height) {
                return 1;
            }
        }

        return 0;
    }

    public final boolean containsPoint(int x, int y) {
        if (!solid) {
            return false;
        } else {
            int xp = x - this.x;
            int yp = y - this.y;

            // The cheap box test comes first; the quad test runs only inside it.
            if (xp >= 0 && xp <= width && yp >= 0 && yp <= height) {
                int idx = shapeOffset;
                byte x0 = polygons[idx++];
                byte y0 = polygons[idx++];
                byte x1 = polygons[idx++];
                byte y1 = polygons[idx++];
                byte x2 = polygons[idx++];
                byte y2 = polygons[idx++];
                byte x3 = polygons[idx++];
                byte y3 = polygons[idx];

                // Inside when the point lies on the same side of all four edges
                int edge0 = (yp - y0) * (x1 - x0) - (xp - x0) * (y1 - y0);
                int edge1 = (yp - y1) * (x2 - x1) - (xp - x1) * (y2 - y1);
                int edge2 = (yp - y2) * (x3 - x2) - (xp - x2) * (y3 - y2);
                int edge3 = (yp - y3) * (x0 - x3) - (xp - x3) * (y0 - y3);
                // Comparing sign bits accepts either corner order; a cross product of exactly 0,
                // on an edge line, counts with the positive side.
                return (edge0 & 0x80000000) == (edge1 & 0x80000000)
                        && (edge1 & 0x80000000) == (edge2 & 0x80000000)
                        && (edge2 & 0x80000000) == (edge3 & 0x80000000);
            } else {
                return false;
            }
        }
    }

    /**
     * Each separating test is skipped for a box of zero width or height, and touching edges count
     * as overlap. This at x 0 with width 10 and the other at x 10 are not separated, because 10 <
     * 10 is false.
     */
    public final boolean overlaps(Unit other) {
        int boxRight = this.x + this.width;
        int boxBottom = this.y + this.height;
        int targetLeft = other.x;
        int targetTop = other.y;
        int targetRight = targetLeft + other.width;
        int targetBottom = targetTop + other.height;
        return !(targetRight > targetLeft && targetRight < this.x
                || targetBottom > targetTop && targetBottom < this.y
                || boxRight > this.x && boxRight < targetLeft
                || boxBottom > this.y && boxBottom < targetTop);
    }

    /**
     * Unlike Monster.kill, a plain object is removed at once.
     */
    public void kill() {
        this.life = 0;
        this.active = false;
        this.solid = false;
    }

    /** Draws the object's sprite. */
    public final void paint(Graphics g) {
        int idx = kind << 1;
        byte frameInfo = frameTable[idx + 1];

        // Kind 14 is drawn as frame 0 of sheetA with frame 1 of sheetB on top at a 3-pixel offset,
        // not from its table entry.
        if (kind == 14) {
            sheetA.drawFrame(g, 0, x, y, Graphics.TOP | Graphics.LEFT);
            sheetB.drawFrame(g, 1, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        } else if (frameTable[idx] == 0) {
            sheetA.drawFrame(g, frameInfo, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            sheetB.drawFrame(g, frameInfo, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawHealthBar(Graphics g, int minY) {
        int barWidth = 26;
        int barHeight = 5;
        int halfBarWidth = barWidth >> 1;
        int innerWidth = barWidth - 2;
        int halfBarHeight = barHeight >> 1;

        int barLeft = this.x + (this.width >> 1) - halfBarWidth;
        // The bar sits 2 pixels above the object, or 2 pixels below its bottom when it would
        // otherwise start above minY.
        int barTop = this.y - barHeight - 2;
        if (barTop < minY) {
            barTop = this.y + this.height + 2;
        }

        g.setColor(0);
        g.fillRect(barLeft, barTop, barWidth, barHeight);
        // Red fills the upper part of the inner bar, 24 wide and 3 high, and the green life part
        // is drawn over it from the left.
        g.setColor(16711680);
        g.fillRect(barLeft + 1, barTop + 1, innerWidth, halfBarHeight + 1);

        // life*24 / maxLife scales to the 24-pixel inner bar: 5 of 10 life gives 12 pixels. maxLife must
        // not be 0.
        int healthWidth = (life << 4) + (life << 3);
        healthWidth /= maxLife;
        g.setColor(65280);
        g.fillRect(barLeft + 1, barTop + 1, healthWidth, halfBarHeight + 1);
    }

}
