/*
 * Builds every binary resource of the game with DataOutputStream, so all numbers are big-endian,
 * and writes each one to its own file in the output folder. The helpers write each table as a
 * one-byte count followed by its entries, and image puts a 16-bit length before each PNG. The
 * builders res, tileset, level and levelTexts call these helpers in a fixed order that is the file
 * layout, so moving or dropping one call shifts every later table. Only t is written as a bare PNG
 * with nothing before it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the data files the game reads into the folder named by the first argument: /res, /t,
 * /t0, /l0../l7 and /ls0../ls7. Run by the build before the classes are packaged. Every image is
 * a blank placeholder of one flat colour (the tiles: floor and wall), big enough for every frame.
 * The byte layouts follow the reading code: StreamUtil.initSplash, initIntro, paintLoading,
 * loadLevel, loadSection, loadWorldLayers and loadLevelStrings.
 */
public class DataGen {
    /**
     * Width and height of every level in tiles; level writes them as shorts and then one byte per
     * tile, row by row, so each grid takes 11 x 40 = 440 bytes.
     */
    static final int COLS = 11;
    static final int ROWS = 40;

    /**
     * Written first into res by texts; a string's position here is its index in the game, so
     * inserting an entry moves every later one ("Double kill!" sits at 50, "You died" at 65). The
     * empty strings hold slots that have no text.
     */
    static final String[] TEXTS = {
        "New game", "Continue", "Options", "Help", "Credits", "Exit", "Yes", "No", "",
        "Are you sure?", "Replace the saved game?", "Back", "Sound: ",
        "Vibration: ", "",
        // 15-19 weapons
        "Pistol", "Shotgun", "Machine gun", "Grenades", "Rockets",
        // 20-31 items
        "Sniper shots", "Spin attack", "Charge", "Beacon", "Double fire", "Runner ally",
        "Gunner ally", "Health", "Full health", "Invulnerable", "Token", "Extra life",
        // 32-38 descriptions of the usable items
        "Three aimed shots: move the cursor, fire hits what lies under it.",
        "Spin round once, firing in every direction.",
        "Run ahead for five seconds, knocking down whatever you touch.",
        "Throw a beacon that draws the enemies in, then explodes.",
        "Fire two streams at once for a while.",
        "An ally who runs into the enemies for you.",
        "An ally who shoots the enemies for you.",
        " combo!", "Maximum life raised!", "Game over", "", "Level complete", "",
        "Kill all enemies!", "Pause", "Main menu", "", "Loading", "Double kill!", "Nice moves!",
        "Great dash!", "Wild ride!", "Unstoppable!", "Clean sweep!", "", "", "", "Boom!",
        "Big bang!", "Fireworks!", "Special kill!",
        "The streets are quiet again. You made it through every district.", "The end",
        "You died", "Lives left:", " life", " lives",
        // 69-72 help headings
        "Moving", "Fighting", "Items", "Sections",
        // 73-80 level names
        "1. The docks", "2. The market", "3. Old town", "4. The factory", "5. The border",
        "6. The ranch", "7. The harbour", "8. The mansion",
        // 81-88 level descriptions
        "Clear the docks of the gang's lookouts.", "Find your way through the busy market.",
        "The old town is full of snipers.", "Stop the work at the factory.",
        "Cross the border before dawn.", "The ranch hides a large stock of weapons.",
        "A ship waits in the harbour.", "The boss waits in his mansion."};

    /**
     * The four help paragraphs, copied into slots 1 to 4 of each per-level text file by
     * levelTexts.
     */
    static final String[] HELP = {
        "Move with the arrow keys or the keys 1 to 9. The nearest enemy in front of you is"
            + " targeted by a crosshair that narrows while you keep it.",
        "Fire shoots with the current weapon. Press # or * to dash in slow motion: the dash"
            + " breaks objects and throws enemies back, and you can fire while dashing.",
        "The right soft key opens the menu: left and right change the weapon, up and down the"
            + " item. Key 0 uses the item. Ten tokens raise your maximum life.",
        "A section stays closed until its enemies fall. An arrow shows when the way is open:"
            + " walk out of the top to go on. The left soft key pauses the game."};

