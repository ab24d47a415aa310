import org.junit.Test;
public class ExploreTest extends GameDriver {
    static void dump(String s) {
        StreamUtil g = game;
        StringBuilder b = new StringBuilder(s + ": st=" + g.stateCurrent + " ps=" + g.playerState + " p=(" + g.player.x + "," + g.player.y + ") life=" + g.player.life + " sec=" + g.levelSection + " locked=" + g.sectionLocked + " left=" + g.enemiesLeft + " score=" + g.score + " tgt=" + (g.target != null) + " w=" + g.weapon + " msg=" + g.messageText + "\n  ");
        for (int i = 0; i < g.listEL.size; i++) {
            Entity e = g.listEL.items[i];
            if (e.type == 1) { Monster m = (Monster) e; b.append("M" + m.monsterType + "(" + m.x + "," + m.y + " hp" + m.life + " ai" + m.AI_status + " seq" + m.sequence + ") "); }
            else if (e.type == 0) { Unit u = (Unit) e; b.append("U" + u.kind + "(" + u.x + "," + u.y + " hp" + u.life + ") "); }
        }
        System.out.println(b);
    }
    @Test public void explore() {
        toMainMenu(false);
        startLevel();
        dump("start");
        skipDialog();
        dump("play");
        for (int i = 0; i < 12; i++) { hold(UP, 500); dump("up" + i); }
        game.keyPressed(FIRE);
        for (int i = 0; i < 20; i++) { sleep(500); dump("fire" + i); }
        game.keyReleased(FIRE);
    }
}
