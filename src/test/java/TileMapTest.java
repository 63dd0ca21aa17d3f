/*
 * Checks TileMap on a running game: what blocks a step, how a bumped trigger runs, loading with a
 * short sprite type table, and how the view stops at the map edge.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TileMapTest {

    @Test
    public void walkabilityFollowsTilesSpritesAndTheMapEdge() throws Exception {
        GameDriver d = GameDriver.exploring();
        TileMap map = d.game.mapView;
        // Level 0 rows are 20 tiles wide, as the index 5 * 20 + 5 shows; column -1 and row 20 lie
        // off the map.
        assertTrue(map.isWalkable(5, 5));
        assertFalse(map.isWalkable(0, 5));
        assertFalse(map.isWalkable(13, 12));
        assertFalse(map.isWalkable(-1, 5));
        assertFalse(map.isWalkable(5, 20));
        // The gate opens when the script marks tile id 3 walkable.
        assertFalse(map.isWalkable(10, 17));
        d.game.player.passable[3] = 1;
        assertTrue(map.isWalkable(10, 17));
        // The high bit of a tile id is not part of the id, as drawing masks it too.
        map.tileIds[5 * 20 + 5] |= (byte) 0x80;
        assertTrue(map.isWalkable(5, 5));
        // The rock covers 2x2 tiles from (8, 5); a trigger's cell is blocked and
        // runs the trigger, here the road home.
        map.loadLevel(1);
        assertFalse(map.isWalkable(9, 6));
        assertTrue(map.isWalkable(10, 6));
        // The trigger runs inside isWalkable itself and switches back to level 0.
        assertFalse(map.isWalkable(0, 8));
        assertEquals(0, map.levelIndex);
    }

    @Test
    public void aLevelLoadsWithFewerSpriteTypesThanFifty() throws Exception {
        TileMap map = GameDriver.exploring().game.mapView;
        // The type table read here has fewer than 50 entries, yet loadLevel still yields an image
        // at index 50.
        map.readTypes(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {2, 1, 1, 0, 8, 1, 1, 0, 0})));
        map.loadLevel(0);
        assertEquals(16, map.typeImages[50].getWidth());
    }

    @Test
    public void scrollingStopsAtTheMapEdge() throws Exception {
        GameDriver d = GameDriver.exploring();
        TileMap map = d.game.mapView;
        // The view stops at column 9 and row 6, which are 144 and 96 pixels at 16 a tile, however
        // far past them the target lies.
        map.scrollTo(15, 15);
        assertEquals(9, map.viewCol);
        assertEquals(6, map.viewRow);
        assertEquals(144, map.scrollX);
        assertEquals(96, map.scrollY);
        map.cursorX = 19;
        map.moveCursor(-4);
        assertEquals(19, map.cursorX);
        assertEquals(9, map.viewCol);
        map.scrollTo(-3, -3);
        assertEquals(0, map.scrollX);
        assertEquals(0, map.viewRow);
        map.cursorX = 8;
        // Moving the cursor right from 8 pushes the view to column 1; moving it left from 3 pulls
        // the view back to 0.
        map.moveCursor(54);
        assertEquals(1, map.viewCol);
        assertEquals(16, map.scrollX);
        map.cursorX = 3;
        map.moveCursor(52);
        assertEquals(0, map.viewCol);
    }
}
