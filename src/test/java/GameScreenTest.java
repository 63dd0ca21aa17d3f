/*
 * Plays two GameScreen rules through the driver. The elder's script takes one of two branches,
 * depending on whether the token is held. Battle damage never falls below 1, while skills ignore
 * defence.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameScreenTest {

    @Test
    public void elderConditionRunsOneBranchOnly() throws Exception {
        GameDriver d = GameDriver.exploring();
        // Without the token: the request, then the gate opens; the jump to the ending is skipped.
        d.game.playAnimation(1);
        // One frame starts the script's dialogue. talk pages to its end, which marks tile id 3
        // passable.
        d.frames(1);
        assertEquals(7, d.game.state);
        d.talk();
        assertEquals(1, d.game.player.passable[3]);
        d.frames(1);
        assertEquals(16, d.game.state);
        // With the token: the request is skipped and the jump runs the ending animation.
        d.game.player.passable[3] = 0;
        d.game.player.itemCounts[0] = 1;
        d.game.playAnimation(1);
        // The token is spent inside playAnimation, before any frame runs.
        assertEquals(0, d.game.player.itemCounts[0]);
        d.frames(1);
        d.talk();
        d.frames(1);
        assertEquals(18, d.game.state);
        assertEquals(0, d.game.player.passable[3]);
    }

    @Test
    public void damageIsAtLeastOneAndSkillsIgnoreDefence() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        d.game.startBattle(0);
        d.until(() -> d.game.state == 8, 10);
        d.game.monsterDefense = 100;
        p.defense = 100;
        d.press(-5);
        d.until(() -> d.game.state == 8, 30);
        // With both defences at 100, each hit is the floor of 1: 30 falls to 29 and 60 to 59.
        assertEquals(29, d.game.monsterHp);
        assertEquals(59, p.hp);
        // A skill not learned, or one that costs more mp than is left, is refused.
        d.press(-2, -5, -2, -2, -2, -5);
        assertEquals(9, d.game.state);
        p.mp = 1;
        d.press(-1, -5);
        assertEquals(9, d.game.state);
        p.mp = 20;
        d.press(-5);
        d.until(() -> d.game.state == 8, 40);
        // The third skill deals 20 whatever the defence and costs 4 mp, taking mp from 20 to 16.
        assertEquals(29 - 20, d.game.monsterHp);
        assertEquals(16, p.mp);
    }
}
