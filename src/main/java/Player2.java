/*
 * Holds the player's stats, inventory counts and map position, together with the game tables read
 * from data streams: triggers, monsters, a passability byte table, skills, items and events. The
 * read methods must run before reset, which clears the per-game flags in those tables and then
 * starts the opening through GameScreen. Presses of keys 2, 4, 6 and 8 become 4-pixel moves
 * checked against map walkability, and an accepted move may start a battle with an enabled
 * monster. Triggers and events tie map positions to dialogues, animations and sprite changes on
 * the current level. save and load copy the state through a SaveStore, key by key.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player2 {

    public int triggerCount;                   // 触发数量
    /**
     * Parallel arrays indexed by trigger number and filled by readTriggers; a state of 1 marks a
     * trigger that findTrigger can fire.
     */
    public byte[] triggerMaps, triggerXs, triggerYs, triggerStates;
    /**
     * Action code and argument for each trigger; findTrigger copies them into triggerAction and
     * triggerArg before runTrigger reads them.
     */
    private byte[] triggerActions, triggerArgs;
    public int monsterCount;                   // 怪物数量
    /**
     * Per-monster stats and rewards from readMonsters; rewardBattle reads goldRewards and
     * expRewards at index triggerArg.
     */
    public short[] monsterHps, monsterAttacks, monsterDefenses, goldRewards, expRewards;
    /**
     * A nonzero monsterAlive entry lets the random encounter in move start that monster; reset and
     * readMonsters clear every entry. monsterSizes feeds monsterOffset.
     */
    public byte[] monsterSizes, monsterAlive;
    public int passableCount;
    /**
     * Byte table from readPassability; in this class only save and load touch it, and both copy as
     * many entries as SaveStore.getIndex reports.
     */
    public byte[] passable;
    public int skillCount;
    public short[] skillCosts, skillPowers;
    /**
     * Nonzero entries mark learned skills; reset leaves skills 0 to 2 learned.
     */
    public byte[] skillLearned;
    public int itemCount;
    /**
     * Number of items of each type 0 to 3, tallied by readItems and summed by sumTypeCounts.
     */
    public int[] itemTypeCounts;
    public byte[] itemTypes;
    public short[] itemPowers, itemPrices;
    /**
     * Charges of the six consumables, one for each useItem id from 0 to 5.
     */
    public int[] potionCharges;
    public int eventCount;
    /**
     * Parallel event arrays from readEvents; activateEvent sets eventDone to 1 and reapplies done
     * events to sprites on the current level.
     */
    public byte[] eventMaps, eventXs, eventYs, eventIndexes, eventDone;
    /**
     * Set by findTrigger for runTrigger; triggerArg is made unsigned, so it lies in 0 to 255, and
     * rewardBattle uses it as a monster index.
     */
    public int triggerAction, triggerArg;
    /**
     * Results of the last rewardBattle and tryLevelUp, which stay readable after those calls
     * return.
     */
    public int rewardGold, rewardExp, levelGain, hpGain, mpGain, attackGain, defenseGain;
    /**
     * direction is 2, 4, 6 or 8: 2 moves pixelY by -step, 8 by +step, 4 moves pixelX by -step and
     * 6 by +step. frame toggles between 0 and 1 on every move attempt.
     */
    public int direction, frame;
    /**
     * Position in map pixels; a tile is 16 pixels, so pixelX >> 4 is the tile column.
     */
    public int pixelX, pixelY;
    /**
     * weaponIndex and armorIndex index the item tables directly; drawMenu adds itemPowers at those
     * indexes to attack and defense.
     */
    public int maxHp, hp, maxMp, mp, level, attack, defense, weaponIndex, armorIndex;
    public int gold, exp, slotCount;
    /**
     * Count for each inventory slot; the constructor sizes it to slotCount (25).
     */
    public byte[] itemCounts;
    public GameScreen game;
    /**
     * Never assigned in this class, so it must be set before save or load is called.
     */
    public SaveStore store;
    /**
     * Nine two-character labels drawn by drawMenu.
     */
    private String statusLabels;

    /**
     * skillCount holds 8 only until readSkills replaces it with the count from the stream; the
     * table arrays stay null until their read methods run.
     */
    public Player2(GameScreen game) {
        skillCount = 8;
        slotCount = 25;
        statusLabels = "等级生命内力经验金钱攻击防御武器盔甲";
        this.game = game;
        itemCounts = new byte[slotCount];
        potionCharges = new int[6];
    }

    /**
     * Starts a new game with base stats, every trigger active again, and inventory, potions,
     * events and monster flags cleared, then marks skills 0 to 2 as learned. It writes
     * skillLearned[0..2] and loops over the trigger, event and monster arrays, so readTriggers,
     * readSkills, readEvents and readMonsters must have run first, with at least three skills.
     */
    public final void reset() {
        maxHp = 60;
        hp = 60;
        maxMp = 20;
        mp = 20;
        level = 1;
        attack = 10;
        defense = 2;
        weaponIndex = 0;
        armorIndex = 0;
        gold = 10;
        exp = 0;
        for (int i = 0; i < triggerCount; i++) triggerStates[i] = 1;
        for (int i = 0; i < slotCount; i++) itemCounts[i] = 0;
        for (int i = 0; i < skillCount; i++) skillLearned[i] = 0;
        skillLearned[0] = 1;
        skillLearned[1] = 1;
        skillLearned[2] = 1;
        for (int i = 0; i < 6; i++) potionCharges[i] = 0;
        for (int i = 0; i < eventCount; i++) eventDone[i] = 0;
        for (int i = 0; i < monsterCount; i++) monsterAlive[i] = 0;
        // The opening loads level 0, which applies eventDone, so it runs after the flags are cleared.
        game.playAnimation(0);
        game.mapMusic.play();
    }

    /**
     * Keys 50, 52, 54 and 56 are the characters '2', '4', '6' and '8'. Subtracting Canvas.KEY_NUM0
     * (48) gives direction 2, 4, 6 or 8, and each press moves 4 pixels. Any other key returns
     * false and is left unhandled.
     */
    public final boolean handleKey(int key) {
        switch (key) {
            case 50:
            case 52:
            case 54:
            case 56:
                move(key - Canvas.KEY_NUM0, 4);
                return true;
            default:
                return false;
        }
    }

    public final void move(int dir, int step) {
        // direction and frame change even when the move is then blocked, so drawPlayer shows the
        // new facing.
        direction = dir;
        frame++;
        frame &= 1;
        int nx = pixelX;
        int ny = pixelY;
        // dx is nonzero only for 4 and 6: for 6, (6&4)>>2 = 1 and (6&2)-1 = 1 give +step, while
        // for 4, (4&2)-1 = -1 gives -step. dy's first factor (4 - (dir&4)) >> 2 is 1 only for 2
        // and 8: for 2, 1-(2&2) = -1 gives -step, and for 8, 1-0 gives +step.
        int dx = ((direction & 4) >> 2) * step * ((direction & 2) - 1);
        int dy = (4 - (direction & 4) >> 2) * step * (1 - (direction & 2));
        nx += dx;
        ny += dy;
        // The walkability check uses the tile and in-tile offset of the old position, not of nx
        // and ny.
        int col = pixelX >> 4;
        int row = pixelY >> 4;
        int fx = pixelX - (col << 4);
        int fy = pixelY - (row << 4);
        int ok = 0;
        // the move is allowed only when every tile the player would overlap is walkable
        switch (direction) {
            case 2:
            case 8:
                // push is -1 for 2 and +1 for 8, selecting the row next to the player in the
                // direction of travel.
                int push = (direction >> 3 & 1) * 2 - 1;
                // With fy nonzero the player is already between rows, so the move is accepted
                // without a check. With fx nonzero the sprite spans columns col and col+1, so both
                // must be walkable.
                if (fy != 0) {
                    ok = 1;
                } else if (fx != 0) {
                    ok = (game.mapView.isWalkable(col, row + push) && game.mapView.isWalkable(col + 1, row + push)) ? 1 : 0;
                } else {
                    ok = game.mapView.isWalkable(col, row + push) ? 1 : 0;
                }
                break;
            case 4:
            case 6:
                // push is -1 for 4 and +1 for 6. fx nonzero accepts the move, and fy nonzero needs
                // rows row and row+1 walkable in the next column.
                push = (direction & 2) - 1;
                if (fx != 0) {
                    ok = 1;
                } else if (fy != 0) {
                    ok = (game.mapView.isWalkable(col + push, row) && game.mapView.isWalkable(col + push, row + 1)) ? 1 : 0;
                } else {
                    ok = game.mapView.isWalkable(col + push, row) ? 1 : 0;
                }
                break;
        }
        if (ok != 0) {
            pixelX = nx;
            pixelY = ny;
            int m;
            // Only an accepted move can start an encounter. m is used directly as a monster index,
            // so a battle starts only when m is below monsterCount and monsterAlive[m] is set.
            // With 3 monsters, m = 1 fights monster 1 if it is enabled, and m = 10 starts nothing.
            if ((m = GameScreen.randomRange(0, 50)) < monsterCount) {
                for (int i = 0; i < monsterCount; i++) {
                    if (monsterAlive[i] != 0 && m == i) {
                        game.startBattle(i);
                    }
                }
                return;
            }
        }
        return;
    }

    /**
     * Sprite cells are 15 by 24 pixels, with two frames per direction: 2 uses cells 0-1, 8 cells
     * 2-3, 4 cells 4-5 and 6 cells 6-7. The image is drawn 12 pixels above the tile's screen y,
     * and any other direction draws nothing.
     */
    public final void drawPlayer(Graphics g) {
        int sx = game.mapView.toScreenX(pixelX);
        int sy = game.mapView.toScreenY(pixelY) - 10 - 2;
        switch (direction) {
            case 2:
                GameScreen.drawClippedImage(g, game.playerImage, sx, sy, frame * 15, 0, 15, 24);
                return;
            case 4:
                GameScreen.drawClippedImage(g, game.playerImage, sx, sy, (frame + 4) * 15, 0, 15, 24);
                return;
            case 6:
                GameScreen.drawClippedImage(g, game.playerImage, sx, sy, (frame + 6) * 15, 0, 15, 24);
                return;
            case 8:
                GameScreen.drawClippedImage(g, game.playerImage, sx, sy, (frame + 2) * 15, 0, 15, 24);
            default:
                return;
        }
    }

    /**
     * Reads an unsigned byte count (0 to 255), then five bytes per trigger: map, x, y, action and
     * argument. Every trigger starts active with state 1. If the stream ends early, the exception
     * is swallowed and the unread entries keep zero values.
     */
    public final void readTriggers(DataInputStream in) {
        triggerXs = null;
        triggerYs = null;
        triggerActions = null;
        triggerArgs = null;
        triggerStates = null;
        try {
            triggerCount = in.readUnsignedByte();
            triggerMaps = new byte[triggerCount];
            triggerXs = new byte[triggerCount];
            triggerYs = new byte[triggerCount];
            triggerActions = new byte[triggerCount];
            triggerArgs = new byte[triggerCount];
            triggerStates = new byte[triggerCount];
            for (int i = 0; i < triggerCount; i++) {
                triggerMaps[i] = in.readByte();
                triggerXs[i] = in.readByte();
                triggerYs[i] = in.readByte();
                triggerActions[i] = in.readByte();
                triggerArgs[i] = in.readByte();
                triggerStates[i] = 1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The count is an unsigned byte. Each record is five big-endian shorts (hp, attack, defense,
     * gold, exp) and a size byte, 11 bytes in all. Every monster starts disabled for random
     * encounters.
     */
    public final void readMonsters(DataInputStream in) {
        monsterHps = null;
        monsterAttacks = null;
        monsterDefenses = null;
        goldRewards = null;
        expRewards = null;
        monsterSizes = null;
        try {
            monsterCount = in.readUnsignedByte();
            monsterHps = new short[monsterCount];
            monsterAttacks = new short[monsterCount];
            monsterDefenses = new short[monsterCount];
            goldRewards = new short[monsterCount];
            expRewards = new short[monsterCount];
            monsterSizes = new byte[monsterCount];
            monsterAlive = new byte[monsterCount];
            for (int i = 0; i < monsterCount; i++) {
                monsterHps[i] = in.readShort();
                monsterAttacks[i] = in.readShort();
                monsterDefenses[i] = in.readShort();
                goldRewards[i] = in.readShort();
                expRewards[i] = in.readShort();
                monsterSizes[i] = in.readByte();
                monsterAlive[i] = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The count is a four-byte int, unlike the byte or short counts of the other tables, followed
     * by that many raw bytes.
     */
    public final void readPassability(DataInputStream in) {
        passable = null;
        try {
            passableCount = in.readInt();
            passable = new byte[passableCount];
            for (int j = 0; j < passableCount; j++) {
                passable[j] = in.readByte();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each skill is two shorts, cost then power; all start unlearned until reset marks the first
     * three.
     */
    public final void readSkills(DataInputStream in) {
        try {
            skillCount = in.readUnsignedByte();
            skillCosts = new short[skillCount];
            skillPowers = new short[skillCount];
            skillLearned = new byte[skillCount];
            for (int i = 0; i < skillCount; i++) {
                skillCosts[i] = in.readShort();
                skillPowers[i] = in.readShort();
                skillLearned[i] = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each item is a type byte and two shorts, power then price, and its type is tallied in
     * itemTypeCounts. A type outside 0 to 3 throws on that tally and the catch stops reading, so
     * later items keep zero values.
     */
    public final void readItems(DataInputStream in) {
        try {
            itemCount = in.readUnsignedByte();
            itemTypes = new byte[itemCount];
            itemPowers = new short[itemCount];
            itemPrices = new short[itemCount];
            itemTypeCounts = new int[4];
            for (int i = 0; i < itemCount; i++) {
                itemTypes[i] = in.readByte();
                itemTypeCounts[itemTypes[i]]++;
                itemPowers[i] = in.readShort();
                itemPrices[i] = in.readShort();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns m plus the counts of all types below k, with k capped at 2. With counts {15, 15, 6,
     * 6}, sumTypeCounts(1, 3) = 3 + 15 = 18, and sumTypeCounts(3, 0) = 15 + 15 = 30.
     */
    public final int sumTypeCounts(int k, int m) {
        if (k > 2) k = 2;
        int s = m;
        for (int i = 0; i < k; i++) s += itemTypeCounts[i];
        return s;
    }

    /**
     * id 0 to 5 selects one of the six potionCharges, and with no charge left nothing happens. Ids
     * 0 and 1 add 40 or 90 hp, 2 fills hp, 3 and 4 add 30 or 80 mp, and 5 fills mp.
     */
    public final void useItem(int id) {
        if (potionCharges[id] <= 0)
            return;
        potionCharges[id]--;
        switch (id) {
            case 0:
                hp += 40;
                break;
            case 1:
                hp += 90;
                break;
            case 2:
                hp = maxHp;
                break;
            case 3:
                mp += 30;
                break;
            case 4:
                mp += 80;
                break;
            case 5:
                mp = maxMp;
                break;
            default:
                break;
        }
        // Clamp after healing: hp 50 of 60 plus 40 gives 90, which is cut back to 60.
        if (hp > maxHp) hp = maxHp;
        if (mp > maxMp) mp = maxMp;
    }

    /**
     * The count is a signed short. Each event is four bytes: map, x, y, and a value one above the
     * sprite kind that activateEvent applies. All events start not done.
     */
    public final void readEvents(DataInputStream in) {
        try {
            eventCount = in.readShort();
            eventMaps = new byte[eventCount];
            eventXs = new byte[eventCount];
            eventYs = new byte[eventCount];
            eventIndexes = new byte[eventCount];
            eventDone = new byte[eventCount];
            for (int i = 0; i < eventCount; i++) {
                eventMaps[i] = in.readByte();
                eventXs[i] = in.readByte();
                eventYs[i] = in.readByte();
                eventIndexes[i] = in.readByte();
                eventDone[i] = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Marks event e done when e is not negative, then reapplies every done event on the current
     * level, so a call with -1 only refreshes sprites. Each sprite at a done event's x and y gets
     * kind eventIndexes - 1, and that kind's image is reloaded from mapResources. An index of 0
     * gives kind -1 and loads no image.
     */
    public final void activateEvent(int e) {
        if (e >= 0) {
            eventDone[e] = 1;
        }
        for (int i = 0; i < eventCount; i++) {
            if (eventDone[i] == 1 && eventMaps[i] == game.mapView.levelIndex) {
                for (int j = 0; j < game.mapView.spriteCount; j++) {
                    if (eventXs[i] == game.mapView.spriteX[j] && eventYs[i] == game.mapView.spriteY[j]) {
                        int k = eventIndexes[i] - 1;
                        game.mapView.spriteKind[j] = (byte) k;
                        if (k >= 0) {
                            // Clearing the slot first drops the only reference held here to the
                            // old image before the new one is decoded.
                            game.mapView.typeImages[k] = null;
                            game.mapView.typeImages[k] = game.mapResources.getImage(k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums monsterSizes for all monsters before id; with sizes {2, 3, 1}, monsterOffset(2) = 5.
     * The id 0 case returns the same 0 the loop would.
     */
    public final int monsterOffset(int id) {
        if (id == 0) return 0;
        int off = 0;
        for (int i = 0; i < id; i++) off += monsterSizes[i];
        return off;
    }

    /**
     * Fires the first trigger at tile x, y on the current level whose state is 1 and returns its
     * index, or -1 when none matches. findTrigger itself leaves the state at 1.
     */
    public final int findTrigger(int x, int y) {
        for (int i = 0; i < triggerCount; i++) {
            if (triggerXs[i] != x
                    || triggerYs[i] != y
                    || triggerStates[i] != 1
                    || triggerMaps[i] != game.mapView.levelIndex) continue;
            triggerAction = triggerActions[i];
            triggerArg = triggerArgs[i];
            // Bytes are signed, so an argument byte of -1 becomes 255.
            if (triggerArg < 0) triggerArg += 256;
            runTrigger();
            return i;
        }
        return -1;
    }

    /**
     * Every trigger matching map and position is updated, not just the first.
     */
    public final void setTriggerState(int map, int x, int y, int value) {
        // The map is passed in rather than taken from the current level, so triggers on other maps
        // can be switched too; only a state of 1 lets findTrigger fire a trigger.
        for (int i = 0; i < triggerCount; i++) {
            if (triggerXs[i] != x
                    || triggerYs[i] != y
                    || triggerMaps[i] != map) continue;
            triggerStates[i] = (byte) value;
        }
    }

    /**
     * Action bytes are sign-extended, and the mask drops everything above the low six bits, so a
     * stored byte 0xC4 still runs action 4.
     */
    private void runTrigger() {
        // the low six bits select the trigger action
        switch (triggerAction & 63) {
            // Action 4 plays an animation, action 0 starts a dialogue, and other actions do nothing
            // here.
            case 4:
                game.playAnimation(triggerArg);
                return;
            case 0:
                game.startDialogue(triggerArg);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the status screen over the whole 176 by 220 area in white (0xFFFFFF). Anchor 20 is
     * Graphics.TOP | Graphics.LEFT for every string.
     */
    public final void drawMenu(Graphics g) {
        GameScreen.drawFrameBox(g, 0, 0, 176, 220);
        g.setColor(16777215);
        // statusLabels holds two-character entries; entry n starts at n*2. Rows are 19 pixels apart.
        g.drawSubstring(statusLabels, 0, 2, 5, 20, 20);
        g.drawSubstring(statusLabels, 2, 2, 5, 39, 20);
        g.drawSubstring(statusLabels, 4, 2, 5, 58, 20);
        // Entries 3 to 6 go in two columns: even k at x 5 and odd k at x 98, with k 4 and 5 at y
        // 77 and k 6 and 7 at y 96, beside the values drawn at x 55 and 145.
        for (int k = 4; k < 8; k++) {
            int x = k % 2 * 93 + 5;
            g.drawSubstring(statusLabels, (k - 1) * 2, 2, x, ((k >> 1) + 1) * 19 + 20, 20);
        }
        // Entries 7 and 8 land at y 147 and 166, one pixel above the weapon and armor names.
        for (int k = 7; k < 9; k++)
            g.drawSubstring(statusLabels, k * 2, 2, 5, (k - 6) * 19 + 110 + 18, 20);
        g.drawString(level + "", 55, 20, 20);
        g.drawString(hp + "/" + maxHp, 55, 39, 20);
        g.drawString(mp + "/" + maxMp, 55, 58, 20);
        // Shows the level-up threshold level * 10, the same one tryLevelUp uses.
        g.drawString(exp + "/" + (level * 10), 55, 77, 20);
        g.drawString(gold + "", 145, 77, 20);
        // The shown attack and defense include the equipped item's power; the stored stats do not.
        g.drawString((attack + itemPowers[weaponIndex]) + "", 55, 96, 20);
        g.drawString((defense + itemPowers[armorIndex]) + "", 145, 96, 20);
        // Each name takes four characters, so item n starts at n * 4. weaponIndex and armorIndex
        // index this one list, just as they index itemPowers.
        g.drawSubstring("未装备 铁剑  铜剑  钢剑  大刀  精钢剑 绝世好剑七星剑 青虹剑 流星剑 小李飞刀倚天剑 斩龙剑 伏魔剑 屠龙刀 未装备 皮甲  硬皮甲 锁子甲 铁甲  金丝甲 青铜甲 古铜甲 天蚕甲 玄铁甲 乌金甲 软猬甲 乾坤甲 青龙甲 斩龙甲 金创药 玉灵散 还魂丹 小还丹 易筋丸 灵芝草 ",
                weaponIndex * 4, 4, 59, 148, 20);
        g.drawSubstring("未装备 铁剑  铜剑  钢剑  大刀  精钢剑 绝世好剑七星剑 青虹剑 流星剑 小李飞刀倚天剑 斩龙剑 伏魔剑 屠龙刀 未装备 皮甲  硬皮甲 锁子甲 铁甲  金丝甲 青铜甲 古铜甲 天蚕甲 玄铁甲 乌金甲 软猬甲 乾坤甲 青龙甲 斩龙甲 金创药 玉灵散 还魂丹 小还丹 易筋丸 灵芝草 ",
                armorIndex * 4, 4, 59, 167, 20);
        game.drawRightSoftKey(g, "返回", 16777215);
    }

    /**
     * Uses triggerArg as the monster index, so triggerArg must hold the fought monster when this
     * runs. Each reward adds randomRange(0, 2) to the table value, and the map music restarts.
     */
    public final void rewardBattle() {
        rewardGold = goldRewards[triggerArg] + GameScreen.randomRange(0, 2);
        rewardExp = expRewards[triggerArg] + GameScreen.randomRange(0, 2);
        gold += rewardGold;
        exp += rewardExp;
        game.mapMusic.play();
    }

    /**
     * Turns whole multiples of the current threshold level * 10 into levels and keeps the
     * remainder as exp. For level 2 with 47 exp, the threshold is 20 and the remainder 7, so
     * levelGain is 2, level becomes 4 and exp becomes 7. Every gained level uses the old level's
     * threshold.
     */
    public final boolean tryLevelUp() {
        if (exp < level * 10) return false;
        int f = exp % (level * 10);
        levelGain = (exp - f) / (level * 10);
        exp = f;
        level += levelGain;
        // One roll per stat is multiplied by levelGain rather than rolled per level; hp and mp are
        // then refilled to the new maxima.
        hpGain = GameScreen.randomRange(1, 3) * levelGain;
        mpGain = GameScreen.randomRange(1, 2) * levelGain;
        attackGain = GameScreen.randomRange(1, 2) * levelGain;
        defenseGain = GameScreen.randomRange(1, 2) * levelGain;
        maxHp += hpGain;
        hp = maxHp;
        maxMp += mpGain;
        mp = maxMp;
        attack += attackGain;
        defense += defenseGain;
        return true;
    }

    /**
     * Writes each field under its own SaveStore key and commits with store.save(), and load must
     * read the same keys. Array loops run to SaveStore.getIndex(key), not to the array length, so
     * each array must hold at least that many entries.
     */
    public final void save() {
        store.setByte((byte) 1, 268500992);
        store.setByte((byte) direction, 268500993);
        store.setByte((byte) frame, 268500994);
        store.writeValue(pixelX, 536936451, 0);
        store.writeValue(pixelY, 536936453, 0);
        store.writeValue(maxHp, 536936455, 0);
        store.writeValue(hp, 536936457, 0);
        store.writeValue(maxMp, 536936459, 0);
        store.writeValue(mp, 536936461, 0);
        store.writeValue(level, 536936463, 0);
        store.writeValue(attack, 536936465, 0);
        store.writeValue(defense, 536936467, 0);
        store.writeValue(gold, 536936469, 0);
        store.writeValue(exp, 536936471, 0);
        store.setByte((byte) weaponIndex, 268501017);
        store.setByte((byte) armorIndex, 268501018);
        int n = SaveStore.getIndex(270073883);
        for (int j = 0; j < n; j++) store.writeValue(itemCounts[j], 270073883, j);
        n = SaveStore.getIndex(272433204);
        for (int j = 0; j < n; j++) store.writeValue(triggerStates[j], 272433204, j);
        n = SaveStore.getIndex(268959857);
        for (int j = 0; j < n; j++) store.writeValue(skillLearned[j], 268959857, j);
        n = SaveStore.getIndex(537264249);
        for (int j = 0; j < n; j++) store.writeValue(potionCharges[j], 537264249, j);
        n = SaveStore.getIndex(268894341);
        for (int j = 0; j < n; j++) store.writeValue(eventDone[j], 268894341, j);
        store.setByte((byte) game.mapView.levelIndex, 268501132);
        n = SaveStore.getIndex(268959885);
        for (int j = 0; j < n; j++) store.writeValue(monsterAlive[j], 268959885, j);
        n = SaveStore.getIndex(272629909);
        for (int j = 0; j < n; j++) store.writeValue(passable[j], 272629909, j);
        store.save();
    }

    /**
     * Reads back what save wrote; values read with a (byte) cast keep only their low eight bits.
     * The level index has to be restored before loadLevel runs.
     */
    public final void load() {
        direction = store.getByte(268500993);
        frame = store.getByte(268500994);
        pixelX = store.readValue(536936451, 0);
        pixelY = store.readValue(536936453, 0);
        maxHp = store.readValue(536936455, 0);
        hp = store.readValue(536936457, 0);
        maxMp = store.readValue(536936459, 0);
        mp = store.readValue(536936461, 0);
        level = store.readValue(536936463, 0);
        attack = store.readValue(536936465, 0);
        defense = store.readValue(536936467, 0);
        gold = store.readValue(536936469, 0);
        exp = store.readValue(536936471, 0);
        weaponIndex = store.getByte(268501017);
        armorIndex = store.getByte(268501018);
        int n = SaveStore.getIndex(270073883);
        for (int j = 0; j < n; j++) itemCounts[j] = (byte) store.readValue(270073883, j);
        n = SaveStore.getIndex(272433204);
        for (int j = 0; j < n; j++) triggerStates[j] = (byte) store.readValue(272433204, j);
        n = SaveStore.getIndex(268959857);
        for (int j = 0; j < n; j++) skillLearned[j] = (byte) store.readValue(268959857, j);
        n = SaveStore.getIndex(537264249);
        for (int j = 0; j < n; j++) potionCharges[j] = (byte) store.readValue(537264249, j);
        n = SaveStore.getIndex(268894341);
        for (int j = 0; j < n; j++) eventDone[j] = (byte) store.readValue(268894341, j);
        game.mapView.levelIndex = store.getByte(268501132);
        n = SaveStore.getIndex(268959885);
        for (int j = 0; j < n; j++) monsterAlive[j] = (byte) store.readValue(268959885, j);
        n = SaveStore.getIndex(272629909);
        for (int j = 0; j < n; j++) passable[j] = (byte) store.readValue(272629909, j);
        // After the fields are restored, the animating flag is cleared and the cursor tile is the
        // saved pixel position divided by 16.
        game.animating = false;
        game.mapView.cursorX = pixelX >> 4;
        game.mapView.cursorY = pixelY >> 4;
        game.mapView.loadLevel(game.mapView.levelIndex);
        // Scrolls so that the player's tile sits four tiles in from the view's top-left corner.
        game.mapView.scrollTo(game.mapView.cursorX - 4, game.mapView.cursorY - 4);
        game.mapMusic.play();
    }
}
