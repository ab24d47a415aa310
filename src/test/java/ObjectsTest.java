/*
 * Shoots a barrel from just below it and checks the blast: the screen shakes, type 4 particles
 * appear, then type 5 smoke, and the crate beside it is set off. Then the critter must roam on its
 * own and die to a held shot.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: objects break and explode, setting off their neighbours; the roaming critter. */
public class ObjectsTest extends GameDriver {

    /**
     * Counts the entries of the projectile list, up to its size, that carry the given particle
     * type.
     */
    static int particles(int particleType) {
        int count = 0;
        for (int i = 0; i < game.listProj.size; i++) {
            if (((Projectile) game.listProj.items[i]).particleType == particleType) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void job13ObjectsExplodeAndTheCritterRoams() {
        play();
        Monster player = game.player;
        parkEnemies();
        Unit barrel = (Unit) find(0, 1);
        Unit crate = (Unit) find(0, 2);
        tap(UP);
        player.x = barrel.x + 2;
        player.y = barrel.y + 18;
        game.keyPressed(FIRE);
        waitFor("the barrel to blow up", () -> barrel.life == 0);
        game.keyReleased(FIRE);
        assertTrue(game.shaking);
        assertTrue(particles(4) > 0);
        waitFor("smoke", () -> particles(5) > 0);
        waitFor("the crate beside it set off", () -> crate.life == 0 && !crate.active);

        Monster critter = (Monster) find(1, 5);
        int x = critter.x;
        int y = critter.y;
        waitFor("the critter to roam", () -> critter.x != x || critter.y != y);
        player.x = 80;
        player.y = 600;
        game.keyPressed(FIRE);
        // The critter is put back 2 px right of and 40 px above the player at each check, so it
        // stays in the line of fire.
        waitFor("the critter shot", () -> {
            critter.x = 82;
            critter.y = 560;
            return !critter.active;
        });
        game.keyReleased(FIRE);
        assertFalse(critter.active);
    }
}
