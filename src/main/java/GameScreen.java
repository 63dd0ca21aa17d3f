/*
 * Runs the whole game as a frame-driven state machine on a 176x220 screen. Each call to render
 * draws the current state and reads keyCode; to change state it sets nextState, and applyNextState
 * commits the change and resets the per-state counters. A byte-coded script drives cutscenes:
 * loadScript fills scriptData, playAnimation selects a range of commands, and executeCommand runs
 * one. Commands that open a state (dialog, message, walk, wait, battle, shop) stop there, and that
 * state calls advanceScript when it ends. initGame must run before render, because it creates
 * player and mapView and reads every resource section in a fixed order.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps almost all game state in instance fields, so states and handlers pass values by writing
 * fields such as menuIndex, dialogMode, hitDamage and nextState rather than through parameters.
 */
public final class GameScreen
{
    /**
     * Setting nextState and prevState to -1 makes applyNextState a no-op until a state is
     * requested, and state -1 matches no case in render, so nothing is drawn yet.
     */
    public GameScreen(ListScreen listscreen)
    {
        nextState = -1;
        prevState = -1;
        menuIndex = 0;
        selectedSkill = 0;
        skillScroll = 0;
        effectFrame = 0;
        animating = false;
        conditionMet = false;
        waitFrames = 0;
        dialogMode = 0;
        shopType = 0;
        // Six labels of six characters each, picked by menuIndex * 6 in drawItemDetail, one per
        // consumable slot.
        restoreLabels = "\u8865\u514540\u751f\u547d\u8865\u514590\u751f\u547d\u8865\u5145\u5168\u90e8\u751f\u547d\u8865\u514530\u5185\u529b\u8865\u514580\u5185\u529b\u8865\u5145\u5168\u90e8\u5185\u529b";
        // Five labels of four characters each, taken as substrings at i * 4. A StringBuffer is
        // used because the sound toggle rewrites character 15, the last character of label 3, in
        // place.
        titleLabels = new StringBuffer("\u65b0\u7684\u6545\u4e8b\u65e7\u7684\u56de\u5fc6\u6e38\u620f\u5e2e\u52a9\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f");
        // Five four-character pause labels, indexed with j << 2, which equals j * 4.
        pauseLabels = "\u7ee7\u7eed\u6e38\u620f\u5b58\u50a8\u8fdb\u5ea6\u67e5\u770b\u72b6\u6001\u67e5\u770b\u7269\u54c1\u9000\u51fa\u6e38\u620f";
        dialogueText = "";
        textVisible = true;
        // Four two-character battle commands, indexed at j * 2 in drawBattleMenu.
        battleLabels = "\u653b\u51fb\u62db\u5f0f\u7269\u54c1\u72b6\u6001";
        hitDamage = 0;
        app = listscreen;
        state = -1;
        // random is static, so each construction reseeds the generator shared by randomRange.
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value in the inclusive range i..j and needs j >= i. For i = 3 and j = 5, the
     * divisor is 3, so k % 3 + 3 gives 3, 4 or 5.
     */
    public static int randomRange(int i, int j)
    {
        int k = Math.abs(random.nextInt());
        return k % ((j - i) + 1) + i;
    }

    /**
     * ResourceReader hands out images and sections one after another, so the order of these calls
     * must match the order the resource holds them in. TileMap.tileset is a static field and is
     * assigned before the TileMap is constructed.
     */
    public final void initGame()
    {
        resources = new ResourceReader('r', 34, 3);
        player = new Player2(this);
        player.store = new SaveStore();
        playerImage = resources.readImage();
        logoImage = resources.readImage();
        player.readItems(resources.nextSection());
        player.readSkills(resources.nextSection());
        TileMap.tileset = resources.readImage();
        player.readPassability(resources.nextSection());
        player.readTriggers(resources.nextSection());
        mapView = new TileMap(this);
        player.readMonsters(resources.nextSection());
        mapView.readTypes(resources.nextSection());
        // Reads the cutscene script into commandCount, animationStarts and scriptData, which
        // playAnimation and executeCommand use later.
        loadScript(resources.nextSection());
        player.readEvents(resources.nextSection());
        scrollText = new ItemList(resources.nextSection());
        app.list = new ItemList(resources.nextSection());
        app.itemCount = app.list.count;
        // Page count is a ceiling division by 10: 23 items give 2 pages from the division, and the
        // remainder of 3 adds a third.
        app.pageCount = app.list.count / 10;
        if(app.itemCount % 10 != 0)
            app.pageCount++;
        // Every resource this screen needs stays in the fields filled above, so the reader can be
        // closed here. drawBattleScene still calls resources.getImage afterwards.
        resources.close();
    }

    /**
     * Creates the two music players: player 0 is started when state 0 is entered and player 1 when
     * the battle intro (state 22) is entered.
     */
    public final void initMapsAndMusic()
    {
        mapResources = new ResourceReader('m', 100, 0);
        mapResources.close();
        mapMusic = new SoundPlayer(0);
        battleMusic = new SoundPlayer(1);
    }

    /**
     * Draws an i1 x j1 region of the image whose top-left is at (k, l), placed at screen position
     * (i, j). It clips to the target rectangle and shifts the whole image by (-k, -l); anchor 20
     * is TOP|LEFT. The clip is then reset to the full 176x220 screen, so any clip the caller set
     * before is lost.
     */
    public static void drawClippedImage(Graphics g, Image image, int i, int j, int k, int l, int i1, int j1)
    {
        g.setClip(i, j, i1, j1);
        g.drawImage(image, i - k, j - l, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Fills a white rounded rectangle, then a black one inset by one pixel on each side, leaving a
     * one-pixel white frame around a black box.
     */
    public static void drawFrameBox(Graphics g, int i, int j, int k, int l)
    {
        g.setColor(0xffffff);
        g.fillRoundRect(i, j, k, l, 2, 2);
        g.setColor(0);
        g.fillRoundRect(i + 1, j + 1, k - 2, l - 2, 2, 2);
    }

    /**
     * Steps i within 0..j-1. Past the end it wraps to 0 when flag is true, or stays at j-1
     * otherwise. With j = 5, i = 4 becomes 0 or 4.
     */
    public static int wrapIncrement(int i, int j, boolean flag)
    {
        if(++i >= j)
            i = !flag ? j - 1 : 0;
        return i;
    }

    /**
     * Mirror of wrapIncrement: below 0 it wraps to j-1 when flag is true, or stays at 0 otherwise.
     * With j = 4, i = 0 becomes 3 or 0.
     */
    public static int wrapDecrement(int i, int j, boolean flag)
    {
        if(--i < 0)
            i = !flag ? 0 : j - 1;
        return i;
    }

    /**
     * Commits a pending transition, if there is one. prevState is kept so that applyDamage can
     * tell a skill (coming from 34) from a plain attack. frame, stage and stateTicks restart at 0
     * for every new state.
     */
    public final void applyNextState()
    {
        if(nextState < 0)
        {
            return;
        } else
        {
            prevState = state;
            state = nextState;
            nextState = -1;
            frame = 0;
            stage = 0;
            stateTicks = 0;
            // Entry actions for each state; states not listed need only the counter reset above.
            switch(state)
            {
            case 0:
                mapMusic.play();
                return;

            case 1:
                menuIndex = 0;
                // Drops the reference to the logo, which only state 0 draws.
                logoImage = null;
                SoundPlayer.stopAll();
                return;

            case 4:
                app.page = 0;
                return;

            case 6:
                menuIndex = 0;
                return;

            case 7:
                lineIndex = 0;
                lineOffset = 0;
                charStep = 0;
                charPos = 0;
                // Dialog starts at the first line and the first character, and drawing is switched
                // back on.
                textVisible = true;
                return;

            case 8:
            case 11:
            case 13:
            case 34:
                pose = 0;
                // hitDamage must be 0 on entry, because applyDamage does nothing while it is
                // nonzero; this reset allows exactly one hit per attack or monster turn.
                hitDamage = 0;
                effectFrame = 0;
                return;

            case 9:
                skillScroll = 0;
                selectedSkill = 0;
                return;

            case 14:
                SoundPlayer.stopAll();
                // Rewards are computed once, on entry, and drawResultPanel then shows
                // player.rewardExp and player.rewardGold.
                player.rewardBattle();
                return;

            case 22:
                SoundPlayer.stopAll();
                battleMusic.play();
                return;

            case 37:
            case 38:
                shopFirst = 0;
                // The item list always covers the six consumable slots 0..5, whatever range the
                // last shop used.
                shopLast = 5;
                return;
            }
            return;
        }
    }

    public final void fillScreen(Graphics g, int i)
    {
        g.setColor(i);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Called once per frame. stateTicks is incremented before the switch, so on the first frame of
     * a state it is already 1, and timing tests such as stateTicks < 6 count from there.
     */
    public final void render(Graphics gfx)
    {
        stateTicks++;
        gfx.setFont(ListScreen.font);
        switch(state)
        {
        case 0:
            // Any keyCode other than 0xfffffff leaves the logo screen for the title menu.
            if(keyCode != 0xfffffff)
                nextState = 1;
            fillScreen(gfx, 0);
            gfx.drawImage(logoImage, 15, 15, 20);
            gfx.setColor(0xffffff);
            gfx.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 88, 202, 33);
            gfx.drawString("www.publisher.example", 88, 219, 33);
            // frame cycles 0..7, and the prompt is drawn only for frames 0-3, so it blinks with a
            // four-frame period.
            if(frame < 4)
                gfx.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 166, 17);
            frame++;
            frame &= 7;
            return;

        case 1:
            mapView.render(gfx, false);
            drawTitleMenu(gfx);
            return;

        case 4:
            app.drawList(gfx);
            return;

        case 6:
            mapView.render(gfx, true);
            drawPauseMenu(gfx);
            return;

        case 16:
            // Exploration: input is handled first, so the map draws the player's position for this
            // frame.
            enterExploration();
            mapView.render(gfx, true);
            return;

        case 33:
            // The message stays up for ticks 1-3. After that the script continues, or play returns
            // to exploration if no animation is running.
            if(stateTicks < 4)
            {
                mapView.render(gfx, true);
                drawMessage(gfx);
                return;
            }
            if(animating)
                advanceScript();
            else
                nextState = 16;
            return;

        case 19:
            // Game over: the right soft key (-7) goes back to the title menu.
            if(keyCode == -7)
                nextState = 1;
            drawFrameBox(gfx, 0, 0, 176, 220);
            gfx.setColor(0xffffff);
            gfx.drawString("\u6e38\u620f\u7ed3\u675f", 88, 74, 17);
            gfx.drawString("\u8bf7\u91cd\u65b0\u6765\u8fc7", 88, 110, 17);
            drawRightSoftKey(gfx, "\u91cd\u6765", 0xffffff);
            return;

        case 18:
            if(keyCode == -7)
                nextState = 1;
            drawScrollText(gfx, scrollText);
            return;

        case 25:
            // Each frame moves the player 4 units in walkDirection until walkTicks runs out. The
            // next script command runs on the following frame, while the map is still drawn.
            if(walkTicks > 0)
            {
                walkTicks--;
                player.move(walkDirection, 4);
            } else
            {
                advanceScript();
            }
            mapView.render(gfx, true);
            return;

        case 22:
            // The intro runs for six ticks while drawBattleScene uncovers the screen, and then the
            // battle menu opens.
            if(stateTicks > 6)
                nextState = 8;
            else
                drawBattleScene(gfx);
            return;

        case 11:
            // Monster turn. Monsters with size 2 hold pose 1 for ticks 1-5; others show pose 1 at
            // tick 1 and pose 2 for ticks 2-5. Pose 0 returns at tick 6, which is also when the
            // damage lands, and the menu comes back after tick 11.
            if(stateTicks < 6)
                if(player.monsterSizes[player.triggerArg] == 2)
                    pose = 1;
                else
                if(stateTicks < 2)
                    pose = 1;
                else
                    pose = 2;
            else
                pose = 0;
            if(stateTicks == 6)
                applyDamage();
            if(stateTicks > 11)
                nextState = 8;
            drawBattleScene(gfx);
            return;

        case 13:
        case 34:
            // effectFrame is 0 for ticks 1-2 and 1 from tick 3, which picks the first or second
            // effect image.
            if(stateTicks < 3)
                effectFrame = 0;
            else
                effectFrame = 1;
            if(stateTicks == 5)
            {
                // At tick 5 a skill (state 34) hands over to state 13 without dealing damage. That
                // entry resets the counters with prevState set to 34, so state 13 then deals the
                // skill damage at its own tick 5.
                if(state != 13)
                {
                    nextState = 13;
                    return;
                }
                applyDamage();
            }
            if(stateTicks > 10)
            {
                // monsterHp can drop below zero, hence <= 0.
                if(monsterHp <= 0)
                    nextState = 14;
                else
                    nextState = 11;
            }
            drawBattleScene(gfx);
            return;

        case 8:
            // Keys are handled before drawing, so a menu move shows on the same frame.
            handleBattleMenuKey(keyCode);
            drawBattleScene(gfx);
            drawBattleMenu(gfx);
            return;

        case 9:
            handleSkillKey(keyCode);
            drawBattleScene(gfx);
            drawLearnedSkills(gfx);
            return;

        case 14:
            if(stateTicks > 10)
            {
                if(player.tryLevelUp())
                    nextState = 15;
                else
                if(animating)
                    advanceScript();
                else
                    nextState = 16;
            }
            drawResultPanel(gfx);
            return;

        case 15:
            // The level-up panel stays up for 20 ticks; drawResultPanel reveals one stat line
            // every two ticks from tick 8.
            if(stateTicks > 20)
            {
                if(animating)
                    advanceScript();
                else
                    nextState = 16;
            }
            drawResultPanel(gfx);
            return;

        case 23:
            // Status opened from the pause menu; the right soft key returns to the pause menu.
            if(keyCode == -7)
                nextState = 6;
            player.drawMenu(gfx);
            return;

        case 24:
            // Status opened from the battle menu; the right soft key returns to the battle menu.
            if(keyCode == -7)
                nextState = 8;
            player.drawMenu(gfx);
            return;

        case 32:
            // frame was reset to 0 on entry, so a wait of waitFrames = a resumes the script after
            // a + 1 frames. player.frame is also reset before the next command runs.
            frame++;
            if(frame > waitFrames)
            {
                waitFrames = 0;
                player.frame = 0;
                advanceScript();
            }
            mapView.render(gfx, true);
            return;

        case 35:
            handleShopKey(keyCode);
            // Shop types 0 and 1 (weapons and armor) use the ranged list; higher types use the
            // fixed six-slot consumable list.
            if(shopType < 2)
                drawShopList(gfx);
            else
                drawItemList(gfx);
            return;

        case 37:
        case 38:
            // Item use from the pause menu (37) or the battle menu (38); the same handler decides
            // where the right soft key returns to.
            handleShopKey(keyCode);
            drawItemList(gfx);
            return;

        case 7:
            handleDialogKey(keyCode);
            mapView.render(gfx, true);
            // Once handleDialogKey ends the dialog it clears textVisible, so the text box is not
            // drawn on that frame.
            if(textVisible)
            {
                drawDialogText(gfx);
                return;
            }
            break;

        case 36:
            // Shop and save confirmation dialogs: the text and the key handling are both chosen by
            // dialogMode.
            handleShopDialogKey(keyCode);
            mapView.render(gfx, true);
            drawShopDialog(gfx);
            return;

        default:
            return;
        }
    }

    /**
     * Wrappers that draw soft-key labels through ListScreen's static helpers.
     */
    private void drawLeftSoftKey(Graphics g, String label, int color)
    {
        ListScreen.drawLeftLabel(g, label, color);
    }

    public final void drawRightSoftKey(Graphics g, String label, int color)
    {
        ListScreen.drawRightLabel(g, label, color);
    }

    /**
     * Handles one key and then draws the menu. -6, -5 and 53 select; -2 and 56 move down; -1 and
     * 50 move up. Both directions wrap across the five entries.
     */
    private void drawTitleMenu(Graphics gfx)
    {
        switch(keyCode)
        {
        case -6:
        case -5:
        case 53:
            switch(menuIndex)
            {
            case 0:
                nextState = 16;
                player.reset();
                break;

            case 1:
                // Continue works only when the store byte read with this key is nonzero; otherwise
                // the press does nothing.
                if(player.store.getByte(0x10010000) != 0)
                {
                    player.load();
                    nextState = 16;
                }
                break;

            case 2:
                nextState = 4;
                break;

            case 3:
                // Switches volume between 0 and 255 and rewrites character 15 of titleLabels, so
                // the sound entry shows its current setting.
                SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
                titleLabels.setCharAt(15, SoundPlayer.volume != 0 ? '\u5F00' : '\u5173');
                break;

            case 4:
                app.stop();
                break;
            }
            break;

        case -2:
        case 56:
            menuIndex = wrapIncrement(menuIndex, 5, true);
            break;

        case -1:
        case 50:
            menuIndex = wrapDecrement(menuIndex, 5, true);
            break;
        }
        fillScreen(gfx, 0);
        frame++;
        frame &= 3;
        // Labels start at y 55 and are 18 pixels apart. Anchor 17 is TOP|HCENTER, so x 88 centres
        // them on the 176-pixel screen.
        int j = 55;
        drawFrameBox(gfx, 43, 47, 90, 108);
        String s = titleLabels.toString();
        for(int i = 0; i < 5; i++)
        {
            gfx.setColor(0xffffff);
            if(menuIndex == i)
                gfx.setColor(0xffff00);
            // "continue" is greyed out while no save exists
            if(i == 1 && player.store.getByte(0x10010000) == 0)
                gfx.setColor(0xbdbaba);
            gfx.drawSubstring(s, i * 4, 4, 88, j, 17);
            j += 18;
        }

    }

    /**
     * Pause menu. Select 0 resumes, 1 asks to save through dialog mode 13, 2 shows status, 3 opens
     * items, and 4 returns to the title. Movement stops at the ends instead of wrapping, and the
     * right soft key resumes.
     */
    private void drawPauseMenu(Graphics gfx)
    {
        switch(keyCode)
        {
        case -7:
            nextState = 16;
            break;

        case -6:
        case -5:
        case 53:
            switch(menuIndex)
            {
            case 0:
                nextState = 16;
                break;

            case 1:
                dialogMode = 13;
                nextState = 36;
                break;

            case 4:
                nextState = 1;
                break;

            case 2:
                nextState = 23;
                break;

            case 3:
                nextState = 37;
                break;
            }
            break;

        case -2:
        case 56:
            menuIndex = wrapIncrement(menuIndex, 5, false);
            break;

        case -1:
        case 50:
            menuIndex = wrapDecrement(menuIndex, 5, false);
            break;
        }
        int i = 56;
        drawFrameBox(gfx, 52, 48, 72, 108);
        for(int j = 0; j < 5; j++)
        {
            gfx.setColor(0xffffff);
            if(menuIndex == j)
                gfx.setColor(65535);
            gfx.drawSubstring(pauseLabels, j << 2, 4, 88, i, 17);
            i += 18;
        }

        // Blanks the bottom 20-pixel strip so the soft-key labels are drawn on black.
        gfx.setColor(0);
        gfx.fillRect(0, 199, 176, 20);
        drawLeftSoftKey(gfx, "\u786e\u5b9a", 0xffffff);
        drawRightSoftKey(gfx, "\u8fd4\u56de", 0xffffff);
    }

    /**
     * The player moves first, and then the map cursor is set to the player's tile (pixel >> 4,
     * since tiles are 16 pixels) before mapView moves it with the same held key. The left soft key
     * opens the pause menu.
     */
    private void enterExploration()
    {
        player.handleKey(app.heldKey);
        mapView.cursorX = player.pixelX >> 4;
        mapView.cursorY = player.pixelY >> 4;
        mapView.moveCursor(app.heldKey);
        switch(keyCode)
        {
        case -6:
            nextState = 6;
            break;
        }
    }

    /**
     * nextState is set before the text is loaded. readTextEntry clears dialogueText while reading
     * and returns null if reading fails, and the result is stored here.
     */
    public final void startDialogue(int i)
    {
        nextState = 7;
        dialogueText = readTextEntry(i);
    }

    /**
     * Reads entry i from the "/t" resource. The header is an entry count (byte) and a line-record
     * total (short). Each entry is 6 bytes: the first line record (byte), the line count (byte),
     * the text offset (short) and the text length (short). After the entries come the 2-byte line
     * records and then the UTF-8 text blob. The stream is read forward only, so every section
     * before the wanted data is skipped.
     */
    private String readTextEntry(int i)
    {
        DataInputStream datainputstream = null;
        String s = null;
        try
        {
            int j = (datainputstream = new DataInputStream("".getClass().getResourceAsStream("/t"))).readUnsignedByte();
            int k = datainputstream.readUnsignedShort();
            // Skips the entries before i. For i = 2 that is 12 bytes.
            datainputstream.skipBytes(i * 6);
            int l = datainputstream.readUnsignedByte();
            lineCount = datainputstream.readByte();
            int i1 = datainputstream.readUnsignedShort();
            int j1 = datainputstream.readUnsignedShort();
            // Skips the entries after i, so the stream ends up at the start of the line-record
            // table. With 5 entries and i = 2, that is 12 more bytes.
            datainputstream.skipBytes((j - i - 1) * 6);
            // Each line record is two bytes: the line's character count, then the speaker index
            // used by drawDialogText. lineCount and lineRecords are fields, so they may already be
            // changed when a later read fails.
            lineRecords = new byte[lineCount * 2];
            // Skips the records of earlier entries, reads this entry's lineCount records, and then
            // skips the rest of the table, which leaves the stream at the text blob.
            datainputstream.skipBytes(l * 2);
            datainputstream.readFully(lineRecords);
            datainputstream.skipBytes((k - l - lineCount) * 2);
            dialogueText = "";
            // i1 is this entry's byte offset within the text blob, and j1 is its length in bytes.
            datainputstream.skipBytes(i1);
            byte abyte1[] = new byte[j1];
            datainputstream.readFully(abyte1);
            s = new String(abyte1, 0, j1, "UTF-8");
            datainputstream.close();
        }
        catch(Exception _ex) { }
        return s;
    }

    /**
     * Draws the speaker tab and up to two rows of the current line, nine characters per row.
     * charStep records how many characters were shown, so the key handler can page forward by
     * exactly that many.
     */
    private void drawDialogText(Graphics g)
    {
        drawFrameBox(g, 0, 166, 176, 54);
        g.setColor(7029560);
        g.fillRect(2, 147, 70, 20);
        g.setColor(0);
        g.drawRoundRect(1, 146, 71, 19, 2, 2);
        g.setColor(0xffffff);
        // The second byte of the current line record selects the speaker label; each label is 4
        // characters long.
        g.drawSubstring("\u97e6\u5c0f\u5b9d \u5927\u5185\u4f8d\u536b\u4e5d\u96be\u8001\u5c3c\u963f\u73c2  \u53cc\u513f  \u5f20\u5eb7\u5e74 \u5e74\u8f7b\u5973\u5b50\u538b\u5be8\u592b\u4eba\u5c0f\u9e7f\u72ac \u5434\u4e09\u6842 \u5434\u5e94\u718a \u5efa\u5b81\u516c\u4e3b\u536b\u5175  \u9752\u5e74\u7537\u5b50\u72f1\u5352  \u8499\u53e4\u4f7f\u8005\u6c5f\u6e56\u90ce\u4e2d\u9648\u5706\u5706 \u674e\u81ea\u6210 ", lineRecords[(lineIndex << 1) + 1] * 4, 4, 4, 148, 20);
        g.setColor(0xffffff);
        byte byte0 = lineRecords[lineIndex << 1];
        charStep = 0;
        int i = 9;
        // The first row holds at most 9 characters; a shorter remainder is drawn in full. With a
        // 20-character line and charPos 0, row 1 gets 9 characters, row 2 gets 9, and charStep
        // becomes 18. The next page shows the final 2 characters.
        if(byte0 - charPos < 9)
            i = byte0 - charPos;
        charStep += i;
        g.drawSubstring(dialogueText, lineOffset, i, 6, 176, 20);
        int j = lineOffset + i;
        int k = charPos + i;
        // If the first row finished the line, the second row is left empty.
        if(byte0 == k)
            return;
        int l = 9;
        if(byte0 - k < 9)
            l = byte0 - k;
        charStep += l;
        g.drawSubstring(dialogueText, j, l, 6, 194, 20);
    }

    /**
     * The right soft key (-7) ends the dialog at once. Select (-5 or 53) pages forward by charStep
     * and moves to the next line once the current line has been shown.
     */
    private void handleDialogKey(int i)
    {
        switch(i)
        {
        case -7:
            textVisible = false;
            if(animating)
                advanceScript();
            else
                nextState = 16;
            break;

        case -5:
        case 53:
            // lineOffset indexes the whole dialogueText, and charPos indexes only the current line.
            // Both advance together, and charPos resets when the line is used up.
            lineOffset += charStep;
            charPos += charStep;
            if(charPos >= lineRecords[lineIndex << 1])
            {
                charPos = 0;
                lineIndex++;
                // After the last line, the dialog hands control back to the script, or returns to
                // exploration.
                if(lineIndex >= lineCount)
                {
                    textVisible = false;
                    if(animating)
                        advanceScript();
                    else
                        nextState = 16;
                }
            }
            break;
        }
    }

    /**
     * Draws four two-character commands in a column at x 36, 18 pixels apart, with the selected
     * one highlighted.
     */
    private void drawBattleMenu(Graphics g)
    {
        drawFrameBox(g, 0, 130, 72, 90);
        for(int j = 0; j < 4; j++)
        {
            if(j == menuIndex)
                g.setColor(0xffcc00);
            else
                g.setColor(0xffffff);
            g.drawSubstring(battleLabels, j * 2, 2, 36, 132 + j * 18 + 2, 17);
        }

    }

    /**
     * Shows four skill rows starting at skillScroll. An unlearned skill leaves its row blank.
     * Skill names are 3 characters each, indexed by skill number.
     */
    private void drawLearnedSkills(Graphics g)
    {
        drawFrameBox(g, 0, 130, 72, 90);
        for(int j = 0; j < 4; j++)
            if(player.skillLearned[j + skillScroll] != 0)
            {
                if(j + skillScroll == selectedSkill)
                    g.setColor(0xffcc00);
                else
                    g.setColor(0xffffff);
                g.drawSubstring("\u6492\u77f3\u7070\u9f99\u722a\u624b\u64d2\u62ff\u624b\u96f7\u7535\u638c\u767e\u6b65\u95ea\u706b\u67aa\u672f\u5982\u6765\u638c\u51dd\u8840\u6293", (j + skillScroll) * 3, 3, 36, 132 + j * 18 + 2, 17);
            }

        // The scroll bar assumes 8 skills with 4 visible, matching the 0..4 clamp on skillScroll.
        drawVerticalBar(g, 66, 132, 86, skillScroll, 8, 4);
    }

    /**
     * Arguments are x, y, track height, position, total entries and visible entries. The thumb
     * height is k * j1 / i1 and its offset is k * l / i1. With k = 86, 8 entries and 4 visible,
     * the thumb is 43 pixels, and position 4 puts it at offset 43. Nothing is drawn when
     * everything fits or the inputs are out of range.
     */
    private static void drawVerticalBar(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        if(i1 <= 0)
            return;
        if(l < 0)
            return;
        if(i1 <= j1)
            return;
        int l1 = k * j1 / i1;
        int i2 = k * l / i1;
        g.setColor(0);
        g.fillRect(i, j, 4, k);
        g.setColor(0xffffff);
        g.fillRect(i + 1, j + i2, 3, l1);
    }

    /**
     * The monster image is portraitIndex + pose. It is centred vertically in 175 pixels and then
     * moved down 20 pixels per pose step.
     */
    private void drawBattleScene(Graphics g)
    {
        fillScreen(g, 0);
        portrait = resources.getImage(portraitIndex + pose);
        int i = (175 - portrait.getHeight() >> 1) + pose * 20;
        g.drawImage(portrait, 88, i, 17);
        drawStatsPanel(g, 17);
        // During ticks 1-4 of an attack the effect image sits at the portrait's bottom edge. Plain
        // attacks use images 16 and 17, and skill s uses 16 + (s + 1) * 2 plus effectFrame, so
        // skill 0 uses 18 and 19. From tick 5 the damage number rises 8 pixels per tick.
        if(state == 13 || state == 34)
            if(stateTicks < 5)
            {
                if(state == 13)
                    effectImage = resources.getImage(16 + effectFrame);
                else
                    effectImage = resources.getImage(16 + (selectedSkill + 1) * 2 + effectFrame);
                g.drawImage(effectImage, 88, (i + portrait.getHeight()) - effectImage.getHeight() + 2, 17);
            } else
            {
                drawShadowText(g, 146, (i + (portrait.getHeight() >> 1)) - 18 - 2 - (stateTicks - 5) * 8, 0xffffff, "-");
            }
        // Intro curtain: the black band is (6 - stateTicks) * 25 pixels tall, so it shrinks from
        // 125 at tick 1 to 25 at tick 5.
        if(stateTicks < 6 && state == 22)
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, (6 - stateTicks) * 25);
        }
    }

