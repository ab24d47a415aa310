/*
 * Animated actor whose sprite, timing and movement come from packed 32-bit frame words, stored per
 * sequence and direction in animTable and loaded once by loadAnimations. setState picks the
 * sequence and facing and loads its frame row. update, run each tick, counts frame delays,
 * advances frames, applies any move encoded in a frame through the shared game object, and steps
 * the AI_status timer chain that ends in removal or playerKilled. aimAt and faceTo turn the actor
 * toward a point, and render draws it from the sheets chosen by monsterType. game, the sheets and
 * animTable are static and must be set before any instance is updated or drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animated character unit with directional sprites
 */
public final class Monster extends Unit {
    // Shared sprite and animation data
    public static SpriteSheet[] sprites;           // Monster sprite array
    public static SpriteSheet upperBodySheet;      // Upper bodies, a grid of 11 x 9 cells
    public static SpriteSheet legsSheet;           // Legs, framed by the animation data
    public static int[][][] animTable;             // Animation lookup table
    /**
     * Per-enemyType vertical offset of the legs below the upper body, used only for monsterType 3,
     * so enemyType must stay within 0 to 3.
     */
    public static final byte[] yOffsets = {10, 11, 10, 10};
    public static final byte[] defaultContactPoints = {2, 14, 10, 14, 6, 19};
    public static final byte[] smallContactPoints = {5, 9};

    public static StreamUtil game;
    public byte monsterType;
    public byte sequence;
    public byte faceDirection;
    public byte frameNum;
    public byte frameCount;
    public byte frameTimer;
    public byte frameDelay;
    /**
     * Current frame word: bits 0-2 pick the sheet, bits 3-10 the frame, bits 11-16 and 17-22 hold
     * dx and dy plus 32, bits 23-27 the delay, bit 28 the move flag and bits 29-31 the draw
     * transform.
     */
    public int frameData;
    public int[] frames;
    public byte[] contactPoints;
    public byte inset;
    public byte enemyType;
    public byte cooldown;
    /**
     * Timed AI state: update turns 3 into 0 and runs 5 to 7 to 8 as stateTimer runs out, and kill
     * sets 6.
     */
    public byte AI_status;
    public byte stateTimer;

    /**
     * The Unit part is built as kind 0, so it takes shapes[0] and no sheet size; width and height
     * come from the arguments instead. sequence and faceDirection start at -1 so the first
     * setState always differs and loads frames. That call must come before the first update, which
     * reads frames at once because frameTimer starts at 0.
     */
    public Monster(int kind, int w, int h, int x, int y, int hp) {
        super((byte) 0, x, y, hp);
        this.type = 1;
        this.monsterType = (byte) kind;
        this.width = (byte) w;
        this.height = (byte) h;
        this.sequence = -1;
        this.faceDirection = -1;
        this.frameNum = this.frameCount = this.cooldown = this.AI_status = this.stateTimer = 0;
        switch (this.monsterType) {
            case 5:
                this.contactPoints = smallContactPoints;
                this.solid = false;
                this.inset = 0;
                break;
            default:
                this.contactPoints = defaultContactPoints;
                this.solid = true;
                this.inset = 3;
        }

    }

    /**
     * Stream layout: one unsigned byte for the number of sequences, then for each sequence a byte
     * for its direction rows, and for each row a byte for its frame count followed by that many
     * 32-bit frame words; every count lies in 0 to 255.
     */
    public static final void loadAnimations(DataInputStream stream) throws IOException {
        animTable = new int[stream.read()][][];

        for (int i = 0; i < animTable.length; ++i) {
            animTable[i] = new int[stream.read()][];

            for (int j = 0; j < animTable[i].length; ++j) {
                animTable[i][j] = new int[stream.read()];

                for (int k = 0; k < animTable[i][j].length; ++k) animTable[i][j][k] = stream.readInt();
            }
        }
    }

    private int decodeDx() {
        // A six-bit field less 32 gives -32 to 31; a stored 35 yields a shift of 3.
        return ((frameData >> 11) & 63) - 32;
    }

    private int decodeDy() {
        return ((frameData >> 17) & 63) - 32;
    }

    private boolean hasFlag() {
        return ((frameData >> 28) & 1) == 1;
    }

