/*
 * Checks Player2 directly on the player of a game that is already exploring: collision on every
 * overlapped tile, several level-ups at once, and item charges.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Player2Test {

    @Test
    public void movesCheckEveryTileTheyWouldOverlap() throws Exception {
        Player2 p = GameDriver.exploring().game.player;
        p.pixelX = 12 << 4;
        p.pixelY = (11 << 4) + 8;
        // Straddling rows 11 and 12: row 12 of column 13 is water, so the step is refused.
        p.move(6, 4);
        assertEquals(12 << 4, p.pixelX);
        // Moving up 4 from 8 pixels into row 11 is free; handleKey('2') takes the other 4 and
        // reports the key as handled.
        p.move(2, 4);
        assertEquals((11 << 4) + 4, p.pixelY);
        assertTrue(p.handleKey(50));
        assertEquals(11 << 4, p.pixelY);
        // On row 11 alone the step right passes, but now the player straddles columns 12 and 13,
        // so the step down meets the water at (13, 12).
        p.move(6, 4);
        p.move(8, 4);
        assertEquals(11 << 4, p.pixelY);
        assertEquals((12 << 4) + 4, p.pixelX);
        assertFalse(p.handleKey(53));
    }

    @Test
    public void levelUpTakesEveryThresholdAndKeepsTheRest() throws Exception {
        Player2 p = GameDriver.exploring().game.player;
        p.level = 2;
        p.exp = 19;
        // At level 2, 19 exp is short of the next level; 45 is enough for two, ending at level 4
        // with 5 left over and hp refilled.
        assertFalse(p.tryLevelUp());
        p.exp = 45;
        p.hp = 1;
        assertTrue(p.tryLevelUp());
        assertEquals(4, p.level);
        assertEquals(5, p.exp);
        assertEquals(60 + p.hpGain, p.maxHp);
        assertEquals(p.maxHp, p.hp);
        assertTrue(p.hpGain >= 2 && p.hpGain <= 6);
    }

    @Test
    public void itemsUseAChargeAndStopAtTheMaximum() throws Exception {
        Player2 p = GameDriver.exploring().game.player;
        p.hp = 50;
        // With no charge of item 0 nothing happens; with one charge, hp rises from 50 to the cap
        // of 60 and the charge is spent.
        p.useItem(0);
        assertEquals(50, p.hp);
        p.potionCharges[0] = 1;
        p.useItem(0);
        assertEquals(60, p.hp);
        assertEquals(0, p.potionCharges[0]);
        p.mp = 0;
        p.potionCharges[5] = 1;
        p.useItem(5);
        assertEquals(p.maxMp, p.mp);
    }
}
