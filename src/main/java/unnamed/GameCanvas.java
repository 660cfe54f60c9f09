/*
 * Runs the whole game on one canvas. The constructor creates the loader, renderer, weapon screen,
 * event runner and slot game, loads the shared data, and starts a thread on run(). run() repeats a
 * frame of about 50 ms (input, then update, then repaint) until quitRequested is set. Two state
 * bytes steer everything: appState picks the screen (title 3, in-game 9, loading 15, pause 16,
 * transition 18 and others), and inside appState 9, gameState picks play, dialog, credits, menu,
 * minigame, map or a tip box. Key events only record bits in pressedKey and heldKeys, and the loop
 * consumes each press in one frame. A level is built in three steps: loadScene enters the loading
 * screen, the loop waits for loadFinished and a full bar, and then actors, pools and sprites are
 * created before setupLevel places the camera.
 */
package unnamed;

import act_02.Twin;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single game canvas and the Runnable of the game loop thread. The constructor stores itself in
 * the static instance field and in GameObject.world, and game objects reach the level through
 * those statics.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Raw device code of the last key press. pause clears it, and keyReleased clears it only when
     * keyDownCount is already below zero.
     */
    public static int lastKeyCode;
    public static byte battleZoneTrack;
    /**
     * Bitmask of keyBit values currently held down. keyPressed ORs a bit in, keyReleased masks it
     * out, and isKeyHeld tests it, for example bit 16 while the weapon upgrade key is held.
     */
    public static int heldKeys;
    /**
     * Key bit of the latest press, or 0. The loop reads it in one frame and then clears it through
     * keyReleased(0), so a press acts only once even if the key stays down.
     */
    public static int pressedKey;
    public static byte zoneClearAction;
    /**
     * Index into GameRenderer.battleZoneStates of the zone that setupLevel and resetMonsters reset
     * to -1 unless it is in state 2. setupLevel puts this index back to 0.
     */
    public static byte battleZone;
    private static Font font;
    public static GameCanvas instance;
    public static boolean gameStarted;
    /**
     * Dialog script entries indexed by dialog id. startDialog takes two letters from the front of
     * an entry and shows the rest as text.
     */
    public static String[] dialogScripts;
    /**
     * Position in hpFlashColors used for the missing-health part of the HUD bar. drawGame advances
     * it one step per frame and holds it at the last index, 11.
     */
    public static int hpFlashIndex;
    /**
     * healAmount and healBase drive the gradual heal in drawGame. Health gains 2 per frame while
     * healProgress counts up to healAmount; after that, health is set to healBase + healAmount,
     * capped at the maximum.
     */
    public static short healAmount;
    /**
     * Pixels per frame the camera auto-scrolls in scene 3. It is fixed at 2 before the first
     * threshold, then raised by 1 every 10 frames up to 6, and past the second threshold up to 10.
     */
    public static byte scrollSpeed;
    /**
     * Pixels the pet food message has risen. drawHint case 4 adds 2 per frame and ends the message
     * once this reaches 50, which takes 26 frames from 0.
     */
    public static int foodMessageRise;
    /**
     * Frame counter for the pet food message: even counts draw it red and odd counts draw it
     * white.
     */
    public static int foodMessageBlink;
    public static short healBase;
    /**
     * Toggles between 0 and 1 each frame while magic is full, picking one of the two mpFlashColors
     * for the bar.
     */
    public static int mpFlashIndex;
    public static byte iconOffset;
    /**
     * Pixels the HUD health frame has stretched so far. drawGame grows it by 1 per frame up to
     * WeaponScreen.hpBarLength and grows PlayerCharacter.healthBarWidth by the same amount, so the
     * bar and frame stay matched.
     */
    public static int hudBarGrowth;
    /**
     * Quest marks: -1 means unset and 0 means set. resetProgress fills all 8 entries with -1;
     * checkExits and checkTrapContact set entries when certain levels end.
     */
    public static byte[] questMarks = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int questMarkIndex = 0;
    /**
     * Optional horizontal camera limits in world pixels; -1 on both means no limit. updateCamera
     * keeps cameraX at least cameraMinX + 16 and the view's right edge below cameraMaxX.
     * setupLevel clears both, and level 4 sets the right limit to 240.
     */
    public static short cameraMinX = -1;
    public static short cameraMaxX = -1;
    /**
     * Current level id, shared statically. checkExits and the title menu choose it, and drawing,
     * camera mode, exits and level setup all switch on it.
     */
    public static byte sceneId = -1;
    /**
     * While true, updateCamera skips its normal tracking branch. setupLevel locks it for levels 3
     * and 31, and endDialog unlocks it.
     */
    public static boolean cameraLocked = false;
    /**
     * Set when level data is ready. drawLoading then fills the bar quickly, and the loop builds
     * the level once the bar is full, clearing this flag again.
     */
    public static boolean loadFinished = false;
    /**
     * Name colours indexed by speakerColor, which comes from the second letter of a dialog script.
     * drawDialog handles the value 25 separately instead of indexing this table.
     */
    public static final int[] speakerColors = {10079487, 16737792, 8421376, 13434828, 16751052, 16751052, 13056, 14588035,
            3368703, 8388608, 16777011, 14060376, 14060376, 14060376};
    /**
     * Red ramp for the missing-health part of the HUD bar. Only indices 0 to 10 are assigned in
     * the static block, so index 11, where hpFlashIndex comes to rest, keeps the array default 0,
     * which is black.
     */
    public static final int[] hpFlashColors;
    /**
     * Name prefixes drawn in front of the first dialog row, indexed by speakerIndex. drawDialog
     * shortens the first row by the width of this prefix.
     */
    public static String[] speakerNames;
    public static final String[] petSpiritNames;
    public static final String[] pauseMenuItems;
    /**
     * Entries 6 and 7 become title bars in gameStates 25 and 24.
     */
    public static final String[] promptTexts;
    /**
     * Substrings that drawHelpPage redraws in a highlight colour wherever they occur in a help
     * line.
     */
    public static final String[] helpKeywords;
    /**
     * Two rows with the same order the music handlers use: row 0 starts music and row 1 stops it.
     */
    public static final String[] musicOptions;
    public static final String[] weaponNames;
    /**
     * Hints 0 to 2 are shown by drawHint case 2 in level 0, according to tutorialSteps; hint 4 is
     * shown by case 8 in one region of level 9.
     */
    public static final String[] tutorialHints;
    /**
     * Entries 3 and 4 are the two rows of the box drawn in gameState 2, matching cursor rows 0 and
     * 1 that run handles there.
     */
    public static final String[] gameTexts;
    public static String currentDialog;
    /**
     * Four background layouts of 25 shorts each, read by applyLayerLayout in five groups of five
     * layers: entries 0 to 4 are y, 5 to 9 speeds, 10 to 14 x, 15 to 19 mode, and 20 to 24
     * auto-scroll flags.
     */
    public static final short[][] backgroundLayouts;
    /**
     * Used in scene 3. When false, updateCamera pushes a player who falls behind the scrolling
     * left edge. When true, the edge may pass the player, who is then stopped with motion 14.
     */
    public static boolean scrollCanKill;
    /**
     * cameraX values in scene 3 where auto-scroll moves into its second and then its third speed
     * phase.
     */
    public static final short[] scrollThresholds;
    /**
     * Three tutorial flags that hold 0, 1 or 2. Step 0 becomes 2 after the dialog that leads to
     * gameState 20, which also sets step 1 to 1. Step 1 becomes 2 after the dialog with end action
     * 7. Step 2 becomes 2 when the player leaves level 0 through an exit.
     */
    public static byte[] tutorialSteps;
    public static final int[] skillCursorColors;
    /**
     * Pieces of skillImages[0] as {source x, source y, width, height}. Piece 0 is the 141 by 35
     * top piece, 1 to 3 are glow frames, 4 is a slot, 5 is the selected slot, and 6 is a strip
     * drawn once plain and once mirrored.
     */
    public static final short[][] skillPanelParts;
    /**
     * Indexed [row][column] with {name, description}, shaped like PlayerCharacter.skillLevels:
     * rows of 2, 2 and 4 skills.
     */
    public static final String[][][] skillDescriptions;
    /**
     * For each digit, the indices of the strokes drawDigits draws: 0 top, 1 upper left, 2 upper
     * right, 3 middle, 4 lower left, 5 lower right, 6 bottom. Digit 1 is {2, 5}, the two
     * right-hand strokes.
     */
    public static final byte[][] digitSegments;
    /**
     * One row per quest: the title first, then short description lines. drawQuestPanel lists the
     * titles and shows the remaining lines of the selected quest.
     */
    public static final String[][] questTexts;
    /**
     * Points needed per [weapon][current level]. The weapon page pays 10 points per frame while
     * key 16 is held, so weapon 0 at level 0 needs 10 frames for its 100 points.
     */
    public static final int[][] weaponUpgradeCosts;
    /**
     * Nine-frame cycle for the credits label. Entries 4 to 8 are 1, so the label shows in 5 of
     * every 9 frames.
     */
    private static final byte[] blinkPattern;
    /**
     * -1 when no heal is running; otherwise the amount restored so far, counted up in steps of 2.
     */
    public static short healProgress;
    /**
     * X positions of the five HUD skill icons, matched by index with skillIconFrames and
     * PlayerCharacter.readyFlags.
     */
    public static final short[] skillIconX;
    /**
     * World position of the view's top-left corner. The view is always 320 by 240, and drawing
     * subtracts these values from world coordinates.
     */
    public int cameraY;
    public int cameraX;
    /**
     * Alive monsters in monsterPool, counted again each play frame just before events.updateWait
     * runs.
     */
    public int activeMonsterCount;
    public int savedCameraX;
    public int savedCameraY;
    /**
     * Current tab of the in-game menu (0 to 4), or the page of the title help screen; moveCursor
     * wraps it with left and right.
     */
    public int tabIndex;
    /**
     * Step through GameRenderer.colors for screen effect 1. setupLevel, gameState 8 and resetFlash
     * reset it to 0.
     */
    public int flashFrame;
    /**
     * Per-layer draw x. drawBackground rewrites it from layerScroll on every pass, so a value
     * placed here by applyLayerLayout lasts only until the next background draw.
     */
    public short[] layerX;
    public short backgroundLayoutIndex;
    /**
     * Cycles 0 to 3 to bob the help page arrows; state changes reset it.
     */
    public int arrowTick;
    /**
     * Pairs of tile numbers drawn on top of each other for composite cells, indexed as drawTileMap
     * computes.
     */
    public byte[][] compositeTiles;
    public int cursor;
    /**
     * Base x for camera easing. When camera limits are active, updateCamera records the clamped
     * cameraX here, and easing moves cameraShift relative to it.
     */
    private int cameraAnchorX;
    /**
     * Title menu row saved when appStates 4 to 7 are entered; setAppState(3) restores it, so
     * returning from a sub-screen keeps the selected row.
     */
    private int savedCursor;
    /**
     * Becomes 10 once the loading bar is full. The loop then finishes building the level and sets
     * it back to 0.
     */
    private int loadState;
    /**
     * Frame counter reset by setAppState and setGameState and reused by several screens: loading
     * bar width, delay after a dialog, tip box timeout.
     */
    private int tick;
    /**
     * Second shared counter: dialog characters revealed, credits blink position, fade grid square
     * size, and transition frames in appState 18.
     */
    private int step;
    private int scrollTick;
    /**
     * Id passed to startDialog. drawGame draws the dialog box only while this is not -1 and
     * dialogActive is set.
     */
    private short dialogId;
    /**
     * Camera lead in pixels. With facing 1 the target sits cameraLead pixels from the view's right
     * edge; otherwise it sits cameraLead from the left edge. It grows by 8 per frame up to 160,
     * the centre.
     */
    private short cameraLead;
    /**
     * Last character index the current dialog page may reveal.
     */
    private short revealLimit;
    /**
     * Width of each layer image, which is the period after which the layer repeats sideways.
     */
    public short[] layerWidths;
    public short[] layerY;
    /**
     * Horizontal scroll per layer: derived from cameraX for parallax layers, or accumulated frame
     * by frame for auto-scrolling layers.
     */
    public short[] layerScroll;
    /**
     * Mode -1 draws the layer from x 0 without tiling. Other values tile the layer, and stageTable
     * chooses between plain and alternately mirrored tiles.
     */
    public short[] layerMode;
    /**
     * Non-zero makes a layer scroll by itself at layerSpeeds pixels per frame, ignoring the
     * camera.
     */
    public byte[] layerAutoScroll;
    /**
     * Level cells in row-major order, mapColumns per row. A value n refers to entry n - 1 in
     * tileAttributes; a negative value uses |n| - 1 and draws the tile mirrored.
     */
    public short[] tileMap;
    public short waveSpawnCount;
    /**
     * Map size in 16-pixel tiles. Camera clamps use mapColumns * 16 and mapRows * 16 as the world
     * size.
     */
    public short mapRows;
    public short mapColumns;
    /**
     * Offset from cameraAnchorX while easing runs, moved 4 pixels per frame toward its target.
     */
    public int cameraShift;
    /**
     * While set during scripted states, drawGame counts fadeAlpha down by 10 per frame and calls
     * endFade when it reaches 0.
     */
    public boolean fadingOut;
    /**
     * Actors of the current level, built when loading finishes: people from personDefinitions,
     * track monsters, and the player character, which is always added last.
     */
    public Actor[] actors;
    /**
     * The same object as playerCharacter after a level loads, held as an Actor for shared actor
     * code.
     */
    public Actor player;
    /**
     * Actor the camera follows. setupLevel resets it to the player except in levels 3, 5 and 7 to
     * 14, and endDialog also resets it.
     */
    public Actor cameraTarget;
    public PlayerCharacter playerCharacter;
    /**
     * Reusable wave monsters, created with monsterPoolSize entries only when the level has track
     * waves.
     */
    public Monster[] monsterPool;
    public NpcActor[] npcs;
    public SpriteTile[] damageZones;
    /**
     * Both come from the first two letters of a script entry in startDialog, with 'a' giving 0.
     */
    public byte speakerColor;
    public byte speakerIndex;
    /**
     * Row of GameRenderer.shakeOffsetsX or shakeOffsetsY used by the current shake; shakeX and
     * shakeY count down along that row.
     */
    private byte shakeXRow;
    private byte shakeYRow;
    /**
     * Action and target saved by queueTrigger and applied by runTriggerAction once the player's
     * timer reaches 0.
     */
    private byte pendingAction;
    private byte pendingTarget;
    /**
     * Page of the in-game menu: 0 is the pause list, 3 drawQuestPanel, 4 drawPetPanel, 5
     * drawStatusPanel, 6 drawSkillPanel and 7 the weapon page input.
     */
    private byte menuPage;
    /**
     * State to enter when a transition or load finishes. drawLoading also reads it and shows a
     * fixed tip when it is 18.
     */
    private byte targetState;
    /**
     * Maps a tile number to a 1-based frame in the tileset image. Its length also marks where
     * composite tile numbers begin.
     */
    public byte[] tileFrames;
    /**
     * Two bytes per cell value: the even index holds the tile number that is drawn, and the odd
     * index holds the collision value returned by tileAt.
     */
    public byte[] tileAttributes;
    /**
     * Per layer: pixels per frame for auto-scroll layers, otherwise a right shift applied to
     * cameraX. A shift of 2 scrolls the layer at a quarter of the camera's speed.
     */
    public byte[] layerSpeeds;
    /**
     * Sub-state of appState 9. It is set through setGameState, except that dialog input and the
     * pause resume assign it directly and skip the counter resets.
     */
    public byte gameState;
    /**
     * Frames per row in the tileset image, used to turn a frame number into a source x and y.
     */
    public byte tilesetColumns;
    public byte appState;
    /**
     * Set to 1 on a press and reduced by every keyReleased call, including the one the loop makes
     * each frame.
     */
    public int keyDownCount;
    /**
     * Index of the last wrapped row in the current dialog, recomputed by each drawDialog call.
     * Input advances the page while rows remain beyond the two shown.
     */
    private byte dialogLines;
    /**
     * First wrapped row shown in the two-row dialog box.
     */
    private byte dialogLineOffset;
    /**
     * Choice made in gameState 3 after the dialog closes: 7 leads to the minigame or play, 9 to
     * gameState 20, and 11 back to play.
     */
    public byte dialogEndAction;
    public boolean titleKeyPressed;
    /**
     * True while the title asks whether to overwrite an existing save before a new game.
     */
    public boolean confirmOverwrite;
    /**
     * Row and column in the skill grid. The pause menu also reuses optionRow as the music row and
     * optionColumn as the help page.
     */
    public int optionRow;
    public int optionColumn;
    public SpriteTile[] decorations;
    public SpriteTile[] savePoints;
    public PathMover[] gates;
    public PathMover[] switches;
    public Mob[] traps;
    public HomingShot[] pickups;
    public Image[] layerImages;
    public Image waterImage;
    public Image tileset;
    public boolean tabMovedLeft;
    public boolean tabMovedRight;
    public int loadingTick;
    /**
     * Random index into ResourceLoader.loadingTips, chosen when the loading screen starts.
     */
    public byte tipIndex;
    /**
     * Scripted fade level. It rises by 6 per frame to exactly 30 (0, 6, 12, 18, 24, 30) and falls
     * by 10 per frame while fadingOut.
     */
    public int fadeAlpha;
    /**
     * View rectangle taken at the start of each drawGame and used to cull most objects.
     */
    private int[] viewRect;
    /**
     * Frames the reward count has stayed the same. At 15 the reward is handed out and the counter
     * cleared.
     */
    private int rewardTimer;
    /**
     * Pause list state: 4 shows the list, and after a selection it holds the chosen row, where 0
     * resumes, 1 shows music options, 2 help, and 3 returns to the title.
     */
    private byte subMenu = 4;
    /**
     * Remaining shake steps per axis, counted down to -1, which means no shake.
     */
    public short shakeX = -1;
    public short shakeY = -1;
    /**
     * Y of the first credits line. It starts below the screen and moves up by creditsSpeed each
     * frame until it passes -50.
     */
    private short creditsY = 240;
    private short creditsSpeed = 2;
    public String dialogText = null;
    /**
     * pendingTrigger stays -1 when no trigger is queued. triggerId holds the value checked against
     * ResourceLoader.triggerData.
     */
    private byte triggerId = -1;
    private byte pendingTrigger = -1;
    /**
     * States saved by pause and restored by the first key press in appState 16.
     */
    private byte pausedGameState = 0;
    private byte pausedAppState = 0;
    private byte monsterPoolSize = 8;
    /**
     * Four effect slots, all reset by setupLevel. Slot 0 set to 1 runs GameRenderer.fadeScreen;
     * slot 1 set to 1 flashes through GameRenderer.colors, and set to 2 blacks out the screen;
     * setupLevel sets slot 3 to 1.
     */
    public byte[] screenEffects = new byte[4];
    /**
     * Action set of the level's script, or -1. While it is set, the play loop enqueues event 17
     * with it each frame, and gameState 4 starts it on the player.
     */
    public byte sceneScript = -1;
    /**
     * Level chosen by an exit, or -1 for none. While it is set, startPendingLevel starts loading;
     * the loop clears it after the level is built.
     */
    public byte pendingLevel = -1;
    /**
     * Index into ResourceLoader.spawnPoints where the player appears in the next level.
     */
    public byte spawnPoint = -1;
    /**
     * Ends the loop in run, which then calls Twin.instance.exit.
     */
    private boolean quitRequested = false;
    public boolean cameraEasing = false;
    /**
     * Set by keyPressed and cleared after each frame. A frame runs when this or continuousUpdate
     * is true, and continuousUpdate starts true.
     */
    private boolean inputPending = true;
    public boolean continuousUpdate = true;
    public boolean musicOn = false;
    public boolean fadeInverted = false;
    /**
     * True when play starts from a saved game; createPlayer then loads the saved person.
     */
    public boolean continueGame = false;
    /**
     * Fixed pools reused across levels; findInactive hands out the first entry that is not alive.
     */
    public EffectSprite[] effects = new EffectSprite[20];
    public Projectile[] projectiles = new Projectile[10];
    public Projectile[] particles = new Projectile[40];
    public HomingShot[] drops = new HomingShot[20];
    public Image[] miscImages = new Image[3];
    public Image[] slotImages = new Image[2];
    public Image[] dialogImages = new Image[2];
    public Image[] titleImages = new Image[4];
    public Image[] spriteImages = new Image[117];
    public Image[] buttonImages = new Image[1];
    public Image[] skillImages = new Image[2];
    public Image[] iconImages = new Image[49];
    public Image[] hudImages = new Image[9];
    /**
     * Pages advanced in the current dialog. Each page lets 16 more characters be revealed.
     */
    private byte dialogPage = 0;
    public boolean dialogActive = false;
    private boolean dialogComplete = false;
    /**
     * Index into skillCursorMap of the selected skill.
     */
    public int skillCursor = 0;
    /**
     * Upgrade level per weapon, from 0 to 4.
     */
    public int[] weaponLevels = new int[4];
    public boolean skillSelecting = false;
    /**
     * Skill cursor order as {row, column} pairs into the skill grid.
     */
    public int[][] skillCursorMap;
    public int weaponAnimTick;
    /**
     * Six title rows. Row 0 starts a new game, row 1 continues, and rows 2 to 5 open appStates 5
     * to 8.
     */
    public String[] titleMenu;
    public int titleBlink;
    /**
     * Steps 0, 5, 10 after the first title key press; titleDone is set when it reaches 10.
     */
    public int titleFade;
    public boolean titleReady;
    public boolean titleDone;
    /**
     * Reward count seen in the previous frame; any change restarts rewardTimer.
     */
    private int lastRewardCount;
    private byte rewardBlink;
    /**
     * Amount shown in the reward counter; 0 hides it.
     */
    public int rewardCount;
    public int rewardSlot;
    public HomingShot[] rewardPickups;
    /**
     * Cycles 0 to 2 while a skill is selected, choosing glow pieces 1 to 3.
     */
    public int skillGlowFrame;
    /**
     * Inset of the skill cursor ring per frame, so the ring shrinks by 1, then 2, then 1 pixel
     * across the four-frame cycle.
     */
    public int[] cursorInset;
    public int cursorFrame;
    /**
     * ARGB pixels for the 165 by 91 shade drawn over the skill panel when no skill is selected
     * (165 * 91 = 15015).
     */
    public int[] skillPanelShade;
    /**
     * Marquee position of the skill description, moved 2 pixels left per frame.
     */
    public int descScrollX;
    public int descTick;
    /**
     * Indexed [row][column] with {x, y, icon index}. x and y are offsets of the slot from the
     * panel, and the icon index picks a cell in hudImages[4].
     */
    public int[][][] skillSlots;
    /**
     * Marquee position of the selected quest title.
     */
    public int questScrollX;
    public int questScrollTick;
    /**
     * Row the quest cursor falls back to when it lands on a blanked quest.
     */
    public int lastQuestCursor;
    /**
     * Editable copies of questTexts that drawQuestPanel rebuilds every frame and blanks for quests
     * not reached yet.
     */
    public StringBuffer[][] questLines;
    /**
     * Points paid so far toward the next level of each weapon.
     */
    public int[] weaponProgress;
    /**
     * Extra PlayerCharacter that is drawn on the status panel and loading screen; it is never part
     * of actors.
     */
    public PlayerCharacter previewActor;
    public int skillNameX;
    public int skillNameTick;
    /**
     * Indexed by pet overlay kind minus 12.
     */
    public String[] petSkillNames;
    private int linesPerPage;
    public int[] mpFlashColors;
    /**
     * {source x, source y} of each skill icon in hudImages[4].
     */
    public int[][] skillIconFrames;
    public boolean showExitHint;
    /**
     * Hits counted across the struck traps; every third hit raises the struck trap's count.
     */
    public int trapHits;
    /**
     * Allows the stun in hitTest mode 2; hitTest clears it after the first stun.
     */
    public boolean canStun;
    public ResourceLoader resources;
    public GameRenderer renderer;
    public WeaponScreen weaponScreen;
    public EventRunner events;
    public SlotGame slotGame;
    /**
     * Width of one full-width character and the font height, both used to place the corner labels.
     */
    public byte charWidth;
    public byte lineHeight;
    public short screenWidth;
    public short screenHeight;
    /** Set by Actor.stopAtWallAhead for kind 18 moving right: true when the leading-edge column is a wall. */
    public static boolean blocked = false;
    /** The scene id read back from the "saveScene" record by ResourceLoader.loadScene. */
    public byte savedSceneId;

    static {
        // Ramp from dark red up to the brightest value at index 4 and back down to index 10.
        int[] colors = new int[12];
        colors[0] = 3080192;
        colors[1] = 4653056;
        colors[2] = 6225920;
        colors[3] = 7798784;
        colors[4] = 14614528;
        colors[5] = 13041664;
        colors[6] = 11468800;
        colors[7] = 7798784;
        colors[8] = 6225920;
        colors[9] = 4653056;
        colors[10] = 3080192;
        hpFlashColors = colors;
        speakerNames = new String[]{"\u5973\u5b50\uff1a", "\u7ae5\u7b71\u7389\uff1a", "\u6155\u4e91\u9e64\uff1a",
                "\u96f7\u8000\u5929\uff1a", "\u5927\u5e08\u5144\uff1a", "\u517d\u4eba\uff1a", "\u5996\u72d0\uff1a",
                "\u96ea\u72fc\uff1a", "\u4e8c\u5e08\u5144\uff1a", "\u53e4\u74ee\u8001\u602a\uff1a", "", "",
                "\u6b66\u5668\u5546\u4eba\uff1a", "", "\u5ba0\u7269\u5546\u4eba\uff1a"};
        petSpiritNames = new String[]{"\u5f69\u51e4\u5143\u795e", "\u51b0\u9e3d\u5143\u795e", "\u4e94\u6bd2\u5143\u795e"};
        pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                "\u7ed3\u675f\u6e38\u620f"};
        promptTexts = new String[]{"\u662f\u5426\u8fdb\u5165\u6559\u5b66\u5173\uff1f",
                "\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762\uff1f", "\u662f", "\u5426", "\u786e\u5b9a", "\u53d6\u6d88",
                "\u83b7\u5f97\u5c0f\u6e38\u620f\u7684\u5165\u573a\u7968", "\u83b7\u5f97\u65b0\u7684\u5ba0\u7269\uff01"};
        helpKeywords = new String[]{"\u6e38\u620f\u63cf\u8ff0", "\u64cd\u4f5c\u8bf4\u660e", "\u4eba\u7269\u4ecb\u7ecd",
                "\u5173\u4e8e\u5185\u5bb9"};
        musicOptions = new String[]{"\u97f3\u4e50\u5f00\u542f", "\u97f3\u4e50\u5173\u95ed"};
        weaponNames = new String[]{"\u843d\u971e\u5251", "\u9752\u950b\u5f13"};
        tutorialHints = new String[]{"\u8bf7\u4e0e\u5de6\u4e0a\u89d2\u7684\u6b66\u5668\u5e08\u5bf9\u8bdd",
                "\u8bf7\u4e0e\u5de6\u4e0b\u89d2\u7684\u6e38\u620f\u5e08\u5bf9\u8bdd",
                "\u8bf7\u5728\u5730\u56fe\u53f3\u9762\u63095\u952e\u53ef\u4ee5\u51fa\u57ce",
                "\u8bf7\u7528\u6b66\u5668\u8fde\u7eed\u653b\u51fb\u673a\u5173",
                "\u8e72\u4e0b\u540e\u53ef\u901a\u8fc7\u4f4e\u77ee\u7684\u8def\u5f84"};
        gameTexts = new String[]{"\u7ea7\u522b\u5df2\u5347\u6ee1", "\u5df2\u5347\u81f3", "\u7ea7", "\u518d\u6b21\u6311\u6218",
                "\u9000\u51fa\u6e38\u620f", "\u5730\u56fe", "\u9009\u62e9\u4e86\u8be5\u5ba0\u7269",
                "\u4eba\u7269\u7b49\u7ea7\u63d0\u5347\u81f3", "\u65b0\u590d\u6d3b\u70b9\u5f00\u542f",
                "\u83b7\u5f97\u5ba0\u7269\u98df\u7269"};
        currentDialog = null;
        // Layout 0 in applyLayerLayout terms: layer 1 at y 148; layer speeds 0, 2, 3, 2, 1; layers
        // 0 and 1 in mode -1; layers 3 and 4 auto-scroll because entries 23 and 24 are -1.
        short[][] layouts = new short[4][];
        short[] layout0 = new short[25];
        layout0[1] = 148;
        layout0[6] = 2;
        layout0[7] = 3;
        layout0[8] = 2;
        layout0[9] = 1;
        layout0[15] = -1;
        layout0[16] = -1;
        layout0[23] = -1;
        layout0[24] = -1;
        layouts[0] = layout0;
        short[] layout1 = new short[25];
        layout1[0] = 140;
        layout1[5] = 2;
        layouts[1] = layout1;
        short[] layout2 = new short[25];
        layout2[0] = 140;
        layout2[1] = 87;
        layout2[6] = 2;
        layout2[11] = 1;
        layout2[15] = 1;
        layout2[22] = -1;
        layout2[23] = -1;
        layout2[24] = -1;
        layouts[2] = layout2;
        short[] layout3 = new short[25];
        layout3[1] = 72;
        layout3[5] = 2;
        layout3[6] = 1;
        layout3[20] = -1;
        layout3[21] = -1;
        layout3[22] = -1;
        layout3[23] = -1;
        layout3[24] = -1;
        layouts[3] = layout3;
        backgroundLayouts = layouts;
        scrollCanKill = false;
        scrollThresholds = new short[]{432, 1744};
        tutorialSteps = new byte[3];
        skillCursorColors = new int[]{16773120, 65280, 65535, 65280};
        // Piece 6 is 13 by 54 at source x 141; drawSkillPanel draws it at x 85 and again mirrored
        // at x 98.
        short[][] parts = new short[7][];
        short[] part0 = new short[4];
        part0[2] = 141;
        part0[3] = 35;
        parts[0] = part0;
        short[] part1 = new short[4];
        part1[1] = 35;
        part1[2] = 15;
        part1[3] = 15;
        parts[1] = part1;
        parts[2] = new short[]{15, 35, 15, 15};
        parts[3] = new short[]{30, 35, 15, 15};
        parts[4] = new short[]{45, 35, 10, 8};
        parts[5] = new short[]{45, 42, 10, 8};
        short[] part6 = new short[4];
        part6[0] = 141;
        part6[2] = 13;
        part6[3] = 54;
        parts[6] = part6;
        skillPanelParts = parts;
        skillDescriptions = new String[][][]{{{"\u70c8\u7130\u51b2\u5929",
                "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u6307\u5b9a\u4f4d\u7f6e\u82e5\u5e72\u8303\u56f4\u5185\u7684\u82e5\u5e72\u4e2a\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"},
                {"\u72c2\u66b4",
                "\u88ab\u52a8\u6280\u80fd\uff0c\u63d0\u5347\u4eba\u7269\u653b\u51fb\u529b\u3002\u6bcf\u7ea7\u63d0\u5347\u57fa\u7840\u653b\u51fb1\u70b9\u3002"}},
                {{"\u51b0\u9b44\u7bad",
                "\u5355\u4f53\u8fdc\u7a0b\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u8fdc\u5904\u7684\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"},
                {"\u96ea\u5973\u72c2\u821e",
                "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u5c4f\u5e55\u5185\u6240\u6709\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"}},
                {{"\u91d1\u8eab\u4e0d\u7834",
                "\u88ab\u52a8\u6280\u80fd\uff0c\u63d0\u5347\u4eba\u7269\u9632\u5fa1\u529b\u3002\u6bcf\u7ea7\u63d0\u5347\u9632\u5fa11\u70b9\u3002"},
                {"\u771f\u5143\u8c03\u548c",
                "\u88ab\u52a8\u6280\u80fd\uff0c\u81ea\u52a8\u56de\u590d\u751f\u547d\u503c\u3002\u6bcf\u7ea7\u63d0\u5347\u6062\u590d\u91cf1\u70b9\u3002"},
                {"\u8ffd\u9b42\u6740",
                "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u524d\u65b9\u8303\u56f4\u5185\u6240\u6709\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"},
                {"\u5929\u96f7\u795e\u52a9",
                "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u5c4f\u5e55\u5185\u6240\u6709\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"}}};
        // Seven-segment style strokes used for each digit 0-9
        byte[][] segments = new byte[10][];
        // Digit 0 uses every stroke except 3, the middle, while digit 8 uses all seven.
        byte[] digit0 = new byte[6];
        digit0[1] = 1;
        digit0[2] = 2;
        digit0[3] = 4;
        digit0[4] = 5;
        digit0[5] = 6;
        segments[0] = digit0;
        segments[1] = new byte[]{2, 5};
        byte[] digit2 = new byte[5];
        digit2[1] = 2;
        digit2[2] = 3;
        digit2[3] = 4;
        digit2[4] = 6;
        segments[2] = digit2;
        byte[] digit3 = new byte[5];
        digit3[1] = 2;
        digit3[2] = 3;
        digit3[3] = 5;
        digit3[4] = 6;
        segments[3] = digit3;
        segments[4] = new byte[]{1, 2, 3, 5};
        byte[] digit5 = new byte[5];
        digit5[1] = 1;
        digit5[2] = 3;
        digit5[3] = 5;
        digit5[4] = 6;
        segments[5] = digit5;
        byte[] digit6 = new byte[6];
        digit6[1] = 1;
        digit6[2] = 3;
        digit6[3] = 4;
        digit6[4] = 5;
        digit6[5] = 6;
        segments[6] = digit6;
        byte[] digit7 = new byte[3];
        digit7[1] = 2;
        digit7[2] = 5;
        segments[7] = digit7;
        byte[] digit8 = new byte[7];
        digit8[1] = 1;
        digit8[2] = 2;
        digit8[3] = 3;
        digit8[4] = 4;
        digit8[5] = 5;
        digit8[6] = 6;
        segments[8] = digit8;
        byte[] digit9 = new byte[6];
        digit9[1] = 1;
        digit9[2] = 2;
        digit9[3] = 3;
        digit9[4] = 5;
        digit9[5] = 6;
        segments[9] = digit9;
        digitSegments = segments;
        questTexts = new String[][]{{"\u4e0d\u660e\u5973\u5b50\u7684\u547c\u6551", "\u53bb\u4e07\u4f5b\u6da7",
                "\u67e5\u627e\u4e0d\u660e", "\u5973\u5b50\u7684\u547c", "\u6551\u539f\u56e0\u3002"},
                {"\u5929\u6cc9\u5c71\u9664\u5996", "\u968f\u7ae5\u7b71\u7389", "\u53bb\u5929\u6cc9\u5c71",
                "\u6536\u670d\u5996\u602a\u3002"},
                {"\u6536\u4f0f\u7384\u6b66\u517d", "\u53bb\u7384\u6b66\u6797", "\u5bfb\u627e\u7ae5\u7b71",
                "\u7389\u5e76\u4e14\u6536", "\u670d\u7384\u6b66\u517d\u3002"},
                {"\u5bfb\u627e\u5996\u72d0", "\u53bb\u706d\u795e\u7a9f", "\u627e\u5230\u5996\u72d0,",
                "\u4ece\u5176\u624b\u4e2d", "\u593a\u56de\u5b9d\u73e0\u3002"},
                {"\u5bfb\u627e\u7ae5\u7b71\u7389", "\u53bb\u5f80\u5bd2\u96bc", "\u5cad\u5bfb\u627e\u7ae5",
                "\u7b71\u7389\u3002"},
                {"\u6d88\u706d\u5996\u72d0", "\u5996\u72d0\u5728\u9b4d", "\u9b49\u5c71\u5c45\u4f4f,",
                "\u6253\u8d25\u5996\u72d0,", "\u593a\u56de\u5b9d\u73e0\u3002"},
                {"\u65a9\u6740\u53e4\u7fc1\u8001\u602a", "\u7a7f\u8fc7\u9b4d\u9b49", "\u5c71,\u53bb\u5f80\u7edd",
                "\u4ed9\u6bbf\u6d88\u706d", "\u53e4\u7fc1\u8001\u602a\u3002"}};
        // Weapon 0 costs rise 100, 160, 240, 320, 400; weapons 1 and 2 cost ten times as much at
        // each level.
        weaponUpgradeCosts = new int[][]{{100, 160, 240, 320, 400}, {1000, 1600, 2400, 3200, 4000},
                {1000, 1600, 2400, 3200, 4000}};
        byte[] pattern = new byte[9];
        pattern[4] = 1;
        pattern[5] = 1;
        pattern[6] = 1;
        pattern[7] = 1;
        pattern[8] = 1;
        blinkPattern = pattern;
        healProgress = -1;
        skillIconX = new short[]{138, 166, 194, 292, 292};
    }

    public GameCanvas() {
        // Cursor order: (0,0), (1,0), (1,1), (2,0), (2,1), (2,2), (2,3), then (0,1) last, so row 0
        // column 1 comes after the last skill of row 2.
        int[][] cursorMap = new int[8][];
        cursorMap[0] = new int[2];
        int[] cell1 = new int[2];
        cell1[0] = 1;
        cursorMap[1] = cell1;
        cursorMap[2] = new int[]{1, 1};
        int[] cell3 = new int[2];
        cell3[0] = 2;
        cursorMap[3] = cell3;
        cursorMap[4] = new int[]{2, 1};
        cursorMap[5] = new int[]{2, 2};
        cursorMap[6] = new int[]{2, 3};
        int[] cell7 = new int[2];
        cell7[1] = 1;
        cursorMap[7] = cell7;
        skillCursorMap = cursorMap;
        weaponAnimTick = 0;
        titleMenu = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        titleBlink = 0;
        titleFade = 0;
        titleReady = false;
        titleDone = false;
        lastRewardCount = 0;
        rewardBlink = 0;
        rewardCount = 0;
        rewardSlot = 0;
        rewardPickups = new HomingShot[5];
        skillGlowFrame = 0;
        // Insets {0, 1, 2, 1}, giving ring diameters of 19, 17, 15 and 17 pixels.
        int[] insets = new int[4];
        insets[1] = 1;
        insets[2] = 2;
        insets[3] = 1;
        cursorInset = insets;
        cursorFrame = 0;
        // Filled with 0x55000000, a partly transparent black, each time openMenuPage(6) runs.
        skillPanelShade = new int[15015];
        descScrollX = 0;
        descTick = 0;
        // Example: slot [1][0] is at (119, 28) with icon 1, so its icon is read from column 1 % 7
        // = 1 and row 1 % 2 = 1 of hudImages[4], at source (20, 20).
        int[][][] slots = new int[3][][];
        int[][] slotRow0 = new int[2][];
        int[] slot00 = new int[3];
        slot00[0] = 97;
        slot00[1] = 9;
        slotRow0[0] = slot00;
        slotRow0[1] = new int[]{62, 2, 2};
        slots[0] = slotRow0;
        slots[1] = new int[][]{{119, 28, 1}, {67, 28, 12}};
        int[][] slotRow2 = new int[4][];
        int[] slot20 = new int[3];
        slot20[1] = 34;
        slot20[2] = 7;
        slotRow2[0] = slot20;
        slotRow2[1] = new int[]{38, 26, 8};
        slotRow2[2] = new int[]{19, 11, 9};
        int[] slot23 = new int[3];
        slot23[0] = 32;
        slot23[2] = 3;
        slotRow2[3] = slot23;
        slots[2] = slotRow2;
        skillSlots = slots;
        questScrollX = 0;
        questScrollTick = 0;
        lastQuestCursor = 0;
        // Creates a StringBuffer[][] with one null row per quest; drawQuestPanel fills the rows on
        // each draw.
        int[] dimensions = {questTexts.length};
        questLines = (StringBuffer[][]) Array.newInstance(StringBuffer[].class, dimensions);
        weaponProgress = new int[3];
        previewActor = new PlayerCharacter();
        skillNameX = 0;
        skillNameTick = 0;
        petSkillNames = new String[]{"\u6700\u5feb\u7684\u751f\u547d\u548c\u9b54\u6cd5\u6062\u590d\u901f\u5ea6",
                "\u589e\u52a0\u4e3b\u89d2\u653b\u51fb\u529b", "\u4e2d\u6bd2\u63a5\u89e6\u5230\u7684\u654c\u4eba",
                "\u4e2d\u6bd2\u63a5\u89e6\u5230\u7684\u654c\u4eba"};
        linesPerPage = 7;
        mpFlashColors = new int[]{6293241, 3592191};
        int[][] iconFrames = new int[5][];
        iconFrames[0] = new int[2];
        int[] iconFrame1 = new int[2];
        iconFrame1[0] = 60;
        iconFrames[1] = iconFrame1;
        iconFrames[2] = new int[]{40, 20};
        iconFrames[3] = new int[]{20, 20};
        iconFrames[4] = new int[]{20, 20};
        skillIconFrames = iconFrames;
        showExitHint = false;
        trapHits = 0;
        canStun = true;
        // The instance is stored before the helper objects are created, and GameObject.world and
        // gameData are set from it right after, so objects created later reach the canvas and
        // loader through those statics.
        GameCanvas.instance = this;
        this.resources = new ResourceLoader();
        this.renderer = new GameRenderer();
        weaponScreen = new WeaponScreen();
        events = new EventRunner(this);
        slotGame = new SlotGame();
        GameObject.world = instance;
        GameObject.gameData = resources;
        // Small plain system font, in MIDP terms face 0, style 0, size 8. charWidth measures a
        // single full-width character in it.
        font = Font.getFont(0, 0, 8);
        charWidth = (byte) font.stringWidth("\u5218");
        lineHeight = (byte) font.getHeight();
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        pressedKey = 0;
        // appState 0 makes the first loop frame set sceneId 0 and spawn point 0 and go through the
        // transition to appState 2. This call also builds the effect pool that the loading screen
        // updates.
        setAppState((byte) 0, (byte) 0);
        ResourceLoader.loadStringData();
        this.resources.loadDrawData(true);
        this.resources.loadOtherData(true);
        // The loop thread starts last, after the font, states and shared data are ready.
        new Thread(this).start();
    }

    /**
     * Refills all 20 drop slots with new objects. This runs for every level build, so drops never
     * carry over between levels.
     */
    private void initDrops() {
        for (int i = 0; i < drops.length; i++) {
            drops[i] = new HomingShot();
        }
    }

    /**
     * Always returns the menu to page 0 with the given cursor row, tab 0 and the arrow bobbing
     * reset.
     */
    private void resetMenu(int page, int cursor) {
        menuPage = 0;
        this.cursor = cursor;
        tabIndex = 0;
        arrowTick = 0;
    }

    // Splits text at '&'; text after the last '&' is dropped
    private static String[] splitLines(String text) {
        // Example: "A&B&C" gives {"A", "B"}, because only text followed by an '&' is collected; a
        // string with no '&' gives an empty array.
        Vector vector = new Vector<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                vector.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * True if any bit of mask is held, for example 16 while the key mapped to bit 16 is down.
     */
    public static final boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Only page 6 needs setup: the selection returns to row 0 column 0 and the shade buffer is
     * refilled with 0x55000000, which is 85 in the alpha byte.
     */
    private void openMenuPage(int page) {
        int i = 0;
        menuPage = (byte) page;
        switch (menuPage) {
            case 6:
                optionColumn = 0;
                optionRow = 0;
                for (; i < skillPanelShade.length; i++) {
                    skillPanelShade[i] = 1426063360;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts a world coordinate to a 16-pixel tile index. Example: 40 gives 2, and -5 truncates
     * to 0 and then becomes -1, so positions just left of 0 land in column -1.
     */
    public static int toTile(int value) {
        return value < 0 ? value / 16 - 1 : value / 16;
    }

    public static int toTileY(int value) {
        return value < 0 ? value / 16 - 1 : value / 16;
    }

    /**
     * Returns the first alive object whose bounds overlap rect, skipping null entries; returns
     * null for a null array or no hit.
     */
    public static GameObject findHitObject(int[] rect, GameObject[] objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].alive && GameObject.intersects(rect, objects[i].getBounds())) {
                    return objects[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry that is not alive, or null when all are in use. Every entry must be
     * non-null, which the init methods ensure by filling whole pools.
     */
    public static GameObject findInactive(GameObject[] objects) {
        for (int i = 0; i < objects.length; i++) {
            if (!objects[i].alive) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Draws one kind of hint per call. drawGame calls cases 0, 4, 5, 7 and 8 and later 2; 7 has no
     * branch here, so it draws nothing.
     */
    private void drawHint(Graphics g, int hint) {
        switch (hint) {
            case 0:
                if (showExitHint) {
                    // With a 240-pixel screen this gives 74. The band is three lines, a 30-pixel
                    // black fill and three more lines, so it ends at y 109.
                    int top = screenHeight / 2 + 8 - 48 - 6;
                    g.setClip(0, 0, 320, 240);
                    g.setColor(13549893);
                    g.drawLine(0, top, 320, top);
                    g.setColor(0);
                    g.drawLine(0, top + 1, 320, top + 1);
                    g.setColor(13549893);
                    g.drawLine(0, top + 2, 320, top + 2);
                    g.setColor(0);
                    g.fillRect(0, top + 3, 320, 30);
                    g.setColor(13549893);
                    g.drawLine(0, top + 30 + 3, 320, top + 30 + 3);
                    g.setColor(0);
                    g.drawLine(0, top + 30 + 4, 320, top + 30 + 4);
                    g.setColor(13549893);
                    g.drawLine(0, top + 30 + 5, 320, top + 30 + 5);
                    g.setClip(0, 0, 320, 240);
                    GameRenderer.resetClip(g);
                    g.setColor(16777215);
                    // The key prompt is centred at y 80, inside the band.
                    g.drawString("\u63095\u952e", screenWidth / 2, screenHeight / 2 + 8 - 48, 17);
                }
                break;
            case 2:
                // In level 0 during free play, up to three tutorial hints can show, each at the
                // same spot: hint 0 until tutorial step 0 is done, hint 1 between steps 0 and 1,
                // and hint 2 until the player leaves the level.
                if (sceneId == 0 && gameState == 0) {
                    if (WeaponScreen.slotStates[1] == 1 && tutorialSteps[0] == 0) {
                        GameRenderer.resetClip(g);
                        // The dialog image is drawn on the left, and its 160 by 35 piece is drawn
                        // again with transform 1 on the right half, forming a full-width plate.
                        g.drawImage(dialogImages[0], 0, screenHeight / 2 - 40 - 48, 20);
                        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - 48, 1, dialogImages[0]);
                        GameRenderer.resetClip(g);
                        g.setColor(16777215);
                        g.drawString(tutorialHints[0], screenWidth / 2, screenHeight / 2 + 8 - 40 - 48, 17);
                    }
                    if (tutorialSteps[0] == 2 && tutorialSteps[1] != 2) {
                        GameRenderer.resetClip(g);
                        g.drawImage(dialogImages[0], 0, screenHeight / 2 - 40 - 48, 20);
                        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - 48, 1, dialogImages[0]);
                        GameRenderer.resetClip(g);
                        g.setColor(16777215);
                        g.drawString(tutorialHints[1], screenWidth / 2, screenHeight / 2 + 8 - 40 - 48, 17);
                    }
                    if (tutorialSteps[1] == 2 && tutorialSteps[2] == 0) {
                        GameRenderer.resetClip(g);
                        g.drawImage(dialogImages[0], 0, screenHeight / 2 - 40 - 48, 20);
                        GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - 48, 1, dialogImages[0]);
                        GameRenderer.resetClip(g);
                        g.setColor(16777215);
                        g.drawString(tutorialHints[2], screenWidth / 2, screenHeight / 2 + 8 - 40 - 48, 17);
                    }
                }
                break;
            case 4:
                if (PlayerCharacter.petFoodCollected) {
                    GameRenderer.resetClip(g);
                    // foodMessageBlink alternates red and white each frame. The text rises 2
                    // pixels per frame from 60 pixels above the player.
                    if (foodMessageBlink++ % 2 == 0) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString("\u83b7\u5f97\u5ba0\u7269\u98df\u7269", player.posX - 50 - cameraX,
                            player.posY - 60 - foodMessageRise - cameraY, 20);
                    // After 25 rises the message has moved up 50 pixels; the next frame clears the
                    // flag and both counters.
                    if (foodMessageRise >= 50) {
                        PlayerCharacter.petFoodCollected = false;
                        foodMessageBlink = 0;
                        foodMessageRise = 0;
                        break;
                    }
                    foodMessageRise += 2;
                }
                break;
            case 5:
                if (!PlayerCharacter.lockedNoticeHidden) {
                    GameRenderer.resetClip(g);
                    g.drawImage(dialogImages[0], 0, screenHeight / 2 - 40, 20);
                    GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40, 1, dialogImages[0]);
                    GameRenderer.resetClip(g);
                    g.setColor(16777215);
                    g.drawString("\u6280\u80fd\u672a\u5f00\u542f", getWidth() / 2, getHeight() / 2 - 40 + 7, 17);
                    // The notice shows for 11 frames (timer 0 to 10) and then hides itself and
                    // resets the timer.
                    if (PlayerCharacter.lockedNoticeTimer++ >= 10) {
                        PlayerCharacter.lockedNoticeHidden = true;
                        PlayerCharacter.lockedNoticeTimer = 0;
                    }
                }
                break;
            case 8:
                // The hint shows only in level 9 while the player is inside x 888 to 957 and y 246
                // to 320.
                if (sceneId == 9 && player.posX > 887 && player.posY <= 320 && player.posX < 958 && player.posY > 245) {
                    GameRenderer.resetClip(g);
                    g.drawImage(dialogImages[0], 0, screenHeight / 2 - 40, 20);
                    GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40, 1, dialogImages[0]);
                    GameRenderer.resetClip(g);
                    g.setColor(16777215);
                    g.drawString(tutorialHints[4], screenWidth / 2, screenHeight / 2 + 8 - 40, 17);
                }
                break;
            default:
                break;
        }
    }

    // Negative tile numbers are drawn mirrored
    private void drawTile(Graphics g, int tile, int x, int y) {
        // Frame numbers are 1-based. With 10 tileset columns, frame 12 reads the 16 by 16 cell at
        // source (16, 16): (11 % 10) * 16 and (11 / 10) * 16.
        if (tile > 0) {
            GameRenderer.drawClippedImage(g, (tileFrames[tile] - 1) % tilesetColumns * 16,
                    (tileFrames[tile] - 1) / tilesetColumns * 16, 16, 16, x, y, 0, tileset);
        } else {
            GameRenderer.drawClippedImage(g, (tileFrames[Math.abs(tile)] - 1) % tilesetColumns * 16,
                    (tileFrames[Math.abs(tile)] - 1) / tilesetColumns * 16, 16, 16, x, y, 1, tileset);
        }
    }

    /**
     * Clips to the piece's size at (x, y), draws that region of skillImages[0] with the given
     * transform (2 mirrors it in MIDP terms), and then restores the full-screen clip.
     */
    private void drawSkillPart(Graphics g, int part, int transform, int x, int y, int anchor) {
        g.setClip(x, y, skillPanelParts[part][2], skillPanelParts[part][3]);
        g.drawRegion(skillImages[0], skillPanelParts[part][0], skillPanelParts[part][1], skillPanelParts[part][2],
                skillPanelParts[part][3], transform, x, y, 20);
        g.setClip(0, 0, 320, 240);
    }

    private static void drawDigits(Graphics g, int x, int y, int value, int digitCount, int height, int thickness) {
        // Digits are drawn right to left: the ones digit at x, each further digit 5 pixels to the
        // left. The length of String.valueOf(value) sets how many digits are drawn.
        String text = String.valueOf(value);
        int clipHeight = height + 1;
        int half = height >> 1;
        // Seven strokes four pixels wide, with half = height >> 1. With height 6, the middle
        // stroke is at y + 3 and the bottom at y + 6.
        int[][] strokes = {{x, y, x + 3, y}, {x, y, x, y + half}, {x + 3, y, x + 3, y + half},
                {x, y + half, x + 3, y + half}, {x, y + half, x, y + half + half},
                {x + 3, y + half, x + 3, y + half + half}, {x, (half << 1) + y, x + 3, (half << 1) + y}};
        for (int i = 0; i < text.length(); i++) {
            // The clip is moved left with each digit so only the current 4-pixel-wide digit cell
            // is drawn.
            g.setClip(x, y, 4, clipHeight);
            for (int j = 0; j < digitSegments[value % 10].length; j++) {
                g.drawLine(strokes[digitSegments[value % 10][j]][0] - i * 5, strokes[digitSegments[value % 10][j]][1],
                        strokes[digitSegments[value % 10][j]][2] - i * 5, strokes[digitSegments[value % 10][j]][3]);
            }
            // Dividing by 10 moves to the next digit, so 42 draws 2 at x and then 4 at x - 5.
            value /= 10;
            x -= 5;
        }
        GameRenderer.resetClip(g);
    }

    /**
     * Draws the fixed dialog box at the bottom of the screen, a blinking key prompt above it, and
     * `lines` wrapped rows of text starting at dialogLineOffset. The text passed in is only the
     * revealed part, so wrapping changes as characters appear.
     */
    private void drawDialog(Graphics g, int x, int y, String text, int lines, int lineSpacing) {
        GameRenderer.resetClip(g);
        String[] rows = new String[30];
        g.setColor(7899236);
        g.drawRect(0, 178, 318, 60);
        g.setColor(4601897);
        g.fillRect(1, 179, 317, 59);
        GameRenderer.nextAnimFrame(6, 6);
        // The key prompt is drawn only on frames where this animation counter returns 0. It is
        // centred on the width of two full-width characters and outlined by four offset copies
        // before the face colour.
        if (GameRenderer.nextAnimFrame(10, 10) == 0) {
            g.setColor(15726592);
            int keyX = (320 - font.stringWidth("\u738b") * 2) / 2;
            if ("5\u952e" != null) {
                g.setColor(16052489);
                g.drawString("5\u952e", keyX - 1, 163, 0);
                g.drawString("5\u952e", keyX + 1, 163, 0);
                g.drawString("5\u952e", keyX, 162, 0);
                g.drawString("5\u952e", keyX, 164, 0);
                g.setColor(15875354);
                g.drawString("5\u952e", keyX, 163, 20);
            }
        }
        int rowStart = 0;
        int rowLength = 0;
        dialogLines = 0;
        // Wrapping: the first row holds 16 characters minus the speaker name's width in
        // characters, and later rows hold 16. Example: a name three characters wide and 30
        // characters of text give rows of 13, 16 and 1, so dialogLines ends at 2.
        for (int i = 0; i < text.length(); i++) {
            if (dialogLines == 0) {
                if (rowLength == 16 - font.stringWidth(speakerNames[speakerIndex]) / font.stringWidth("\u4efb")) {
                    dialogLines++;
                    rowLength = 0;
                    rowStart = i;
                }
            } else if (rowLength == 16) {
                dialogLines++;
                rowLength = 0;
                rowStart = i;
            }
            // Each character extends the current row's substring; rows beyond 29 would not fit the
            // 30-slot array.
            rows[dialogLines] = text.substring(rowStart, i + 1);
            rowLength++;
        }
        GameRenderer.resetClip(g);
        int nameWidth = font.stringWidth(speakerNames[speakerIndex]);
        // Only the first wrapped row carries the speaker name, so the name shows only while
        // dialogLineOffset is 0.
        for (int i = 0; i < lines; i++) {
            if (rows[dialogLineOffset + i] != null) {
                if (dialogLineOffset + i == 0) {
                    g.setColor(0);
                    g.drawString(speakerNames[speakerIndex], x + 1, i * lineSpacing + y + 1, 20);
                    // Colour 25 is outside speakerColors and uses the same value as its first
                    // entry.
                    if (speakerColor != 25) {
                        g.setColor(speakerColors[speakerColor]);
                        g.drawString(speakerNames[speakerIndex], x, i * lineSpacing + y, 20);
                    } else {
                        g.setColor(10079487);
                        g.drawString(speakerNames[speakerIndex], x, i * lineSpacing + y, 20);
                    }
                    g.setColor(0);
                    g.drawString(rows[dialogLineOffset + i], x + 1 + nameWidth, i * lineSpacing + y + 1, 20);
                    g.setColor(12306175);
                    g.drawString(rows[dialogLineOffset + i], x + nameWidth, i * lineSpacing + y, 20);
                } else {
                    g.setColor(0);
                    g.drawString(rows[dialogLineOffset + i], x + 1, i * lineSpacing + y + 1, 20);
                    g.setColor(12306175);
                    g.drawString(rows[dialogLineOffset + i], x, i * lineSpacing + y, 20);
                }
            }
        }
    }

    /**
     * Always centred at x 160. Black shadow copies are drawn below and to the right, then glow
     * copies at the four side neighbours (-1,0), (1,0), (0,-1) and (0,1), and then the white face
     * on top.
     */
    private static void drawGlowText(Graphics g, String text, int x, int y, int anchor, int glowColor, int outlineColor) {
        int i = 1;
        int j = 0;
        g.setColor(0);
        g.drawString(text, 161, y + 1, 17);
        g.drawString(text, 162, y + 1, 17);
        g.drawString(text, 161, y + 2, 17);
        byte[] offsets = new byte[8];
        offsets[0] = -1;
        offsets[2] = 1;
        offsets[5] = -1;
        offsets[7] = 1;
        // i starts at 1, so these shadows land at (0,1), (1,0) and (0,0) from (161, y + 1).
        for (; i < 4; i++) {
            g.drawString(text, offsets[i] + 160 + 1, offsets[i + 1] + y + 1, 17);
        }
        for (; j < offsets.length / 2; j++) {
            g.setColor(glowColor);
            g.drawString(text, offsets[j * 2] + 160, offsets[j * 2 + 1] + y, 17);
        }
        g.setColor(16777215);
        g.drawString(text, 160, y, 17);
    }

    /**
     * Draws alive, non-null entries whose bounds overlap the cached view rectangle; a null array
     * draws nothing.
     */
    private void drawVisible(Graphics g, GameObject[] objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].alive && intersects(objects[i].getBounds(), viewRect)) {
                    objects[i].draw(g);
                }
            }
            return;
        }
    }

    /**
     * Help screen for the title (appState 6, page from tabIndex) and for the pause menu (appState
     * 9, page from optionColumn); the layout is the same in both.
     */
    private void drawHelpScreen(Graphics g, String[] lines) {
        switch (appState) {
            case 6:
                {
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    GameRenderer.resetClip(g);
                    drawOutlinedText(g, ResourceLoader.uiLabels[47], screenWidth / 2, 13, 17, 16777215, 4997748);
                    drawHelpPage(g, lines, tabIndex);
                    g.setColor(16777215);
                    g.drawString(String.valueOf(tabIndex + 1), 148, 217, 20);
                    g.drawString("/", 160, 217, 20);
                    // Page count rounds up: 15 lines at 7 per page give 15 / 7 + 1 = 3 pages, and
                    // 14 lines give exactly 2.
                    g.drawString(String.valueOf(lines.length % linesPerPage != 0 ? lines.length / linesPerPage + 1
                            : lines.length / linesPerPage), 170, 217, 20);
                    int frame;
                    // arrowTick runs 0, 1, 2, 3 and wraps. The left arrow sits at x 126 - frame
                    // and the right at 196 + frame, so the arrows spread apart by up to 3 pixels
                    // each.
                    if (this.arrowTick <= 2) {
                        frame = this.arrowTick;
                        this.arrowTick = frame + 1;
                    } else {
                        this.arrowTick = 0;
                        frame = 0;
                    }
                    GameRenderer.drawCornerMarker(g, 86 - frame + 40, 225, 2, 16777215);
                    g.setClip(0, 0, 320, 240);
                    frame += 156;
                    GameRenderer.drawCornerMarker(g, frame + 40, 225, 3, 16777215);
                    drawBackLabel(g);
                    break;
                }
            case 9:
                {
                    GameRenderer.resetClip(g);
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    GameRenderer.resetClip(g);
                    drawOutlinedText(g, ResourceLoader.uiLabels[47], screenWidth / 2, 13, 17, 16777215, 4997748);
                    drawHelpPage(g, lines, optionColumn);
                    g.setColor(16777215);
                    g.drawString(String.valueOf(optionColumn + 1), 148, 217, 20);
                    g.drawString("/", 160, 217, 20);
                    g.drawString(String.valueOf(lines.length % linesPerPage != 0 ? lines.length / linesPerPage + 1
                            : lines.length / linesPerPage), 170, 217, 20);
                    int frame;
                    if (this.arrowTick <= 2) {
                        frame = this.arrowTick;
                        this.arrowTick = frame + 1;
                    } else {
                        this.arrowTick = 0;
                        frame = 0;
                    }
                    GameRenderer.drawCornerMarker(g, 86 - frame + 40, 225, 2, 16777215);
                    g.setClip(0, 0, 320, 240);
                    frame += 156;
                    GameRenderer.drawCornerMarker(g, frame + 40, 225, 3, 16777215);
                    drawBackLabel(g);
                    break;
                }
            default:
                break;
        }
    }

    // Draws one page of lines and highlights the help keywords inside them
    private void drawHelpPage(Graphics g, String[] lines, int page) {
        g.setClip(0, 0, 320, 240);
        g.setColor(16777215);
        int end;
        if ((page + 1) * linesPerPage > lines.length) {
            end = lines.length;
        } else {
            end = (page + 1) * linesPerPage;
        }
        // Each line is centred and drawn twice, a black copy one pixel down and right and a white
        // face, at 26-pixel spacing from y 30.
        for (int i = linesPerPage * page; i < end; i++) {
            g.setColor(0);
            g.drawString(lines[i], screenWidth / 2 + 1, (i - linesPerPage * page) * 26 + 31, 17);
            g.setColor(16777215);
            g.drawString(lines[i], screenWidth / 2, (i - linesPerPage * page) * 26 + 30, 17);
        }
        for (int i = linesPerPage * page; i < end; i++) {
            for (int k = 0; k < helpKeywords.length; k++) {
                // Every position of every keyword is checked. A match is drawn again over the line
                // at the x where it falls: the line's centred left edge plus the width of the text
                // before it.
                for (int pos = 0; pos <= lines[i].length() - helpKeywords[k].length(); pos++) {
                    String prefix = lines[i].substring(0, pos);
                    if (lines[i].substring(pos, helpKeywords[k].length() + pos).equals(helpKeywords[k])) {
                        g.setColor(6293241);
                        g.drawString(lines[i].substring(pos, helpKeywords[k].length() + pos),
                                (320 - font.stringWidth(lines[i])) / 2 + font.stringWidth(prefix) + 1, (i - linesPerPage * page) * 26 + 31, 20);
                        g.setColor(16777215);
                        g.drawString(lines[i].substring(pos, helpKeywords[k].length() + pos),
                                (320 - font.stringWidth(lines[i])) / 2 + font.stringWidth(prefix), (i - linesPerPage * page) * 26 + 30, 20);
                    }
                }
            }
        }
    }

    /**
     * Rectangles are {x, y, width, height} with exclusive right and bottom edges, so {0,0,16,16}
     * and {16,0,16,16} only touch and do not count. A null rectangle never intersects.
     */
    public static final boolean intersects(int[] a, int[] b) {
        boolean hit = true;
        if (a != null && b != null) {
            if (a[0] >= b[0] + b[2] || a[0] + a[2] <= b[0] || a[1] >= b[1] + b[3] || a[1] + a[3] <= b[1]) {
                hit = false;
            }
        } else {
            hit = false;
        }
        return hit;
    }

    /**
     * Shifting player.nextX and nextY by the same offset as the camera makes the player's next
     * position follow the shake. Each axis takes one offset per frame until its counter drops to
     * -1.
     */
    private void applyShake() {
        if (shakeY >= 0) {
            cameraY -= GameRenderer.shakeOffsetsY[shakeYRow][shakeY];
            player.nextY -= GameRenderer.shakeOffsetsY[shakeYRow][shakeY];
            shakeY--;
        }
        if (shakeX >= 0) {
            cameraX -= GameRenderer.shakeOffsetsX[shakeXRow][shakeX];
            player.nextX -= GameRenderer.shakeOffsetsX[shakeXRow][shakeX];
            shakeX--;
        }
    }

    /**
     * Draws the text in outlineColor at all eight neighbouring one-pixel offsets, then the face in
     * color at (x, y), giving a one-pixel outline.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color,
            int outlineColor) {
        int i = 0;
        byte[] offsets = new byte[16];
        offsets[0] = -1;
        offsets[1] = -1;
        offsets[2] = -1;
        offsets[4] = -1;
        offsets[5] = 1;
        offsets[7] = 1;
        offsets[8] = 1;
        offsets[9] = 1;
        offsets[10] = 1;
        offsets[12] = 1;
        offsets[13] = -1;
        offsets[15] = -1;
        g.setColor(outlineColor);
        for (; i < offsets.length >> 1; i++) {
            g.drawString(text, offsets[i << 1] + x, offsets[(i << 1) + 1] + y, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Unlike drawVisible, this also requires visible and does not skip null entries, so the array
     * must be full.
     */
    private void drawVisibleShown(Graphics g, GameObject[] objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].alive && objects[i].visible && intersects(objects[i].getBounds(), viewRect)) {
                    objects[i].draw(g);
                }
            }
            return;
        }
    }

    /**
     * Updates each non-null, alive object once; a null array is ignored.
     */
    private static void updateAll(GameObject[] objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].alive) {
                    objects[i].update();
                }
            }
            return;
        }
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    /**
     * Each list is sized from its ResourceLoader definitions, or set to null when the level has
     * none. Each object gets its definition index, and SpriteTile also gets a fixed second
     * argument per list (2, 3 or 6).
     */
    private void initSprites() {
        int i = 0;
        if (ResourceLoader.damageZoneDefinitions != null) {
            damageZones = new SpriteTile[ResourceLoader.damageZoneDefinitions.length];
            for (int j = 0; j < damageZones.length; j++) {
                damageZones[j] = new SpriteTile(j, 2);
            }
        } else {
            damageZones = null;
        }
        if (ResourceLoader.decorationDefinitions != null) {
            decorations = new SpriteTile[ResourceLoader.decorationDefinitions.length];
            for (int j = 0; j < decorations.length; j++) {
                decorations[j] = new SpriteTile(j, 3);
            }
        } else {
            decorations = null;
        }
        if (ResourceLoader.pickupDefinitions != null) {
            pickups = new HomingShot[ResourceLoader.pickupDefinitions.length];
            for (int j = 0; j < pickups.length; j++) {
                pickups[j] = new HomingShot();
                // Level pickups are launched at once from their definition's x, y and type with
                // mode 2, while spawnDrop launches drops with mode 1.
                pickups[j].launch(ResourceLoader.pickupDefinitions[j][0], ResourceLoader.pickupDefinitions[j][1],
                        ResourceLoader.pickupDefinitions[j][2], 2);
            }
        } else {
            pickups = null;
        }
        if (ResourceLoader.savePointDefinitions != null) {
            savePoints = new SpriteTile[ResourceLoader.savePointDefinitions.length];
            for (; i < savePoints.length; i++) {
                savePoints[i] = new SpriteTile(i, 6);
            }
            return;
        }
        savePoints = null;
    }

    /**
     * Fills both fixed pools with new objects, 10 projectiles and 40 particles, so nothing from
     * the previous level survives.
     */
    private void initProjectiles() {
        int i = 0;
        for (int j = 0; j < projectiles.length; j++) {
            projectiles[j] = new Projectile();
        }
        for (; i < particles.length; i++) {
            particles[i] = new Projectile();
        }
    }

    private void initEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new EffectSprite();
        }
    }

    /**
     * Sets every zone to -1, including cleared ones in state 2, which setupLevel and resetMonsters
     * keep.
     */
    public static void resetBattleZones() {
        for (int i = 0; i < GameRenderer.battleZoneStates.length; i++) {
            GameRenderer.battleZoneStates[i] = -1;
        }
    }

    /**
     * Reloads shared data and the title images and goes through the transition to the title,
     * appState 3.
     */
    private void returnToTitle() {
        resources.loadAllData();
        resources.loadSceneImages(3, true);
        setAppState((byte) 18, (byte) 3);
    }

    /**
     * A new game builds a fresh character. Continuing also loads the saved person, and in level 1
     * replaces the skill levels with the same fixed table setupLevel applies there.
     */
    private void createPlayer() {
        if (!continueGame) {
            playerCharacter = new PlayerCharacter();
        } else {
            playerCharacter = new PlayerCharacter();
            ResourceLoader.loadPerson(playerCharacter);
            if (sceneId == 1) {
                byte[][] levels = new byte[3][];
                byte[] row0 = new byte[2];
                row0[0] = 1;
                levels[0] = row0;
                levels[1] = new byte[]{1, 1};
                byte[] row2 = new byte[4];
                row2[2] = 1;
                row2[3] = 1;
                levels[2] = row2;
                PlayerCharacter.skillLevels = levels;
            }
        }
    }

    private void updatePet() {
        if (playerCharacter.overlay != null && playerCharacter.overlay.visible) {
            playerCharacter.overlay.update();
        }
    }

    /**
     * checkExits sets sceneId, pendingLevel and spawnPoint; this starts the load, and the loop
     * builds sceneId once loading ends.
     */
    private void startPendingLevel() {
        if (pendingLevel != -1) {
            loadScene((byte) 0, (byte) 15);
        }
    }

    /**
     * Every trap entry must be non-null; only alive traps update.
     */
    private void updateTraps() {
        if (traps != null) {
            for (int i = 0; i < traps.length; i++) {
                if (traps[i].alive) {
                    traps[i].update();
                }
            }
            return;
        }
    }

    private void drawBackLabel(Graphics g) {
        g.setColor(16777215);
        // Drawn two character widths from the right edge on the bottom line.
        g.drawString("\u8fd4\u56de", 320 - charWidth * 2, 240 - lineHeight, 20);
    }

    private void updateCamera() {
        // Scene 3 auto-scrolls. The camera advances by scrollSpeed except while the player is in
        // action 14 or 22 or the scripted gameState 4 runs, and it keeps the player inside the
        // view with a 16-pixel margin.
        if (sceneId == 3) {
            if (sceneId == 3) {
                if (gameState != 4) {
                    if (player.actionId == 14 || player.actionId == 22) {
                        return;
                    }
                    // Auto-scrolling level: speed rises past each threshold
                    if (cameraX < scrollThresholds[0]) {
                        scrollSpeed = 2;
                        cameraX += scrollSpeed;
                    } else if (cameraX < scrollThresholds[1]) {
                        if (scrollTick++ % 10 == 0 && scrollSpeed < 6) {
                            scrollSpeed++;
                        }
                        cameraX += scrollSpeed;
                    } else {
                        if (scrollTick++ % 10 == 0 && scrollSpeed < 10) {
                            scrollSpeed++;
                        }
                        cameraX += scrollSpeed;
                    }
                    // Example without scrollCanKill: camera at 500 and player at 510 gives 494 <=
                    // 500, so the player is pushed to 516. The right edge holds the player at
                    // cameraX + 304.
                    if (player.posX - 16 <= cameraX) {
                        if (!scrollCanKill) {
                            playerCharacter.posX = cameraX + 16;
                        } else if (cameraX >= player.posX + 16) {
                            player.setVelocity(0, 0);
                            player.resetMotion((byte) 14);
                        }
                    } else if (player.posX + 16 >= cameraX + 320) {
                        playerCharacter.posX = cameraX + 320 - 16;
                    }
                }
                // After scrolling, the view is clamped to the map and centred vertically on the
                // target, whose y is placed 120 pixels down.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX + 320 > mapColumns * 16) {
                    cameraX = mapColumns * 16 - 320;
                }
                cameraY = cameraTarget.posY - 120;
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY + 240 > mapRows * 16) {
                    cameraY = mapRows * 16 - 240;
                }
                applyShake();
            }
        } else if (sceneId == 31) {
            // Scene 31 only clamps the camera and follows vertically; the horizontal position is
            // left as set elsewhere, such as setupLevel's 0.
            if (!cameraLocked) {
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX + 320 > mapColumns * 16) {
                    cameraX = mapColumns * 16 - 320;
                }
                cameraY = cameraTarget.posY - 120;
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY + 240 > mapRows * 16) {
                    cameraY = mapRows * 16 - 240;
                }
                applyShake();
            }
        } else if (!cameraLocked) {
            // Normal tracking. With cameraLead at 80 and facing 1, cameraX = posX + 80 - 320, so
            // the target appears at screen x 240; with the other facing it appears at 80. At 160
            // either facing centres it.
            cameraLead += 8;
            if (cameraLead >= 160) {
                cameraLead = 160;
            }
            if (!cameraEasing) {
                cameraX = cameraTarget.facing == 1 ? cameraTarget.posX + cameraLead - 320 : cameraTarget.posX - cameraLead;
            } else {
                // Easing moves cameraShift 4 pixels per frame toward the lead position relative to
                // cameraAnchorX, and stops easing once the target is reached.
                int target;
                if (cameraTarget.facing == 1) {
                    target = cameraTarget.posX + cameraLead - 320 - cameraAnchorX;
                } else {
                    target = cameraTarget.posX - cameraLead - cameraAnchorX;
                }
                if (target > 0) {
                    if (cameraShift < target) {
                        cameraShift += 4;
                    } else {
                        cameraEasing = false;
                        cameraShift = target;
                    }
                } else if (cameraShift > target) {
                    cameraShift -= 4;
                } else {
                    cameraEasing = false;
                    cameraShift = target;
                }
                cameraX = cameraAnchorX + cameraShift;
            }
            // With limits active, the camera is held between cameraMinX + 16 and cameraMaxX - 320,
            // and the result becomes the new easing anchor.
            if (cameraMinX != -1 || cameraMaxX != -1) {
                if (cameraX < cameraMinX + 16) {
                    cameraAnchorX = cameraX = cameraMinX + 16;
                } else {
                    cameraAnchorX = cameraX;
                }
                if (cameraX + 320 >= cameraMaxX) {
                    cameraAnchorX = cameraX = cameraMaxX - 320;
                } else {
                    cameraAnchorX = cameraX;
                }
            }
            // Map clamps come last so the view never shows outside the map.
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX + 320 > mapColumns * 16) {
                cameraX = mapColumns * 16 - 320;
            }
            cameraY = cameraTarget.posY - 120;
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + 240 > mapRows * 16) {
                cameraY = mapRows * 16 - 240;
            }
            // The shake is applied after clamping, so a shake can move the view slightly past the
            // map edge.
            applyShake();
        }
    }

    private void scrollLayers() {
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i++) {
                // Auto layers scroll on their own and wrap to 0 at their width. Other layers take
                // cameraX >> speed, so cameraX 400 with speed 2 gives 100.
                if (layerAutoScroll[i] != 0) {
                    layerScroll[i] += layerSpeeds[i];
                    if (layerScroll[i] >= layerWidths[i]) {
                        layerScroll[i] = 0;
                    }
                } else {
                    layerScroll[i] = (short) (cameraX >> layerSpeeds[i]);
                }
            }
            return;
        }
    }

    /**
     * Counts alive pool monsters first so events.updateWait sees this frame's count.
     */
    private void countActiveMonsters() {
        int i = 0;
        activeMonsterCount = 0;
        if (monsterPool != null) {
            for (; i < monsterPool.length; i++) {
                if (monsterPool[i] != null && monsterPool[i].alive) {
                    activeMonsterCount++;
                }
            }
        }
        events.updateWait();
    }

    private void checkTriggers() {
        // Each frame, every switch that is not alive and lies in view enqueues event 23, and every
        // one with move type 11 enqueues event 24. Gates that are not alive and overlap the view
        // enqueue event 25. The same event can therefore be enqueued on many frames.
        if (switches != null) {
            for (int i = 0; i < switches.length; i++) {
                if (!switches[i].alive && intersects(switches[i].getBounds(), getViewRect())) {
                    EventRunner.enqueue(23, i, 0);
                }
            }
        }
        if (switches != null) {
            for (int i = 0; i < switches.length; i++) {
                if (!switches[i].alive && switches[i].moveType == 11) {
                    EventRunner.enqueue(24, i, 0);
                }
            }
        }
        if (gates != null) {
            for (int i = 0; i < gates.length; i++) {
                if (!gates[i].alive) {
                    int[] rect = gates[i].getBounds();
                    if (GameObject.overlapsView(rect[0], rect[1], rect[2], rect[3], cameraX, cameraY, 320, 240)) {
                        EventRunner.enqueue(25, i, 0);
                    }
                }
            }
        }
        if (savePoints != null) {
            for (int i = 0; i < savePoints.length; i++) {
                if (!savePoints[i].alive && intersects(savePoints[i].getBounds(), getViewRect())) {
                    savePoints[i].alive = false;
                }
            }
            return;
        }
    }

    /**
     * Returns the first empty reward slot, creating its object, or the first slot that is not
     * alive; -1 when all 5 are in use.
     */
    private int allocateReward() {
        int i;
        for (i = 0; i < rewardPickups.length; i++) {
            if (rewardPickups[i] == null) {
                rewardPickups[i] = new HomingShot();
                return i;
            }
            if (!rewardPickups[i].alive) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * True when the player's property 7 reaches the selected skill's required level and at least
     * one skill point is left.
     */
    private boolean canUpgradeSkill() {
        return meetsSkillLevel() && !noSkillPoints();
    }

    private boolean meetsSkillLevel() {
        return player.properties[7].value >= PlayerCharacter.skillRequiredLevels[optionRow][optionColumn];
    }

    private static boolean noSkillPoints() {
        return PlayerCharacter.skillPoints == 0;
    }

    public static void clearResourceCache() {
        ResourceLoader.clearCache();
    }

    /**
     * Levels 4, 6, 14, 23, 30, 32 and 40 get boss health bars, and their exits go straight to the
     * map.
     */
    public static final boolean isBossLevel() {
        boolean found = false;
        byte[] levels = {4, 6, 32, 14, 23, 30, 40};
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == sceneId) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static final int textWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Returns to free play from the scripted or dialog states 4, 5, 8 and 9: the fade stops, the
     * combo count clears, and endDialog releases the camera. Other states are left unchanged.
     */
    private void endFade(byte reason) {
        switch (gameState) {
            case 4:
            case 5:
            case 8:
            case 9:
                fadingOut = false;
                setGameState((byte) 0);
                player.comboCount = 0;
                endDialog();
                break;
            default:
                break;
        }
    }

    private void drawMusicSettings(Graphics g) {
        GameRenderer.resetClip(g);
        // The highlighted row always follows the real music state, not the last key. The face is
        // drawn black and the selection shows in the outline colour.
        cursor = musicOn ? 0 : 1;
        for (int i = 0; i < musicOptions.length; i++) {
            int color = i == cursor ? 16777215 : 6908779;
            drawOutlinedText(g, musicOptions[i], screenWidth / 2, i * 36 + 80, 17, 0, color);
        }
        g.drawImage(titleImages[2], 60, cursor * 36 + 129 - 42, 20);
        drawBackLabel(g);
    }

    /**
     * Covers the screen with a 21 by 16 grid of black squares centred on 16-pixel cells. Each
     * square is step * 2 pixels wide, so as step counts to 8 during a transition the squares grow
     * until they cover the screen.
     */
    private void drawFadeGrid(Graphics g) {
        g.setColor(0);
        for (int i = 0; i <= 20; i++) {
            for (int j = 0; j <= 15; j++) {
                g.fillRect(i * 16 + 8 - step, j * 16 + 8 - step, step * 2, step * 2);
            }
        }
    }

    public static int[] rect(int x, int y, int width, int height) {
        return new int[]{x, y, width, height};
    }

    private void drawMusicMenu(Graphics g) {
        GameRenderer.resetClip(g);
        for (int i = 0; i < musicOptions.length; i++) {
            int color = i == optionRow ? 16777215 : 6908779;
            drawOutlinedText(g, musicOptions[i], screenWidth / 2, i * 36 + 94, 17, 0, color);
        }
        g.drawImage(titleImages[2], 110, optionRow * 36 + 138 - 36, 20);
    }

    /**
     * The title shows a blinking prompt until a key is pressed, then the menu over a frame. The
     * frame is one 89 by 111 piece drawn into four quadrants with transforms 0 to 3.
     */
    private void drawTitle(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if (!titleReady) {
            // Before a key is pressed, titleBlink cycles 0 to 14, and the prompt shows when
            // titleBlink % 5 is 0 to 2, that is 3 of every 5 frames.
            if (titleBlink < 14) {
                titleBlink++;
            } else {
                titleBlink = 0;
            }
        }
        GameRenderer.resetClip(g);
        int frameWidth = titleImages[3].getWidth() << 1;
        int frameHeight = titleImages[3].getHeight() << 1;
        int frameX = 320 - frameWidth >> 1;
        int frameY = 240 - frameHeight >> 1;
        if (titleReady) {
            GameRenderer.drawClippedImage(g, 0, 0, 89, 111, frameX, frameY, 0, titleImages[3]);
            GameRenderer.drawClippedImage(g, 0, 0, 89, 111, frameX + frameWidth / 2, frameY, 1, titleImages[3]);
            GameRenderer.drawClippedImage(g, 0, 0, 89, 111, frameX, frameY + frameHeight / 2, 2, titleImages[3]);
            GameRenderer.drawClippedImage(g, 0, 0, 89, 111, frameX + frameWidth / 2, frameY + frameHeight / 2, 3,
                    titleImages[3]);
            GameRenderer.resetClip(g);
            // Menu rows are centred and spaced 30 pixels apart from frameY + 25, and the pointer
            // image is drawn at x 102 beside the cursor row.
            for (int i = 0; i < titleMenu.length; i++) {
                drawOutlinedText(g, titleMenu[i], 320 - font.stringWidth(titleMenu[i]) >> 1, frameY + 25 + i * 30, 20, 16777215,
                        4997748);
            }
            GameRenderer.resetClip(g);
            g.drawImage(titleImages[2], 102, frameY + 25 + 5 + cursor * 30, 20);
        }
        GameRenderer.nextAnimFrame(0, 1);
        if (!titleReady) {
            g.drawImage(titleImages[1], 247, 40, 20);
            g.drawImage(titleImages[0], 217, 30, 20);
            GameRenderer.resetClip(g);
            if (titleBlink % 5 <= 2) {
                GameRenderer.resetClip(g);
                drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u8fdb\u5165", 160, 200, 17, 13044138, 16777215);
            }
        }
        // After the key press titleFade goes 5, then 10, and titleDone becomes true on the second
        // frame; only then does run accept menu input.
        if (titleKeyPressed && !titleDone) {
            int fade;
            if (titleFade < 10) {
                fade = titleFade + 5;
                titleFade = fade;
            } else {
                fade = 10;
            }
            titleFade = fade;
            if (titleFade == 10) {
                titleDone = true;
            }
        }
    }

    /**
     * Credits text scrolls up behind black bands over y 0 to 79 and 160 to 239, so it is readable
     * only through the 80-pixel window between the red lines at y 80 and 159.
     */
    private void drawCredits(Graphics g) {
        if (creditsY <= 220 && tick++ >= 56) {
            tick = 56;
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        GameRenderer.resetClip(g);
        g.setColor(16777215);
        for (int i = 0; i < ResourceLoader.creditLines.length; i++) {
            g.drawString(ResourceLoader.creditLines[i], screenWidth / 2, i * 20 + creditsY, 17);
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, 80);
        g.setColor(0);
        g.fillRect(0, 160, 320, 80);
        g.setColor(16711680);
        g.fillRect(0, 159, 320, 1);
        g.fillRect(0, 80, 320, 1);
        g.setColor(16777215);
        // step walks blinkPattern and wraps after index 8, so the label blinks on a 9-frame cycle.
        if (step < blinkPattern.length - 1) {
            step++;
        } else {
            step = 0;
        }
        if (blinkPattern[step] == 1) {
            g.drawString(ResourceLoader.uiLabels[25], 320 - font.stringWidth(ResourceLoader.uiLabels[25]) - 10, 217, 20);
        }
    }

    /**
     * Clears progress for a new game: quest marks and tutorial steps, weapon blade flags and
     * progress, pet unlocks, played scripts and the pet attack bonus. Slot states restart with
     * only entry 0 at 2.
     */
    private void resetProgress() {
        questMarkIndex = 0;
        playerCharacter.overlay.engaged = false;
        for (int i = 0; i < tutorialSteps.length; i++) {
            tutorialSteps[i] = 0;
        }
        for (int i = 0; i < questMarks.length; i++) {
            questMarks[i] = -1;
        }
        for (int i = 0; i < WeaponScreen.bladeMaxed.length; i++) {
            WeaponScreen.bladeMaxed[i] = false;
        }
        WeaponScreen.petUnlocked = new byte[6];
        byte[] states = new byte[8];
        states[0] = 2;
        WeaponScreen.slotStates = states;
        ChaserUnit.petAttackBonus = 0;
        for (int i = 0; i < GameRenderer.playedScripts.length; i++) {
            GameRenderer.playedScripts[i] = 0;
        }
        for (int i = 0; i < WeaponScreen.bladeProgress.length; i++) {
            WeaponScreen.bladeProgress[i] = 0;
        }
    }

    private void drawGame(Graphics g) {
        // debugStep records the last drawing stage reached and is printed with any exception, so a
        // failure can be traced to a stage.
        int debugStep = 2000;
        Exception error;
        drawFailed: {
            int effectStep;
            try {
                viewRect = getViewRect();
                debugStep = 2001;
                // Background first: layers, then the tile map for every scene except 0, then the
                // overlay. Scene 31 draws decorations under its tiles, and scene 4 fills a flat
                // colour first.
                switch (sceneId) {
                    case 0:
                        scrollLayers();
                        drawBackground(g);
                        GameRenderer.drawOverlay(g);
                        break;
                    case 31:
                        scrollLayers();
                        drawBackground(g);
                        drawVisibleShown(g, decorations);
                        drawTileMap(g);
                        GameRenderer.drawOverlay(g);
                        break;
                    default:
                        scrollLayers();
                        if (sceneId == 4) {
                            g.setColor(15329245);
                            GameRenderer.resetClip(g);
                            g.fillRect(0, 0, 320, 240);
                        }
                        drawBackground(g);
                        drawTileMap(g);
                        GameRenderer.drawOverlay(g);
                        break;
                }
                debugStep = 1;
                // Draw order matters: decorations, pickups, rewards, gates, switches, save points,
                // NPCs and traps come first, then screen effects and kind 27 effects, then
                // monsters and actors, the pet and player effect, hints, particles, projectiles,
                // drops, other effects and the HUD on top.
                drawVisibleShown(g, decorations);
                debugStep = 2;
                drawVisible(g, pickups);
                drawVisible(g, rewardPickups);
                debugStep = 3;
                drawVisible(g, gates);
                debugStep = 3334;
                if (sceneId != 31) {
                    drawVisible(g, switches);
                }
                debugStep = 4;
                drawVisible(g, savePoints);
                debugStep = 6;
                if (npcs != null) {
                    for (int i = 0; i < npcs.length; i++) {
                        if (npcs[i].alive && intersects(npcs[i].getBounds(false), viewRect)) {
                            npcs[i].draw(g);
                        }
                    }
                }
                debugStep = 17;
                if (traps != null) {
                    for (int i = 0; i < traps.length; i++) {
                        if (traps[i].alive && intersects(traps[i].getBounds(), getViewRect())) {
                            traps[i].draw(g);
                        }
                    }
                }
                debugStep = 8;
                // Effect 1 flashes through GameRenderer.colors once and then restarts at 0.
                // Effect 2 blacks out the screen.
                if (screenEffects[1] == 1 || screenEffects[1] == 2) {
                    // Effect 1 fills one colour per frame and takes one extra frame at the end to
                    // reset flashFrame, so a table of n colours repeats every n + 1 frames.
                    g.setClip(0, 0, 320, 240);
                    if (screenEffects[1] == 1) {
                        if (flashFrame <= GameRenderer.colors.length - 1) {
                            g.setColor(GameRenderer.colors[flashFrame]);
                            g.fillRect(0, 0, 320, 240);
                            flashFrame++;
                        } else {
                            flashFrame = 0;
                        }
                    } else if (screenEffects[1] == 2) {
                        g.setColor(0);
                        g.fillRect(0, 0, 320, 240);
                    }
                }
                if (screenEffects[0] == 1) {
                    GameRenderer.fadeScreen(g, fadeInverted, 25);
                }
                if (effects != null) {
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i].alive && effects[i].kind == 27 && intersects(effects[i].getBounds(), viewRect)) {
                            effects[i].draw(g);
                        }
                    }
                }
                debugStep = 11;
                if (monsterPool != null) {
                    for (int i = 0; i < monsterPool.length; i++) {
                        if (monsterPool[i] != null && monsterPool[i].alive && monsterPool[i].visible
                                && intersects(monsterPool[i].getBounds(true), viewRect)) {
                            monsterPool[i].draw(g);
                        }
                    }
                }
                debugStep = 12;
                // Monsters also draw when only their attack area is in view, so attacks reaching
                // in from off-screen stay visible.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null && actors[i].alive && actors[i].visible) {
                        if (actors[i] instanceof Monster) {
                            if (intersects(actors[i].getBounds(false), viewRect)
                                    || intersects(((Monster) actors[i]).getEnemyAttackBorder(), viewRect)) {
                                actors[i].draw(g);
                            }
                        } else if (intersects(actors[i].getBounds(false), viewRect)) {
                            actors[i].draw(g);
                        }
                    }
                }
                debugStep = 13;
                if (playerCharacter.overlay.visible) {
                    playerCharacter.overlay.draw(g);
                }
                if (playerCharacter.effect.visible) {
                    playerCharacter.effect.draw(g);
                }
                drawHint(g, 0);
                drawHint(g, 4);
                drawHint(g, 5);
                drawHint(g, 7);
                drawHint(g, 8);
                debugStep = 13;
                if (particles != null) {
                    for (int i = 0; i < particles.length; i++) {
                        // Particles use a view widened by 100 pixels on each side.
                        if (particles[i].alive
                                && intersects(particles[i].getBounds(), rect(cameraX - 100, cameraY - 100, 420, 340))) {
                            particles[i].draw(g);
                        }
                    }
                }
                debugStep = 14;
                drawVisible(g, projectiles);
                debugStep = 15;
                drawVisible(g, drops);
                debugStep = 9;
                if (effects != null) {
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i].alive && effects[i].kind != 27 && intersects(effects[i].getBounds(), viewRect)) {
                            effects[i].draw(g);
                        }
                    }
                }
                debugStep = 10;
                // The HUD is skipped in scene 31.
                if (sceneId != 31) {
                    g.setFont(font);
                    GameRenderer.resetClip(g);
                    GameRenderer.drawClippedImage(g, 0, 0, 85, 66, 0, 0, 0, hudImages[0]);
                    // The frame's end piece is drawn hudBarGrowth pixels to the right, and the
                    // 1-pixel column loop fills the stretch between.
                    GameRenderer.drawClippedImage(g, 0, 66, 76, 21, hudBarGrowth + 85, 0, 0, hudImages[0]);
                    GameRenderer.drawClippedImage(g, 0, 87, 56, 12, 85, 17, 0, hudImages[0]);
                    for (int i = 0; i < hudBarGrowth; i++) {
                        GameRenderer.drawClippedImage(g, 84, 7, 1, 11, i + 85, 7, 0, hudImages[0]);
                    }
                    // The health frame grows by one pixel per frame until it reaches
                    // WeaponScreen.hpBarLength, and the bar width grows with it.
                    if (hudBarGrowth < WeaponScreen.hpBarLength) {
                        hudBarGrowth++;
                        PlayerCharacter.healthBarWidth++;
                    }
                    GameRenderer.resetClip(g);
                    iconOffset = 50;
                    GameRenderer.drawAnimFrame(g, 320 - iconOffset, 3, 4, 4);
                    GameRenderer.drawNumber(g, hudImages[2], 320 - iconOffset + 30, 7, 7, 8, player.properties[6].value, 1);
                    GameRenderer.nextAnimFrame(5, 5);
                    GameRenderer.drawAnimFrame(g, 320 - iconOffset, 20, 5, 5);
                    GameRenderer.drawNumber(g, hudImages[2], 320 - iconOffset + 30, 33, 7, 8, player.properties[20].value, 1);
                    GameRenderer.resetClip(g);
                    g.setColor(11287608);
                    // Health width is value * healthBarWidth / max: 50 of 200 with width 100 gives
                    // 25 pixels. Five rows in three reds give the bar its shading.
                    g.fillRect(59, 9, player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 1);
                    g.setColor(15611454);
                    g.fillRect(59, 10, player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 1);
                    g.setColor(16711680);
                    g.fillRect(59, 11, player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 3);
                    g.setColor(15611454);
                    g.fillRect(59, 14, player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 1);
                    g.setColor(11287608);
                    g.fillRect(59, 15, player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 1);
                    GameRenderer.resetClip(g);
                    // Magic is scaled to a fixed 74 pixels, and the bar flashes between two
                    // colours only while it is full.
                    int mpWidth = player.properties[1].value * 74 / player.properties[1].max;
                    if (mpWidth > 0) {
                        if (player.properties[1].value >= player.properties[1].max) {
                            mpFlashIndex = mpFlashIndex > 0 ? 0 : mpFlashIndex + 1;
                            g.setColor(mpFlashColors[mpFlashIndex]);
                            g.fillRect(59, 20, mpWidth, 5);
                        } else {
                            g.setColor(6293241);
                            g.fillRect(59, 20, mpWidth, 5);
                        }
                    }
                    if (hpFlashIndex >= hpFlashColors.length - 1) {
                        hpFlashIndex = hpFlashColors.length - 1;
                    } else {
                        hpFlashIndex++;
                    }
                    g.setColor(hpFlashColors[hpFlashIndex]);
                    // Gradual healing: adds 2 points per frame until the full amount is restored
                    if (healProgress != -1) {
                        // Example: healBase 100 and healAmount 30. Health rises 102, 104 and so on
                        // while healProgress stays under 30; on the frame it reaches 30, health is
                        // set to 130, capped at the maximum.
                        if ((healProgress += 2) < healAmount) {
                            player.properties[0].value += 2;
                        } else {
                            player.properties[0].value = (short) (healBase + healAmount);
                            healProgress = -1;
                        }
                        if (player.properties[0].value >= player.properties[0].max) {
                            player.properties[0].value = player.properties[0].max;
                        }
                    }
                    // The missing part of the health bar, from the filled width to healthBarWidth,
                    // is drawn in the current hpFlashColors entry.
                    g.fillRect(player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max + 59, 10,
                            PlayerCharacter.healthBarWidth - player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 1);
                    g.fillRect(player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max + 59, 11,
                            PlayerCharacter.healthBarWidth - player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 5);
                    g.fillRect(player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max + 59, 16,
                            PlayerCharacter.healthBarWidth - player.properties[0].value * PlayerCharacter.healthBarWidth / player.properties[0].max, 1);
                    // Each skill icon is drawn from hudImages[4] if the player has that stat,
                    // otherwise a black square.
                    for (int i = 0; i < skillIconFrames.length; i++) {
                        if (PlayerCharacter.hasStat(i)) {
                            GameRenderer.drawClippedImage(g, skillIconFrames[i][0], skillIconFrames[i][1], 20, 20,
                                    skillIconX[i], 215, 0, hudImages[4]);
                        } else {
                            g.setColor(0);
                            g.setClip(skillIconX[i], 215, 20, 20);
                            g.fillRect(skillIconX[i], 215, 20, 20);
                        }
                    }
                    GameRenderer.resetClip(g);
                    g.drawImage(hudImages[3], 135, 240 - hudImages[3].getHeight() - 2, 20);
                    g.drawImage(hudImages[3], 163, 240 - hudImages[3].getHeight() - 2, 20);
                    g.drawImage(hudImages[3], 191, 240 - hudImages[3].getHeight() - 2, 20);
                    g.drawImage(hudImages[3], 289, 240 - hudImages[3].getHeight() - 2, 20);
                    drawOutlinedText(g, "\u83dc\u5355", 2, 240 - lineHeight - 3, 20, 16711680, 16777215);
                    // For skills that are not ready, hudImages[1] is drawn over the icon with a
                    // height of maxCharge - statValue - readyCount, covering part of it.
                    for (int i = 0; i < PlayerCharacter.readyFlags.length; i++) {
                        if (PlayerCharacter.readyFlags[i] != 2 && PlayerCharacter.hasStat(i)) {
                            GameRenderer.drawClippedImage(g, 0, 0, hudImages[1].getWidth(),
                                    PlayerCharacter.maxCharge - PlayerCharacter.statValue(i)
                                            - PlayerCharacter.readyCounts[i], skillIconX[i], 215, 0, hudImages[1]);
                        }
                    }
                    GameRenderer.resetClip(g);
                    g.drawImage(hudImages[6], 320 - hudImages[6].getWidth() - 3, 240 - hudImages[6].getHeight() - 2, 20);
                    if (isBossLevel()) {
                        GameRenderer.resetClip(g);
                        // The loop stops before the last actor, the player, and draws a 146-pixel
                        // vertical bar per living boss that fills from the bottom by value * 146 /
                        // max. In scene 23 only the first actor gets a bar.
                        for (int i = 0; i < actors.length - 1; i++) {
                            if (actors[i] instanceof Monster && actors[i].properties[0].value > 0) {
                                if (sceneId == 23 && i == 1) {
                                    break;
                                }
                                g.setColor(15461355);
                                g.drawRect(304, i * 30 + 64, 10, 148);
                                g.setColor(0);
                                g.fillRect(305, i * 30 + 64 + 1, 9, 147);
                                g.setColor(30968);
                                g.fillRect(305, i * 30 + 66 + 146 - actors[i].properties[0].value * 146 / actors[i].properties[0].max, 9,
                                        actors[i].properties[0].value * 146 / actors[i].properties[0].max);
                            }
                        }
                    }
                }
                effectStep = 0;
            } catch (Exception e) {
                error = e;
                break drawFailed;
            }
            effectFailed: {
                effectDone: {
                    try {
                        if (sceneId != 1 && sceneId != 2 && sceneId != 0) {
                            // In scene 3, and elsewhere in gameStates 4 and 5, fadeAlpha climbs in
                            // steps of 6 to 30. When fadingOut, it falls by 10 (30, 20, 10, 0),
                            // and on reaching 0 endFade returns to play.
                            if (sceneId == 3) {
                                effectStep = 1;
                                if (gameState == 4) {
                                    if (fadingOut) {
                                        effectStep = 2;
                                        if (fadeAlpha == 0) {
                                            effectStep = 3;
                                            endFade((byte) 0);
                                            break effectDone;
                                        }
                                        effectStep = 4;
                                        fadeAlpha -= 10;
                                    }
                                    if (fadeAlpha != 30 && !fadingOut) {
                                        effectStep = 5;
                                        fadeAlpha += 6;
                                    }
                                }
                            } else if (gameState == 4 || gameState == 5) {
                                effectStep = 6;
                                g.setColor(16777215);
                                g.setClip(0, 0, 320, 240);
                                if (fadingOut) {
                                    if (fadeAlpha == 0) {
                                        effectStep = 7;
                                        endFade((byte) 0);
                                        break effectDone;
                                    }
                                    effectStep = 8;
                                    fadeAlpha -= 10;
                                }
                                if (fadeAlpha != 30 && !fadingOut) {
                                    effectStep = 9;
                                    fadeAlpha += 6;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors in this stage are printed with the step reached and drawing goes
                        // on to the dialog; only an error while printing jumps to the general
                        // report.
                        try {
                            System.out.println(new StringBuffer("drawDemoEffect error =  ").append(e)
                                    .append("debug = ").append(effectStep).toString());
                        } catch (Exception e2) {
                            error = e2;
                            break effectFailed;
                        }
                    }
                }
                try {
                    if (dialogActive && dialogId != -1) {
                        String text = this.dialogText;
                        // Reveal the dialog text one character per frame
                        if (dialogComplete) {
                            // After a key press marks the page complete, the reveal jumps to
                            // revealLimit + 1 at once.
                            step = revealLimit + 1;
                        } else {
                            // Each page may reveal 16 more characters, starting at 32. Example:
                            // page 0 of a 50-character text stops at index 32, showing 33
                            // characters; a 20-character text is capped at index 19, so the full
                            // text shows.
                            int limit = dialogPage * 16 + 32;
                            if (limit >= text.length()) {
                                limit = text.length() - 1;
                            }
                            if (step <= limit) {
                                step++;
                            } else {
                                dialogComplete = true;
                            }
                            revealLimit = (short) limit;
                        }
                        drawDialog(g, 2, 188, text.substring(0, step), 2, 23);
                    }
                    debugStep = 24;
                } catch (Exception e) {
                    error = e;
                    break effectFailed;
                }
                try {
                    if (rewardCount != 0) {
                        g.setClip(0, 0, 320, 240);
                        byte[] blink = {12, 12, 14, 14, 14, 12, 12};
                        // During the first 7 frames of an unchanged count the icon follows the
                        // blink table, shown on entries 12 and hidden on 14; after that it stays
                        // on.
                        if (rewardTimer < blink.length) {
                            byte frame;
                            if (this.rewardBlink < blink.length) {
                                frame = this.rewardBlink;
                                this.rewardBlink = (byte) (frame + 1);
                            } else {
                                frame = 0;
                                this.rewardBlink = 0;
                            }
                            if (blink[frame] != 12) {
                                GameRenderer.drawNumber(g, hudImages[8], 220, 45, 16, 16, rewardCount, 17);
                            } else {
                                GameRenderer.drawNumber(g, hudImages[8], 220, 45, 16, 16, rewardCount, 17);
                                g.drawImage(hudImages[7], 243, 39, 20);
                            }
                        } else {
                            GameRenderer.drawNumber(g, hudImages[8], 220, 45, 16, 16, rewardCount, 17);
                            g.drawImage(hudImages[7], 243, 39, 20);
                        }
                        // The counter must stay the same for 15 frames. Then a pickup is launched
                        // near the counter (except in scene 31), event 32 is enqueued with the
                        // amount, and the counter clears; if all 5 reward slots are busy, the
                        // handout waits for a later frame.
                        if (lastRewardCount == rewardCount) {
                            rewardTimer++;
                            if (rewardTimer >= 15 && (this.rewardSlot = allocateReward()) != -1) {
                                if (sceneId != 31) {
                                    rewardPickups[this.rewardSlot].launch(cameraX + 190, cameraY + 50, 1, 2);
                                }
                                int slot = this.rewardSlot;
                                EventRunner.enqueue(32, 6, rewardCount);
                                rewardPickups[slot].setCommand(3);
                                rewardTimer = 0;
                                rewardCount = 0;
                            }
                        } else {
                            rewardTimer = 0;
                        }
                    }
                    lastRewardCount = rewardCount;
                    drawHint(g, 2);
                    GameRenderer.updateParticles(g);
                    return;
                } catch (Exception e) {
                    error = e;
                    break drawFailed;
                }
            }
            debugStep = 22;
        }
        System.out.println(new StringBuffer("drawGaming error").append(error).append(" debug =  ").append(debugStep)
                .toString());
    }

    /**
     * Pause list: two small circles at x 104 and 196 mark the cursor row, and four items are
     * centred 24 pixels apart from y 80, with the selected item white.
     */
    private void drawPauseMenu(Graphics g) {
        int i = 0;
        g.setClip(0, 0, 320, 240);
        g.setColor(3025715);
        for (int j = 0; j < 2; j++) {
            g.fillArc(j * 92 + 70 + 34, cursor * 28 + 127 - 44, 5, 5, 20, 360);
        }
        g.setColor(16777215);
        for (int j = 0; j < 2; j++) {
            g.drawArc(j * 92 + 70 + 34, cursor * 28 + 127 - 44, 6, 6, 20, 360);
        }
        g.setClip(0, 0, 320, 240);
        for (; i < 4; i++) {
            int color = i == cursor ? 16777215 : 8817045;
            drawOutlinedText(g, pauseMenuItems[i], getWidth() / 2, i * 24 + 80, 17, color, 5260129);
        }
    }

    /**
     * Skill panel. All slots are drawn first, and the selected one again with a ring whose size
     * and colour follow cursorFrame. The right side shows the glow, upgrade arrow, icon, remaining
     * points and the selected skill's level, then its texts while selecting, or a shade and a
     * prompt otherwise.
     */
    private void drawSkillPanel(Graphics g) {
        g.drawImage(skillImages[1], 81, 58, 20);
        drawSkillPart(g, 0, 0, 92, 71, 20);
        for (int i = 0; i < skillSlots.length; i++) {
            for (int j = 0; j < skillSlots[i].length; j++) {
                drawSkillPart(g, 4, 0, skillSlots[i][j][0] + 86, skillSlots[i][j][1] + 66, 20);
            }
        }
        if (skillSelecting) {
            drawSkillPart(g, 5, 0, skillSlots[optionRow][optionColumn][0] + 86, skillSlots[optionRow][optionColumn][1] + 66, 20);
            g.setColor(skillCursorColors[cursorFrame]);
            g.drawArc(cursorInset[cursorFrame] + 81 + skillSlots[optionRow][optionColumn][0],
                    cursorInset[cursorFrame] + 60 + skillSlots[optionRow][optionColumn][1], 19 - cursorInset[cursorFrame] * 2,
                    19 - cursorInset[cursorFrame] * 2, 0, 360);
            g.setColor(0);
            g.drawArc(cursorInset[cursorFrame] + 80 + skillSlots[optionRow][optionColumn][0],
                    cursorInset[cursorFrame] + 59 + skillSlots[optionRow][optionColumn][1], 21 - cursorInset[cursorFrame] * 2,
                    21 - cursorInset[cursorFrame] * 2, 0, 360);
            g.drawArc(cursorInset[cursorFrame] + 82 + skillSlots[optionRow][optionColumn][0],
                    cursorInset[cursorFrame] + 61 + skillSlots[optionRow][optionColumn][1], 17 - cursorInset[cursorFrame] * 2,
                    17 - cursorInset[cursorFrame] * 2, 0, 360);
            // cursorFrame runs 0 to 3 and wraps, stepping skillCursorColors and cursorInset
            // together.
            if (cursorFrame++ >= cursorInset.length - 1) {
                cursorFrame = 0;
            }
        }
        drawSkillPart(g, skillGlowFrame + 1, 0, 229, 86, 20);
        if (skillSelecting && skillGlowFrame++ >= 2) {
            skillGlowFrame = 0;
        }
        weaponScreen.drawButton(g, 4, 0, 82, 122, 20);
        weaponScreen.drawButton(g, 4, 0, 149, 122, 20);
        weaponScreen.drawButton(g, 4, 0, 178, 122, 20);
        g.setColor(6048888);
        g.fillRect(116, 125, 1, 90);
        weaponScreen.drawButton(g, weaponScreen.cycleOffsets[weaponScreen.cycleIndex] + 5, 0, weaponScreen.cycleOffsets[weaponScreen.cycleIndex] + 93,
                weaponScreen.cycleOffsets[weaponScreen.cycleIndex] + 198, 20);
        // The upgrade arrow animates only while the selected skill can be upgraded.
        if (skillSelecting && canUpgradeSkill() && weaponScreen.cycleIndex++ >= 3) {
            weaponScreen.cycleIndex = 0;
        }
        // The icon cell is index % 7 * 20 across and index % 2 * 20 down in hudImages[4]. If the
        // skill cannot be upgraded, a cover image is drawn on top.
        g.drawRegion(hudImages[4], skillSlots[optionRow][optionColumn][2] % 7 * 20, skillSlots[optionRow][optionColumn][2] % 2 * 20,
                20, 20, 0, 88, 169, 20);
        if (!canUpgradeSkill()) {
            g.drawImage(hudImages[1], 88, 169, 20);
        }
        drawSkillPart(g, 6, 0, 85, 138, 20);
        drawSkillPart(g, 6, 2, skillPanelParts[6][2] + 85, 138, 20);
        // Remaining points turn red at 0. digitCount and thickness are passed but not read by
        // drawDigits.
        if (noSkillPoints()) {
            g.setColor(16711680);
        } else {
            g.setColor(16773120);
        }
        drawDigits(g, 98, 143, PlayerCharacter.skillPoints, 3, 6, 3);
        g.setColor(16773120);
        drawDigits(g, 106, 186, PlayerCharacter.skillLevels[optionRow][optionColumn], 3, 5, 3);
        if (skillSelecting) {
            String[] texts = {skillDescriptions[optionRow][optionColumn][0],
                    new StringBuffer("\u9700\u6c42: \u7b49\u7ea7")
                            .append(PlayerCharacter.skillRequiredLevels[optionRow][optionColumn]).toString(),
                    skillDescriptions[optionRow][optionColumn][1]};
            g.setColor(16777215);
            g.drawString(texts[0], 119, 132, 20);
            if (!meetsSkillLevel()) {
                g.setColor(16711680);
            }
            g.drawString(texts[1], 119, 154, 20);
            g.setColor(16777215);
            g.setClip(119, 176, 127, 22);
            // The description scrolls left 2 pixels per frame after 11 frames, and once fully past
            // the left edge of its 127-pixel clip it restarts at x 127.
            g.drawString(texts[2], descScrollX + 119, 176, 20);
            if (descTick++ > 10 && skillSelecting) {
                descScrollX -= 2;
            }
            if (descScrollX < -font.stringWidth(texts[2])) {
                descScrollX = 127;
            }
        }
        GameRenderer.resetClip(g);
        if (!skillSelecting) {
            // 165 by 91 shade at (81, 125), drawn with its alpha applied.
            g.drawRGB(skillPanelShade, 0, 165, 81, 125, 165, 91, true);
            g.setColor(16777215);
            g.drawString("\u6309\"5\"\u952e\u5347\u7ea7\u6280\u80fd", 160, 215, 17);
        }
    }

    private void drawQuestPanel(Graphics g) {
        GameRenderer.resetClip(g);
        weaponScreen.drawButton(g, 0, 0, 148, 58, 20);
        weaponScreen.drawButton(g, 0, 0, 148, weaponScreen.buttonRects[0][3] + 96 - 38, 20);
        weaponScreen.drawButton(g, 0, 0, 148, weaponScreen.buttonRects[0][3] * 2 + 86 - 38, 20);
        g.setClip(69, 58, 78, 164);
        // The StringBuffers are rebuilt from questTexts each frame, so blanking only affects this
        // frame's copies.
        for (int i = 0; i < questTexts.length; i++) {
            questLines[i] = new StringBuffer[questTexts[i].length];
            for (int j = 0; j < questTexts[i].length; j++) {
                questLines[i][j] = new StringBuffer(questTexts[i][j]);
            }
        }
        // Quests that have not been reached yet are blanked out
        for (int i = 1; i < WeaponScreen.slotStates.length; i++) {
            // Quest i - 1 is blanked while slot state i is still 0; resetProgress leaves states 1
            // to 7 at 0, so quests appear as their slots open.
            if (WeaponScreen.slotStates[i] == 0) {
                for (int j = 0; j < questLines[i - 1].length; j++) {
                    questLines[i - 1][j].delete(0, questTexts[i - 1][j].length());
                    questLines[i - 1][j].insert(0, "");
                }
            }
        }
        for (int i = 0; i < questLines.length; i++) {
            if (cursor == i) {
                drawOutlinedText(g, questLines[i][0].toString(), questScrollX + 74, i * 21 + 68, 20, 16777215, 4997748);
            } else {
                drawOutlinedText(g, questLines[i][0].toString(), 74, i * 21 + 68, 20, 13619151, 1839684);
            }
        }
        // Details of a blanked quest are not shown. The selected title scrolls 2 pixels per frame
        // after 8 frames and restarts at x 78 once gone.
        if (!questLines[cursor][0].toString().equals("")) {
            if (questScrollTick++ > 7) {
                questScrollX -= 2;
            }
            if (questScrollX < -font.stringWidth(questTexts[cursor][0])) {
                questScrollX = 78;
            }
            g.setClip(153, 60, 82, 164);
            g.setColor(9532336);
            for (int i = 1; i < questLines[cursor].length; i++) {
                g.drawString(questLines[cursor][i].toString(), 155, (i - 1) * 20 + 68, 20);
            }
            return;
        }
    }

    /**
     * Status panel: a preview of the player's look beside six numbers. Level, attack and property
     * 4 are on the right at 23-pixel spacing; properties 0, 1 and 5 are below at 24-pixel spacing,
     * and the last is followed by the threshold for the current level.
     */
    private void drawStatusPanel(Graphics g) {
        g.setClip(0, 0, 320, 240);
        weaponScreen.drawButton(g, 17, 0, 128, 58, 20);
        weaponScreen.drawButton(g, 4, 0, 68, 119, 20);
        weaponScreen.drawButton(g, 16, 0, 124, 115, 20);
        // The preview is placed relative to the camera because Actor drawing works in world
        // coordinates.
        previewActor.visible = true;
        previewActor.posX = cameraX + 58 + 30;
        previewActor.posY = cameraY + 158 - 40;
        previewActor.frame = 0;
        previewActor.kind = playerCharacter.kind;
        previewActor.draw(g);
        g.setClip(0, 0, 320, 240);
        drawOutlinedText(g, "\u7b49\u7ea7", 137, 61, 20, 16777215, 4997748);
        drawOutlinedText(g, "\u653b\u51fb", 137, 83, 20, 16777215, 4997748);
        drawOutlinedText(g, "\u9632\u5fa1", 137, 105, 20, 16777215, 4997748);
        weaponScreen.drawButton(g, 13, 0, 180, 79, 20);
        weaponScreen.drawButton(g, 13, 0, 180, 101, 20);
        weaponScreen.drawButton(g, 13, 0, 180, 123, 20);
        g.setClip(0, 0, 320, 240);
        drawOutlinedText(g, "\u751f\u547d", 75, 138, 20, 16777215, 4997748);
        drawOutlinedText(g, "\u9b54\u6cd5", 75, 160, 20, 16777215, 4997748);
        drawOutlinedText(g, "\u7ecf\u9a8c", 75, 182, 20, 16777215, 4997748);
        weaponScreen.drawButton(g, 14, 0, 125, 158, 20);
        weaponScreen.drawButton(g, 14, 0, 125, 180, 20);
        weaponScreen.drawButton(g, 14, 0, 125, 202, 20);
        g.setColor(15654726);
        int[] values = {player.properties[7].value, playerCharacter.getAttackPower(0), player.properties[4].value, player.properties[0].value,
                player.properties[1].value, player.properties[5].value};
        for (int i = 0; i < 6; i++) {
            if (i < 3) {
                drawOutlinedText(g, new StringBuffer().append(values[i]).toString(), 182, i * 23 + 102 - 40, 20, 16777215,
                        4997748);
            } else if (i == 5) {
                drawOutlinedText(g, new StringBuffer().append(values[i]).append("/")
                        .append(PlayerCharacter.levelThresholds[player.properties[7].value]).toString(), 142, i * 24 + 65, 20,
                        16777215, 4997748);
            } else {
                drawOutlinedText(g, new StringBuffer().append(values[i]).toString(), 142, i * 24 + 65, 20, 16777215,
                        4997748);
            }
        }
    }

    private void drawPetPanel(Graphics g) {
        g.setClip(0, 0, 320, 240);
        int petFrame;
        // Pet kinds 12, 13 and 14 use animation frames 7, 8 and 9; any other kind uses 8.
        switch (playerCharacter.overlay.kind) {
            case 12:
                petFrame = 7;
                break;
            case 13:
                petFrame = 8;
                break;
            case 14:
                petFrame = 9;
                break;
            default:
                petFrame = 8;
                break;
        }
        weaponScreen.drawButton(g, 17, 0, 128, 58, 20);
        weaponScreen.drawButton(g, 4, 0, 68, 119, 20);
        weaponScreen.drawButton(g, 16, 0, 124, 115, 20);
        // The two animated arrows show only when pet 1 is unlocked.
        if (WeaponScreen.petUnlocked[1] == 1) {
            weaponScreen.drawButton(g, 11, 0, 95, GameRenderer.nextWaveFrame(13, 11) + 113, 20);
            weaponScreen.drawButton(g, 10, 0, 95, GameRenderer.nextWaveFrame(14, 12) + 66, 20);
        }
        GameRenderer.nextAnimFrame(petFrame + 10, petFrame);
        GameRenderer.drawAnimFrame(g, 96, 105, petFrame, petFrame);
        GameRenderer.resetClip(g);
        drawOutlinedText(g, "\u7b49\u7ea7", 138, 61, 20, 16777215, 4997748);
        drawOutlinedText(g, "\u98df\u7269", 138, 91, 20, 16777215, 4997748);
        weaponScreen.drawButton(g, 13, 0, 181, 79, 20);
        weaponScreen.drawButton(g, 13, 0, 181, 109, 20);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append(PlayerCharacter.petLevels[playerCharacter.overlay.kind - 12]).toString(), 188, 61, 20);
        g.drawString(new StringBuffer().append(player.petFood).toString(), 188, 91, 20);
        g.setClip(0, 0, 320, 240);
        drawOutlinedText(g, "\u5582\u517b", 70, 128, 20, 16777215, 4997748);
        // cycleIndex is advanced in the call and wraps after 3, animating the feed button.
        weaponScreen.drawButton(g, weaponScreen.cycleOffsets[weaponScreen.cycleIndex] + 5, 0, weaponScreen.cycleOffsets[weaponScreen.cycleIndex] + 110,
                weaponScreen.cycleOffsets[weaponScreen.cycleIndex++] + 138, 20);
        if (weaponScreen.cycleIndex > 3) {
            weaponScreen.cycleIndex = 0;
        }
        weaponScreen.drawButton(g, 1, 0, 124, 138, 20);
        weaponScreen.drawButton(g, 1, 2, weaponScreen.buttonRects[1][2] + 124 - weaponScreen.buttonRects[3][2], 138, 20);
        for (int i = 0; i < 3; i++) {
            weaponScreen.drawButton(g, 3, 0, weaponScreen.buttonRects[2][2] * i + 125, 139, 20);
        }
        g.setClip(125, 139, 96, 8);
        g.setColor(0);
        // The feed bar is 96 pixels wide; the part right of WeaponScreen.petBarWidth is blacked
        // out, and a marker is drawn at its end.
        g.fillRect(WeaponScreen.petBarWidth + 125, 139, 96 - WeaponScreen.petBarWidth, 8);
        weaponScreen.drawButton(g, 12, 0, WeaponScreen.petBarWidth + 121, 134, 20);
        drawOutlinedText(g, "\u56de\u8840", 75, 155, 20, 16777215, 4997748);
        drawOutlinedText(g, "\u56de\u9b54", 149, 155, 20, 16777215, 4997748);
        weaponScreen.drawButton(g, 13, 0, 118, 175, 20);
        weaponScreen.drawButton(g, 13, 0, 118, 175, 20);
        weaponScreen.drawButton(g, 13, 0, 192, 175, 20);
        g.setColor(16777215);
        // Both recovery values are the selected pet's level times the overlay's attack damage
        // entries 0 and 1.
        g.drawString(new StringBuffer().append(PlayerCharacter.petLevels[WeaponScreen.selectedPet] * playerCharacter.overlay.attackDamage[0])
                .toString(), 125, 155, 20);
        g.drawString(new StringBuffer().append(PlayerCharacter.petLevels[WeaponScreen.selectedPet] * playerCharacter.overlay.attackDamage[1])
                .toString(), 199, 155, 20);
        g.setClip(71, 190, 163, 22);
        drawOutlinedText(g, petSkillNames[playerCharacter.overlay.kind - 12], skillNameX + 48 + 30, 190, 20, 16777215, 4997748);
        if (skillNameTick++ > 10) {
            skillNameX -= 2;
        }
        if (skillNameX < -font.stringWidth(petSkillNames[playerCharacter.overlay.kind - 12])) {
            skillNameX = 163;
        }
    }

    /**
     * Loading screen. The bar width is tick, which starts at 9. It grows 2 per frame to 264, then
     * only 2 every 10 frames while loading continues; once loadFinished is set it grows 10 per
     * frame. The frame after it reaches 294 sets loadState to 10.
     */
    private void drawLoading(Graphics g) {
        GameRenderer.resetClip(g);
        g.setColor(4540040);
        g.fillRect(0, 0, 320, 240);
        GameRenderer.resetClip(g);
        g.setClip(tick + 10, 170, 214 - tick, 57);
        g.setColor(16777215);
        // The bar slows down near the end until loading has finished
        if (tick >= 294) {
            tick = 294;
            loadState = 10;
        } else if (!loadFinished) {
            if (tick >= 264) {
                if (loadingTick++ % 10 == 0) {
                    tick += 2;
                }
            } else {
                // Example: from 9 the bar reaches 265 after 128 frames of 2 pixels, about 6.4
                // seconds at the 50 ms frame.
                tick += 2;
            }
        } else {
            tick += 10;
            if (tick >= 294) {
                tick = 294;
            }
        }
        GameRenderer.resetClip(g);
        String[] tipLines = splitLines(ResourceLoader.loadingTips[tipIndex]);
        g.setColor(16777215);
        // Loads that end on the map (target 18) always show this fixed two-line tip instead of a
        // random one.
        if (targetState == 18) {
            String[] mapTip = splitLines("\u53ef\u4ee5\u901a\u8fc7\u5927\u5730\u56fe\u8fd4\u56de\u4e3b\u57ce\u6765&\u5347\u7ea7\u6b66\u5668&");
            for (int i = 0; i < mapTip.length; i++) {
                g.drawString(mapTip[i], getWidth() / 2, i * 23 + 70 - 50, 17);
            }
        } else {
            for (int i = 0; i < tipLines.length; i++) {
                g.drawString(tipLines[i], getWidth() / 2, i * 23 + 70 - 50, 17);
            }
        }
        previewActor.posX = 140;
        previewActor.posY = 140;
        previewActor.frame = 0;
        // The camera is zeroed so the preview actor, placed at world (140, 140), appears at that
        // screen spot.
        cameraX = 0;
        cameraY = 0;
        previewActor.kind = 18;
        previewActor.facing = 1;
        previewActor.nextFrameWrapped();
        previewActor.draw(g);
        GameRenderer.resetClip(g);
        // The text colour changes every 25 pixels of progress, cycling through three colours.
        int colorIndex = tick / 25 % 3;
        drawGlowText(g, "\u52a0\u8f7d\u4e2d...", 160, 170, 17, (new int[]{16776960, 65535, 16711680})[colorIndex], 16777215);
        g.setColor(12298905);
        g.drawRect(13, 194, 295, 7);
        g.setColor(13382400);
        // At 294 the fill exactly covers the inside of the 295-pixel outline.
        g.fillRect(14, 195, tick, 6);
    }

    public void drawBackground(Graphics g) {
        GameRenderer.resetClip(g);
        g.setColor(12105928);
        g.fillRect(0, 0, 320, 240);
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i++) {
                if (layerImages[i] != null) {
                    // Each layer is tiled from -(scroll % width) until past 320. Example: width
                    // 200 and scroll 250 give copies at -50 and 150.
                    layerX[i] = (short) -(layerScroll[i] % layerWidths[i]);
                    while (layerX[i] < 320) {
                        if (layerMode[i] == -1) {
                            g.drawImage(layerImages[i], 0, layerY[i], 20);
                            // For stageTable value 4, a mirrored copy (MIDP transform 2) is also
                            // drawn just right of the image.
                            if (ResourceLoader.stageTable[sceneId][i + 1] == 4) {
                                g.drawRegion(layerImages[i], 0, 0, layerImages[i].getWidth(), layerImages[i].getHeight(), 2,
                                        layerImages[i].getWidth(), layerY[i], 20);
                            }
                        } else if (ResourceLoader.stageTable[sceneId].length > 1) {
                            switch (ResourceLoader.stageTable[sceneId][i + 1]) {
                                case 13:
                                    // Every other tile is mirrored
                                    if ((layerScroll[i] + layerX[i]) / layerWidths[i] % 2 != 0) {
                                        GameRenderer.drawClippedImage(g, 0, 0, layerImages[i].getWidth(),
                                                layerImages[i].getHeight(), layerX[i], layerY[i], 1, layerImages[i]);
                                        break;
                                    }
                                    g.drawImage(layerImages[i], layerX[i], layerY[i], 20);
                                    break;
                                default:
                                    g.drawImage(layerImages[i], layerX[i], layerY[i], 20);
                                    break;
                            }
                        }
                        layerX[i] += layerWidths[i];
                    }
                }
            }
            return;
        }
    }

    /**
     * Traps take a class from column 3 of their definition: 9 PressDoor, 10 Trigger, 12 and 16
     * OrganPlatform, 13 OrganSwitch. Switches are built with PathMover(i, 0) and gates with
     * PathMover(i, 100).
     */
    private void initTraps() {
        int i = 0;
        if (ResourceLoader.trapDefinitions != null) {
            traps = new Mob[ResourceLoader.trapDefinitions.length];
            for (int j = 0; j < ResourceLoader.trapDefinitions.length; j++) {
                switch (ResourceLoader.trapDefinitions[j][3]) {
                    case 9:
                        traps[j] = new PressDoor();
                        break;
                    case 10:
                        traps[j] = new Trigger();
                        break;
                    case 12:
                    case 16:
                        traps[j] = new OrganPlatform();
                        break;
                    case 13:
                        traps[j] = new OrganSwitch();
                        break;
                    default:
                        break;
                }
                traps[j].loadDefinition(j);
            }
        } else {
            traps = null;
        }
        if (ResourceLoader.switchDefinitions != null) {
            switches = new PathMover[ResourceLoader.switchDefinitions.length];
            for (int j = 0; j < switches.length; j++) {
                switches[j] = new PathMover(j, 0);
            }
        } else {
            switches = null;
        }
        if (ResourceLoader.gateDefinitions != null) {
            gates = new PathMover[ResourceLoader.gateDefinitions.length];
            for (; i < gates.length; i++) {
                gates[i] = new PathMover(i, 100);
            }
            return;
        }
        gates = null;
    }

    /**
     * Draws only tiles under the view. Example: cameraX 40 starts at column 2 and ends before
     * column (360 / 16) + 1 = 23, capped at mapColumns; the extra column covers a partly visible
     * tile.
     */
    private void drawTileMap(Graphics g) {
        int startColumn;
        if (cameraX / 16 < 0) {
            startColumn = 0;
        } else {
            startColumn = cameraX / 16;
        }
        int row;
        if (cameraY / 16 < 0) {
            row = 0;
        } else {
            row = cameraY / 16;
        }
        int endColumn;
        if ((cameraX + 320) / 16 + 1 > this.mapColumns) {
            endColumn = this.mapColumns;
        } else {
            endColumn = (cameraX + 320) / 16 + 1;
        }
        int endRow;
        if ((cameraY + 240) / 16 + 1 > this.mapRows) {
            endRow = this.mapRows;
        } else {
            endRow = (cameraY + 240) / 16 + 1;
        }
        if (startColumn >= 0 && endColumn <= this.mapColumns && row >= 0 && endRow <= this.mapRows) {
            for (; row < endRow; row++) {
                int screenY = row * 16 - cameraY;
                for (int column = startColumn; column < endColumn; column++) {
                    int screenX = column * 16 - cameraX;
                    int cell = tileMap[this.mapColumns * row + column];
                    int tile;
                    // A positive cell n reads the tile number at tileAttributes[2(n - 1)]; a
                    // negative cell reads the same entry for |n| and negates it, which makes
                    // drawTile mirror it.
                    if (cell >= 0) {
                        cell--;
                        tile = tileAttributes[cell << 1];
                    } else {
                        tile = -tileAttributes[Math.abs(cell) - 1 << 1];
                    }
                    // Tile numbers below tileFrames.length are drawn directly.
                    if ((tile != 0) & (Math.abs(tile) < tileFrames.length)) {
                        drawTile(g, tile, screenX, screenY);
                    } else if (tile <= -tileFrames.length) {
                        // Composite tile: two layered tiles
                        int composite = 127 - Math.abs(tile);
                        drawTile(g, compositeTiles[composite][0], screenX, screenY);
                        drawTile(g, compositeTiles[composite][1], screenX, screenY);
                    }
                }
            }
        }
    }

    /**
     * Resets per-level state (camera modes, shakes, limits, fades, rewards, effects, particles,
     * layer scroll), positions the camera on its target, and applies level-specific setup. It runs
     * after actors exist, because it reads the player and cameraTarget.
     */
    private void setupLevel(int level) {
        cameraEasing = false;
        cameraLocked = level == 3;
        scrollCanKill = false;
        showExitHint = false;
        PlayerCharacter.scriptArgs = null;
        foodMessageRise = 0;
        foodMessageBlink = 0;
        shakeX = -1;
        shakeY = -1;
        cameraMinX = -1;
        cameraMaxX = -1;
        waveSpawnCount = 0;
        battleZone = 0;
        fadeAlpha = 0;
        events.progress = 0;
        flashFrame = 0;
        WeaponScreen.levelUpTipDelay = 0;
        WeaponScreen.newPetTipDelay = 0;
        rewardCount = 0;
        lastRewardCount = 0;
        rewardBlink = 0;
        GameRenderer.fadeAlpha = 0;
        cameraShift = 0;
        events.waitTicks = 0;
        player.platform = null;
        // A battle zone in state 2 (cleared) stays cleared across levels. Any other state is
        // reset to -1.
        if (GameRenderer.battleZoneStates[battleZone] != 2) {
            GameRenderer.battleZoneStates[battleZone] = -1;
        }
        if (layerScroll != null) {
            for (int i = 0; i < layerScroll.length; i++) {
                layerScroll[i] = 0;
            }
        }
        for (int i = 0; i < screenEffects.length; i++) {
            screenEffects[i] = 0;
        }
        GameRenderer.initParticles();
        switch (level) {
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            default:
                cameraTarget = player;
                break;
        }
        // The camera starts with the full lead of 160, so the target appears centred. Example:
        // player x 352 with facing 1 gives cameraX 192.
        cameraLead = 160;
        if (cameraTarget.facing == 1) {
            cameraX = cameraTarget.posX + cameraLead - 320;
        } else {
            cameraX = cameraTarget.posX - cameraLead;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 320 > mapColumns * 16) {
            cameraX = mapColumns * 16 - 320;
        }
        cameraY = cameraTarget.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapRows * 16 - 240) {
            cameraY = mapRows * 16 - 240;
        }
        // Each level starts with effect slot 3 set and GameRenderer.fadeAlpha at its full 255.
        screenEffects[3] = 1;
        GameRenderer.fadeAlpha = 255;
        switch (level) {
            case 0:
                player.properties[0].value = player.properties[0].max;
                sceneScript = GameRenderer.levelScripts[level];
                // Level 0 restores full health and, until its first script has played, places the
                // player at (352, 133) with facing 1.
                if (GameRenderer.playedScripts[0] == 0) {
                    setPlayerPosition(352, 133);
                    player.facing = 1;
                }
                break;
            case 1:
                {
                    sceneScript = GameRenderer.levelScripts[level];
                    WeaponScreen.tutorialVisited = true;
                    byte[][] levels = new byte[3][];
                    byte[] row0 = new byte[2];
                    row0[0] = 1;
                    levels[0] = row0;
                    levels[1] = new byte[]{1, 1};
                    byte[] row2 = new byte[4];
                    row2[2] = 1;
                    row2[3] = 1;
                    levels[2] = row2;
                    PlayerCharacter.skillLevels = levels;
                    break;
                }
            case 2:
                sceneScript = GameRenderer.levelScripts[level];
                break;
            case 3:
                {
                    sceneScript = GameRenderer.levelScripts[level];
                    cameraX = player.posX + 160 - 320;
                    playerCharacter.setProValue(0, playerCharacter.properties[0].max);
                    break;
                }
            case 4:
                sceneScript = GameRenderer.levelScripts[level];
                // Level 4 hides actor 0 until its script has played. After that, actor 0 shows,
                // NPC 0 hides, the camera stops at x 240, and the player starts at (32, 512).
                if (GameRenderer.playedScripts[sceneScript] == 0) {
                    actors[0].visible = false;
                    break;
                }
                actors[0].visible = true;
                npcs[0].visible = false;
                cameraMaxX = 240;
                setPlayerPosition(32, 512);
                playerCharacter.setTarget(32, 512);
                break;
            case 5:
            case 6:
            case 7:
            case 24:
            case 30:
                sceneScript = GameRenderer.levelScripts[level];
                if (GameRenderer.playedScripts[sceneScript] == 1) {
                    npcs[0].visible = false;
                }
                break;
            case 23:
                sceneScript = GameRenderer.levelScripts[level];
                if (GameRenderer.playedScripts[sceneScript] == 1) {
                    actors[1].visible = false;
                }
                break;
            // Level 31 fixes the camera at (0, 32), locks it, and falls through to read its script
            // like the default case.
            case 31:
                cameraX = 0;
                savedCameraX = 0;
                cameraY = 32;
                savedCameraY = 32;
                cameraLocked = true;
            default:
                sceneScript = GameRenderer.levelScripts[level];
                break;
        }
        ResourceLoader.clearCache();
    }

    /**
     * Applies a trigger action to one object. 0 toggles a trap, 1 unfreezes a frozen switch, 2
     * flips a gate's direction between 0 and 1, 3 fires a trap, 5 and 7 set trap speeds, and 10
     * steps a switch state. Target -1 does nothing.
     */
    public final void runTriggerAction(int action, int target) {
        if (target != -1) {
            switch (action) {
                case 0:
                    traps[target].setActive(!traps[target].isActive());
                    break;
                case 1:
                    if (switches[target].frozen) {
                        switches[target].frozen = !switches[target].frozen;
                    }
                    break;
                case 2:
                    {
                        PathMover gate = gates[target];
                        gate.direction = (byte) (gate.direction != 0 ? 0 : 1);
                        break;
                    }
                case 3:
                    traps[target].trigger(true);
                    break;
                case 5:
                    traps[target].setSpeed(5);
                    break;
                case 7:
                    traps[target].setSpeed(1);
                    break;
                case 10:
                    // Steps the state up to pathPoints[1] and then back to pathPoints[0]; with {0,
                    // 3} it runs 0, 1, 2, 3, 0.
                    if (switches[target].state >= switches[target].pathPoints[1]) {
                        switches[target].state = switches[target].pathPoints[0];
                        break;
                    }
                    switches[target].state++;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void hideNotify() {
        // MIDP calls this when the canvas leaves the screen, so the game pauses and shows the
        // continue prompt.
        pause();
    }

    public final void setAppState(byte state, byte target) {
        // Counters are kept for the pause state 16, so resuming continues the screen where it left
        // off.
        if (state != 16) {
            arrowTick = 0;
            step = 0;
            tick = 0;
        }
        switch (state) {
            case 0:
                initEffects();
                break;
            case 2:
                resources.loadSceneImages(2, true);
                break;
            case 3:
                // The row is restored from savedCursor after the title images load, so returning
                // from settings, help or about keeps the title selection.
                cursor = 0;
                confirmOverwrite = false;
                resources.loadSceneImages(3, true);
                cursor = savedCursor;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                savedCursor = cursor;
                tabIndex = 0;
                cursor = 0;
                creditsY = 240;
                break;
            case 8:
                // The loop ends at its next check, and run then exits through Twin.instance.exit.
                quitRequested = true;
                break;
            case 15:
                // The loading bar starts at 9 pixels, the preview actor starts motion 51, and a
                // random tip is chosen.
                tick = 9;
                loadingTick = 0;
                previewActor.resetMotion((byte) 51);
                tipIndex = (byte) GameRenderer.randomBelow(ResourceLoader.loadingTips.length);
                resources.loadSceneImages(15, true);
                break;
            case 18:
                this.targetState = target;
                break;
            default:
                break;
        }
        this.appState = state;
    }

    /**
     * Setting both the current and the next position leaves no pending move toward the old spot.
     */
    public final void setPlayerPosition(int x, int y) {
        this.player.nextX = x;
        this.player.posX = x;
        this.player.nextY = y;
        this.player.posY = y;
    }

    /**
     * Type -1 means no drop. If all 20 drop slots are in use, the drop is skipped.
     */
    public final void spawnDrop(int x, int y, byte type) {
        if (type != -1) {
            HomingShot drop = (HomingShot) findInactive(drops);
            if (drop != null) {
                drop.launch(x, y, type, 1);
            }
        }
    }

    // Up/down clamp the cursor; left/right wrap the tab index
    public final void moveCursor(int unused, int max, int key) {
        // Example: with max 4, tabIndex 0 and key 4 wraps to 4, and key 8 from 4 wraps to 0; the
        // cursor instead stops at 0 and max.
        switch (key) {
            case 1:
                cursor = cursor > 0 ? cursor - 1 : 0;
                break;
            case 2:
                cursor = cursor < max ? cursor + 1 : max;
                break;
            case 4:
                tabIndex = tabIndex > 0 ? tabIndex - 1 : max;
                break;
            case 8:
                tabIndex = tabIndex < max ? tabIndex + 1 : 0;
                break;
            default:
                break;
        }
    }

    /**
     * Damages the player only while the player can be interacted with and its bounds overlap area.
     */
    public final void hurtPlayerIn(int[] area, int damage) {
        if (player.isInteractable() && GameObject.intersects(player.getBounds(true), area)) {
            playerCharacter.applyDamage(damage);
        }
    }

    /**
     * Hits every overlapping alive actor monster that is idle, not just the first, and then pool
     * monsters too when the level has track waves. Any hit sets player.active.
     */
    public final boolean hitMonsters(int[] area) {
        int i = 0;
        boolean hit;
        if (actors != null) {
            hit = false;
            for (int j = 0; j < actors.length; j++) {
                if (actors[j] != null && GameObject.intersects(actors[j].getBounds(true), area)
                        && actors[j] instanceof Monster && actors[j].alive && ((Monster) actors[j]).isIdle()) {
                    player.active = true;
                    ((Monster) actors[j]).playerAttack();
                    hit = true;
                }
            }
        } else {
            hit = false;
        }
        if (ResourceLoader.trackWaves != null && monsterPool != null) {
            for (; i < monsterPool.length; i++) {
                if (monsterPool[i] != null && monsterPool[i].alive
                        && GameObject.intersects(monsterPool[i].getBounds(true), area) && monsterPool[i].isIdle()) {
                    player.active = true;
                    monsterPool[i].playerAttack();
                    hit = true;
                }
            }
            return hit;
        }
        return hit;
    }

    public final void resetAutoScroll() {
        // Only scene 3: the scroll restarts at x 0 with speed 2 and its tick counter cleared, the
        // player's horizontal speed matches the scroll, and the scroll can no longer pass the
        // player.
        if (sceneId == 3) {
            cameraX = 0;
            scrollSpeed = 2;
            scrollTick = 0;
            playerCharacter.speedX = scrollSpeed;
            scrollCanKill = false;
        }
    }

    /**
     * Returns the first alive effect of the given kind overlapping area, or null.
     */
    public final EffectSprite findEffect(int[] area, int type) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].alive && effects[i].kind == type
                    && GameObject.intersects(area, effects[i].getBounds())) {
                return effects[i];
            }
        }
        return null;
    }

    public final void loadScene(byte target, byte arg) {
        // Enters the loading screen (resetting its counters), asks the loader to start, and
        // records the target; the loop builds a level only for target 0.
        setAppState((byte) 15, (byte) 15);
        ResourceLoader.startLoad(target);
        this.targetState = target;
    }

    /**
     * Menu frame for the in-game menu; in gameState 7 its separator line sits 9 pixels higher, at
     * y 57.
     */
    public final void drawMenuFrame(Graphics g) {
        int offset = 0;
        g.setClip(0, 0, 320, 240);
        g.setColor(4601189);
        g.drawRect(68, 4, 184, 232);
        g.setColor(5527126);
        g.fillRect(69, 5, 183, 231);
        g.setColor(4601189);
        g.drawRect(69, 5, 182, 230);
        g.setColor(16777215);
        if (gameState == 7) {
            offset = 9;
        }
        g.drawLine(70, 66 - offset, 251, 66 - offset);
    }

    /**
     * Each exit row is {x, y, width, height, target level, spawn point}. The first exit the area
     * touches decides the outcome: level 0 needs tutorial step 1 done and key 16 to open the map,
     * level 3 and boss levels go to the map, and others set the next level.
     */
    public final void checkExits(int[] area) {
        if ((gameState == 0 || gameState == 4) && ResourceLoader.sceneExits != null) {
            for (int i = 0; i < ResourceLoader.sceneExits.length; i++) {
                int[] exitRect = new int[4];
                for (int j = 0; j < 4; j++) {
                    exitRect[j] = ResourceLoader.sceneExits[i][j];
                }
                if (GameObject.intersects(area, exitRect)) {
                    if (sceneId == 0) {
                        if (tutorialSteps[1] == 2) {
                            showExitHint = true;
                            if (pressedKey == 16) {
                                setGameState((byte) 18);
                                tutorialSteps[2] = 2;
                                return;
                            }
                        }
                        return;
                    }
                    if (sceneId == 3) {
                        // Example: with all marks -1 and index 0, the index moves to 1 and mark 1
                        // becomes 0; mark 2 is then set as well, and slot 2 opens if it was
                        // closed.
                        if (questMarks[questMarkIndex] == -1) {
                            questMarkIndex++;
                            questMarks[questMarkIndex] = 0;
                        }
                        questMarks[2] = 0;
                        WeaponScreen.slotStates[1] = 2;
                        if (WeaponScreen.slotStates[2] == 0) {
                            WeaponScreen.slotStates[2] = 1;
                        }
                        setGameState((byte) 18);
                        return;
                    }
                    if (isBossLevel()) {
                        setGameState((byte) 18);
                        return;
                    }
                    // Leaving level 1 clears property 0 (through setProValue), property 20 and
                    // property 5, and gives a small fixed set of skill levels.
                    if (sceneId == 1) {
                        player.setProValue(0, 0);
                        player.properties[20].value = 0;
                        player.properties[5].value = 0;
                        byte[][] levels = new byte[3][];
                        byte[] row0 = new byte[2];
                        row0[0] = 1;
                        levels[0] = row0;
                        byte[] row1 = new byte[2];
                        row1[0] = 1;
                        levels[1] = row1;
                        levels[2] = new byte[4];
                        PlayerCharacter.skillLevels = levels;
                    }
                    // startPendingLevel sees pendingLevel on the next play update and starts
                    // loading this level.
                    sceneId = pendingLevel = (byte) ResourceLoader.sceneExits[i][4];
                    spawnPoint = (byte) ResourceLoader.sceneExits[i][5];
                    player.platform = null;
                    return;
                }
                // Exits that are not touched clear the hint, so it disappears once the player
                // walks away.
                showExitHint = false;
            }
            return;
        }
    }

    public final int[] getViewRect() {
        // A new array each call, safe for the caller to keep.
        return new int[]{cameraX, cameraY, 320, 240};
    }

    public final int[] getWideViewRect() {
        // View widened by 100 pixels on each side: 320 + 200 = 520 by 240 + 200 = 440.
        return new int[]{cameraX - 100, cameraY - 100, 520, 440};
    }

    /**
     * Follows the target vertically and applies one vertical shake step. Returns true only once
     * the shake is over (shakeY below 0).
     */
    public final boolean updateVerticalShake() {
        boolean done = false;
        cameraY = cameraTarget.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapRows * 16 - 240) {
            cameraY = mapRows * 16 - 240;
        }
        if (shakeY >= 0) {
            cameraY -= GameRenderer.shakeOffsetsY[shakeYRow][shakeY];
            player.nextY -= GameRenderer.shakeOffsetsY[shakeYRow][shakeY];
            shakeY--;
        } else {
            done = true;
        }
        return done;
    }

    /**
     * Handles contact between the area and alive traps. Subtype 9 carries the player as a platform
     * and resolves the collision, subtype 12 hurts or ends the level, and other subtypes hurt the
     * player while hitState is 0. Leaving the player's platform clears it.
     */
    public final void checkTrapContact(int[] area) {
        if (traps != null) {
            for (int i = 0; i < traps.length; i++) {
                if (traps[i].alive) {
                    if (GameObject.intersects(traps[i].getHitBox(), area)) {
                        switch (traps[i].getSubtype()) {
                            case 8:
                                {
                                    traps[i].getHitBox();
                                    this.player.getBounds(true);
                                    break;
                                }
                            case 9:
                                {
                                    // The first platform touched is kept even while touching
                                    // another.
                                    if (this.player.platform == null) {
                                        this.player.platform = traps[i];
                                    }
                                    this.player.resolveCollision(traps[i].posX, traps[i].posY, traps[i].width, traps[i].getType());
                                    break;
                                }
                            case 12:
                                // Kind 12 never hurts. Kind 14 ends the level on contact, and in
                                // level 23 also sets quest mark 6 and opens slot 6.
                                if (playerCharacter.hitState == 0 && traps[i].getKind() != 12
                                        && traps[i].getKind() != 14) {
                                    playerCharacter.applyDamage(traps[i].power);
                                    break;
                                }
                                if (traps[i].getKind() == 14) {
                                    if (sceneId == 23) {
                                        questMarks[6] = 0;
                                        WeaponScreen.slotStates[6] = 1;
                                    }
                                    setGameState((byte) 18);
                                }
                                break;
                            default:
                                if (this.player.hitState == 0) {
                                    playerCharacter.applyDamage(traps[i].power);
                                }
                                break;
                        }
                    } else if (this.player.platform != null && this.player.platform == traps[i]) {
                        this.player.platform = null;
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns true at the first alive monster overlapping area, checking actors before the wave
     * pool; the pool is checked only when the level has track waves. In mode 2 the first such hit
     * also stuns with takeHit(5, 4), once until canStun is set again.
     */
    public final boolean hitTest(int[] area, int mode) {
        boolean hit = false;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && GameObject.intersects(actors[i].getBounds(true), area) && actors[i].alive
                        && actors[i] instanceof Monster) {
                    switch (mode) {
                        case 2:
                            if (canStun) {
                                ((Monster) actors[i]).takeHit(5, 4);
                                canStun = false;
                            }
                            return true;
                        case 3:
                            return true;
                        default:
                            return true;
                    }
                }
            }
        }
        if (ResourceLoader.trackWaves != null && monsterPool != null) {
            for (int i = 0; i < monsterPool.length; i++) {
                if (monsterPool[i] != null && monsterPool[i].alive
                        && GameObject.intersects(monsterPool[i].getBounds(true), area)) {
                    switch (mode) {
                        case 2:
                            if (canStun) {
                                monsterPool[i].takeHit(5, 4);
                                canStun = false;
                            }
                            return true;
                        case 3:
                            return true;
                        default:
                            return true;
                    }
                }
            }
            return hit;
        }
        return hit;
    }

    public final void flipCameraLead() {
        // Mirrors the lead across the view: 40 becomes 280. updateCamera then grows it back toward
        // 160.
        cameraLead = (short) (320 - cameraLead);
    }

    public final void clearParticles() {
        for (int i = 0; i < particles.length; i++) {
            particles[i].alive = false;
        }
    }

    /**
     * Returns a tile's collision value. Rows above the map count as 1000 except in scene 3, and
     * other cells outside the map count as 0. Example: cell -5 reads tileAttributes[(5 - 1) * 2 +
     * 1] = tileAttributes[9].
     */
    public final int tileAt(int column, int row) {
        int value;
        if (sceneId != 3 && row < 0) {
            value = 1000;
        } else if (column >= 0 && column < mapColumns && row >= 0 && row < mapRows) {
            short cell = tileMap[mapColumns * row + column];
            value = tileAttributes[(Math.abs(cell) - 1) * 2 + 1];
        } else {
            value = 0;
        }
        return value;
    }

    public final void setGameState(byte state) {
        // Every game state change restarts the shared counters before the per-state setup below.
        step = 0;
        tick = 0;
        switch (state) {
            case 0:
                shakeX = -1;
                shakeY = -1;
                break;
            case 1:
                creditsY = 245;
                creditsSpeed = 1;
                break;
            case 2:
                {
                    cursor = 0;
                    ResourceLoader.loadUiImages(2, true);
                    break;
                }
            case 3:
                {
                    player.resetMotion((byte) 0);
                    ResourceLoader.loadUiImages(3, true);
                    break;
                }
            case 4:
                // The scripted state runs the level's action set on the player.
                player.startActionSet(sceneScript);
                break;
            case 5:
                {
                    ResourceLoader.loadUiImages(5, true);
                    break;
                }
            case 7:
                {
                    ResourceLoader.loadUiImages(7, true);
                    previewActor.resetMotion((byte) 0);
                    previewActor.kind = playerCharacter.kind;
                    menuPage = 0;
                    cursor = 0;
                    tabIndex = 0;
                    break;
                }
            case 8:
                flashFrame = 0;
                player.resetMotion((byte) 0);
                break;
            case 14:
                slotGame.init();
                break;
            case 18:
                {
                    // Going to the map loads with target 18, which only returns to appState 9 with
                    // this state once loading ends.
                    loadScene((byte) 18, (byte) 15);
                    WeaponScreen.resetState();
                    break;
                }
            case 20:
                WeaponScreen.reset();
                break;
            case 23:
                {
                    WeaponScreen.applyLevelUp();
                    break;
                }
            case 24:
                WeaponScreen.newPetPending = false;
                WeaponScreen.newPetTipDelay = 0;
                break;
            case 25:
                SlotGame.ticketPending = false;
                break;
            case 26:
                PlayerCharacter.saveTipDelay = 0;
                PlayerCharacter.savePointReached = false;
                break;
            case 27:
                PlayerCharacter.petFoodCollected = false;
                break;
            default:
                break;
        }
        this.gameState = state;
    }

    // Script entries start with two letters: speaker index and name colour
    public final void startDialog(int id) {
        // Example: an entry starting "bc" gives speaker 1 and colour 2, and the text starts at the
        // third character.
        dialogId = (short) id;
        currentDialog = dialogScripts[id];
        speakerIndex = (byte) (currentDialog.charAt(0) - 97);
        speakerColor = (byte) (currentDialog.charAt(1) - 97);
        dialogText = currentDialog.substring(2);
        dialogActive = true;
        dialogLines = 0;
        dialogComplete = false;
        arrowTick = 0;
        step = 0;
        dialogPage = 0;
        dialogLineOffset = 0;
    }

    /**
     * The action is applied later by the loop once the player's timer is 0; event 8 is enqueued at
     * once with the trigger id.
     */
    public final void queueTrigger(int trigger, int action, int target) {
        pendingTrigger = triggerId = (byte) trigger;
        pendingAction = (byte) action;
        pendingTarget = (byte) target;
        EventRunner.enqueue(8, triggerId, 0);
    }

    public final void hitTraps(int[] area) {
        if (traps != null) {
            for (int i = 0; i < traps.length; i++) {
                if (traps[i].alive && GameObject.intersects(traps[i].getHitBox(), area)) {
                    boolean struck;
                    // Only subtypes 10 and 13 count, and only when the player's kind is 0.
                    if (traps[i].getSubtype() != 10 && traps[i].getSubtype() != 13 || player.kind != 0) {
                        struck = false;
                    } else {
                        trapHits++;
                        if (traps[i].getType() != 2) {
                            EffectSprite.spawn(traps[i].posX, traps[i].posY + traps[i].height / 4, 1, 18, 0, 0, 3);
                        }
                        traps[i].resetTimer(20);
                        // Every third hit, counted across all traps, raises the struck trap's
                        // count by one, capped at 4.
                        if (trapHits == 3) {
                            int level = traps[i].getCount() + 1;
                            traps[i].setCount(level);
                            trapHits = 0;
                        }
                        if (traps[i].getCount() >= 4) {
                            traps[i].setCount(4);
                        }
                        struck = true;
                    }
                    if (struck) {
                        traps[i].setActive(true);
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns the first alive switch overlapping area, or null.
     */
    public final PathMover findSwitchAt(int[] area) {
        if (switches != null) {
            for (int i = 0; i < switches.length; i++) {
                if (switches[i] != null) {
                    int[] rect = switches[i].getBounds();
                    if (rect != null && switches[i].alive
                            && GameObject.overlapsRect(rect[0], rect[1], rect[2], rect[3], area)) {
                        return switches[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Kills every pool monster, clears wave and wait counters, and resets the current battle zone
     * unless it is cleared (state 2).
     */
    public final void resetMonsters() {
        waveSpawnCount = 0;
        arrowTick = 0;
        events.waitTicks = 0;
        if (monsterPool != null) {
            for (int i = 0; i < monsterPool.length; i++) {
                if (monsterPool[i] != null && monsterPool[i].alive) {
                    monsterPool[i].alive = false;
                }
            }
        }
        fadeInverted = false;
        if (GameRenderer.battleZoneStates[battleZone] != 2) {
            GameRenderer.battleZoneStates[battleZone] = -1;
        }
    }

    @Override
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            // Draws by appState. Any exception is caught and printed with both states, so one bad
            // frame does not end the loop.
            switch (appState) {
                case 2:
                    {
                        GameRenderer.resetClip(g);
                        g.setColor(0);
                        g.fillRect(0, 0, 320, 240);
                        GameRenderer.resetClip(g);
                        drawOutlinedText(g, ResourceLoader.uiLabels[17], screenWidth / 2, screenHeight / 2 - 27, 17, 16777215,
                                5645229);
                        drawOutlinedText(g, new StringBuffer("(").append(ResourceLoader.uiLabels[45]).toString(),
                                screenWidth / 2, screenHeight / 2 - 5, 17, 16777215, 5645229);
                        drawOutlinedText(g, new StringBuffer(String.valueOf(ResourceLoader.uiLabels[46])).append(")").toString(),
                                screenWidth / 2, screenHeight / 2 + 15, 17, 16777215, 5645229);
                        drawOutlinedText(g, ResourceLoader.uiLabels[18], 10, 210, 20, 16777215, 5645229);
                        drawOutlinedText(g, ResourceLoader.uiLabels[19], 320 - font.stringWidth(ResourceLoader.uiLabels[19]) - 10, 210,
                                20, 16777215, 5645229);
                        break;
                    }
                case 3:
                    scrollLayers();
                    drawBackground(g);
                    GameRenderer.drawOverlay(g);
                    if (!confirmOverwrite) {
                        drawTitle(g);
                        break;
                    }
                    // While a save would be overwritten, a warning plate covers the title with two
                    // labels in the bottom corners; run reads 16 or 4096 as confirm and 8192 as
                    // cancel.
                    drawTitle(g);
                    GameRenderer.resetClip(g);
                    g.setClip(0, 0, 320, 240);
                    g.setColor(4601897);
                    g.fillRect(0, 105, 320, 60);
                    g.setColor(7899236);
                    g.drawRect(1, 104, 318, 61);
                    GameRenderer.resetClip(g);
                    g.drawImage(dialogImages[0], 0, 240 - dialogImages[0].getHeight(), 20);
                    GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, 240 - dialogImages[0].getHeight(), 1, dialogImages[0]);
                    GameRenderer.resetClip(g);
                    g.setColor(16777215);
                    g.setColor(15067600);
                    g.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u4f1a\u8986\u76d6\u539f\u6709\u8bb0\u5f55",
                            getWidth() / 2, 125, 17);
                    g.setColor(16777215);
                    g.drawString("\u786e\u5b9a", 5, 240 - font.getHeight() - 5, 20);
                    g.drawString("\u53d6\u6d88", 320 - font.stringWidth("\u5218") * 2 - 5, 240 - font.getHeight() - 5, 20);
                    break;
                case 4:
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    GameRenderer.resetClip(g);
                    g.setColor(8026746);
                    g.drawString(ResourceLoader.uiLabels[30], screenWidth / 2, screenHeight / 2, 17);
                    drawBackLabel(g);
                    break;
                case 5:
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    GameRenderer.resetClip(g);
                    drawMusicSettings(g);
                    break;
                case 6:
                    drawHelpScreen(g, ResourceLoader.helpLines);
                    break;
                case 7:
                    {
                        g.setColor(4274261);
                        g.fillRect(0, 0, 320, 240);
                        GameRenderer.resetClip(g);
                        g.setColor(16777215);
                        g.drawString("\u793a\u4f8b\u4ee3\u7406\u53d1\u884c  \u90ae\u7bb1:info@publisher.example", 160, 80, 17);
                        drawBackLabel(g);
                        break;
                    }
                case 9:
                    switch (gameState) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                            drawGame(g);
                            // When the script step has code 108 and a non-zero second argument, a
                            // prompt naming GameRenderer.symbolNames[scriptArgs[4]] is shown; in
                            // scene 1 it is raised 40 pixels.
                            if (PlayerCharacter.scriptArgs != null && PlayerCharacter.scriptArgs[0] == 108
                                    && PlayerCharacter.scriptArgs[1] != 0) {
                                GameRenderer.resetClip(g);
                                int lift;
                                if (sceneId == 1) {
                                    lift = 40;
                                } else {
                                    lift = 0;
                                }
                                g.drawImage(dialogImages[0], 0, screenHeight / 2 - 40 - lift, 20);
                                GameRenderer.drawClippedImage(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - lift, 1,
                                        dialogImages[0]);
                                GameRenderer.resetClip(g);
                                g.setColor(16777215);
                                g.drawString(new StringBuffer("\u8bf7\u6309")
                                        .append(GameRenderer.symbolNames[PlayerCharacter.scriptArgs[4]]).append("\u952e")
                                        .toString(), screenWidth / 2, screenHeight / 2 + 8 - 40 - lift, 17);
                            }
                            break;
                        case 1:
                            drawCredits(g);
                            break;
                        case 2:
                            drawGame(g);
                            GameRenderer.resetClip(g);
                            g.setColor(0);
                            g.fillRect(87, 59, 144, 122);
                            g.setColor(16777215);
                            g.drawRect(86, 58, 146, 124);
                            g.setColor(30968);
                            // The highlight bar sits under row cursor at y cursor * 30 + 102.
                            g.fillRect(95, cursor * 30 + 145 - 43, 126, 21);
                            g.setColor(16777215);
                            g.drawString(gameTexts[3], 160, 105, 17);
                            g.drawString(gameTexts[4], 160, 135, 17);
                            break;
                        case 7:
                            drawGame(g);
                            g.setClip(0, 0, 320, 240);
                            drawMenuFrame(g);
                            drawGlowText(g, GameRenderer.tabNames[tabIndex], 160, 32, 17, 5260129, 16777215);
                            this.weaponScreen.drawButton(g, 8, 0, GameRenderer.nextWaveFrame(11, 11) + 90 + 35, 38, 20);
                            this.weaponScreen.drawButton(g, 9, 0, GameRenderer.nextWaveFrame(12, 12) + 145 + 40, 38, 20);
                            // The in-game menu draws the game, the frame, the glowing tab name and
                            // arrows, then the page chosen by menuPage; page 0 shows the pause
                            // list or the sub-screen picked by subMenu.
                            switch (menuPage) {
                                case 0:
                                    switch (subMenu) {
                                        case 1:
                                            drawMusicMenu(g);
                                            break;
                                        case 2:
                                            drawHelpScreen(g, ResourceLoader.helpLines);
                                            break;
                                        case 4:
                                            drawPauseMenu(g);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    drawQuestPanel(g);
                                    break;
                                case 4:
                                    drawPetPanel(g);
                                    GameRenderer.resetClip(g);
                                    switch (WeaponScreen.menuState) {
                                        case 1:
                                            {
                                                WeaponScreen.drawTitleWithLevel(g, petSpiritNames[WeaponScreen.selectedPet],
                                                        PlayerCharacter.petLevels[WeaponScreen.selectedPet]);
                                                break;
                                            }
                                        case 2:
                                            {
                                                WeaponScreen.drawMaxLevelBox(g);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    drawStatusPanel(g);
                                    break;
                                case 6:
                                    drawSkillPanel(g);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            drawGame(g);
                            slotGame.render(g);
                            break;
                        case 18:
                            this.weaponScreen.drawMapScreen(g);
                            break;
                        case 20:
                            drawGame(g);
                            this.weaponScreen.draw(g);
                            break;
                        case 23:
                            {
                                drawGame(g);
                                WeaponScreen.drawLevelUpBox(g);
                                break;
                            }
                        case 24:
                            {
                                drawGame(g);
                                WeaponScreen.drawTitleBar(g, promptTexts[7]);
                                break;
                            }
                        case 25:
                            {
                                drawGame(g);
                                WeaponScreen.drawTitleBar(g, promptTexts[6]);
                                break;
                            }
                        case 26:
                            {
                                WeaponScreen.drawSavePointBox(g);
                                break;
                            }
                        case 27:
                            {
                                WeaponScreen.drawPetFoodBox(g);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 15:
                    drawLoading(g);
                    break;
                case 16:
                    GameRenderer.resetClip(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    g.setColor(16777215);
                    g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight >> 1, 17);
                    break;
                case 18:
                    // Only the grid of squares is drawn during a transition; step grows it to full
                    // cover over 8 frames.
                    drawFadeGrid(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("paint error ").append(e).append(" state = ").append(appState)
                    .append(",gameState = ").append(gameState).toString());
        }
    }

    /**
     * Starts a shake with the given offset rows and a starting step per axis; a negative step
     * count leaves that axis still.
     */
    public final void startShake(int xRow, int yRow, int xSteps, int ySteps) {
        shakeXRow = (byte) xRow;
        shakeYRow = (byte) yRow;
        shakeX = (short) xSteps;
        shakeY = (short) ySteps;
    }

    /**
     * Copies one layout into the per-layer arrays. Example: layout 2 puts layer 0 at y 140 and
     * layer 1 at y 87, gives layer 1 speed 2, sets layer 0 to mode 1, and makes layers 2 to 4
     * auto-scroll.
     */
    public final void applyLayerLayout(int layout) {
        for (int i = 0; i < layerImages.length; i++) {
            layerSpeeds[i] = (byte) backgroundLayouts[layout][i + 5];
            layerX[i] = backgroundLayouts[layout][i + 10];
            layerMode[i] = backgroundLayouts[layout][i + 15];
            layerAutoScroll[i] = (byte) backgroundLayouts[layout][i + 20];
            layerY[i] = backgroundLayouts[layout][i];
            layerWidths[i] = (short) layerImages[i].getWidth();
        }
    }

    public final void resetFlash() {
        flashFrame = 0;
    }

    // Maps device key codes to the internal key bits
    public final int keyBit(int keyCode) {
        // Bits: 1 and 2 move the cursor up and down, 4 and 8 move tabs left and right, 16 is the
        // main action key, 4096 confirms and 8192 goes back in the menus. Number keys use their
        // ITU codes (53 for '5') and lowercase ASCII codes such as 103 ('g') give the same bits;
        // unknown codes give 0.
        int key;
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                key = 8192;
                break;
            case -21:
            case -6:
            case 21:
                key = 4096;
                break;
            case -5:
            case 53:
            case 103:
                key = 16;
                break;
            case -4:
            case 54:
            case 104:
                key = 8;
                break;
            case -3:
            case 52:
            case 102:
                key = 4;
                break;
            case -2:
            case 56:
            case 98:
                key = 2;
                break;
            case -1:
            case 50:
            case 116:
                key = 1;
                break;
            case 35:
            case 106:
                key = 2048;
                break;
            case 42:
            case 117:
                key = 1024;
                break;
            case 48:
            case 109:
                key = 32;
                break;
            case 49:
            case 114:
                key = 64;
                break;
            case 51:
            case 121:
                key = 128;
                break;
            case 55:
            case 118:
                key = 256;
                break;
            case 57:
            case 110:
                key = 512;
                break;
            default:
                key = 0;
                break;
        }
        return key;
    }

    public final void endDialog() {
        // Closing a dialog also frees the camera to follow the player again and stops the level
        // script from being enqueued.
        dialogActive = false;
        fadingOut = false;
        cameraLocked = false;
        cameraTarget = player;
        sceneScript = -1;
    }

    @Override
    public final void keyPressed(int keyCode) {
        GameCanvas.lastKeyCode = keyCode;
        // The new bit is ORed into heldKeys, and pressedKey holds only this press.
        heldKeys = (pressedKey = keyBit(keyCode)) | heldKeys;
        keyDownCount = 1;
        inputPending = true;
    }

    public final void pause() {
        // Pausing stops music, saves both states, clears all key state so no key stays held, and
        // shows the continue prompt, unless the game is already paused.
        if (musicOn) {
            ResourceLoader.stopMusic(false);
        }
        if (appState != 16) {
            pausedGameState = gameState;
            pausedAppState = appState;
            heldKeys = 0;
            lastKeyCode = 0;
            pressedKey = 0;
            setAppState((byte) 16, (byte) 16);
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        // keyDownCount is 1 after a press. The loop's per-frame call and the real release each
        // take one off, and lastKeyCode is cleared only by a call that finds it already below 0.
        heldKeys = ~keyBit(keyCode) & heldKeys;
        pressedKey = 0;
        if (keyDownCount < 0) {
            lastKeyCode = 0;
        }
        keyDownCount--;
    }

    /**
     * Game loop. Each frame handles the current key press in the state switch below, then updates
     * the current state, then repaints and waits for the paint to finish before sleeping.
     */
    @Override
    public final void run() {
        try {
            while (!quitRequested) {
                long startTime = System.currentTimeMillis();
                if (inputPending || continuousUpdate) {
                    inputDone: {
                        switch (appState) {
                            case 2:
                                // Both soft keys leave this screen for the title; key 4096 also
                                // starts music.
                                switch (GameCanvas.pressedKey) {
                                    case 4096:
                                        {
                                            ResourceLoader.playMusic();
                                            setAppState((byte) 18, (byte) 3);
                                            break;
                                        }
                                    case 8192:
                                        setAppState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                // Any key marks the title as ready; menu input waits until
                                // titleDone, after the two-frame fade.
                                if (GameCanvas.pressedKey != 0) {
                                    titleKeyPressed = true;
                                    titleReady = true;
                                }
                                if (titleDone) {
                                    if (confirmOverwrite) {
                                        switch (GameCanvas.pressedKey) {
                                            case 16:
                                            case 4096:
                                                gameStarted = true;
                                                continueGame = false;
                                                WeaponScreen.tutorialVisited = false;
                                                createPlayer();
                                                resetProgress();
                                                GameCanvas.sceneId = 0;
                                                loadScene((byte) 0, (byte) 15);
                                                break;
                                            case 8192:
                                                confirmOverwrite = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break inputDone;
                                    }
                                    if (titleKeyPressed) {
                                        switch (GameCanvas.pressedKey) {
                                            case 1:
                                            case 2:
                                                moveCursor(0, 5, GameCanvas.pressedKey);
                                                break;
                                            case 16:
                                            case 4096:
                                                switch (cursor) {
                                                    case 0:
                                                        {
                                                            // A new game with an existing save asks for
                                                            // confirmation first, and the next frame's input
                                                            // goes to the confirm branch above.
                                                            if (ResourceLoader.loadScene()) {
                                                                confirmOverwrite = true;
                                                                break;
                                                            }
                                                            continueGame = false;
                                                            gameStarted = true;
                                                            createPlayer();
                                                            resetProgress();
                                                            GameCanvas.sceneId = 0;
                                                            loadScene((byte) 0, (byte) 15);
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            // With a save, the title images are dropped and the
                                                            // game is continued. Transition target 4 then loads
                                                            // level 0 or, without a save, shows screen 4.
                                                            if (ResourceLoader.loadScene()) {
                                                                for (int i = 0; i < titleImages.length; i++) {
                                                                    titleImages[i] = null;
                                                                }
                                                                System.gc();
                                                                continueGame = true;
                                                            }
                                                            setAppState((byte) 18, (byte) 4);
                                                            break;
                                                        }
                                                    case 2:
                                                        setAppState((byte) 18, (byte) 5);
                                                        break;
                                                    case 3:
                                                        setAppState((byte) 18, (byte) 6);
                                                        break;
                                                    case 4:
                                                        setAppState((byte) 18, (byte) 7);
                                                        break;
                                                    case 5:
                                                        setAppState((byte) 18, (byte) 8);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                switch (GameCanvas.pressedKey) {
                                    case 8192:
                                        setAppState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                switch (GameCanvas.pressedKey) {
                                    case 1:
                                    case 2:
                                        // Moving the music cursor applies the choice at once: row
                                        // 0 starts music if it is off, and row 1 stops it.
                                        moveCursor(0, 1, GameCanvas.pressedKey);
                                        switch (cursor) {
                                            case 0:
                                                if (!musicOn) {
                                                    ResourceLoader.playMusic();
                                                }
                                                break;
                                            case 1:
                                                if (musicOn) {
                                                    ResourceLoader.stopMusic(true);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 8192:
                                        setAppState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                            case 7:
                                switch (GameCanvas.pressedKey) {
                                    case 4:
                                    case 8:
                                        // Only the help screen, appState 6, pages; its tab index
                                        // wraps over 0 to 3.
                                        if (appState != 7) {
                                            moveCursor(0, 3, GameCanvas.pressedKey);
                                        }
                                        break;
                                    case 8192:
                                        setAppState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 8:
                                {
                                    ResourceLoader.stopMusic(true);
                                    break;
                                }
                            case 9:
                                switch (gameState) {
                                    case 0:
                                        switch (GameCanvas.pressedKey) {
                                            // Opening the menu clears pressedKey first, so the
                                            // player input below receives 0 instead of the menu
                                            // key.
                                            case 4096:
                                                setGameState((byte) 7);
                                                keyReleased(0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // Kind 18, the scene 3 runner, gets key presses; other
                                        // kinds get held-key input.
                                        if (player.kind == 18) {
                                            playerCharacter.onKeyPressed(GameCanvas.pressedKey);
                                        } else {
                                            playerCharacter.onKeyHeld(GameCanvas.pressedKey);
                                        }
                                        if (GameCanvas.sceneId == 0) {
                                            // In level 0 the break skips the final keyReleased(0), so
                                            // pressedKey stays set for the update step and for
                                            // checkExits, which looks for the 5 key.
                                            break inputDone;
                                        }
                                        break;
                                    case 1:
                                        if (GameCanvas.pressedKey == 8192) {
                                            returnToTitle();
                                        }
                                        break;
                                    case 2:
                                        {
                                            int key = GameCanvas.pressedKey;
                                            switch (key) {
                                                case 1:
                                                case 2:
                                                    moveCursor(0, 1, key);
                                                    break;
                                                case 16:
                                                case 4096:
                                                    switch (cursor) {
                                                        case 0:
                                                            playerCharacter.reset();
                                                            setGameState((byte) 0);
                                                            break;
                                                        case 1:
                                                            returnToTitle();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    case 3:
                                    case 5:
                                        switch (GameCanvas.pressedKey) {
                                            case 1:
                                            case 2:
                                            case 16:
                                                // While more wrapped rows follow the two on screen,
                                                // a key scrolls by one row and allows 16 more
                                                // characters. Otherwise the page is marked complete,
                                                // and the box closes only once the full text is
                                                // shown.
                                                if (dialogLineOffset + 2 - 1 < dialogLines) {
                                                    dialogLineOffset++;
                                                    dialogPage++;
                                                    dialogComplete = false;
                                                    break;
                                                }
                                                dialogComplete = true;
                                                if (gameState == 5 && step == dialogText.length() && dialogComplete) {
                                                    dialogActive = false;
                                                    gameState = 4;
                                                }
                                                if (gameState == 3 && step == dialogText.length() && dialogComplete) {
                                                    dialogActive = false;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 7:
                                        {
                                            int key = GameCanvas.pressedKey;
                                            // Tabs and back work only on the main menu level, not
                                            // inside music, help or skill selection.
                                            if (subMenu != 1 && subMenu != 2 && !skillSelecting) {
                                                if (key == 8) {
                                                    cursor = 0;
                                                    tabMovedRight = true;
                                                    moveCursor(0, 4, 4);
                                                } else if (key == 4) {
                                                    cursor = 0;
                                                    tabMovedLeft = true;
                                                    moveCursor(0, 4, 8);
                                                } else if (key == 8192) {
                                                    ResourceLoader.loadUiImages(7, false);
                                                    cursor = 0;
                                                    subMenu = 4;
                                                    setGameState((byte) 0);
                                                } else if ((key == 4096 || key == 16) && menuPage == 6) {
                                                    if (!skillSelecting) {
                                                        GameCanvas.pressedKey = 0;
                                                    }
                                                    skillSelecting = true;
                                                }
                                            }
                                            if (tabMovedRight || tabMovedLeft) {
                                                tabMovedLeft = false;
                                                tabMovedRight = false;
                                                // Tabs 0 to 4 open pages 0, 3, 4, 5 and 6.
                                                switch (tabIndex) {
                                                    case 0:
                                                        openMenuPage(0);
                                                        break;
                                                    case 1:
                                                        openMenuPage(3);
                                                        break;
                                                    case 2:
                                                        openMenuPage(4);
                                                        break;
                                                    case 3:
                                                        openMenuPage(5);
                                                        break;
                                                    case 4:
                                                        openMenuPage(6);
                                                        break;
                                                    case 5:
                                                        openMenuPage(7);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            switch (menuPage) {
                                                case 0:
                                                    if (subMenu == 4) {
                                                        switch (GameCanvas.pressedKey) {
                                                            case 1:
                                                                moveCursor(0, 3, 1);
                                                                break;
                                                            case 2:
                                                                moveCursor(0, 3, 2);
                                                                break;
                                                            case 16:
                                                            case 4096:
                                                                // The chosen row becomes subMenu, and the key is
                                                                // consumed so the sub-screen does not act on it in
                                                                // the same frame.
                                                                subMenu = (byte) cursor;
                                                                GameCanvas.pressedKey = 0;
                                                                if (subMenu == 1) {
                                                                    optionRow = musicOn ? 0 : 1;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    switch (subMenu) {
                                                        // Choosing row 0 resumes play at once.
                                                        case 0:
                                                            {
                                                                ResourceLoader.loadUiImages(7, false);
                                                                subMenu = 4;
                                                                setGameState((byte) 0);
                                                                break;
                                                            }
                                                        case 1:
                                                            subMenu = 1;
                                                            switch (GameCanvas.pressedKey) {
                                                                case 1:
                                                                    {
                                                                        int row;
                                                                        // Moving up from row 0 wraps to row 1 and moving
                                                                        // down from row 1 wraps to row 0; music follows the
                                                                        // row at once, as in the title settings.
                                                                        if (optionRow != 0) {
                                                                            row = optionRow - 1;
                                                                            optionRow = row;
                                                                        } else {
                                                                            row = 1;
                                                                        }
                                                                        optionRow = row;
                                                                        switch (optionRow) {
                                                                            case 0:
                                                                                if (!musicOn) {
                                                                                    ResourceLoader.playMusic();
                                                                                }
                                                                                break;
                                                                            case 1:
                                                                                if (musicOn) {
                                                                                    ResourceLoader.stopMusic(true);
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        break;
                                                                    }
                                                                case 2:
                                                                    {
                                                                        int row;
                                                                        if (optionRow != 1) {
                                                                            row = optionRow + 1;
                                                                            optionRow = row;
                                                                        } else {
                                                                            row = 0;
                                                                        }
                                                                        optionRow = row;
                                                                        switch (optionRow) {
                                                                            case 0:
                                                                                if (!musicOn) {
                                                                                    ResourceLoader.playMusic();
                                                                                }
                                                                                break;
                                                                            case 1:
                                                                                if (musicOn) {
                                                                                    ResourceLoader.stopMusic(true);
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        break;
                                                                    }
                                                                case 8192:
                                                                    resetMenu(0, 1);
                                                                    subMenu = 4;
                                                                    optionRow = 0;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        case 2:
                                                            subMenu = 2;
                                                            switch (GameCanvas.pressedKey) {
                                                                case 4:
                                                                    {
                                                                        int column;
                                                                        // Help pages wrap over columns 0 to 3.
                                                                        if (optionColumn != 0) {
                                                                            column = optionColumn - 1;
                                                                            optionColumn = column;
                                                                        } else {
                                                                            column = 3;
                                                                        }
                                                                        optionColumn = column;
                                                                        break;
                                                                    }
                                                                case 8:
                                                                    {
                                                                        int column;
                                                                        if (optionColumn != 3) {
                                                                            column = optionColumn + 1;
                                                                            optionColumn = column;
                                                                        } else {
                                                                            column = 0;
                                                                        }
                                                                        optionColumn = column;
                                                                        break;
                                                                    }
                                                                case 8192:
                                                                    resetMenu(0, 2);
                                                                    subMenu = 4;
                                                                    optionColumn = 0;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        case 3:
                                                            // Row 3 reloads the title data and images and goes
                                                            // through the transition to the title.
                                                            this.resources.loadAllData();
                                                            this.resources.loadSceneImages(6, true);
                                                            this.resources.loadSceneImages(3, true);
                                                            subMenu = 4;
                                                            setAppState((byte) 18, (byte) 3);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (GameCanvas.pressedKey) {
                                                        case 1:
                                                        case 2:
                                                            // Moving onto a quest that is still blank puts the
                                                            // cursor back on the previous row.
                                                            lastQuestCursor = cursor;
                                                            moveCursor(0, 6, key);
                                                            if (questLines[cursor][0].toString().equals("")) {
                                                                cursor = lastQuestCursor;
                                                            }
                                                            questScrollX = 0;
                                                            questScrollTick = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 4:
                                                    {
                                                        WeaponScreen.handlePetInput(GameCanvas.pressedKey);
                                                        break;
                                                    }
                                                case 6:
                                                    if (skillSelecting) {
                                                        switch (GameCanvas.pressedKey) {
                                                            case 1:
                                                            case 4:
                                                                {
                                                                    int index = skillCursorMap.length - 1;
                                                                    if (skillCursor != 0) {
                                                                        index = skillCursor - 1;
                                                                        skillCursor = index;
                                                                    }
                                                                    skillCursor = index;
                                                                    // Entry 2 is skipped when moving the cursor
                                                                    if (skillCursor == 2) {
                                                                        skillCursor = 1;
                                                                    }
                                                                    optionRow = skillCursorMap[skillCursor][0];
                                                                    optionColumn = skillCursorMap[skillCursor][1];
                                                                    descTick = 0;
                                                                    descScrollX = 0;
                                                                    break;
                                                                }
                                                            case 2:
                                                            case 8:
                                                                {
                                                                    int last = skillCursorMap.length - 1;
                                                                    int index;
                                                                    if (skillCursor != last) {
                                                                        index = skillCursor + 1;
                                                                        skillCursor = index;
                                                                    } else {
                                                                        index = 0;
                                                                    }
                                                                    skillCursor = index;
                                                                    if (skillCursor == 2) {
                                                                        skillCursor = 3;
                                                                    }
                                                                    optionRow = skillCursorMap[skillCursor][0];
                                                                    optionColumn = skillCursorMap[skillCursor][1];
                                                                    descTick = 0;
                                                                    descScrollX = 0;
                                                                    break;
                                                                }
                                                            case 16:
                                                            case 4096:
                                                                // An upgrade spends one point and needs the player's
                                                                // property 7 to reach the skill's required level.
                                                                if (!noSkillPoints() && player.properties[7].value
                                                                        >= PlayerCharacter.skillRequiredLevels[optionRow][optionColumn]) {
                                                                    PlayerCharacter.skillPoints--;
                                                                    PlayerCharacter.skillLevels[optionRow][optionColumn]++;
                                                                }
                                                                break;
                                                            case 8192:
                                                                skillSelecting = false;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                case 7:
                                                    // Holding 5 spends points on the selected weapon's next level
                                                    if (isKeyHeld(16)) {
                                                        // Pays 10 points per frame while points remain, the
                                                        // weapon is below level 4 and the level is not yet
                                                        // paid. When progress equals the cost exactly, the
                                                        // level rises and progress restarts at 0.
                                                        if (player.properties[5].value > 0
                                                                && weaponProgress[cursor] < weaponUpgradeCosts[cursor][weaponLevels[cursor]]
                                                                && weaponLevels[cursor] < 4) {
                                                            player.properties[5].add(-10);
                                                            weaponProgress[cursor] += 10;
                                                        }
                                                        if (weaponProgress[cursor] == weaponUpgradeCosts[cursor][weaponLevels[cursor]]) {
                                                            if (weaponLevels[cursor] < 4) {
                                                                weaponLevels[cursor]++;
                                                            } else {
                                                                weaponLevels[cursor] = 4;
                                                            }
                                                            weaponProgress[cursor] = 0;
                                                        }
                                                    }
                                                    switch (GameCanvas.pressedKey) {
                                                        case 1:
                                                        case 2:
                                                            moveCursor(0, 2, key);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    case 14:
                                        slotGame.onKeyPressed(GameCanvas.pressedKey);
                                        break;
                                    case 18:
                                        this.weaponScreen.handleKey(GameCanvas.pressedKey);
                                        break;
                                    case 20:
                                        {
                                            WeaponScreen.handleBladeInput(GameCanvas.pressedKey);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 16:
                                // Any key resumes. The states are restored directly, so their
                                // counters keep their values, and music restarts if it was on.
                                if (GameCanvas.pressedKey != 0) {
                                    if (musicOn) {
                                        ResourceLoader.playMusic();
                                    }
                                    gameState = pausedGameState;
                                    appState = pausedAppState;
                                }
                                break;
                            default:
                                break;
                        }
                        // keyReleased(0) maps to key 0, so heldKeys is unchanged, but pressedKey is cleared.
                        // Each press is therefore handled in exactly one frame, and keyDownCount
                        // goes down.
                        keyReleased(0);
                    }
                    try {
                        switch (appState) {
                            case 0:
                                // First frame after start-up: level 0 and spawn point 0 are
                                // chosen, and the transition leads to appState 2.
                                GameCanvas.sceneId = 0;
                                spawnPoint = 0;
                                setAppState((byte) 18, (byte) 2);
                                break;
                            case 9:
                                switch (gameState) {
                                    case 0:
                                        // Play update. Triggers and the monster count run before
                                        // events; actors move before updateCamera so the camera
                                        // follows this frame's positions; events.run comes last.
                                        updateAll(effects);
                                        checkTriggers();
                                        countActiveMonsters();
                                        // A queued trigger waits for the player's timer to reach
                                        // 0. Trigger 101 changes no state, trigger 100 always
                                        // enters gameState 8, and others enter it only when their
                                        // triggerData row's first value equals the trigger.
                                        if (this.pendingTrigger != -1 && player.timer == 0) {
                                            byte trigger = this.pendingTrigger;
                                            triggerId = (byte) (trigger - 1);
                                            if (triggerId != 100) {
                                                if (triggerId == 99) {
                                                    setGameState((byte) 8);
                                                } else if (ResourceLoader.triggerData[triggerId][0] == trigger) {
                                                    setGameState((byte) 8);
                                                }
                                            }
                                            runTriggerAction(pendingAction, pendingTarget);
                                            this.pendingTrigger = -1;
                                        }
                                        if (sceneScript != -1) {
                                            EventRunner.enqueue(17, sceneScript, 0);
                                        }
                                        if (gameState == 0) {
                                            // Pending tips enqueue their events after a short
                                            // delay: 6 frames for level-up, ticket and save tips
                                            // and 7 for a new pet. The check starts only once the
                                            // state is still free play.
                                            if (WeaponScreen.levelUpPending && WeaponScreen.levelUpTipDelay++ >= 5) {
                                                EventRunner.enqueue(18, 0, 0);
                                            }
                                            if (WeaponScreen.newPetPending && WeaponScreen.newPetTipDelay++ >= 6) {
                                                EventRunner.enqueue(19, 0, 0);
                                            }
                                            if (SlotGame.ticketPending && SlotGame.ticketTipDelay++ >= 5) {
                                                EventRunner.enqueue(20, 0, 0);
                                            }
                                            if (PlayerCharacter.savePointReached && PlayerCharacter.saveTipDelay++ >= 5) {
                                                EventRunner.enqueue(39, 0, 0);
                                            }
                                        }
                                        updateAll(projectiles);
                                        updateAll(particles);
                                        updateAll(npcs);
                                        updateAll(savePoints);
                                        updateAll(actors);
                                        updatePet();
                                        updateAll(drops);
                                        updateAll(monsterPool);
                                        updateTraps();
                                        updateAll(decorations);
                                        updateAll(pickups);
                                        updateAll(rewardPickups);
                                        updateAll(switches);
                                        updateAll(gates);
                                        updateCamera();
                                        startPendingLevel();
                                        events.run();
                                        break;
                                    case 1:
                                        // Credits scroll up each frame and return to the title
                                        // once the first line passes y -50.
                                        if (creditsY < -50) {
                                            returnToTitle();
                                            break;
                                        }
                                        creditsY -= creditsSpeed;
                                        break;
                                    case 3:
                                        // After the dialog closes, the state waits 11 frames
                                        // before acting on dialogEndAction.
                                        if (!dialogActive && tick++ >= 10) {
                                            switch (dialogEndAction) {
                                                case 7:
                                                    // Action 7 opens the minigame, unless property 16 is
                                                    // at most 0 and property 6 is below 200, in which
                                                    // case play resumes.
                                                    if (player.properties[16].value <= 0 && player.properties[6].value < 200) {
                                                        setGameState((byte) 0);
                                                    } else {
                                                        setGameState((byte) 14);
                                                    }
                                                    if (tutorialSteps[1] == 1) {
                                                        tutorialSteps[1] = 2;
                                                    }
                                                    break;
                                                case 9:
                                                    setGameState((byte) 20);
                                                    if (tutorialSteps[0] == 0) {
                                                        tutorialSteps[0] = 2;
                                                        tutorialSteps[1] = 1;
                                                    }
                                                    break;
                                                case 11:
                                                    setGameState((byte) 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        updateAll(npcs);
                                        updateAll(actors);
                                        updateAll(decorations);
                                        break;
                                    case 4:
                                        updateAll(actors);
                                        updateCamera();
                                        updatePet();
                                        if (playerCharacter.effect != null && playerCharacter.effect.visible) {
                                            playerCharacter.effect.update();
                                        }
                                        updateAll(projectiles);
                                        updateAll(rewardPickups);
                                        updateAll(effects);
                                        updateAll(monsterPool);
                                        updateAll(npcs);
                                        updateAll(drops);
                                        updateTraps();
                                        startPendingLevel();
                                        updateAll(decorations);
                                        events.run();
                                        // In scene 31 the scripted state returns to the title
                                        // after 271 frames, restarting the shared timer.
                                        if (GameCanvas.sceneId == 31 && Actor.sharedTimer++ > 270) {
                                            Actor.sharedTimer = 0;
                                            this.resources.loadAllData();
                                            this.resources.loadSceneImages(6, true);
                                            this.resources.loadSceneImages(3, true);
                                            subMenu = 4;
                                            setAppState((byte) 18, (byte) 3);
                                        }
                                        break;
                                    case 5:
                                        updateAll(npcs);
                                        updateAll(actors);
                                        updatePet();
                                        updateAll(decorations);
                                        break;
                                    case 7:
                                        switch (menuPage) {
                                            case 4:
                                                {
                                                    WeaponScreen.upgradePet();
                                                    break;
                                                }
                                            case 5:
                                                previewActor.resetMotion((byte) 0);
                                                previewActor.kind = playerCharacter.kind;
                                                break;
                                            case 7:
                                                // weaponAnimTick cycles 0 to 6 on the weapon page.
                                                if (weaponAnimTick < 6) {
                                                    weaponAnimTick++;
                                                    break;
                                                }
                                                weaponAnimTick = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 8:
                                        updateAll(effects);
                                        break;
                                    case 14:
                                        slotGame.update();
                                        break;
                                    case 18:
                                        this.weaponScreen.tick();
                                        break;
                                    case 20:
                                        {
                                            WeaponScreen.upgradeBlade();
                                            break;
                                        }
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                        // Tip boxes stay for 41 frames and then return to play.
                                        if (tick++ >= 40) {
                                            tick = 0;
                                            setGameState((byte) 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 15:
                                updateAll(effects);
                                // The level is built only when the loader has finished and the bar
                                // has filled; appState 9 is set first, and only target 0 builds a
                                // level.
                                if (loadFinished && loadState == 10) {
                                    loadFinished = false;
                                    setAppState((byte) 9, (byte) 9);
                                    switch (targetState) {
                                        case 0:
                                            {
                                                byte level = GameCanvas.sceneId;
                                                Vector actorList = new Vector<>();
                                                cameraTarget = playerCharacter;
                                                player = playerCharacter;
                                                // Spawn point packs x, y and facing into one int
                                                player.posX = player.nextX = ResourceLoader.spawnPoints[spawnPoint] >> 21 & 0x7ff;
                                                player.posY = player.nextY = ResourceLoader.spawnPoints[spawnPoint] >> 10 & 0x7ff;
                                                player.setStateFlags((byte) 0, (byte) (ResourceLoader.spawnPoints[spawnPoint] & 1));
                                                // Scene 3 turns the player into kind 18 with motion
                                                // 51; other scenes use kind 0 with motion 0.
                                                if (GameCanvas.sceneId == 3) {
                                                    player.kind = 18;
                                                    player.resetMotion((byte) 51);
                                                } else {
                                                    player.kind = 0;
                                                    player.resetMotion((byte) 0);
                                                }
                                                // A pet that is with the player is placed 20 pixels
                                                // behind and 30 above the player.
                                                if (continueGame && playerCharacter.overlay.engaged) {
                                                    playerCharacter.overlay.setup(player.posX - (player.facing == 1 ? 20 : -20),
                                                            player.posY - 30, 19, playerCharacter.overlay.kind, 1, 37);
                                                }
                                                if (playerCharacter.overlay.engaged) {
                                                    playerCharacter.setTarget(player.posX - (player.facing == 1 ? 20 : -20),
                                                            player.posY - 30);
                                                }
                                                player.visible = true;
                                                fadingOut = false;
                                                player.hitState = 0;
                                                loadState = 0;
                                                if (ResourceLoader.personDefinitions != null) {
                                                    Monster.livingPersonCount = 0;
                                                    // Only people whose definition's column 5 matches
                                                    // the level are created, each as Monster(1, i, 0);
                                                    // every track monster is added as Monster(2, i, 0).
                                                    for (int i = 0; i < ResourceLoader.personDefinitions.length; i++) {
                                                        if (level == ResourceLoader.personDefinitions[i][5]) {
                                                            actorList.addElement(new Monster(1, i, 0));
                                                        }
                                                    }
                                                }
                                                if (ResourceLoader.trackMonsters != null) {
                                                    for (int i = 0; i < ResourceLoader.trackMonsters.length; i++) {
                                                        actorList.addElement(new Monster(2, i, 0));
                                                    }
                                                }
                                                if (ResourceLoader.npcDefinitions != null) {
                                                    npcs = new NpcActor[ResourceLoader.npcDefinitions.length];
                                                    for (int i = 0; i < npcs.length; i++) {
                                                        npcs[i] = new NpcActor(i);
                                                    }
                                                } else {
                                                    npcs = null;
                                                }
                                                if (ResourceLoader.trackWaves != null) {
                                                    monsterPool = new Monster[monsterPoolSize];
                                                    for (int i = 0; i < monsterPool.length; i++) {
                                                        if (monsterPool[i] == null) {
                                                            monsterPool[i] = new Monster();
                                                        }
                                                    }
                                                }
                                                // The player goes in last, which the boss bars rely
                                                // on when they skip the final actor.
                                                actorList.addElement(playerCharacter);
                                                actors = new Actor[actorList.size()];
                                                for (int i = 0; i < actors.length; i++) {
                                                    actors[i] = (Actor) actorList.elementAt(i);
                                                }
                                                initSprites();
                                                initTraps();
                                                initProjectiles();
                                                initEffects();
                                                initDrops();
                                                // setupLevel runs after all objects exist because it
                                                // reads the player, cameraTarget and level actors.
                                                setupLevel(level);
                                                // Except in scene 31, entering a level saves the
                                                // scene, the person and the spawn point.
                                                if (GameCanvas.sceneId != 31) {
                                                    ResourceLoader.saveScene();
                                                    ResourceLoader.savePerson(player);
                                                    ResourceLoader.savePoint(player);
                                                }
                                                setGameState((byte) 0);
                                                pendingLevel = -1;
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    loadState = 0;
                                }
                                break;
                            case 18:
                                // A transition lasts 8 frames while drawFadeGrid grows its
                                // squares, then enters targetState. Target 4 with a save starts
                                // loading level 0 instead of showing screen 4.
                                if (step < 8) {
                                    step++;
                                    break;
                                }
                                if (targetState == 4) {
                                    if (continueGame) {
                                        initEffects();
                                        gameStarted = true;
                                        createPlayer();
                                        spawnPoint = 0;
                                        loadScene((byte) 0, (byte) 15);
                                        break;
                                    }
                                    setAppState(targetState, targetState);
                                    break;
                                }
                                setAppState(targetState, targetState);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer("update error = ").append(e).append("state ").append(appState)
                                .append("gameState= ").append(gameState).toString());
                    }
                    // serviceRepaints waits for paint to finish before the frame ends, so update
                    // and drawing never overlap.
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    inputPending = false;
                }
                long elapsed = System.currentTimeMillis() - startTime;
                // Frames aim for 50 ms: an elapsed 30 ms sleeps 20 more, and a frame over budget
                // sleeps only 1 ms.
                if (elapsed < 50L) {
                    Thread.sleep(50L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            }
        } catch (InterruptedException e) {
            System.out.println(new StringBuffer("run error = ").append(e).toString());
        }
        // Reached when quitRequested ends the loop or an interrupt stops it; the application then
        // exits.
        Twin.instance.exit();
    }
}