    /**
     * args[0] must name the output folder; if mkdirs cannot create it, the first FileOutputStream
     * fails with an IOException.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        write(new File(out, "res"), res());
        // A bare 176 x 110 PNG with no length prefix, unlike every image inside the other files.
        write(new File(out, "t"), png(176, 110, 0x803020));
        write(new File(out, "t0"), tileset());
        for (int level = 0; level < 8; level++) {
            write(new File(out, "l" + level), level(level));
            write(new File(out, "ls" + level), levelTexts(level));
        }
    }

    /**
     * Replaces any existing file; try-with-resources closes the stream even when write throws.
     */
    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    /**
     * Everything goes into one memory buffer and is written at once; the order of the calls below
     * is the order of the file.
     */
    static byte[] res() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        texts(out, TEXTS);
        // intro: three frames
        sheet(out, 0xdfdfdf, new int[][] {{120, 60}, {120, 60}, {120, 60}});
        // phase 5: the font sheet
        int[][] font = new int[44][];
        for (int i = 0; i < 44; i++) {
            font[i] = new int[] {5, 7};
        }
        font[0] = new int[] {8, 8};
        for (int i = 1; i <= 5; i++) {
            font[i] = new int[] {3, 3};
        }
        font[6] = new int[] {5, 5};
        for (int i = 9; i <= 20; i++) {
            font[i] = new int[] {8, 8};
        }
        font[21] = font[22] = new int[] {14, 14};
        for (int i = 23; i <= 27; i++) {
            font[i] = new int[] {14, 6};
        }
        font[40] = new int[] {10, 10};
        font[41] = font[42] = new int[] {10, 10};
        font[43] = new int[] {20, 12};
        sheet(out, 0xffee00, font);
        // phases 7, 8, 9: the character sheets
        sheet(out, 0x2050c0, repeat(8, 12, 20));
        sheet(out, 0x6030a0, repeat(3, 20, 12));
        // A plain image with no frame table after it, unlike a sheet.
        image(out, png(36, 9, 0xc0c0ff));
        // phases 11, 12: legs and bodies
        sheet(out, 0x304060, repeat(12, 12, 9));
        image(out, png(66, 27, 0xd09060));
        // phase 16: effects
        int[][] effects = new int[27][];
        for (int i = 0; i < 27; i++) {
            // Frames 0-8 are 8 x 8, 9-11 are 4 x 4, 12-15 are 5 x 5 and 16 onward are 6 x 6; frame
            // 26 is then set back to 8 x 8, so the image is 8 x 8.
            effects[i] = i < 9 ? new int[] {8, 8} : i < 12 ? new int[] {4, 4} : i < 16 ? new int[] {5, 5} : new int[] {6, 6};
        }
        effects[26] = new int[] {8, 8};
        sheet(out, 0xb0b0b0, effects);
        // phase 17: the first object sheet
        sheet(out, 0x8b5a2b, repeat(10, 16, 16));
        tables(out);
        animations(out);
        // phase 24: four sounds (title, level end, death, game over)
        for (int i = 0; i < 4; i++) {
            // Each sound is a counted five-byte array; the four differ only in their last byte, 1
            // to 4.
            bytes(out, new byte[] {2, 74, 58, 64, (byte) (i + 1)});
        }
        return bytes.toByteArray();
    }

    /**
     * Builds count frames of one size for sheet, each frame its own two-element array.
     */
    static int[][] repeat(int count, int w, int h) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = new int[] {w, h};
        }
        return frames;
    }

    /**
     * Writes the gameplay tables back to back with no separator between them, so they must be read
     * in exactly this order and with these lengths.
     */
    static void tables(DataOutputStream out) throws IOException {
        // direction vectors: 0 = up, then clockwise
        ints(out, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1);
        // bounce: turn 135 degrees clockwise
        byte[] bounce = new byte[8];
        for (int d = 0; d < 8; d++) {
            // Adds three 45-degree steps and masks with 7 to wrap past 7: direction 6 (left) maps
            // to 9 & 7 = 1 (up-right).
            bounce[d] = (byte) ((d + 3) & 7);
        }
        bytes(out, bounce);
        int[] coneY = new int[8];
        int[] coneX = new int[8];
        for (int d = 0; d < 8; d++) {
            // Fixed-point values scaled by 256, at 45-degree steps from the positive x axis: d = 1
            // gives round(256 x 0.7071) = 181, and d = 2 gives 0 for x and 256 for y. The y table
            // is written before the x table.
            coneX[d] = (int) Math.round(256 * Math.cos(Math.PI * d / 4));
            coneY[d] = (int) Math.round(256 * Math.sin(Math.PI * d / 4));
        }
        ints(out, coneY);
        ints(out, coneX);
        bytes(out, 2, 3, 3, 4); // enemy life
        ints(out, 8, 12); // life overrides
        bytes(out, 1, 2, 1, 2); // enemy speed
        bytes(out, 40, 35, 30, 30); // enemy fire delay
        ints(out, 70, 90, 110, 100); // attack range
        ints(out, 130, 150, 170, 160); // sight range
        // 41 entries, each equal to its own index.
        byte[] types = new byte[41];
        for (int i = 0; i < types.length; i++) {
            types[i] = (byte) i;
        }
        bytes(out, types);
        // Index 0 stays 0; entries 1 to 20 are 6, except entry 1, which is 4.
        byte[] objectLife = new byte[21];
        for (int i = 1; i < 21; i++) {
            objectLife[i] = 6;
        }
        objectLife[1] = 4;
        bytes(out, objectLife);
        // per explosion type: 1-20 objects, 21 grenade and beacon, 22 rocket, 23 critter
        int[] colors = new int[24];
        byte[] radius = new byte[24];
        byte[] damage = new byte[24];
        byte[] duration = new byte[24];
        for (int i = 1; i < 24; i++) {
            // Index 0 is left all zero; the colour steps by 8 per type, so type 2 is 0x906040.
            colors[i] = 0x906030 + (i << 3);
            radius[i] = 20;
            duration[i] = 14;
        }
        // Types 1, 21 and 22 are the only ones with damage (9), and they get larger radii; every
        // other type keeps damage 0, radius 20 and duration 14.
        damage[1] = 9;
        radius[1] = 40;
        damage[21] = 9;
        radius[21] = 40;
        damage[22] = 9;
        radius[22] = 48;
        colors[23] = 0x60a040;
        ints(out, colors);
        bytes(out, radius);
        bytes(out, damage);
        bytes(out, duration);
        // These three tables hold five entries each, one per weapon, in the order of the weapon
        // names at 15 to 19.
        ints(out, -1, 40, 60, 10, 8); // start ammo
        bytes(out, 4, 10, 2, 15, 15); // fire delay
        bytes(out, 1, 2, 1, 0, 4); // damage
        // type table: sheet and frame for kinds 0-22
        byte[] typeTable = new byte[46];
        // Two bytes per kind, sheet then frame: kinds 1-10 use sheet 0 and kinds 11-20 use sheet
        // 1, both with frames 0-9. Kind 13 therefore stores 1 and 2 at bytes 26 and 27, and kinds
        // 0, 21 and 22 stay zero.
        for (int kind = 1; kind <= 20; kind++) {
            typeTable[kind << 1] = (byte) (kind <= 10 ? 0 : 1);
            typeTable[(kind << 1) + 1] = (byte) ((kind - 1) % 10);
        }
        bytes(out, typeTable);
        byte[] heights = new byte[23];
        // Kind 0 keeps height 0; kinds 1 to 22 get 12.
        for (int kind = 1; kind < 23; kind++) {
            heights[kind] = 12;
        }
        bytes(out, heights);
        // polygons: the monster body (kind 0), then the full 16 x 16 box of every object
        byte[] polygons = new byte[168];
        // Eight bytes per kind, four x, y corners in order. The body is the 10 x 10 box from (1,
        // 10) to (11, 20), each object spans 0-15 on both axes, and kind k starts at byte k x 8.
        System.arraycopy(new byte[] {1, 10, 11, 10, 11, 20, 1, 20}, 0, polygons, 0, 8);
        for (int kind = 1; kind < 21; kind++) {
            System.arraycopy(new byte[] {0, 0, 15, 0, 15, 15, 0, 15}, 0, polygons, kind << 3, 8);
        }
        bytes(out, polygons);
        // Four more 16-byte tables follow, every entry 10.
        for (int i = 0; i < 4; i++) {
            byte[] shape = new byte[16];
            java.util.Arrays.fill(shape, (byte) 10);
            bytes(out, shape);
        }
        // shot offsets from the shooter's corner, by facing
        byte[] shots = {6, 0, 12, 2, 14, 8, 12, 14, 6, 18, 0, 14, -2, 8, 0, 2};
        bytes(out, shots);
        byte[] dash = new byte[64];
        // Sixteen 4-byte records. (i >> 2 & 3) << 1 cycles the facings 0, 2, 4, 6, so record 2 (i
        // = 8) copies facing 4's offset (6, 18). Only the first two bytes of each record are set;
        // the other two stay 0.
        for (int i = 0; i < 64; i += 4) {
            int facing = (i >> 2 & 3) << 1;
            dash[i] = shots[facing << 1];
            dash[i + 1] = shots[(facing << 1) + 1];
        }
        bytes(out, dash);
        byte[] doubleFire = new byte[32];
        // Two points per facing, 4 pixels either side of the single shot: along x for facings 0
        // and 4, along y for the rest. Facing 2's (14, 8) becomes (14, 4) and (14, 12).
        for (int d = 0; d < 8; d++) {
            int x = shots[d << 1];
            int y = shots[(d << 1) + 1];
            boolean vertical = d == 0 || d == 4;
            doubleFire[d << 2] = (byte) (vertical ? x - 4 : x);
            doubleFire[(d << 2) + 1] = (byte) (vertical ? y : y - 4);
            doubleFire[(d << 2) + 2] = (byte) (vertical ? x + 4 : x);
            doubleFire[(d << 2) + 3] = (byte) (vertical ? y : y + 4);
        }
        bytes(out, doubleFire);
        // dialog script: per level one dialog of two lines (speaker, text index)
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        for (int level = 0; level < 8; level++) {
            // Six bytes per level, 48 bytes in one counted array. Text indexes 5 and 6 are the two
            // dialog lines that levelTexts puts at those slots, and the speakers rotate, so level
            // 6 gives 1 and 2.
            script.write(new byte[] {1, 2, (byte) (level % 5), 5, (byte) ((level + 1) % 5), 6});
        }
        bytes(out, script.toByteArray());
        // stats: per level three rows of bonus type, value, score threshold
        int[] stats = new int[72];
        for (int level = 0; level < 8; level++) {
            for (int row = 0; row < 3; row++) {
                // Row r of level L starts at L x 9 + r x 3 with type (L + r) % 4. Level 2 row 0 is
                // type 2 with value 1 + 2 = 3 at index 18 and threshold 20; thresholds rise 20,
                // 60, 100 by row.
                int type = (level + row) % 4;
                // type 0 an item, 1 three tokens, 2 ammo for a weapon, 3 more capacity
                int value = type == 0 ? (level + row) % 7 : type == 1 ? 10 : type == 2 ? 1 + (level % 4) : 0;
                int at = level * 9 + row * 3;
                stats[at] = type;
                stats[at + 1] = value;
                stats[at + 2] = 20 + row * 40;
            }
        }
        ints(out, stats);
    }

    /** Sequences 0 stand, 1 walk, 2 shoot, 3 fall, 4 run, 5 critter, 6-9 dash, 8 directions each. */
    static void animations(DataOutputStream out) throws IOException {
        // These counts are written directly as single bytes instead of through the bytes helper:
        // 10 sequences, 8 directions each, then a frame count per direction.
        out.write(10);
        for (int sequence = 0; sequence < 10; sequence++) {
            out.write(8);
            for (int dir = 0; dir < 8; dir++) {
                // Directions 0-1 use column 0, 2-3 column 1, 4-5 column 2, and 6-7 reuse column 1;
                // with the flip from direction 5 up, direction 6 shows column 1 mirrored.
                int column = dir >> 1 == 3 ? 1 : dir >> 1;
                // the left-hand directions are the right-hand ones flipped
                int transform = dir >= 5 ? 2 : 0;
                int[][] frames; // sheet, frame, delay
                switch (sequence) {
                    case 0:
                        frames = new int[][] {{0, column * 3, 4}};
                        break;
                    case 1:
                        frames = new int[][] {{0, column * 3, 1}, {0, column * 3 + 1, 1}, {0, column * 3 + 2, 1}};
                        break;
                    case 2:
                        frames = new int[][] {{0, column, 1}, {0, column, 1}};
                        break;
                    case 3:
                        frames = new int[][] {{1, 0, 2}, {1, 1, 2}, {1, 2, 2}};
                        break;
                    case 4:
                        frames = new int[][] {{0, 3, 1}, {0, 4, 1}};
                        break;
                    case 5:
                        frames = new int[][] {{0, 0, 2}, {0, 1, 2}};
                        break;
                    default:
                        frames = new int[][] {{0, 5, 1}, {0, 6, 1}};
                }
                out.write(frames.length);
                for (int[] frame : frames) {
                    // Packs the sheet into bits 0-2, the frame into bits 3-10, two six-bit fields
                    // both set to 32 at bits 11 and 17, the delay from bit 23 and the transform
                    // from bit 29. A frame above 255 or a sheet above 7 would spill into the next
                    // field.
                    out.writeInt(frame[0] | frame[1] << 3 | 32 << 11 | 32 << 17 | frame[2] << 23 | transform << 29);
                }
            }
        }
    }

    /**
     * Built as file t0; level writes tileset number 0.
     */
    static byte[] tileset() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        bytes(out, 0, 1); // tile 0 floor, tile 1 wall (solid)
        // One 16 x 32 image holds both tiles stacked: rows 0-15 are tile 0 and rows 16-31 are tile
        // 1.
        BufferedImage tiles = new BufferedImage(16, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 16; x++) {
                tiles.setRGB(x, y, y < 16 ? 0x707060 : 0x303840);
            }
        }
        image(out, encode(tiles));
        // A sheet of ten 16 x 16 frames follows the tile image.
        sheet(out, 0x406020, repeat(10, 16, 16));
        return bytes.toByteArray();
    }

    /**
     * Two sections stacked upwards. The lower one (rows 20-39) opens when its four enemies fall
     * and starts with a dialog; the upper one (rows 1-19) opens when its flagged enemy falls, and
     * walking off its top ends the level.
     */
    static byte[] level(int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Shorts for width and height, then COLS x ROWS bytes with no count: 1 (wall) in the outer
        // columns 0 and 10, 0 (floor) between them.
        out.writeShort(COLS);
        out.writeShort(ROWS);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                out.write(col == 0 || col == COLS - 1 ? 1 : 0);
            }
        }
        out.write(0);
        out.write(0); // tileset
        // 38 x 11 + 5 = 423, which is row 38, column 5: the middle floor column near the bottom of
        // the lower section.
        out.writeShort(38 * COLS + 5); // player start tile
        // Each section that follows is a 16-bit header and then its two object lists.
        out.write(2);
        // section 0: top row 20, mode 1, dialog at the start
        out.writeShort(20 | 1 << 10 | 1 << 14);
        // Each row is x and y in pixels, then type and flag, as packed by objects.
        int[][] lower = {
            {40, 380, 0, 0}, {120, 380, 1, 1 << 4}, {40, 440, 2, 0}, {120, 440, 3, 0},
            {80, 500, 4, 0}, // critter
            {18, 520, 5, 0}, {36, 520, 6, 0}, {142, 480, 17, 0}, // objects: kinds 1, 2, 13
            {30, 560, 25, 0}, {130, 560, 32, 0}, {30, 470, 35, 0}, // items 0, 7, 10
            {60, 570, 37, 0}, {110, 570, 38, 0}}; // ammo for weapons 1, 2
        objects(out, lower);
        // section 1: top row 1, mode 0, ends the level
        out.writeShort(1 | 0 << 10 | 2 << 12);
        int[][] upper = {
            {80, 120, 0, 1}, // unlocks the section when it falls
            {18, 200, 7, 0}, {142, 200, 18, 0}, // objects: kinds 3, 14
            {30, 260, 33, 0}, {130, 260, 34, 0}, {80, 230, 36, 0}, // items 8, 9, 11
            {130, 230, 39, 0}, {60, 170, 40, 0}}; // ammo for weapons 3, 4
        objects(out, upper);
        return bytes.toByteArray();
    }

    /**
     * Writes one counted list of packed positions and then a counted list of the flags in the same
     * order. x fills bits 0-8 (0-511), y bits 9-22 and type bits 23 up, so {120, 380, 1, ...}
     * packs as 120 + 380 x 512 + 8388608 = 8583288.
     */
    static void objects(DataOutputStream out, int[][] objects) throws IOException {
        out.write(objects.length);
        for (int[] o : objects) {
            out.writeInt(o[0] | o[1] << 9 | o[2] << 23);
        }
        out.write(objects.length);
        for (int[] o : objects) {
            out.write(o[3]);
        }
    }

    /**
     * Seven texts, the same for every level: slot 0 empty, 1-4 the help paragraphs, and 5 and 6
     * the dialog lines that the script in tables points to.
     */
    static byte[] levelTexts(int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] texts = new String[7];
        texts[0] = "";
        System.arraycopy(HELP, 0, texts, 1, 4);
        texts[5] = "They are waiting for us up ahead. Stay close and watch the windows.";
        texts[6] = "Leave it to me. Nobody gets through this street alive.";
        texts(out, texts);
        return bytes.toByteArray();
    }

    /**
     * A count byte, then each string as a 16-bit length plus writeBytes, which keeps only the low
     * byte of each char; the length counts chars, so only single-byte characters come back intact.
     */
    static void texts(DataOutputStream out, String[] texts) throws IOException {
        out.write(texts.length);
        for (String text : texts) {
            out.writeShort(text.length());
            out.writeBytes(text);
        }
    }

    /**
     * Keeps only the low 8 bits of each value, so 300 is stored as 44. The count is one byte, so
     * at most 255 values fit.
     */
    static void bytes(DataOutputStream out, int... values) throws IOException {
        out.write(values.length);
        for (int value : values) {
            out.write(value);
        }
    }

    static void bytes(DataOutputStream out, byte[] values) throws IOException {
        out.write(values.length);
        out.write(values);
    }

    /**
     * Each int takes four big-endian bytes after the one-byte count.
     */
    static void ints(DataOutputStream out, int... values) throws IOException {
        out.write(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    /** A sheet with frames: one flat image as large as the largest frame, every frame at 0, 0. */
    static void sheet(DataOutputStream out, int color, int[][] frames) throws IOException {
        // Starting at 1 keeps the image at least 1 x 1 even when there are no frames.
        int w = 1;
        int h = 1;
        for (int[] frame : frames) {
            w = Math.max(w, frame[0]);
            h = Math.max(h, frame[1]);
        }
        image(out, png(w, h, color));
        out.write(frames.length);
        for (int[] frame : frames) {
            // Width goes to bits 16-23 and height to bits 24-31, with the low 16 bits zero for
            // position 0, 0: a 14 x 6 frame packs as 0x060E0000.
            out.writeInt(frame[0] << 16 | frame[1] << 24);
        }
    }

    static void image(DataOutputStream out, byte[] png) throws IOException {
        // Only the low 16 bits of the length are written, so each PNG must stay under 65536 bytes.
        out.writeShort(png.length);
        out.write(png);
    }

    static byte[] png(int w, int h, int color) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel comes out opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, color);
            }
        }
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