    /**
     * Draws the monster health bar at y i as a 30x2 red fill over white, then the player's HP and
     * MP in a box in the bottom-right corner.
     */
    private void drawStatsPanel(Graphics g, int i)
    {
        drawHealthBar(g, 18, i, 30, 2, monsterMaxHp, monsterHp, 0xffffff, 16711680);
        drawFrameBox(g, 104, 176, 72, 44);
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("\u751f\u547d: ").append(player.hp).toString(), 140, 178, 17);
        g.drawString((new StringBuffer()).append("\u5185\u529b: ").append(player.mp).toString(), 140, 196, 17);
    }

    /**
     * Arguments are x, y, width, height, maximum, current, background colour and fill colour. The
     * fill width is current * width / maximum, so 10 of 40 over 30 pixels gives 7. Nothing is
     * drawn when the maximum is not positive or the current value is negative.
     */
    private static void drawHealthBar(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        if(i1 <= 0)
            return;
        if(j1 < 0)
            return;
        int i2 = j1 * k / i1;
        g.setColor(0);
        g.drawRect(i, j, k, l);
        g.setColor(k1);
        g.fillRect(i, j, k, l);
        g.setColor(l1);
        g.fillRect(i, j, i2, l);
    }

    /**
     * Draws s followed by hitDamage twice: first in colour k, then in black offset by one pixel
     * down and right.
     */
    private void drawShadowText(Graphics g, int i, int j, int k, String s)
    {
        g.setColor(k);
        g.drawString((new StringBuffer()).append(s).append(hitDamage).toString(), i, j, 20);
        g.setColor(0);
        g.drawString((new StringBuffer()).append(s).append(hitDamage).toString(), i + 1, j + 1, 20);
    }

    /**
     * Copies monster i's stats out of the player's tables, so the battle works on its own copy of
     * the HP. triggerArg keeps i so that state 11 can look up the monster's size.
     */
    public final void startBattle(int i)
    {
        player.triggerArg = i;
        SoundPlayer.stopAll();
        portraitIndex = player.monsterOffset(i);
        portrait = resources.getImage(portraitIndex);
        monsterMaxHp = player.monsterHps[i];
        monsterHp = monsterMaxHp;
        monsterAttack = player.monsterAttacks[i];
        monsterDefense = player.monsterDefenses[i];
        nextState = 22;
    }

    /**
     * Runs at most once per state entry, because hitDamage becomes nonzero and stays so until the
     * next entry resets it.
     */
    private void applyDamage()
    {
        if(hitDamage != 0)
            return;
        if(state == 11)
        {
            // A monster hit does attack minus (player defense + itemPowers[armorIndex]), at least
            // 1. Attack 12 against 5 + 4 does 3.
            if(monsterAttack > player.defense + player.itemPowers[player.armorIndex])
                hitDamage = monsterAttack - (player.defense + player.itemPowers[player.armorIndex]);
            else
                hitDamage = 1;
            player.hp -= hitDamage;
            if(player.hp <= 0)
            {
                SoundPlayer.stopAll();
                nextState = 19;
            }
        } else
        if(state == 13 && prevState != 34)
        {
            // A plain attack does attack plus weapon power minus the monster's defense, at least
            // 1: 10 + 6 against 4 does 12.
            if(player.attack + player.itemPowers[player.weaponIndex] > monsterDefense)
                hitDamage = (player.attack + player.itemPowers[player.weaponIndex]) - monsterDefense;
            else
                hitDamage = 1;
            monsterHp -= hitDamage;
        } else
        if(prevState == 34)
        {
            hitDamage = player.skillPowers[selectedSkill];
            monsterHp -= hitDamage;
        }
    }

    /**
     * Moves the skill selection without wrapping. Scrolling keeps the selection in the bottom
     * visible row once it passes row 3: selecting skill 5 gives skillScroll 2, which shows rows
     * 2-5. Confirming needs a learned skill and enough MP, and the MP is spent before the skill
     * animation starts.
     */
    private void handleSkillKey(int i)
    {
        switch(i)
        {
        case -7:
            nextState = 8;
            break;

        case -2:
        case 56:
            selectedSkill = wrapIncrement(selectedSkill, player.skillCount, false);
            skillScroll = selectedSkill - 3;
            if(skillScroll < 0)
                skillScroll = 0;
            if(skillScroll > 4)
                skillScroll = 4;
            break;

        case -1:
        case 50:
            selectedSkill = wrapDecrement(selectedSkill, player.skillCount, false);
            skillScroll = selectedSkill - 3;
            if(skillScroll < 0)
                skillScroll = 0;
            if(skillScroll > 4)
                skillScroll = 4;
            break;

        case -6:
        case -5:
        case 53:
            // An unlearned skill or too little MP ignores the press and stays in the list.
            if(player.skillLearned[selectedSkill] == 0)
                return;
            if(player.mp < player.skillCosts[selectedSkill])
            {
                return;
            } else
            {
                player.mp -= player.skillCosts[selectedSkill];
                nextState = 34;
                return;
            }
        }
    }

    /**
     * Left and right (-3, -4, 52, 54) also cycle the four commands, wrapping at both ends.
     */
    private void handleBattleMenuKey(int i)
    {
        switch(i)
        {
        case -4:
        case -2:
        case 54:
        case 56:
            menuIndex = wrapIncrement(menuIndex, 4, true);
            break;

        case -3:
        case -1:
        case 50:
        case 52:
            menuIndex = wrapDecrement(menuIndex, 4, true);
            break;

        case -6:
        case -5:
        case 53:
            // Four commands, 2 characters each in battleLabels: 0 enters state 13, 1 the skill
            // list (9), 2 the item list (38), 3 state 24.
            switch(menuIndex)
            {
            case 0:
                nextState = 13;
                break;

            case 1:
                nextState = 9;
                break;

            case 2:
                nextState = 38;
                break;

            case 3:
                nextState = 24;
                break;
            }
            break;
        }
    }

    /**
     * State 14 shows experience and gold. State 15 shows the old level (level - levelGain) and the
     * new one, then adds the HP, MP, attack and defense gains at ticks 8, 10, 12 and 14.
     */
    private void drawResultPanel(Graphics g)
    {
        fillScreen(g, 0);
        drawFrameBox(g, 32, 156, 112, 64);
        g.setColor(0xffffff);
        if(state == 14)
        {
            g.drawString((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8c\u503c  ").append(player.rewardExp).toString(), 88, 170, 17);
            g.drawString((new StringBuffer()).append("\u83b7\u5f97\u94f6\u4e24  ").append(player.rewardGold).toString(), 88, 190, 17);
            return;
        }
        if(state == 15)
        {
            g.drawString((new StringBuffer()).append("\u7b49\u7ea7   ").append(player.level - player.levelGain).append("-->").append(player.level).toString(), 88, 164, 17);
            if(stateTicks < 8)
                return;
            g.drawString((new StringBuffer()).append("\u751f\u547d +").append(player.hpGain).toString(), 36, 181, 20);
            if(stateTicks < 10)
                return;
            g.drawString((new StringBuffer()).append("\u5185\u529b +").append(player.mpGain).toString(), 92, 181, 20);
            if(stateTicks < 12)
                return;
            g.drawString((new StringBuffer()).append("\u653b\u51fb +").append(player.attackGain).toString(), 36, 200, 20);
            if(stateTicks < 14)
                return;
            g.drawString((new StringBuffer()).append("\u9632\u5fa1 +").append(player.defenseGain).toString(), 92, 200, 20);
        }
    }

    /**
     * The layout is a command count (short), an animation count (short), one start index (short)
     * per animation, and then four bytes per command. If reading throws, it stops quietly, and any
     * entries not yet read stay zero.
     */
    private void loadScript(DataInputStream datainputstream)
    {
        try
        {
            commandCount = datainputstream.readShort();
            animationCount = datainputstream.readShort();
            animationStarts = new short[animationCount];
            scriptData = new byte[4 * commandCount];
            for(int i = 0; i < animationCount; i++)
                animationStarts[i] = datainputstream.readShort();

            for(int j = 0; j < commandCount * 4; j++)
                scriptData[j] = datainputstream.readByte();

        }
        catch(Exception _ex) { }
    }

    /**
     * Animation i runs commands from animationStarts[i] up to, but not including, animationStarts[i
     * + 1]. The last animation runs to commandCount. Its first command executes immediately.
     */
    public final void playAnimation(int i)
    {
        // animating is set before the first command runs, so states that end later know to call
        // advanceScript.
        animating = true;
        animStart = animationStarts[i];
        animPos = animStart;
        if(i == animationCount - 1)
            animEnd = commandCount;
        else
            animEnd = animationStarts[i + 1];
        // This can recurse through many commands that finish at once, until one of them opens a
        // state or ends the range.
        executeCommand(animPos);
    }

    /**
     * Runs the next command of the current range, or ends the animation once the range is used up.
     * When no animation is running, it just returns to exploration.
     */
    private void advanceScript()
    {
        if(!animating)
        {
            nextState = 16;
            return;
        }
        animPos++;
        if(animPos >= animEnd)
            endAnimation();
        else
            executeCommand(animPos);
    }

    /**
     * Clears the range and hands control back to exploration.
     */
    private void endAnimation()
    {
        animEnd = 0;
        animStart = 0;
        animPos = 0;
        nextState = 16;
        animating = false;
    }

    // each script command takes four bytes: opcode followed by three arguments
    private void executeCommand(int command)
    {
        // Bytes are signed, so arguments above 127 arrive negative, including b, which widens from
        // a byte. Commands that finish at once call advanceScript themselves, which recurses into
        // the next command. Commands that open a state (battle, dialog, message, wait, move)
        // return, and that state's handler calls advanceScript later.
        byte opcode = scriptData[command * 4];
        byte a = scriptData[command * 4 + 1];
        int b = scriptData[command * 4 + 2];
        byte c = scriptData[command * 4 + 3];
        switch(opcode)
        {
        default:
            // Unknown opcodes are skipped.
            advanceScript();
            return;

        case 12:
            // Jumps into another animation; its range replaces the current one, and the script
            // does not return to the rest of the current range.
            playAnimation(a);
            return;

        case 37:
            // Sets passability entry a to the value b.
            player.passable[a] = (byte)b;
            advanceScript();
            return;

        case 34:
            // Clears monsterAlive for every monster, up to player.monsterCount.
            for(int k = 0; k < player.monsterCount; k++)
                player.monsterAlive[k] = 0;

            advanceScript();
            return;

        case 33:
            player.monsterAlive[a] = 1;
            advanceScript();
            return;

        case 22:
            // Later commands run first, and whatever state they request is then replaced by the
            // scrolling text screen (18).
            advanceScript();
            nextState = 18;
            return;

        case 19:
            // Shows text entry a in the timed message box (state 33) rather than the paged dialog.
            showMessage(readTextEntry(a));
            return;

        case 6:
            // player.pixelX and pixelY hold tile coordinates times 16, and >> 4 elsewhere recovers
            // the tile. The view is scrolled so the player sits 4 tiles in from its top-left
            // corner.
            player.pixelX = b << 4;
            player.pixelY = c << 4;
            player.frame = 0;
            mapView.loadLevel(a);
            mapView.cursorX = b;
            mapView.cursorY = c;
            mapView.scrollTo(b - 4, c - 4);
            advanceScript();
            return;

        case 7:
            // Scrolls the view so the player's tile sits 4 tiles from the top-left corner.
            mapView.scrollTo((player.pixelX >> 4) - 4, (player.pixelY >> 4) - 4);
            advanceScript();
            return;

        case 8:
            // Scrolls so that tile (a, b) sits 4 tiles from the top-left corner.
            mapView.scrollTo(a - 4, b - 4);
            advanceScript();
            return;

        case 2:
            startBattle(a);
            return;

        case 1:
            startDialogue(a);
            return;

        case 0:
            walkDirection = b;
            // Four frames of movement per unit. State 25 calls player.move once per frame, so
            // c = 3 gives 12 calls.
            walkTicks = c * 4;
            nextState = 25;
            return;

        case 23:
            player.hp = player.maxHp;
            player.mp = player.maxMp;
            advanceScript();
            return;

        case 20:
            // Calls setTriggerState with level a, x b and y c, passing 1; opcode 15 passes 0 for
            // the same coordinates.
            player.setTriggerState(a, b, c, 1);
            advanceScript();
            return;

        case 21:
            player.skillLearned[a] = 1;
            // Marks skill a as learned and shows its 3-character name after the prefix.
            showMessage((new StringBuffer()).append("\u5b66\u4f1a").append("\u6492\u77f3\u7070\u9f99\u722a\u624b\u64d2\u62ff\u624b\u96f7\u7535\u638c\u767e\u6b65\u95ea\u706b\u67aa\u672f\u5982\u6765\u638c\u51dd\u8840\u6293".substring(a * 3, (a + 1) * 3)).toString());
            return;

        case 15:
        case 25:
            if(opcode == 15)
                player.setTriggerState(a, b, c, 0);
            else
                player.itemCounts[a] -= b;
            advanceScript();
            return;

        case 24:
            player.itemCounts[a] += b;
            advanceScript();
            return;

        case 27:
            // a chooses the kind of item: 0 sets the weapon index directly, 1 maps armor b to a
            // table index through sumTypeCounts, and anything else adds a charge to consumable
            // slot b and maps b the same way. The resulting b selects a 4-character name from the
            // shared table.
            if(a == 0)
                player.weaponIndex = b;
            else
            if(a == 1)
            {
                b = player.sumTypeCounts(1, b);
                player.armorIndex = b;
            } else
            {
                player.potionCharges[b]++;
                b = player.sumTypeCounts(2, b);
            }
            String s = "\u672a\u88c5\u5907 \u94c1\u5251  \u94dc\u5251  \u94a2\u5251  \u5927\u5200  \u7cbe\u94a2\u5251 \u7edd\u4e16\u597d\u5251\u4e03\u661f\u5251 \u9752\u8679\u5251 \u6d41\u661f\u5251 \u5c0f\u674e\u98de\u5200\u501a\u5929\u5251 \u65a9\u9f99\u5251 \u4f0f\u9b54\u5251 \u5c60\u9f99\u5200 \u672a\u88c5\u5907 \u76ae\u7532  \u786c\u76ae\u7532 \u9501\u5b50\u7532 \u94c1\u7532  \u91d1\u4e1d\u7532 \u9752\u94dc\u7532 \u53e4\u94dc\u7532 \u5929\u8695\u7532 \u7384\u94c1\u7532 \u4e4c\u91d1\u7532 \u8f6f\u732c\u7532 \u4e7e\u5764\u7532 \u9752\u9f99\u7532 \u65a9\u9f99\u7532 \u91d1\u521b\u836f \u7389\u7075\u6563 \u8fd8\u9b42\u4e39 \u5c0f\u8fd8\u4e39 \u6613\u7b4b\u4e38 \u7075\u829d\u8349 ".substring(b * 4, b * 4 + 4);
            showMessage((new StringBuffer()).append("\u5f97\u5230 ").append(s).toString());
            return;

        case 38:
            // Gold reward is a * 10, so 5 gives 50.
            int l = a * 10;
            player.gold += l;
            showMessage((new StringBuffer()).append("\u5f97\u5230\u94f6\u5b50 ").append(l).append(" \u4e24").toString());
            return;

        case 9:
            // Waits a frames plus one in state 32 and then continues.
            waitFrames = a;
            nextState = 32;
            return;

        case 10:
            player.direction = a;
            advanceScript();
            return;

        case 35:
            // Opens a shop whose list covers entries b..c inclusive. Types above 1 always use the
            // six consumable slots 0..5. Dialog mode 3 is the opening prompt.
            shopType = a;
            shopFirst = b;
            shopLast = c;
            menuIndex = 0;
            if(shopType > 1)
            {
                shopFirst = 0;
                shopLast = 5;
            }
            dialogMode = 3;
            nextState = 36;
            return;

        case 36:
            player.eventDone[a] = 1;
            // Marks event a as done before activating it, so any check of eventDone during
            // activation already sees it set.
            player.activateEvent(a);
            advanceScript();
            return;

        case 13:
            // Opcodes 13 and 14 form a one-command if/else. When the condition holds, conditionMet
            // is set and the next command runs. Otherwise animPos is bumped here and again by
            // advanceScript, so the next command is skipped. A later opcode 14 skips its own next
            // command only when conditionMet is set. For "13 A 14 B", true runs A and skips B, and
            // false skips A and runs B. There is one flag, so these cannot nest.
            if(checkCondition(getItemCount(a), b, c))
                conditionMet = true;
            else
                animPos++;
            advanceScript();
            return;

        case 14:
            if(conditionMet)
            {
                conditionMet = false;
                animPos++;
            }
            advanceScript();
            return;

        case 39:
            // Finds the tile in front of the player: direction 4 is x - 1, 6 is x + 1, 2 is y - 1
            // and 8 is y + 1, and any other value uses the player's own tile. Calls
            // setTriggerState on that tile of the current level with 0.
            int x = player.pixelX >> 4;
            int y = player.pixelY >> 4;
            switch(player.direction)
            {
            default:
                break;

            case 4:
                x--;
                break;

            case 6:
                x++;
                break;

            case 2:
                y--;
                break;

            case 8:
                y++;
                break;
            }
            player.setTriggerState(mapView.levelIndex, x, y, 0);
            advanceScript();
            return;
        }
    }

    /**
     * Condition value for opcode 13: how many of item i the player holds.
     */
    private int getItemCount(int i)
    {
        return player.itemCounts[i];
    }

    /**
     * j chooses the comparison: 1 means equal, 2 less than, 0 greater than, and any other value is
     * true. A count of 3 with j = 0 and k = 2 is true.
     */
    private static boolean checkCondition(int i, int j, int k)
    {
        switch(j)
        {
        case 1:
            if(i == k)
                return true;
            else
                return false;

        case 2:
            if(i < k)
                return true;
            else
                return false;

        case 0:
            if(i > k)
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Shows s in the message box for three ticks (state 33), after which the script continues.
     */
    private void showMessage(String s)
    {
        message = null;
        message = s;
        nextState = 33;
    }

    /**
     * Lays the message out in rows of 7 characters. A 5-character message has no full rows, giving
     * a box 110 wide and 54 tall with one row at top + 18. A 10-character message has one full row
     * and 3 left over, giving a box 126 wide and (1 + 3) * 18 = 72 tall with rows at top + 18 and
     * top + 36. The box is centred on the screen.
     */
    private void drawMessage(Graphics g)
    {
        byte byte0 = 7;
        int i = message.length();
        int j = i % byte0;
        int k = (i - j) / byte0;
        int l;
        int i1;
        if(k == 0)
        {
            l = j * 22;
            i1 = 54;
        } else
        {
            l = 126;
            i1 = (k + 3) * 18;
        }
        drawFrameBox(g, 176 - l >> 1, 220 - i1 >> 1, l, i1);
        g.setColor(0xffffff);
        for(int j1 = 0; j1 < k; j1++)
            g.drawSubstring(message, j1 * byte0, byte0, 88, (220 - i1 >> 1) + (j1 + 1) * 18, 17);

        if(j != 0)
            g.drawSubstring(message, k * byte0, j, 88, (220 - i1 >> 1) + (k + 1) * 18, 17);
    }

    /**
     * Draws the prompt and soft-key labels for dialogMode. handleShopKey sets 7, 8, 9 and 11 after
     * a purchase attempt, 3 opens a shop, 4 is the leave message and 13 is the save prompt from
     * the pause menu.
     */
    private void drawShopDialog(Graphics g)
    {
        drawFrameBox(g, 0, 158, 176, 62);
        g.setColor(0xffffff);
        switch(dialogMode)
        {
        default:
            break;

        case 4:
            g.drawString("\u6b22\u8fce\u518d\u6765.", 88, 162, 17);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            break;

        case 13:
            g.drawString("\u786e\u5b9a\u8bb0\u5f55\u4e48\uff1f", 88, 162, 17);
            drawLeftSoftKey(g, "\u786e\u5b9a", 0xffffff);
            drawRightSoftKey(g, "\u53d6\u6d88", 0xffffff);
            break;

        case 11:
            g.drawString("\u65b0\u88c5\u5907\u5df2\u8986\u76d6,", 88, 162, 17);
            g.drawString("\u65e7\u88c5\u5907", 88, 180, 17);
            drawLeftSoftKey(g, "\u7ee7\u7eed", 0xffffff);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            break;

        case 8:
            g.drawString("\u4f60\u7684\u94b1\u4e0d\u591f\u3002", 88, 162, 17);
            g.drawString("\u770b\u70b9\u522b\u7684?", 88, 180, 17);
            drawLeftSoftKey(g, "\u8d2d\u4e70", 0xffffff);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            break;

        case 9:
            g.drawString("\u8fd9\u4e2a\u6ca1\u4f60\u8eab\u4e0a\u7684\u597d,", 88, 162, 17);
            drawLeftSoftKey(g, "\u7ee7\u7eed", 0xffffff);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            break;

        case 7:
            g.drawString("\u591a\u8c22\uff0c", 88, 162, 17);
            g.drawString("\u8fd8\u8981\u4ec0\u4e48?", 88, 180, 17);
            drawLeftSoftKey(g, "\u7ee7\u7eed", 0xffffff);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            break;

        case 3:
            g.drawString("\u8981\u70b9\u4ec0\u4e48?", 88, 162, 17);
            drawLeftSoftKey(g, "\u8d2d\u4e70", 0xffffff);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            break;
        }
    }

    /**
     * Reacts to the soft keys for dialogMode. After a purchase attempt, left goes back to the shop
     * list and right shows the leave message (mode 4), whose right key returns to exploration.
     */
    private void handleShopDialogKey(int i)
    {
        switch(dialogMode)
        {
        default:
            break;

        case 4:
            if(i == -7)
                nextState = 16;
            break;

        case 13:
            if(i == -6)
            {
                // Left saves before returning to the pause menu; right returns without saving.
                player.save();
                nextState = 6;
            }
            if(i == -7)
                nextState = 6;
            break;

        case 11:
        case 8:
        case 9:
            if(i == -6)
                nextState = 35;
            if(i == -7)
            {
                dialogMode = 4;
                nextState = 36;
            }
            break;

        case 7:
            if(i == -6)
                nextState = 35;
            if(i == -7)
            {
                dialogMode = 4;
                nextState = 36;
            }
            break;

        case 3:
            if(i == -6)
                nextState = 35;
            if(i == -7)
                nextState = 16;
            break;
        }
    }

    /**
     * Shows entries shopFirst..shopLast, mapping each offset through sumTypeCounts to an index in
     * the shared name table (4 characters each) and the price table. The highlight bar follows
     * menuIndex in 20-pixel rows starting at y 30.
     */
    private void drawShopList(Graphics g)
    {
        drawFrameBox(g, 0, 0, 176, 220);
        g.setColor(0xcc6565);
        g.fillRect(18, 30 + menuIndex * 20, 140, 20);
        g.setColor(0xffffff);
        for(int i = 0; i < (shopLast - shopFirst) + 1; i++)
        {
            int j = player.sumTypeCounts(shopType, i + shopFirst);
            g.drawSubstring("\u672a\u88c5\u5907 \u94c1\u5251  \u94dc\u5251  \u94a2\u5251  \u5927\u5200  \u7cbe\u94a2\u5251 \u7edd\u4e16\u597d\u5251\u4e03\u661f\u5251 \u9752\u8679\u5251 \u6d41\u661f\u5251 \u5c0f\u674e\u98de\u5200\u501a\u5929\u5251 \u65a9\u9f99\u5251 \u4f0f\u9b54\u5251 \u5c60\u9f99\u5200 \u672a\u88c5\u5907 \u76ae\u7532  \u786c\u76ae\u7532 \u9501\u5b50\u7532 \u94c1\u7532  \u91d1\u4e1d\u7532 \u9752\u94dc\u7532 \u53e4\u94dc\u7532 \u5929\u8695\u7532 \u7384\u94c1\u7532 \u4e4c\u91d1\u7532 \u8f6f\u732c\u7532 \u4e7e\u5764\u7532 \u9752\u9f99\u7532 \u65a9\u9f99\u7532 \u91d1\u521b\u836f \u7389\u7075\u6563 \u8fd8\u9b42\u4e39 \u5c0f\u8fd8\u4e39 \u6613\u7b4b\u4e38 \u7075\u829d\u8349 ", j * 4, 4, 44, 30 + i * 20, 17);
            g.drawString((new StringBuffer()).append(player.itemPrices[j]).append(" \u94f6\u4e24").toString(), 132, 30 + i * 20, 17);
        }

        drawLeftSoftKey(g, "\u4ed8\u94b1", 0xffffff);
        drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
    }

    /**
     * Handles list input for the shop (35) and the item screens (37, 38). Movement wraps over
     * shopLast - shopFirst + 1 rows.
     */
    private void handleShopKey(int i)
    {
        switch(i)
        {
        case -7:
            // The right soft key returns to the screen that opened the list: the pause menu, the
            // battle menu, or the shop's leave message.
            if(state == 37)
                nextState = 6;
            else
            if(state == 38)
                nextState = 8;
            else
            {
                dialogMode = 4;
                nextState = 36;
            }
            return;

        case -2:
        case 56:
            menuIndex = wrapIncrement(menuIndex, (shopLast - shopFirst) + 1, true);
            return;

        case -1:
        case 50:
            menuIndex = wrapDecrement(menuIndex, (shopLast - shopFirst) + 1, true);
            break;

        case -6:
        case -5:
        case 53:
            if(state == 37 || state == 38)
            {
                // Uses consumable slot menuIndex through player.useItem and stays on the list, so
                // several items can be used in a row.
                player.useItem(menuIndex);
                return;
            }
            int j = player.sumTypeCounts(shopType, menuIndex + shopFirst);
            // Prices come from itemPrices at the shared index. Weapons and armor sell only when
            // the index is above the equipped one; otherwise mode 9. Consumables add a charge to
            // slot menuIndex. Mode 8 means gold fell short. Every outcome is shown in state 36.
            if(player.gold >= player.itemPrices[j])
            {
                switch(shopType)
                {
                default:
                    break;

                case 0:
                    if(player.weaponIndex >= j)
                        dialogMode = 9;
                    else
                    {
                        player.weaponIndex = j;
                        player.gold -= player.itemPrices[j];
                        dialogMode = 11;
                    }
                    break;

                case 1:
                    if(player.armorIndex >= j)
                        dialogMode = 9;
                    else
                    {
                        player.armorIndex = j;
                        player.gold -= player.itemPrices[j];
                        dialogMode = 11;
                    }
                    break;

                case 3:
                case 2:
                    player.gold -= player.itemPrices[j];
                    player.potionCharges[menuIndex]++;
                    dialogMode = 7;
                    break;
                }
            } else
            {
                dialogMode = 8;
            }
            nextState = 36;
            return;
        }
    }

    /**
     * In the shop (35) it lists all six consumables with their prices. In the item screens it
     * draws only slots that have charges, each in its fixed row, so empty slots leave gaps, and
     * shows a fallback line when none have charges.
     */
    private void drawItemList(Graphics g)
    {
        drawFrameBox(g, 0, 0, 176, 220);
        g.setColor(0xcc6565);
        g.fillRect(-4, 30 + menuIndex * 20, 184, 20);
        g.setColor(0xffffff);
        if(state == 35)
        {
            for(int i = 0; i < 6; i++)
            {
                int k = player.sumTypeCounts(2, i);
                g.drawSubstring("\u672a\u88c5\u5907 \u94c1\u5251  \u94dc\u5251  \u94a2\u5251  \u5927\u5200  \u7cbe\u94a2\u5251 \u7edd\u4e16\u597d\u5251\u4e03\u661f\u5251 \u9752\u8679\u5251 \u6d41\u661f\u5251 \u5c0f\u674e\u98de\u5200\u501a\u5929\u5251 \u65a9\u9f99\u5251 \u4f0f\u9b54\u5251 \u5c60\u9f99\u5200 \u672a\u88c5\u5907 \u76ae\u7532  \u786c\u76ae\u7532 \u9501\u5b50\u7532 \u94c1\u7532  \u91d1\u4e1d\u7532 \u9752\u94dc\u7532 \u53e4\u94dc\u7532 \u5929\u8695\u7532 \u7384\u94c1\u7532 \u4e4c\u91d1\u7532 \u8f6f\u732c\u7532 \u4e7e\u5764\u7532 \u9752\u9f99\u7532 \u65a9\u9f99\u7532 \u91d1\u521b\u836f \u7389\u7075\u6563 \u8fd8\u9b42\u4e39 \u5c0f\u8fd8\u4e39 \u6613\u7b4b\u4e38 \u7075\u829d\u8349 ", k * 4, 4, 44, 30 + i * 20, 17);
                g.drawString((new StringBuffer()).append(player.itemPrices[k]).append(" \u94f6\u4e24").toString(), 132, 30 + i * 20, 17);
            }

            drawItemDetail(g);
            drawLeftSoftKey(g, "\u8d2d\u4e70", 0xffffff);
            drawRightSoftKey(g, "\u79bb\u5f00", 0xffffff);
            return;
        }
        boolean flag = true;
        for(int j = 0; j < 6; j++)
            if(player.potionCharges[j] > 0)
            {
                flag = false;
                g.drawSubstring("\u672a\u88c5\u5907 \u94c1\u5251  \u94dc\u5251  \u94a2\u5251  \u5927\u5200  \u7cbe\u94a2\u5251 \u7edd\u4e16\u597d\u5251\u4e03\u661f\u5251 \u9752\u8679\u5251 \u6d41\u661f\u5251 \u5c0f\u674e\u98de\u5200\u501a\u5929\u5251 \u65a9\u9f99\u5251 \u4f0f\u9b54\u5251 \u5c60\u9f99\u5200 \u672a\u88c5\u5907 \u76ae\u7532  \u786c\u76ae\u7532 \u9501\u5b50\u7532 \u94c1\u7532  \u91d1\u4e1d\u7532 \u9752\u94dc\u7532 \u53e4\u94dc\u7532 \u5929\u8695\u7532 \u7384\u94c1\u7532 \u4e4c\u91d1\u7532 \u8f6f\u732c\u7532 \u4e7e\u5764\u7532 \u9752\u9f99\u7532 \u65a9\u9f99\u7532 \u91d1\u521b\u836f \u7389\u7075\u6563 \u8fd8\u9b42\u4e39 \u5c0f\u8fd8\u4e39 \u6613\u7b4b\u4e38 \u7075\u829d\u8349 ", player.sumTypeCounts(2, j) * 4, 4, 44, 30 + j * 20, 17);
                g.drawString((new StringBuffer()).append("\u6570\u91cf ").append(player.potionCharges[j]).toString(), 132, 30 + j * 20, 17);
            }

        if(flag)
            g.drawString("\u65e0\u53ef\u7528\u7269\u54c1", 88, 30, 17);
        else
            drawItemDetail(g);
        drawLeftSoftKey(g, "\u4f7f\u7528", 0xffffff);
        drawRightSoftKey(g, "\u8fd4\u56de", 0xffffff);
    }

    /**
     * Draws a box under the highlighted row with the restore label for slot menuIndex. In the item
     * screens it is left out for an empty slot.
     */
    private void drawItemDetail(Graphics g)
    {
        if(player.potionCharges[menuIndex] == 0 && (state == 37 || state == 38))
            return;
        g.setColor(0);
        g.fillRect(44, (30 + menuIndex * 20) + 18, 108, 36);
        g.setColor(0xffffff);
        g.drawRect(44, (30 + menuIndex * 20) + 18, 108, 36);
        g.setColor(0xffff00);
        g.drawSubstring(restoreLabels, menuIndex * 6, 6, 98, (30 + menuIndex * 20) + 18 + 9, 17);
    }

    /**
     * Scrolls the list up one pixel per frame. frame starts at 0 on entry, so the first line
     * starts at y 144, and lines are 20 pixels apart. Only lines between y -8 and 200 are drawn.
     */
    private void drawScrollText(Graphics g, ItemList itemlist)
    {
        frame++;
        fillScreen(g, 0);
        int i = 176 - frame - 32;
        for(int j = 0; j < itemlist.count;)
        {
            if(i >= -8)
            {
                if(i > 200)
                    break;
                // lines fade in near the top and fade out near the bottom
                if(i >= 24)
                {
                    g.setColor(0xffffff);
                    if(200 - i < 32)
                    {
                        int l = 200 - i;
                        l /= 2;
                        // 1118481 is 0x111111, so multiplying by 0..15 gives a grey from black to
                        // white. At y 190, l is 5, giving 0x555555. Near the top, (i + 8) / 2
                        // rises from 0 at y -8 to 15 at y 22.
                        g.setColor(1118481 * l);
                    }
                } else
                {
                    int k = i + 8;
                    k /= 2;
                    g.setColor(1118481 * k);
                }
                g.drawString(itemlist.getItem(j), 88, i, 17);
            }
            j++;
            i += 20;
        }

        g.setColor(0);
        // Blanks the bottom 20-pixel strip so lines scroll in under the soft-key label.
        g.fillRect(0, 200, 176, 20);
        drawRightSoftKey(g, "\u7ed3\u675f", 0xffffff);
    }

    public ListScreen app;
    /**
     * Key code of the current frame. render and the key handlers compare it with soft-key, arrow
     * and digit codes.
     */
    public int keyCode;
    public Image playerImage;
    public Image logoImage;
    public int state;
    /**
     * The state to enter at the next applyNextState; -1 means no change.
     */
    public int nextState;
    /**
     * The state before the last transition; applyDamage uses it to tell skills from plain attacks.
     */
    public int prevState;
    /**
     * Counter reset on every transition whose meaning depends on the state: blink phase on the
     * logo screen, elapsed frames in a wait, scroll offset for the credits.
     */
    public int frame;
    public int stage;
    /**
     * Highlighted row shared by the title, pause, battle, shop and item lists. Some transitions
     * reset it and others keep it.
     */
    private int menuIndex;
    private static Random random;
    public ResourceReader resources;
    public ResourceReader mapResources;
    public TileMap mapView;
    public Player2 player;
    public ItemList scrollText;
    /**
     * Frames since the current state was entered, counted from 1 on the first frame.
     */
    private int stateTicks;
    private StringBuffer titleLabels;
    private String pauseLabels;
    public SoundPlayer mapMusic;
    public SoundPlayer battleMusic;
    /**
     * Dialog cursor: lineIndex is the current line record, lineOffset is the position in
     * dialogueText, charPos is the position within the line, and charStep is the size of the page
     * last drawn.
     */
    private int lineIndex;
    private int lineOffset;
    private int charStep;
    private int charPos;
    private int lineCount;
    /**
     * Two bytes per dialog line (character count, speaker index), filled by readTextEntry.
     */
    private byte lineRecords[];
    private String dialogueText;
    public boolean textVisible;
    private String battleLabels;
    /**
     * Damage of the current hit. It blocks a second applyDamage call and is shown as the floating
     * number.
     */
    private int hitDamage;
    private Image portrait;
    private Image effectImage;
    /**
     * Offset added to portraitIndex to pick the monster image; it also moves the image down 20
     * pixels per step.
     */
    private int pose;
    public int monsterMaxHp;
    public int monsterHp;
    public int monsterAttack;
    public int monsterDefense;
    /**
     * Image index of the current monster's first frame, from player.monsterOffset.
     */
    public int portraitIndex;
    private int selectedSkill;
    private int skillScroll;
    private int effectFrame;
    private int animStart;
    private int animEnd;
    /**
     * Index of the script command being run, within animStart up to but not including animEnd.
     */
    private int animPos;
    public boolean animating;
    public int commandCount;
    public int animationCount;
    public short animationStarts[];
    public byte scriptData[];
    /**
     * Set by a true opcode 13 and cleared by the next opcode 14 that sees it.
     */
    private boolean conditionMet;
    private int waitFrames;
    private int walkDirection;
    private int walkTicks;
    private String message;
    /**
     * Chooses the prompt and key handling of state 36.
     */
    public int dialogMode;
    private int shopType;
    private int shopFirst;
    /**
     * Inclusive range of list entries shown in the shop. The list row count is shopLast -
     * shopFirst + 1.
     */
    private int shopLast;
    private String restoreLabels;
}
