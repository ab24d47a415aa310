/**
 * Base class for all game entities
 */
public class Entity {
    /**
     * 0 for a plain Unit, 1 for a Monster, 2 for a Projectile; Unit.sideOf casts on this value.
     */
    public byte type;     // Entity type identifier
    public boolean active;// Is entity active/alive
    public int drawY;     // Y position for depth sorting
    public byte state;    // Current state
}
