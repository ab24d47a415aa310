/*
 * Tests single rules directly, without a running game: list sorting and trimming, projectile line
 * stepping, unit overlap and side tests, animation timing, the distance estimate and zero padding.
 * Static Unit and Monster tables are set by hand before units are built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the jobs: entity lists, line stepping, unit geometry, distance, padding. */
public class RulesTest {

    static Entity at(int drawY, boolean active) {
        Entity entity = new Entity();
        entity.drawY = drawY;
        entity.active = active;
        return entity;
    }

    @Test
    public void listsSortByDepthAndDropInactiveEntities() {
        ItemList list = new ItemList(true);
        // An entity is active when its depth is odd; -3 % 2 is -1 in Java, so -3 counts, giving 7
        // active out of 13.
        int[] depths = {50, -3, 7, 7, 120, 0, 99, 14, 2, 61, 33, 8, 5};
        for (int depth : depths) {
            list.addToTail(at(depth, depth % 2 != 0));
        }
        assertEquals(13, list.size);
        // Both bounds are inclusive, and equal depths both stay.
        list.sortRange(0, list.size - 1);
        int[] sorted = new int[list.size];
        for (int i = 0; i < list.size; i++) {
            sorted[i] = list.items[i].drawY;
        }
        assertArrayEquals(new int[] {-3, 0, 2, 5, 7, 7, 8, 14, 33, 50, 61, 99, 120}, sorted);
        list.trimToSize();
        assertEquals(7, list.size);
        for (int i = 0; i < list.size; i++) {
            assertTrue(list.items[i].active);
        }
        // A list made with false still drops inactive entries, here down to zero.
        ItemList none = new ItemList(false);
        none.addToTail(at(1, false));
        none.trimToSize();
        assertEquals(0, none.size);
    }

    @Test
    public void linesStepToTheirEndInAnyDirection() {
        int[][] lines = {{0, 0, 4, 1}, {0, 0, 1, 4}, {10, 10, 2, 7}, {5, 5, 5, -6}, {3, 3, -3, -3}};
        for (int[] line : lines) {
            Projectile p = new Projectile(true);
            p.setLine(line[0], line[1], line[2], line[3]);
            // A line takes as many steps as its longer axis, 8 for 10,10 to 2,7; each step moves
            // at most one pixel per axis, and the last lands exactly on the end point.
            int steps = Math.max(Math.abs(line[2] - line[0]), Math.abs(line[3] - line[1]));
            for (int i = 0; i < steps; i++) {
                int x = p.x;
                int y = p.y;
                p.step(1);
                assertTrue(Math.abs(p.x - x) <= 1 && Math.abs(p.y - y) <= 1);
            }
            assertEquals(line[2], p.x);
            assertEquals(line[3], p.y);
        }
        Projectile mark = new Projectile(true);
        // A reset(false) projectile stays active for 17 updates, and update(null) runs with no
        // game.
        mark.reset(false);
        int frames = 0;
        while (mark.active) {
            mark.update(null);
            frames++;
        }
        assertEquals(17, frames);
    }

    @Test
    public void unitsOverlapTouchAndHideByDepth() {
        Unit.shapes = new byte[23][];
        Unit.heights = new byte[23];
        Unit.polygons = new byte[] {0, 0, 10, 0, 10, 10, 0, 10};
        // box spans 100 to 110 on each axis, so other at x 110 touches its edge and counts as
        // overlapping, while at 111 it does not; containsPoint includes the corner 100,100.
        Unit box = new Unit((byte) 0, 100, 100, 5);
        box.width = 10;
        box.height = 10;
        Unit other = new Unit((byte) 0, 110, 105, 5);
        other.width = 4;
        other.height = 4;
        assertTrue("touching edges overlap", box.overlaps(other));
        other.x = 111;
        assertFalse(box.overlaps(other));
        assertTrue(box.containsPoint(105, 105));
        assertTrue(box.containsPoint(100, 100));
        assertFalse(box.containsPoint(111, 105));
        assertFalse(new Unit((byte) 21, 100, 100, 1).containsPoint(100, 100));

        // With a shape height of 6, sideOf gives -1 for a walker at drawY 103 and 1 at 108, and 0
        // once the walker is moved to x 120, beside the box.
        Unit.heights[0] = 6;
        Monster walker = new Monster(3, 4, 4, 103, 0, 1);
        walker.drawY = 103;
        assertEquals(-1, box.sideOf(walker));
        walker.drawY = 108;
        assertEquals(1, box.sideOf(walker));
        walker.x = 120;
        assertEquals(0, box.sideOf(walker));
    }

    @Test
    public void animationFramesLastTheirOwnDelays() {
        Unit.shapes = new byte[23][];
        int still = 32 << 11 | 32 << 17;
        Monster.animTable = new int[][][] {{{still | 2 << 23, still | 1 << 3 | 3 << 23}}};
        Monster critter = new Monster(5, 10, 10, 0, 0, 1);
        critter.setState(0, 0);
        // Records the frame shown after each of ten updates, so the string shows how long each
        // frame lasts.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            critter.update();
            shown.append(critter.frameNum);
        }
        assertEquals("0011110001", shown.toString());
    }

    @Test
    public void distanceIsCloseToEuclidean() {
        assertEquals(5, StreamUtil.approxDist(0, 0, 3, 4));
        // Swapping the points gives the same result, and across the grid the estimate stays within
        // 5% plus 1 of the true length.
        assertEquals(StreamUtil.approxDist(7, 9, -20, 30), StreamUtil.approxDist(-20, 30, 7, 9));
        for (int dx = -200; dx <= 200; dx += 13) {
            for (int dy = -200; dy <= 200; dy += 17) {
                double real = Math.hypot(dx, dy);
                assertEquals(real, StreamUtil.approxDist(0, 0, dx, dy), real * 0.05 + 1);
            }
        }
    }

    @Test
    public void numbersArePaddedWithZeros() {
        CharBuffer text = new CharBuffer();
        text.appendPadded(42, 5);
        text.appendChar(' ');
        // Padding adds zeros up to the width but never cuts, so 123456 keeps all six digits.
        text.appendPadded(123456, 5);
        assertEquals("00042 123456", text.toString());
    }
}