    private byte decodeDelay() {
        // Five bits, so a frame waits 0 to 31 extra ticks.
        return (byte)(frameData >> 23 & 31);
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        // Refreshed each tick as the bottom edge, which Unit.sideOf compares against object
        // shapes.
        this.drawY = this.y + this.height;
        // frameTimer counts down to -1, so each frame lasts its delay + 1 updates.
        if (this.frameTimer-- == 0) {
            if (++this.frameNum == this.frameCount) {
                byte lastSequence = this.sequence;
                this.frameNum = 0;
                // Called before the next frame is read; the callback may call setState and replace
                // frames.
                StreamUtil.onSequenceEnd(this, lastSequence);
            }
            this.frameData = this.frames[this.frameNum];
            this.frameTimer = decodeDelay();
            // A flagged frame moves the actor once by its dx and dy when the frame is entered, not
            // on every tick it is shown.
            if (hasFlag()) {
                game.moveActor(this, decodeDx(), decodeDy(), -1);
            }
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Transitions fire on the tick the counter reads zero; statuses without a case do nothing
        // here.
        if (this.stateTimer-- == 0) {
            switch (this.AI_status) {
                case 3:
                    this.AI_status = 0;
                    break;
                case 5:
                    this.AI_status = 7;
                    // The next tick sees 15, so status 7 lasts 16 ticks; status 8 likewise lasts 9
                    // ticks before the final step.
                    this.stateTimer = 15;
                    break;
                case 7:
                    this.AI_status = 8;
                    this.stateTimer = 8;
                    break;
                case 8:
                    // When kind 0 finishes dying, game.playerKilled() runs instead of the monster going
                    // inactive.
                    if (this.monsterType == 0) {
                        game.playerKilled();
                        break;
                    }
                    this.active = false;
                    break;
                default:

            }
        } else if (this.AI_status == 5) {
            // During status 5 the actor is pushed along its facing's direction vector shifted left
            // by the already decremented stateTimer, so the push halves each tick; a vector
            // component of 1 with stateTimer 3 moves 8.
            game.moveActor(this, game.directionVectors[this.faceDirection << 1] << this.stateTimer, game.directionVectors[(this.faceDirection << 1) + 1] << this.stateTimer, -1);
        }
    }

    /**
     * Passing -1 for either argument keeps the current value. Frames reload only when sequence or
     * direction actually change, so repeated calls do not restart an animation.
     */
    public final void setState(int seqIndex, int dir) {
        if (seqIndex == -1) {
            seqIndex = this.sequence;
        }

        if (dir == -1) {
            dir = this.faceDirection;
        }

        if (seqIndex != this.sequence || dir != this.faceDirection) {
            this.sequence = (byte)seqIndex;
            this.faceDirection = (byte)dir;
            int[][] table;
            // Tables with 4 direction rows are indexed by dir/2. faceDirection is put back to the full 0-7
            // direction so aimAt and render still see 8 directions.
            if ((table = animTable[this.sequence]).length == 4) {
                // Example: a 4-row table with dir 5 uses row 2.
                this.faceDirection >>= 1;
            }

            this.frames = table[this.faceDirection];
            this.frameNum = 0;
            this.frameCount = (byte)this.frames.length;
            this.frameData = this.frames[0];
            this.frameTimer = decodeDelay();
            if (table.length == 4) {
                this.faceDirection = (byte)dir;
            }

            // Entering a flagged first frame moves the actor at once, as a frame advance in update
            // does.
            if (hasFlag()) {
                game.moveActor(this, decodeDx(), decodeDy(), -1);
            }

        }
    }

    public final void faceTo(Unit target) {
        this.aimAt(target.x + (target.width >> 1), target.y + (target.height >> 1));
    }

    /**
     * Splits the distance from this actor's center to the point into thirds and compares |dx| with
     * them to pick one of eight directions. It gives 0 toward smaller y, 2 toward larger x, 4
     * toward larger y, 6 toward smaller x, and odd values in between. Example: for a point 30 to
     * the right on the same row, if approxDist gives 30, third is 10 and |dx| of 30 is at least
     * 20, so dir is 2.
     */
    public final void aimAt(int x, int y) {
        int dir;
        int centerX = this.x + (this.width >> 1);
        int centerY = this.y + (this.height >> 1);
        int third = StreamUtil.approxDist(centerX, centerY, x, y) / 3;
        int dx = centerX - x;
        int dy = centerY - y;
        if (dy < 0) {
            if (dx > 0) {
                if (dx < third) {
                    dir = 4;
                } else if (dx < third << 1) {
                    dir = 5;
                } else {
                    dir = 6;
                }
            } else {
                int adx = -dx;
                if (adx < third) {
                    dir = 4;
                } else if (adx < third << 1) {
                    dir = 3;
                } else {
                    dir = 2;
                }
            }
        } else if (dx > 0) {
            if (dx < third) {
                dir = 0;
            } else if (dx < third << 1) {
                dir = 7;
            } else {
                dir = 6;
            }
        } else {
            int adx = -dx;
            if (adx < third) {
                dir = 0;
            } else if (adx < third << 1) {
                dir = 1;
            } else {
                dir = 2;
            }
        }

        this.setState(-1, dir);
    }

    /**
     * A monster with no life is never hit. tag -1 tests every monster, tag 0 skips monsterType 0
     * and tag 1 skips monsterType 3. The box shrinks by inset on each side and its bounds are
     * inclusive: width 16 with inset 3 accepts x from this.x+3 to this.x+13.
     */
    public final boolean containsPoint(int x, int y, int tag) {
        if (super.life == 0) {
            return false;
        } else {
            if (tag != -1) {
                if (tag == 0 && this.monsterType == 0) {
                    return false;
                }

                if (tag == 1 && this.monsterType == 3) {
                    return false;
                }
            }

            return x >= this.x + this.inset && x <= this.x + this.width - this.inset
                    && y >= this.y + this.inset && y <= this.y + this.height - this.inset;
        }
    }

    /**
     * Kind 5 disappears at once. Others play sequence 3 with their current facing, stop blocking,
     * and enter status 6, which update leaves unchanged.
     */
    public final void kill() {
        super.life = 0;
        switch (this.monsterType) {
            case 5:
                this.active = false;
                return;
            default:
                this.setState(3, -1);
                this.AI_status = 6;
                this.solid = false;
                return;
        }
    }

    /** Draws the monster using SpriteSheet directly. */
    public final void render(Graphics g, int layer) {
        // While hidden in these states, unless fastBlink is on, neither the sprite nor the health
        // bar is drawn.
        if ((this.AI_status == 3 || this.AI_status == 4 || this.AI_status == 8) && !game.fastBlink) return;
        // The health bar belongs to layer 2 whatever layer the body uses, and is shown only while
        // eventFlags is set and life remains.
        if (layer == 2 && this.eventFlags != 0 && super.life != 0) {
            this.drawHealthBar(g, game.cameraY);
        }
        // state selects the single layer pass in which the body is drawn.
        if (layer != this.state) return;

        int sheet = this.frameData & 7;
        int frame = (this.frameData >> 3) & 255;
        int dx = this.decodeDx();
        int dy = this.decodeDy();
        // The body is drawn one pixel lower except on frame 2 of sequence 1.
        int cy = this.sequence == 1 && this.frameNum == 2 ? this.y : this.y + 1;
        int anchor = Graphics.TOP | Graphics.LEFT;
        // The unsigned shift keeps the top three bits as a value from 0 to 7.
        int transform = this.frameData >>> 29;
        // Halving the 8-way facing gives 0 to 3, and 3 is folded onto 1, so facings 6 and 7 use
        // the same upper-body frame as 2 and 3.
        int ofs = this.faceDirection >> 1;
        if (ofs == 3) ofs = 1;

        switch (this.monsterType) {
            case 1:
                sprites[0].drawFrameTransformed(frame, this.x, this.y, transform, anchor);
                break;
            case 2:
                legsSheet.drawFrameTransformed(frame, this.x + dx, cy + 11, transform, anchor);
                upperBodySheet.drawFrameTransformed(12 + ofs, this.x, cy, transform, anchor);
                break;
            case 3:
                if (this.sequence != 3) {
                    legsSheet.drawFrameTransformed(frame, this.x + dx, cy + yOffsets[this.enemyType], transform, anchor);
                    // enemyType * 3 plus ofs: each enemy type owns three upper-body frames, so
                    // enemyType 2 with ofs 2 uses frame 8.
                    upperBodySheet.drawFrameTransformed((this.enemyType << 1) + this.enemyType + ofs, this.x, cy, transform, anchor);
                } else {
                    game.iconSprites.drawFrameTransformed(43, this.x + dx, this.y + dy, transform, anchor);
                }
                break;
            case 5:
                game.iconSprites.drawFrameTransformed(41 + frame, this.x, this.y, transform, anchor);
                break;
            case 0:
                switch (this.sequence) {
                    case 0:
                    case 1:
                        legsSheet.drawFrameTransformed(frame, this.x + dx, cy + 12, transform, anchor);
                        upperBodySheet.drawFrameTransformed(15 + ofs, this.x, cy, transform, anchor);
                        if (game.playerState == 7) {
                            sprites[2].drawFrameTransformed(ofs, this.x, cy + 8, transform, anchor);
                        }
                        break;
                    case 2:
                        legsSheet.drawFrameTransformed(9 + ofs, this.x + dx, this.y + 12, transform, anchor);
                        sprites[0].drawFrameTransformed(frame, this.x + dx, this.y, transform, anchor);
                        break;
                    default:
                        // Other player sequences draw from the sheet named in the frame's low
                        // three bits, offset by dx and dy.
                        sprites[sheet].drawFrameTransformed(frame, this.x + dx, this.y + dy, transform, anchor);
                }
                break;
        }
    }
}
