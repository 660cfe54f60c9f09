/*
 * Runs two menus that share static state: an upgrade screen where holding confirm spends a
 * resource to fill a progress bar for the selected blade or pet, and an area map whose cursor
 * picks a scene to load. The input handlers add upgradeStep to bladeProgress or petProgress.
 * upgradeBlade and upgradePet turn that progress into a bar width and raise the level once the bar
 * is full, and draw renders the result according to menuState. menuState goes from 0 to 1 on a
 * level-up and to 2 when a capped item is confirmed, and confirm brings it back to 0. The map side
 * switches on pageState in the same way in drawMapScreen and handleKey, and the constructor alone
 * sets the static gameCanvas and resources, so an instance must exist before any static method
 * runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WeaponScreen {
    /**
     * Assigned from GameCanvas.getInstance() in the constructor; every static method here
     * dereferences it, so it is null until a WeaponScreen has been built.
     */
    public static GameCanvas gameCanvas;
    public static ResourceLoader resources;
    public static int selectedBlade;    // 当前选中的武器 (0=刀, 1=箭)
    public static int newPetTipDelay;
    /**
     * Index of the active pet; it changes only in handlePetInput, and only to a pet whose
     * petUnlocked entry is 1.
     */
    public static int selectedPet;
    public static int bladeBarWidth;    // 刀升级进度条宽度
    public static int petBarWidth;    // 箭升级进度条宽度
    /**
     * Shared by the blade and pet paths: upgradeBlade and upgradePet each overwrite it, so it
     * holds whichever ran last.
     */
    public static int upgradeTotal; // 升级所需总进度
    /**
     * Grows by 5 in applyLevelUp each time healthBarWidth is still below 104.
     */
    public static int hpBarLength; // 奖励累计值
    public static boolean newPetPending;
    public static byte menuState;       // 菜单状态 (0=主菜单, 1=升级提示, 2=提示框)
    public static byte pageState; // 状态机：0=地图, 1和2=对话框
    public static boolean tutorialVisited;
    /**
     * upgradeBlade sets it to a fiftieth of upgradeTotal and upgradePet to a fifteenth; both input
     * handlers add it to progress and subtract it from the resource being spent.
     */
    public static int upgradeStep; // 每次按键增加的进度
    /**
     * Cleared back to 0 by applyLevelUp.
     */
    public static int levelUpTipDelay;
    public static byte[] petUnlocked = {1, 0, 0, 0, 0, 0}; // 为1时可切换到该类型
    public static int[] bladeProgress = new int[4]; // 刀升级进度
    public static int[] petProgress = new int[4]; // 箭升级进度
    public static boolean[] bladeMaxed = new boolean[4]; // 刀已满级标记
    public static boolean[] petMaxed = new boolean[4]; // 箭已满级标记
    /**
     * Matches the four 32-pixel bar segments that drawWeaponMenu draws, 4 × 32 = 128.
     */
    public static short bladeMaxBar = 128; // 刀进度条满格宽度
    public static short petMaxBar = 96; // 箭进度条满格宽度
    /**
     * Read by drawAreaMap: 0 draws nothing, any other value draws a filled circle, and 1 also
     * draws an animated tile. It has 8 entries but slotPositions has 7, so entry 7 must stay 0 or
     * the loop reads past slotPositions.
     */
    public static byte[] slotStates = {2, 0, 0, 0, 0, 0, 0, 0}; // 槽位图标状态
    // 地图上显示的区域名
    public static String[] areaNames = {"\u5929\u5251\u5d16", "\u4e07\u4f5b\u6da7", "\u5929\u6cc9\u5c71", "\u7384\u6b66\u6797",
            "\u706d\u795e\u7a9f", "\u5bd2\u96c6\u5cad", "\u9b4d\u9b49\u5c71"};
    /**
     * Cleared together with levelUpTipDelay by applyLevelUp.
     */
    public static boolean levelUpPending = false;
    /**
     * Set by confirming on an area whose questMarks entry is -1; every cursor move clears it.
     */
    public static boolean showLocked = false; // 显示“未开启”提示
    /**
     * Each row is {x, y, width, height} of a region in gameCanvas.buttonImages[0]; drawButton
     * takes the row index as imageIndex.
     */
    public byte[][] buttonRects = {{0, 0, 4, 59}, {4, 0, 65, 10}, {5, 10, 32, 8}, {37, 10, 32, 8}, {4, 18, 68, 6}, {13, 24, 11, 11}, {4, 24, 9, 9}, {24, 24, 7, 7}, {31, 24, 5, 7}, {36, 24, 5, 7}, {41, 24, 7, 5}, {41, 29, 7, 5}, {48, 24, 7, 19}, {4, 35, 35, 3}, {4, 43, 68, 3}, {4, 51, 39, 1}, {46, 47, 12, 12}, {72, 0, 3, 59}, {55, 24, 17, 16}};
    public int cycleIndex = 0; // 0-3 循环的动画下标
    /**
     * The values 0, 1, 2, 1 make the animated button step through images 5, 6, 7, 6 while shifting
     * right and down by the same number of pixels.
     */
    public int[] cycleOffsets = {0, 1, 2, 1}; // 动画偏移序列
    /**
     * Indexed by cursor: drawAreaMap offsets each entry by (12, 29) for the slot circle and by
     * (20, 30) for the cursor animation.
     */
    public int[][] slotPositions = {{36, 11}, {7, 92}, {106, 65}, {167, 61}, {134, 126}, {122, 176}, {42, 156}}; // 各槽位坐标 0-6
    /**
     * handleKey reads only the first scene of row cursor, and cursor stays within 0-6, so only the
     * first seven rows are reached; cursor 3 loads scene 7.
     */
    private byte[][] areaSceneIds = {{0}, {2, 3, 4}, {5, 6}, {7, 42}, {8, 9, 10, 11, 12, 13, 14}, {15, 16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29, 30}, {31, 32, 33, 34, 35, 36, 37, 38, 39, 40}}; // 各槽位对应的场景编号
    public int cursor = 0; // 光标位置 0-6
    public int[][] dotPositions; // dots of the trail across the map, lit as quests are done
    public int animTick = 0; // 动画计时器

    /**
     * Builds the 31 trail dots and fetches the two singletons into the static fields that the
     * static methods here rely on.
     */
    public WeaponScreen() {
        dotPositions = new int[][]{{48, 57}, {41, 70}, {39, 83}, {32, 96}, {30, 109}, {40, 121}, {53, 124}, {66, 116}, {81, 111}, {92, 99}, {104, 88}, {135, 93}, {151, 88}, {168, 87}, {177, 107}, {176, 124}, {184, 136}, {175, 147}, {161, 151}, {148, 175}, {152, 187}, {144, 199}, {122, 204}, {109, 205}, {95, 198}, {83, 199}, {69, 191}, {60, 204}, {53, 214}, {50, 228}, {53, 242}};
        gameCanvas = GameCanvas.getInstance();
        resources = ResourceLoader.getInstance();
    }

    /**
     * Puts the upgrade screen back on the first tab, the first blade and the main menu state;
     * selectedPet and the progress arrays keep their values.
     */
    public static final void reset() {
        gameCanvas.tabIndex = 0;
        selectedBlade = 0;
        GameRenderer.resetIndices();
        menuState = 0;
    }

    /**
     * Returns the map to its plain page and sets the canvas cursor and tab back to 0; the map's
     * own cursor field keeps its value.
     */
    public static void resetState() {
        pageState = 0;
        gameCanvas.cursor = 0;
        gameCanvas.tabIndex = 0;
    }

    /**
     * Every state redraws the background and the full menu first, so states 1 and 2 only add a box
     * on top. Any other menuState draws nothing, not even a background.
     */
    public final void draw(Graphics g) {
        GameRenderer.resetClip(g);
        switch (menuState) {
            case 0: {
                gameCanvas.drawBackground(g);
                drawWeaponMenu(g);
                return;
            }
            case 1: {
                gameCanvas.drawBackground(g);
                drawWeaponMenu(g);
                // Runs after upgradeBlade has already raised the level, so the tip shows the new
                // level.
                drawTitleWithLevel(g, GameCanvas.weaponNames[selectedBlade], PlayerCharacter.bladeLevels[selectedBlade]);
                return;
            }
            case 2: {
                gameCanvas.drawBackground(g);
                drawWeaponMenu(g);
                drawMaxLevelBox(g);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Lays out a fixed 320 × 240 screen for the selected blade: labels, an animated button, a
     * four-segment progress bar, and the level, attack, progress and remaining-point values.
     */
    private void drawWeaponMenu(Graphics g) {
        // Drawn first in black one pixel down and right as a shadow, then in white at its true
        // position.
        GameCanvas.drawOutlinedText(g, "\u6b66\u5668", 160 + 1, 32 + 1, 17, 0, 0);
        GameCanvas.drawOutlinedText(g, "\u6b66\u5668", 160, 32, 17, 16777215, 4997748);
        drawButton(g, 17, 0, 128, 70, 20);
        drawButton(g, 4, 0, 68, 131, 20);
        drawButton(g, 16, 0, 124, 127, 20);
        g.setClip(0, 0, 320, 240);
        GameCanvas.drawOutlinedText(g, "\u7b49\u7ea7", 75 + 62, 75, 20, 16777215, 4997748);
        GameCanvas.drawOutlinedText(g, "\u653b\u51fb", 75 + 62, 102, 20, 16777215, 4997748);
        drawButton(g, 13, 0, 93 + 87, 93, 20);
        drawButton(g, 13, 0, 93 + 87, 120, 20);
        // Java evaluates arguments left to right, so the image index and x read the same
        // cycleIndex as y before the post-increment advances it; with offset 2 it draws image 7 at
        // (74, 155).
        drawButton(g, this.cycleOffsets[this.cycleIndex] + 5, 0, this.cycleOffsets[this.cycleIndex] + 72, this.cycleOffsets[this.cycleIndex++] + 153, 20);
        // Wraps after the fourth frame so cycleOffsets is never read past its 4 entries.
        if (this.cycleIndex > 3) {
            this.cycleIndex = 0;
        }
        drawButton(g, 1, 0, 86, 153, 20);
        // Mode goes to drawRegion as the transform, so 2 draws image 1 mirrored, 65 pixels right
        // of the plain copy at x 86, which is the width of that region.
        drawButton(g, 1, 2, this.buttonRects[1][2] + 86, 153, 20);
        // Four 32-pixel segments at x 87, 119, 151 and 183 form the 128-pixel track that
        // bladeBarWidth is measured against.
        for (int i = 0; i < 4; ++i) {
            drawButton(g, 2, 0, this.buttonRects[2][2] * i + 87, 154, 20);
        }
        // The clip keeps the black fill inside the 128 × 8 track that starts at x 87.
        g.setClip(1 + 56 + 30, 153 + 1, 128, 8);
        g.setColor(0);
        // Blacks out the unfilled right part: with bladeBarWidth 64 it covers x 151 to 214,
        // leaving 64 pixels of segments visible.
        g.fillRect(bladeBarWidth + 57 + 30, 153 + 1, 128 - bladeBarWidth, 8);
        // The marker image follows the edge of the fill, sitting 4 pixels to its left.
        drawButton(g, 12, 0, bladeBarWidth + 54 + 29, 148 + 1, 20);
        g.setClip(0, 0, 320, 240);
        GameCanvas.drawOutlinedText(g, "\u5347\u7ea7\u70b9", 75, 180, 20, 16777215, 4997748);
        GameCanvas.drawOutlinedText(g, "\u5269\u4f59\u70b9", 75, 180 + 22, 20, 16777215, 4997748);
        drawButton(g, 14, 0, 55 + 81, 180 + 20, 20);
        drawButton(g, 14, 0, 55 + 81, 180 + 42, 20);
        g.setClip(0, 0, 320, 240);
        // Both cases redraw the three frame pieces already drawn above, then the weapon image
        // bobbing by nextWaveFrame; case 1 uses transform 1 and base y 68 instead of transform 0
        // and 120.
        switch (WeaponScreen.selectedBlade) {
            case 0: {
                g.setColor(16777215);
                g.drawString("\u5200", 90, 90, 20);
                drawButton(g, 17, 0, 128, 70, 20);
                drawButton(g, 4, 0, 68, 131, 20);
                drawButton(g, 16, 0, 124, 127, 20);
                drawButton(g, 18, 0, 89, GameRenderer.nextWaveFrame(13, 11) + 120, 20);
                break;
            }
            case 1: {
                g.setColor(16777215);
                g.drawString("\u7bad", 90, 90, 20);
                drawButton(g, 17, 0, 128, 70, 20);
                drawButton(g, 4, 0, 68, 131, 20);
                drawButton(g, 16, 0, 124, 127, 20);
                drawButton(g, 18, 1, 89, GameRenderer.nextWaveFrame(14, 11) + 68, 20);
                break;
            }
        }
        g.setColor(16777215);
        g.drawString(String.valueOf(PlayerCharacter.bladeLevels[WeaponScreen.selectedBlade]), 192, 75, 20);
        g.drawString(String.valueOf(PlayerCharacter.bladeAttackBonus[WeaponScreen.selectedBlade]), 192, 102, 20);
        // At the cap of 6 the progress line reads 0/0, not the full total that upgradeBlade writes
        // into bladeProgress.
        if (PlayerCharacter.bladeLevels[WeaponScreen.selectedBlade] >= 6) {
            g.drawString("0" + "/" + "0", 146, 180, 20);
        } else {
            g.drawString(String.valueOf(bladeProgress[WeaponScreen.selectedBlade]) + "/" + String.valueOf(upgradeTotal), 146, 180, 20);
        }
        // Property 20 is the resource that held confirm spends in handleBladeInput.
        g.drawString(String.valueOf(gameCanvas.player.properties[20].value), 146, 180 + 22, 20);
    }

    /**
     * Works out the total and the step for the selected blade as level × cost per level, then
     * turns progress into a bar width and handles a full bar. It does this only in menuState 0, so
     * while the level-up tip (state 1) is up, the still-full progress cannot raise the level
     * again. Example: level 2 with cost 100 gives a total of 200 and a step of 4, so 50 steps fill
     * the bar.
     */
    public static void upgradeBlade() {
        if (WeaponScreen.menuState == 0) {
            upgradeTotal = PlayerCharacter.bladeLevels[selectedBlade] * PlayerCharacter.bladeCostPerLevel[selectedBlade];
            upgradeStep = upgradeTotal / 50;
            // At the cap, progress is forced to the total so the bar shows full.
            if (PlayerCharacter.bladeLevels[selectedBlade] >= 6) {
                bladeProgress[selectedBlade] = upgradeTotal;
            }
            // Integer division truncates the width: with bladeMaxBar 128, progress 30 and total 60
            // the bar is 64 pixels. Divides by zero when upgradeTotal is 0, so bladeLevels and
            // bladeCostPerLevel for the selected blade must both be nonzero before this runs.
            bladeBarWidth = bladeMaxBar * bladeProgress[selectedBlade] / upgradeTotal;
            // A full bar at the cap only pins the level at 6. Otherwise the level rises once,
            // menuState 1 shows the tip, and the attack bonus grows by 5 × the new level, so going
            // from 2 to 3 adds 15.
            if (bladeBarWidth >= bladeMaxBar) {
                if (PlayerCharacter.bladeLevels[selectedBlade] >= 6) {
                    PlayerCharacter.bladeLevels[selectedBlade] = 6;
                } else {
                    menuState = 1;
                    PlayerCharacter.bladeLevels[selectedBlade]++;
                    PlayerCharacter.bladeAttackBonus[selectedBlade] += 5 * PlayerCharacter.bladeLevels[selectedBlade];
                }
            }
        }
    }

    /**
     * Copies one buttonRects region from the shared atlas image to (x, y), clipped to that
     * region's size and anchored top-left (20). The clip goes back to the full screen afterwards
     * so later drawing is not cut off.
     */
    public final void drawButton(Graphics g, int imageIndex, int mode, int x, int y, int anchor) {
        g.setClip(x, y, this.buttonRects[imageIndex][2], this.buttonRects[imageIndex][3]);
        g.drawRegion(gameCanvas.buttonImages[0], this.buttonRects[imageIndex][0], this.buttonRects[imageIndex][1], this.buttonRects[imageIndex][2], this.buttonRects[imageIndex][3], mode, x, y, 20);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Handles keys for the blade upgrade screen, with one branch per menuState. In state 0 the
     * hold check runs on every call whatever the key, so progress keeps growing while confirm is
     * held; the level-up itself happens only in upgradeBlade.
     */
    public static void handleBladeInput(int key) {
        switch (WeaponScreen.menuState) {
            case 0: {
                // Each held confirm moves progress forward by one step and spends the same amount
                // of item 20, while at least one full step is left.
                if (GameCanvas.isKeyHeld(16) && gameCanvas.player.properties[20].value > 0 && PlayerCharacter.bladeLevels[selectedBlade] < 6 && gameCanvas.player.properties[20].value >= upgradeStep) {
                    bladeProgress[selectedBlade] += upgradeStep;
                    gameCanvas.player.properties[20].add(-upgradeStep);
                }
                switch (key) {
                    case 1: 
                    case 2: {
                        // selectedBlade follows the canvas cursor once moveCursor has handled the
                        // key.
                        gameCanvas.moveCursor(0, 1, key);
                        selectedBlade = gameCanvas.cursor;
                        break;
                    }
                    case 16: {
                        // Confirm opens the max-level box only for a blade that is already marked
                        // capped.
                        if (!WeaponScreen.bladeMaxed[selectedBlade]) break;
                        menuState = 2;
                        break;
                    }
                    case 8192: {
                        // Key 8192 leaves through setGameState(0) from the main state and from the
                        // level-up tip, but not from the max-level box.
                        gameCanvas.setGameState((byte)0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case 16: {
                        // Below the cap, dismissing the tip clears progress and the bar so the
                        // next level starts from empty. If this level-up reached the cap, the
                        // blade is marked maxed and the max-level box follows; going from 5 to 6
                        // ends here.
                        if (PlayerCharacter.bladeLevels[selectedBlade] < 6) {
                            bladeProgress[selectedBlade] = 0;
                            bladeBarWidth = 0;
                            menuState = 0;
                            break;
                        }
                        WeaponScreen.bladeMaxed[selectedBlade] = true;
                        menuState = 2;
                        break;
                    }
                    case 8192: {
                        gameCanvas.setGameState((byte)0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case 16: {
                        // Only confirm closes the max-level box; other keys are ignored.
                        menuState = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the dialog image at mid-screen, a second copy through drawClippedImage at x 160, and
     * the text 8 pixels below the top of the panel; anchor 17 is HCENTER | TOP, so the text is
     * centred on screenWidth / 2.
     */
    public static void drawTitleBar(Graphics g, String text) {
        GameRenderer.resetClip(g);
        g.drawImage(gameCanvas.dialogImages[0], 0, gameCanvas.screenHeight / 2, 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, gameCanvas.screenHeight / 2, 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawString(text, gameCanvas.screenWidth / 2, gameCanvas.screenHeight / 2 + 8, 17);
    }

    /**
     * Same panel as drawTitleBar but 21 pixels lower, with the text built from the name,
     * gameTexts[1], the level and gameTexts[2]. It does not reset the clip before drawing the
     * image; in draw, drawWeaponMenu has already left a full-screen clip.
     */
    public static void drawTitleWithLevel(Graphics g, String text, byte level) {
        g.drawImage(gameCanvas.dialogImages[0], 0, gameCanvas.screenHeight / 2 + 36 - 15, 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, gameCanvas.screenHeight / 2 + 36 - 15, 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(text) + GameCanvas.gameTexts[1] + level + GameCanvas.gameTexts[2], gameCanvas.screenWidth / 2, gameCanvas.screenHeight / 2 - 8 + 36, 17);
    }

    /**
     * Same panel and position as drawTitleWithLevel, showing gameTexts[0].
     */
    public static void drawMaxLevelBox(Graphics g) {
        g.drawImage(gameCanvas.dialogImages[0], 0, gameCanvas.screenHeight / 2 + 36 - 15, 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, gameCanvas.screenHeight / 2 + 36 - 15, 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawString(GameCanvas.gameTexts[0], gameCanvas.screenWidth / 2, gameCanvas.screenHeight / 2 - 10 + 36, 17);
    }

    /**
     * Pet version of handleBladeInput, sharing menuState and upgradeStep with it: held confirm
     * spends player.petFood, the cap is 5, and moving the cursor can switch the active pet.
     */
    public static void handlePetInput(int key) {
        switch (WeaponScreen.menuState) {
            case 0: {
                // Example: with upgradeStep 6 and petFood 10, one held frame leaves 4 food, and
                // the next adds nothing because 4 is below the step.
                if (GameCanvas.isKeyHeld(16) && gameCanvas.player.petFood > 0 && PlayerCharacter.petLevels[selectedPet] < 5 && gameCanvas.player.petFood >= upgradeStep) {
                    petProgress[selectedPet] += upgradeStep;
                    gameCanvas.player.petFood -= upgradeStep;
                }
                switch (key) {
                    case 1: 
                    case 2: {
                        // moveCursor gets 2 here instead of 1, and petUnlocked is checked before
                        // the result is used.
                        gameCanvas.moveCursor(0, 2, key);
                        // The cursor moves even onto a pet whose petUnlocked entry is not 1. The
                        // selection, attack bonus and overlay change only for pets marked 1.
                        if (WeaponScreen.petUnlocked[gameCanvas.cursor] != 1) break;
                        gameCanvas.skillNameX = 0;
                        gameCanvas.skillNameTick = 0;
                        WeaponScreen.selectedPet = gameCanvas.cursor;
                        // Pet 1 is the only pet that sets ChaserUnit.petAttackBonus; switching to
                        // any other unlocked pet sets it back to 0.
                        if (selectedPet == 1) {
                            ChaserUnit.petAttackBonus = 5;
                        } else {
                            ChaserUnit.petAttackBonus = 0;
                        }
                        // Overlay kinds for pets start at 12, so kind is the selected index plus
                        // 12.
                        gameCanvas.playerCharacter.overlay.kind = (byte)(selectedPet + 12);
                        gameCanvas.playerCharacter.overlay.setStateFlags(gameCanvas.playerCharacter.overlay.kind, (byte)2);
                        break;
                    }
                    case 16: {
                        if (!WeaponScreen.petMaxed[selectedPet]) break;
                        menuState = 2;
                        break;
                    }
                    case 8192: {
                        gameCanvas.setGameState((byte)0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case 16: {
                        // Same dismissal rule as for blades, with the cap at 5.
                        if (PlayerCharacter.petLevels[selectedPet] < 5) {
                            petProgress[selectedPet] = 0;
                            petBarWidth = 0;
                            menuState = 0;
                            break;
                        }
                        WeaponScreen.petMaxed[selectedPet] = true;
                        menuState = 2;
                        break;
                    }
                    case 8192: {
                        gameCanvas.setGameState((byte)0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case 16: {
                        menuState = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Pet version of upgradeBlade: the total is level × petCostPerLevel, and like upgradeBlade it
     * works only in menuState 0, so the tip state blocks repeat level-ups.
     */
    public static void upgradePet() {
        if (WeaponScreen.menuState == 0) {
            upgradeTotal = PlayerCharacter.petLevels[selectedPet] * PlayerCharacter.petCostPerLevel[selectedPet];
            // The pet step is a fifteenth of the total, so about 15 presses fill it. A total
            // under 15 gives a step of 0.
            upgradeStep = upgradeTotal / 15;
            // The pet level cap is 5, unlike the blade cap of 6.
            if (PlayerCharacter.petLevels[selectedPet] >= 5) {
                petProgress[selectedPet] = upgradeTotal;
            }
            // Same scaling as the blade bar but against petMaxBar 96: progress 45 of total 90
            // gives 48 pixels. A zero upgradeTotal divides by zero here too.
            petBarWidth = petMaxBar * petProgress[selectedPet] / upgradeTotal;
            if (petBarWidth >= petMaxBar) {
                if (PlayerCharacter.petLevels[selectedPet] >= 5) {
                    PlayerCharacter.petLevels[selectedPet] = 5;
                } else {
                    menuState = 1;
                    // Only the level rises here; pets get no attack bonus, unlike upgradeBlade.
                    PlayerCharacter.petLevels[selectedPet]++;
                }
            }
        }
    }

    /**
     * Draws a full-width brown band from y 30 to 91 with a thin outline, the dialog panel at the
     * bottom of the 240-pixel screen, a title centred at y 50, and two option labels: the left one
     * 5 pixels in, and the right one starting charWidth + 5 pixels from the right edge.
     */
    private static void drawDialog(Graphics g, String title, String leftOption, String rightOption, int yOffset) {
        GameRenderer.resetClip(g);
        g.setClip(0, 0, 320, 240);
        g.setColor(0x463829);
        g.fillRect(0, 30, 320, 61);
        g.setColor(0x788864);
        g.drawRect(1, 29, 318, 61);
        GameRenderer.resetClip(g);
        g.drawImage(gameCanvas.dialogImages[0], 0, 240 - gameCanvas.dialogImages[0].getHeight(), 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, 240 - gameCanvas.dialogImages[0].getHeight(), 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xE5E9D0);
        g.drawString(title, gameCanvas.screenWidth / 2, 50, 17);
        g.setColor(0xFFFFFF);
        g.drawString(leftOption, 5, 240 - gameCanvas.lineHeight - 5, 20);
        g.drawString(rightOption, 320 - gameCanvas.charWidth - 5, 240 - gameCanvas.lineHeight - 5, 20);
    }

    /**
     * Shows gameTexts[7], the value of player property 7 (the one applyLevelUp raises by 1) and
     * gameTexts[2] on the mid-screen panel.
     */
    public static void drawLevelUpBox(Graphics g) {
        GameRenderer.resetClip(g);
        g.drawImage(gameCanvas.dialogImages[0], 0, gameCanvas.screenHeight / 2, 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, gameCanvas.screenHeight / 2, 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(GameCanvas.gameTexts[7]) + gameCanvas.player.properties[7].value + GameCanvas.gameTexts[2], gameCanvas.screenWidth / 2, gameCanvas.screenHeight / 2 + 8, 17);
    }

    /**
     * Same mid-screen panel as drawLevelUpBox, showing gameTexts[8].
     */
    public static void drawSavePointBox(Graphics g) {
        GameRenderer.resetClip(g);
        g.drawImage(gameCanvas.dialogImages[0], 0, gameCanvas.screenHeight / 2, 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, gameCanvas.screenHeight / 2, 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawString(GameCanvas.gameTexts[8], gameCanvas.screenWidth / 2, gameCanvas.screenHeight / 2 + 8, 17);
    }

    /**
     * Same mid-screen panel as drawLevelUpBox, showing gameTexts[9].
     */
    public static void drawPetFoodBox(Graphics g) {
        GameRenderer.resetClip(g);
        g.drawImage(gameCanvas.dialogImages[0], 0, gameCanvas.screenHeight / 2, 20);
        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, gameCanvas.screenHeight / 2, 1, gameCanvas.dialogImages[0]);
        GameRenderer.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawString(GameCanvas.gameTexts[9], gameCanvas.screenWidth / 2, gameCanvas.screenHeight / 2 + 8, 17);
    }

    /**
     * Draws the map in layers: background and map image, the area name for the cursor, lit trail
     * dots, the cursor animation, slot circles, and last the locked banner, so the banner covers
     * anything beneath it.
     */
    private void drawAreaMap(Graphics g) {
        GameRenderer.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setClip(0, 0, 320, 240);
        g.setColor(0xBAD425);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(gameCanvas.miscImages[0], 19, 41, 20);
        g.setColor(0xFF0000);
        g.drawString(areaNames[cursor], gameCanvas.screenWidth / 2, 7, 17);
        g.setClip(0, 0, 320, 240);
        // Cumulative dot counts for each stage of map progress: questMarkIndex 3 lights 14
        // dots. Lit dots are drawn from the 31 dotPositions.
        int[] litDotCounts = {5, 11, 14, 19, 22, 27, 31};
        // questMarkIndex selects entry index - 1, so values 1-7 light 5 to 31 dots and 0 lights
        // none; 1 lights dots 0 to 4.
        if (GameCanvas.questMarkIndex > 0) {
            for (int i = 0; i < litDotCounts[GameCanvas.questMarkIndex - 1]; ++i) {
                g.setColor(0xE5F3);
                g.fillArc(this.dotPositions[i][0], this.dotPositions[i][1], 7, 7, 0, 360);
            }
        }
        GameRenderer.drawAnimFrame(g, this.slotPositions[cursor][0] + 20, this.slotPositions[cursor][1] + 30, 0, 3);
        g.setClip(0, 0, 320, 240);
        // Loops over all 8 slotStates; slotPositions is read only for a nonzero state, so a zero
        // entry needs no position.
        for (int i = 0; i < slotStates.length; ++i) {
            if (slotStates[i] != 0) {
                g.setColor(0xE5F3);
                g.fillArc(this.slotPositions[i][0] + 12, this.slotPositions[i][1] + 29, 14, 14, 0, 360);
            }
            if (slotStates[i] != 1) continue;
            // The animated tile is drawn over the circle at the same 14 × 14 spot.
            GameRenderer.drawTile(g, this.slotPositions[i][0] + 12, this.slotPositions[i][1] + 29, 14, 14, GameRenderer.nextWaveFrame(14, 13), gameCanvas.miscImages[2]);
        }
        // The banner needs both a locked area (-1) and a confirm press that set showLocked; moving
        // the cursor hides it again.
        if (GameCanvas.questMarks[cursor] == -1 && showLocked) {
            GameRenderer.resetClip(g);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xCEC145);
            g.drawLine(0, 164, 320, 164);
            g.setColor(0);
            g.drawLine(0, 165, 320, 165);
            g.setColor(0xCEC145);
            g.drawLine(0, 166, 320, 166);
            g.setColor(0);
            g.fillRect(0, 167, 320, 30);
            g.setColor(0xCEC145);
            g.drawLine(0, 197, 320, 197);
            g.setColor(0);
            g.drawLine(0, 198, 320, 198);
            g.setColor(0xCEC145);
            g.drawLine(0, 199, 320, 199);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFFFFFF);
            g.drawString("\u672a\u5f00\u542f", 160, 170, 17);
        }
    }

    /**
     * Page 0 shows the map with two shadowed soft-key labels; pages 1 and 2 show the map under
     * drawDialog, with promptTexts[1] or promptTexts[0] as the title and promptTexts[2] and
     * promptTexts[3] as the options.
     */
    public final void drawMapScreen(Graphics g) {
        switch (pageState) {
            case 0: {
                this.drawAreaMap(g);
                GameRenderer.resetClip(g);
                String leftText = ResourceLoader.uiLabels[9];
                String rightText = ResourceLoader.uiLabels[11];
                g.setColor(0);
                // Each label is drawn once in black and once in colour 14733480 one pixel away,
                // which gives it a shadow.
                g.drawString(leftText, 11, 220, 20);
                g.setColor(14733480);
                g.drawString(leftText, 10, 219, 20);
                g.setColor(0);
                // The right label is placed from its measured width so that it ends about 10
                // pixels from the right edge.
                g.drawString(rightText, 320 - GameCanvas.textWidth(rightText) - 10 + 1, 220, 20);
                g.setColor(14733480);
                g.drawString(rightText, 320 - GameCanvas.textWidth(rightText) - 10 + 2, 219, 20);
                break;
            }
            case 1: {
                this.drawAreaMap(g);
                WeaponScreen.drawDialog(g, GameCanvas.promptTexts[1], GameCanvas.promptTexts[2], GameCanvas.promptTexts[3], 30);
                break;
            }
            case 2: {
                this.drawAreaMap(g);
                WeaponScreen.drawDialog(g, GameCanvas.promptTexts[0], GameCanvas.promptTexts[2], GameCanvas.promptTexts[3], 30);
                break;
            }
        }
    }

    /**
     * Routes keys by pageState: page 0 moves the cursor and enters areas, page 1 is the dialog
     * that 8192 opens, and page 2 is the dialog for area 1.
     */
    public final void handleKey(int key) {
        switch (pageState) {
            case 0: {
                switch (key) {
                    case 1: 
                    case 4: {
                        // Keys 1 and 4 step back and stop at 0; every move also hides the locked
                        // banner.
                        if (cursor > 0) {
                            --cursor;
                            showLocked = false;
                            break;
                        }
                        cursor = 0;
                        showLocked = false;
                        break;
                    }
                    case 2: 
                    case 8: {
                        // The cursor is clamped to 0-6, matching the 7 entries in areaNames and
                        // slotPositions.
                        if (cursor < 6) {
                            ++cursor;
                            showLocked = false;
                            break;
                        }
                        cursor = 6;
                        showLocked = false;
                        break;
                    }
                    case 16: 
                    case 4096: {
                        if (GameCanvas.questMarks[cursor] == -1) {
                            showLocked = true;
                        } else {
                            showLocked = false;
                        }
                        // Only areas in state 0 can be entered. Area 1 first routes through the
                        // page 2 dialog until tutorialVisited is set.
                        if (GameCanvas.questMarks[cursor] == 0) {
                            if (cursor == 1) {
                                if (!tutorialVisited) {
                                    pageState = 2;
                                    break;
                                }
                                // The scene comes from the first entry in the area's row, so area
                                // 1 loads scene 2.
                                GameCanvas.sceneId = areaSceneIds[cursor][0];
                                gameCanvas.loadScene((byte)0, (byte)15);
                                break;
                            }
                            GameCanvas.sceneId = areaSceneIds[cursor][0];
                            gameCanvas.loadScene((byte)0, (byte)15);
                        }
                        break;
                    }
                    // 8192 opens the page 1 dialog.
                    case 8192: {
                        pageState = 1;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case 16: 
                    case 4096: {
                        // Confirm on page 1 loads scene image set 3 and calls setAppState(18, 3);
                        // 8192 returns to the map.
                        resources.loadSceneImages(3, true);
                        gameCanvas.setAppState((byte)18, (byte)3);
                        break;
                    }
                    case 8192: {
                        pageState = 0;
                        break;
                    }
                }
                break;
            }
            // Both answers on page 2 load image set 18 and then a scene: confirm loads scene 1 and
            // 8192 loads scene 3. Neither branch changes tutorialVisited.
            case 2: {
                switch (key) {
                    case 16: 
                    case 4096: {
                        GameCanvas.sceneId = 1;
                        resources.loadSceneImages(18, false);
                        gameCanvas.loadScene((byte)0, (byte)15);
                        break;
                    }
                    case 8192: {
                        GameCanvas.sceneId = 3;
                        resources.loadSceneImages(18, false);
                        gameCanvas.loadScene((byte)0, (byte)15);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies one player level-up: property 7 gains 1, skill points gain 2, and property 0 gets a
     * bonus of 20 and is then refilled.
     */
    public static void applyLevelUp() {
        gameCanvas.player.adjustProperty(7, 1);
        PlayerCharacter.skillPoints += 2;
        // Once healthBarWidth reaches 104 it is pinned there and hpBarLength stops growing; below
        // 104, hpBarLength gains 5 and healthBarWidth stays as it is.
        if (PlayerCharacter.healthBarWidth >= 104) {
            PlayerCharacter.healthBarWidth = 104;
        } else {
            hpBarLength += 5;
        }
        // The bonus is added before getProMax is read, so the refill uses the maximum after the
        // bonus.
        gameCanvas.player.addProBonus(0, 20);
        gameCanvas.player.setProValue(0, gameCanvas.player.getProMax(0));
        levelUpTipDelay = 0;
        levelUpPending = false;
    }

    /**
     * Steps animTick through 0, 10, …, 50 and wraps to 0 on reaching 60, a six-step cycle.
     */
    public final void tick() {
        this.animTick += 10;
        if (this.animTick >= 60) {
            this.animTick = 0;
        }
    }
}
