/*
 * Acceptance tests, one per job, each starting from a fresh GameDriver and steering the game with
 * keys and frames before checking state numbers, fields and screen pixels. As the tests use them,
 * -5 selects, -1 and -2 step a menu back and forward, -6 opens the pause menu, and -7 backs out.
 * The digit keys 50, 52, 54 and 56 walk up, left, right and down. Only job1 goes through
 * MicroEmulator's own MIDlet start; the other tests build the screen directly.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDevice;

/** One test a job of the job list, played with keys as a player would. */
public class JobsTest {

    /**
     * Reads the Player behind a SoundPlayer, so a test can ask whether its music is playing.
     */
    private static int playerState(SoundPlayer sound) throws Exception {
        return ((Player) GameDriver.get(sound, "player")).getState();
    }

    @Test
    public void job1_hostStartsTheMidletAndTheOpeningEndsOnTheTitle() throws Exception {
        GameDriver.init();
        // Starts the MIDlet named Gamelet with an in-memory record store, as a command line would.
        GameDriver.emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "Gamelet")), null, J2SEDevice.class);
        GameDriver.emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("Gamelet", midlet.getClass().getName());
        Displayable screen = null;
        Object game = null;
        // Polls every 50 ms, for about five seconds at most, until the current screen holds a game
        // whose state has left -1; the frame loop runs on its own thread meanwhile.
        for (int i = 0; i < 100 && (game == null || GameDriver.get(game, "state").equals(-1)); i++) {
            Thread.sleep(50);
            screen = Display.getDisplay(midlet).getCurrent();
            if (screen != null) game = GameDriver.get(screen, "game");
        }
        // The frame loop ran the opening, states 0, 10, 1, 20, 2, and handed over to the title.
        assertEquals("ListScreen", screen.getClass().getName());
        assertEquals(-100, GameDriver.get(screen, "state"));
        assertEquals(0, GameDriver.get(game, "state"));
        assertEquals(146, ((Image) GameDriver.get(game, "logoImage")).getWidth());
        Object music = GameDriver.get(GameDriver.get(game, "mapMusic"), "player");
        // SoundPlayer is loaded through the MIDlet's class loader, so lastPlayer here is the
        // static the running game wrote to, and it must be the map music's player.
        assertSame(music, GameDriver.get(midlet.getClass().getClassLoader().loadClass("SoundPlayer"), "lastPlayer"));
        screen.getClass().getMethod("stop").invoke(screen);
    }

    @Test
    public void job2_titleMenuWrapsAndGreysContinueWithoutSave() throws Exception {
        GameDriver d = GameDriver.atTitle();
        // Pressing '1' leaves the title screen for the title menu, state 1.
        d.press('1');
        assertEquals(1, d.game.state);
        // From entry 0, -1 wraps to the last entry, 4, and -2 wraps back to 0.
        d.press(-1);
        assertEquals(4, d.menuIndex());
        d.press(-2);
        assertEquals(0, d.menuIndex());
        // The entry is drawn in grey 0xbdbaba while no save exists; setting the byte at 0x10010000
        // to 1 removes the grey on the next frame.
        assertTrue(d.shows(50, 73, 76, 16, 0xbdbaba));
        d.game.player.store.setByte((byte) 1, 0x10010000);
        d.frames(1);
        assertFalse(d.shows(50, 73, 76, 16, 0xbdbaba));
    }

    @Test
    public void job3_helpPagesTurnWithoutWrapping() throws Exception {
        GameDriver d = GameDriver.atTitle();
        // The first select reaches the menu; two steps down and select open help, entry 2.
        d.press(-5, -2, -2, -5);
        assertEquals(4, d.game.state);
        assertEquals(3, d.screen.pageCount);
        // On the first page -3 stays put, and the white arrow shows only at the right edge (x
        // 169), not at the left (x 6).
        d.press(-3);
        assertEquals(0, d.screen.page);
        assertTrue(d.shows(169, 105, 1, 4, 0xffffff));
        assertFalse(d.shows(6, 105, 1, 4, 0xffffff));
        // However many of these three presses turn the page, it stops on the last one, 2, where
        // only the left arrow shows.
        d.press(-4, 54, -4);
        assertEquals(2, d.screen.page);
        assertFalse(d.shows(169, 105, 1, 4, 0xffffff));
        assertTrue(d.shows(6, 105, 1, 4, 0xffffff));
        d.press(-7);
        assertEquals(1, d.game.state);
    }

    @Test
    public void job4_soundEntryTogglesTheVolume() throws Exception {
        GameDriver d = GameDriver.atTitle();
        d.press(-5);
        // Character 15 of the menu labels shows the sound setting; it is read before the toggle,
        // to compare with after.
        StringBuffer labels = (StringBuffer) GameDriver.get(d.game, "titleLabels");
        char on = labels.charAt(15);
        // Three steps down reach entry 3; select sets volume to 0 and changes that character.
        d.press(-2, -2, -2, -5);
        assertEquals(0, SoundPlayer.volume);
        assertNotEquals(on, labels.charAt(15));
        // A new game starts the map music only while the volume is on.
        d.press(-1, -1, -1, -5);
        assertNotEquals(Player.STARTED, playerState(d.game.mapMusic));
        // A second driver resets volume to 255, so its new game's music is STARTED.
        GameDriver e = GameDriver.atTitle();
        e.press(-5, -5);
        assertEquals(Player.STARTED, playerState(e.game.mapMusic));
    }

    @Test
    public void job5_exitStopsTheFrameLoopAndDestroysTheMidlet() throws Exception {
        GameDriver d = GameDriver.atTitle();
        // -1 wraps from entry 0 to the exit entry, 4, whose select sets stopped.
        d.press(-5, -1, -5);
        assertEquals(true, GameDriver.get(d.screen, "stopped"));
        // run is called on the test thread; with stopped already set it has to return, leaving the
        // MIDlet destroyed.
        d.screen.run();
        assertEquals(true, GameDriver.get(Gamelet.instance, "destroyed"));
    }

    @Test
    public void job6_newGameRunsTheOpeningScript() throws Exception {
        GameDriver d = GameDriver.atTitle();
        d.press(-5, -5);
        // A new game enters state 32 at once, on level 0, with the player on tile (5, 10), that is
        // 80 and 160 pixels, and the view at column 4, row 0.
        assertEquals(32, d.game.state);
        assertEquals(0, d.game.mapView.levelIndex);
        assertEquals(80, d.game.player.pixelX);
        assertEquals(160, d.game.player.pixelY);
        assertEquals(8, d.game.player.direction);
        assertEquals(4, d.game.mapView.viewCol);
        assertEquals(0, d.game.mapView.viewRow);
        // Within 20 frames the script scrolls the view to (1, 6), gives 10 gold and reaches its
        // first dialogue, still animating.
        d.until(() -> d.game.state == 7, 20);
        assertEquals(1, d.game.mapView.viewCol);
        assertEquals(6, d.game.mapView.viewRow);
        assertEquals(10, d.game.player.gold);
        assertTrue(d.game.animating);
        // A second new game shows the chest of the first one closed again.
        d.game.player.eventDone[0] = 1;
        d.game.nextState = 1;
        d.frames(1);
        d.press(-5);
        // spriteKind 1 is the closed chest; job9 sees 2 once the chest is opened.
        assertEquals(1, d.game.mapView.spriteKind[1]);
    }

    @Test
    public void job7_dialoguePagesLinesAndSkips() throws Exception {
        GameDriver d = GameDriver.atTitle();
        d.press(-5, -5);
        d.until(() -> d.game.state == 7, 20);
        // The first line has more than 18 characters, so it takes two screens.
        d.press(-5);
        assertEquals(0, GameDriver.get(d.game, "lineIndex"));
        d.press(53);
        assertEquals(1, GameDriver.get(d.game, "lineIndex"));
        d.press(-5);
        assertEquals(7, d.game.state);
        // After the last page, select returns to exploration and the script stops animating.
        d.press(-5);
        assertEquals(16, d.game.state);
        assertFalse(d.game.animating);
        // The stranger's trigger starts a dialogue; the right soft key ends it at once.
        d.place(16, 9);
        // Walking down from (16, 9) bumps the trigger cell below, which blocks the step and starts
        // the dialogue.
        d.walk(56, 1);
        assertEquals(7, d.game.state);
        d.press(-7);
        assertEquals(16, d.game.state);
    }

    @Test
    public void job8_explorationMovesBlocksScrollsAndMeetsMonsters() throws Exception {
        GameDriver d = GameDriver.exploring();
        // From tile (5, 10), one tile up gives row 9, and six to the right give column 11.
        d.walk(50, 1);
        assertEquals(9 << 4, d.game.player.pixelY);
        d.walk(54, 6);
        assertEquals(11 << 4, d.game.player.pixelX);
        // The view keeps the tile ahead of the player more than two tiles from its right edge.
        assertEquals(4, d.game.mapView.viewCol);
        // Walking right from (12, 13) and walking up from (1, 1) are both blocked, so the
        // positions stay the same.
        d.place(12, 13);
        d.walk(54, 1);
        assertEquals(12 << 4, d.game.player.pixelX);
        d.place(1, 1);
        d.walk(50, 1);
        assertEquals(1 << 4, d.game.player.pixelY);
        d.walk(56, 3);
        // Only a monster whose alive flag is set is met.
        d.game.player.monsterAlive[3] = 1;
        // The player paces three tiles right and left, up to 80 times, until a meeting leaves
        // state 16; the battle opens in state 22 and goes on to the menu, state 8.
        d.place(5, 12);
        for (int i = 0; i < 80 && d.game.state == 16; i++) d.walk(i % 2 == 0 ? 54 : 52, 3);
        assertTrue(d.game.state == 22 || d.game.state == 8);
        // triggerArg holds 3, the monster index just made alive, and its maximum hp is 48.
        assertEquals(3, d.game.player.triggerArg);
        assertEquals(48, d.game.monsterMaxHp);
    }

    @Test
    public void job9_chestScriptGivesRewardsAndChangesTheMap() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        d.place(11, 6);
        d.walk(54, 1);
        // Bumping the chest at (12, 6) runs its script; the test waits until exploration resumes
        // and the animation ends.
        d.until(() -> d.game.state == 16 && !d.game.animating, 100);
        // The rewards are weapon 1, armour 16, one charge of potion 0, 50 gold on top of 10 and
        // skill 3; the chest sprite shows open (2) and its trigger is cleared.
        assertEquals(1, p.weaponIndex);
        assertEquals(16, p.armorIndex);
        assertEquals(1, p.potionCharges[0]);
        assertEquals(60, p.gold);
        assertEquals(1, p.skillLearned[3]);
        assertEquals(2, d.game.mapView.spriteKind[1]);
        assertEquals(0, p.triggerStates[1]);
        // A second bump changes nothing: the chest still blocks and no script starts.
        d.walk(54, 1);
        assertEquals(11 << 4, p.pixelX);
        assertEquals(16, d.game.state);
        // Bumped from between rows 5 and 6, the chest opens once and its own trigger goes off.
        GameDriver e = GameDriver.exploring();
        Player2 q = e.game.player;
        for (int i = 0; i < 2; i++) {
            q.pixelX = 11 << 4;
            // 88 is 5.5 tiles, so the player straddles rows 5 and 6 and touches the chest on row
            // 6; done twice, the gold stays at 60, so the rewards come only once.
            q.pixelY = 88;
            e.walk(54, 1);
            e.until(() -> e.game.state == 16 && !e.game.animating, 100);
            assertEquals(60, q.gold);
            assertEquals(0, q.triggerStates[1]);
        }
    }

    @Test
    public void job9_roadsInnAndChiefScripts() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        // At 5 hp, walking up from (16, 5) refills hp to maxHp and clears trigger 5.
        p.hp = 5;
        d.place(16, 5);
        d.walk(50, 1);
        d.until(() -> d.game.state == 16, 20);
        assertEquals(p.maxHp, p.hp);
        assertEquals(0, p.triggerStates[5]);
        // With tile id 3 passable, stepping down from (10, 18) takes the road to level 1, where
        // the first four monsters are alive.
        d.game.player.passable[3] = 1;
        d.place(10, 18);
        d.walk(56, 1);
        d.until(() -> d.game.state == 16, 20);
        assertEquals(1, d.game.mapView.levelIndex);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0, 0, 0, 0}, p.monsterAlive);
        // Clearing monsterAlive keeps encounters from starting, and weapon 14 is set for the
        // fights in the script.
        p.monsterAlive = new byte[8];
        p.weaponIndex = 14;
        d.place(19, 12);
        d.walk(54, 1);
        // Each round pages any dialogue, fights any battle and runs a frame, until the script
        // stops animating or 20 rounds pass.
        for (int i = 0; i < 20 && d.game.animating; i++) {
            d.talk();
            d.fight();
            d.frames(1);
        }
        // Afterwards sprite 1 is gone (-1), trigger 8 is cleared, the token is held and the player
        // stands on column 18.
        assertEquals(-1, d.game.mapView.spriteKind[1]);
        assertEquals(0, p.triggerStates[8]);
        assertEquals(1, p.itemCounts[0]);
        assertEquals(18 << 4, p.pixelX);
        p.monsterAlive[1] = 1;
        // One frame of '4' at (1, 8) bumps the trigger at (0, 8) back to level 0: the monster
        // flags are cleared, trigger 5 is set again and the player faces direction 2.
        d.place(1, 8);
        d.hold(52, 1);
        d.until(() -> d.game.state == 16, 20);
        assertEquals(0, d.game.mapView.levelIndex);
        assertArrayEquals(new byte[8], p.monsterAlive);
        assertEquals(1, p.triggerStates[5]);
        assertEquals(2, p.direction);
    }

    @Test
    public void job10_shopsSellWhatIsBetterAndAffordable() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        // The pause menu, left with its last entry highlighted, leaves no cursor in the shop.
        d.press(-6, -2, -2, -2, -2, -7);
        // Walking left from (4, 4) bumps the weapon shop: state 36, dialogMode 3.
        d.place(4, 4);
        d.walk(52, 1);
        assertEquals(36, d.game.state);
        assertEquals(3, d.game.dialogMode);
        // With 10 gold the purchase is refused (mode 8). With 100 gold weapon 1 is bought for 30
        // (mode 11), and asking again gets mode 9, since the shop sells nothing better.
        d.press(-6, -5);
        assertEquals(8, d.game.dialogMode);
        p.gold = 100;
        d.press(-6, -5);
        assertEquals(11, d.game.dialogMode);
        assertEquals(1, p.weaponIndex);
        assertEquals(70, p.gold);
        d.press(-6, -5);
        assertEquals(9, d.game.dialogMode);
        // -7 twice backs out through mode 4 to exploration.
        d.press(-7);
        assertEquals(4, d.game.dialogMode);
        d.press(-7);
        assertEquals(16, d.game.state);
        // The armour shop at (3, 7) sells armour 16 for 30; the item shop at (3, 10) sells potion
        // 1 for 25, after one step down its list.
        d.place(4, 7);
        d.walk(52, 1);
        d.press(-6, -5);
        assertEquals(16, p.armorIndex);
        assertEquals(40, p.gold);
        d.press(-7, -7);
        d.place(4, 10);
        d.walk(52, 1);
        d.press(-6, -2, -5);
        assertEquals(7, d.game.dialogMode);
        assertEquals(1, p.potionCharges[1]);
        assertEquals(15, p.gold);
    }

    @Test
    public void job11_battleCommandsVictoryAndLevelUp() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        p.potionCharges[0] = 1;
        p.exp = 9;
        // After one frame the battle intro, state 22, is playing the battle music.
        d.game.startBattle(0);
        d.frames(1);
        assertEquals(22, d.game.state);
        assertSame(GameDriver.get(d.game.battleMusic, "player"), GameDriver.get(SoundPlayer.class, "lastPlayer"));
        d.until(() -> d.game.state == 8, 10);
        // Both hits follow the differences in the assertions, each at least 1, as GameScreenTest
        // checks.
        d.press(-5);
        d.until(() -> d.game.state == 8, 30);
        assertEquals(30 - (10 - 2), d.game.monsterHp);
        assertEquals(60 - (8 - 2), p.hp);
        // -2 and select open the skill list (9); the first skill leaves mp at 18 and deals 12.
        d.press(-2, -5);
        assertEquals(9, d.game.state);
        d.press(-5);
        assertEquals(18, p.mp);
        d.until(() -> d.game.state == 8, 40);
        assertEquals(22 - 12, d.game.monsterHp);
        // One step down and select open the battle item list, state 38; two steps back and select
        // use potion 0, refilling hp.
        d.press(-2, -5);
        assertEquals(38, d.game.state);
        d.press(-1, -1, -5);
        assertEquals(0, p.potionCharges[0]);
        assertEquals(p.maxHp, p.hp);
        // -7 backs out, then one step back and select reach state 24.
        d.press(-7, -1, -5);
        assertEquals(24, d.game.state);
        d.press(-7, -2);
        // The test attacks each time the menu returns, until victory in state 14; the reward puts
        // gold between 15 and 17.
        d.until(() -> {
            if (d.game.state == 8) d.press(-5);
            return d.game.state == 14;
        }, 100);
        assertTrue(p.gold >= 15 && p.gold <= 17);
        // Exp 9 plus the reward reaches level 2, shown in state 15 before exploration resumes.
        d.until(() -> d.game.state == 15, 20);
        assertEquals(2, p.level);
        d.until(() -> d.game.state == 16, 30);
    }

    @Test
    public void job11_defeatLeadsToGameOverAndTheTitle() throws Exception {
        GameDriver d = GameDriver.exploring();
        // At 1 hp against monster 7, the fight ends in state 19, from which -7 returns to the
        // title menu.
        d.game.player.hp = 1;
        d.game.startBattle(7);
        d.frames(1);
        d.fight();
        assertEquals(19, d.game.state);
        d.press(-7);
        assertEquals(1, d.game.state);
    }

    @Test
    public void job12_pauseMenuEntries() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        d.press(-6);
        assertEquals(6, d.game.state);
        // Select on the first entry resumes exploration.
        d.press(-5);
        assertEquals(16, d.game.state);
        // -2 and select open the save dialogue, mode 13; -7 backs out to the pause menu with the
        // flag byte at offset 0 still 0.
        d.press(-6, -2, -5);
        assertEquals(13, d.game.dialogMode);
        d.press(-7);
        assertEquals(6, d.game.state);
        assertEquals(0, p.store.getByte(0x10010000));
        // Two more steps down and select show state 23.
        d.press(-2, -2, -5);
        assertEquals(23, d.game.state);
        d.press(-7);
        assertEquals(6, d.game.state);
        p.hp = 10;
        p.potionCharges[0] = 2;
        // Three steps down and select open the item list, state 37. Three steps back and select
        // use potion 0, taking hp from 10 to 50 and the charges from 2 to 1.
        d.press(-2, -2, -2, -5);
        assertEquals(37, d.game.state);
        d.press(-1, -1, -1, -5);
        assertEquals(50, p.hp);
        assertEquals(1, p.potionCharges[0]);
        // Backing out and four steps down reach the entry that leaves for the title menu.
        d.press(-7, -2, -2, -2, -2, -5);
        assertEquals(1, d.game.state);
    }

    @Test
    public void job13_saveAndContinueAfterARestart() throws Exception {
        GameDriver d = GameDriver.exploring();
        Player2 p = d.game.player;
        // Opening the chest from (12, 7) first sets event, sprite and inventory state worth
        // saving.
        d.place(12, 7);
        d.walk(50, 1);
        d.until(() -> d.game.state == 16 && !d.game.animating, 100);
        p.gold = 1234;
        p.itemCounts[0] = 1;
        p.monsterAlive[2] = 1;
        p.passable[3] = 1;
        // -6 in the save dialogue writes the record and returns to the pause menu.
        d.press(-6, -2, -5, -6);
        assertEquals(6, d.game.state);
        RecordStore store = RecordStore.openRecordStore("wxb3_v2", false);
        // Record 1 holds the whole 213-byte store.
        assertEquals(213, store.getRecordSize(1));
        store.closeRecordStore();

        // A second driver on the same records acts as a restart; entry 1 of the title menu
        // continues from the save.
        GameDriver again = new GameDriver(d.records);
        again.until(() -> again.game.state == 0, 40);
        again.press(-5, -2, -5);
        assertEquals(16, again.game.state);
        Player2 q = again.game.player;
        assertEquals(12 << 4, q.pixelX);
        assertEquals(7 << 4, q.pixelY);
        assertEquals(1234, q.gold);
        assertEquals(p.hp, q.hp);
        assertEquals(1, q.weaponIndex);
        assertEquals(16, q.armorIndex);
        assertEquals(1, q.itemCounts[0]);
        assertEquals(1, q.potionCharges[0]);
        assertArrayEquals(p.skillLearned, q.skillLearned);
        assertArrayEquals(p.triggerStates, q.triggerStates);
        assertArrayEquals(p.eventDone, q.eventDone);
        assertArrayEquals(p.monsterAlive, q.monsterAlive);
        assertArrayEquals(p.passable, q.passable);
        // The chest is drawn open again after loading.
        assertEquals(2, again.game.mapView.spriteKind[1]);
    }

    @Test
    public void job14_endingShowsTheCreditsThenTheTitle() throws Exception {
        GameDriver d = GameDriver.exploring();
        d.game.player.itemCounts[0] = 1;
        // Walking up from (8, 5) with the token bumps the elder, whose script spends the token and
        // moves to the ending, state 18.
        d.place(8, 5);
        d.walk(50, 1);
        d.talk();
        d.frames(1);
        assertEquals(18, d.game.state);
        assertEquals(0, d.game.player.itemCounts[0]);
        // After 60 frames, white credit text shows in the band from y 60 to y 100; -7 returns to
        // the title menu.
        d.frames(60);
        assertTrue(d.shows(0, 60, 176, 40, 0xffffff));
        d.press(-7);
        assertEquals(1, d.game.state);
    }
}
