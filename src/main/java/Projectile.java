/**
 * Bresenham line entity
 */
public final class Projectile extends Entity {
    public int x;
    public int y;
    public byte particleType;    // Line drawing mode
    public byte subType; // Sub-mode
    public byte timer;
    public byte majorStep;
    public byte stepX;
    public byte minorStep;
    public byte stepY;
    /**
     * incEven, incOdd and error are the Bresenham terms for the line; subType 1 reuses error as
     * the y limit of its arc.
     */
    public int incEven;
    public int incOdd;
    public int error;
    public int color;
    public int size;

    public Projectile(boolean active) {
        type = 2;
        this.active = active;
    }

    /**
     * Initialize the Bresenham line from (x1,y1) to (x2,y2).
     */
    public final void setLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }

        // For a steep line the roles swap, so a non-diagonal step moves only along y.
        if (dx < dy) {
            int tmp = dx;
            dx = dy;
            dy = tmp;
            majorStep = 0;
            minorStep = stepY;
        } else {
            majorStep = stepX;
            minorStep = 0;
        }

        error = (dy << 1) - dx;
        incEven = dy << 1;
        incOdd = (dy - dx) << 1;
        x = x1;
        y = y1;
    }

    /**
     * Advance the line 'count' steps.
     */
    public final void step(int count) {
        // Example: setLine(0,0,4,2) gives error 0, incEven 4, incOdd -4 and a major step of (1,0).
        // Steps then visit (1,1), (2,1), (3,2), (4,2), alternating diagonal and straight moves.
        for (int i = 0; i < count; i++) {
            if (error < 0) {
                x += majorStep;
                y += minorStep;
                error += incEven;
            } else {
                x += stepX;
                y += stepY;
                error += incOdd;
            }
        }
    }

    public final void update(StreamUtil game) {
        switch (particleType) {
            case 1:
                // The post-decrement keeps the entity active for timer+1 calls; reset's 16 gives
                // 17 frames.
                active = timer-- > 0;
                break;
            case 2:
                active = timer-- > 0;
                break;
            case 3:
                active = timer-- > 0;
                step(3);
                game.updateLayer(this);
                break;
            case 4:
                switch (subType) {
                    case 0: {
                        active = timer-- > 0;
                        step(3);
                        game.updateLayer(this);
                        break;
                    }
                    // An arc instead of a line: stepY is added to stepX each tick as an
                    // acceleration, majorStep moves x, and y moves by stepX less minorStep. Once y
                    // passes error the motion fields are cleared and the projectile ends.
                    case 1:
                        stepX += stepY;
                        x += majorStep;
                        y += stepX - minorStep;

                        if (y > error) {
                            majorStep = minorStep = stepY = stepX = state = 0;
                            active = false;
                            break;
                        }

                        game.updateLayer(this);
                        break;
                }

                break;
            case 5:
                active = timer-- > 0;
                break;
        }

        // Kept equal to y so sideOf sorts the projectile by its own position.
        drawY = y;
    }

    public final void reset(boolean hitMonster) {
        particleType = 1;
        timer = 16;
        // A bullet that hit a monster ends at once; any other hit leaves a mark for 17 frames.
        active = !hitMonster;
    }
}
