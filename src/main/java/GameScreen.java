/*
 * Runs every screen of the game from one Canvas: paint switches on currentState to draw the
 * current screen, and keyPressed switches on the same value to move cursors and call setState.
 * Most drawing is queued through GameGraphics add calls that carry a layer; paint ends with
 * flushDrawQueue, which sorts the queue by depth and draws it. The class also owns the bag (20
 * packed slots of count, ID and quality) and equipped (5 slots). computeStats folds equipment into
 * the player's stats, and saveGame and loadGame write and read progress, flags and inventory as
 * one RecordStore record per slot. gameTime is a counter that setState clears, and each state uses
 * it as a frame timer or as a selection index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
{
    /**
     * Small system font, set at the start of every paint so drawString calls and dialogue text
     * share one size.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
	// Creates the MusicPlayer in the static initializer. drawLoadingBar creates another one on its
	// second tick.
	new MusicPlayer();
	String[] storyTi = {"首关结束后激活","释放灵兽怪物","释放灵丸技能","存档并等级加","死亡后原地复活","购买暗黑藤","终极防御","经验双倍","掉宝几率3倍","消耗灵力减半",
		"6关之后激活","11关之后激活","16关之后激活"};
    }

    /**
     * The starting value 33 is the music prompt, so the first paint asks about sound before any
     * loading happens.
     */
    public static byte currentState = 33;
    /**
     * Holds the screen that help, about, settings and detail views return to. setState does not
     * overwrite it when leaving 27, 29 or 99, so those overlays return to the screen beneath them.
     */
    public static byte lastState = -3;
    /**
     * Cleared by every setState. Animated screens use it as a frame counter, while states 5, 8 and
     * 20 use it as the page or option index.
     */
    public static int gameTime = 0;
    /**
     * Shared by the main menu, the pause menu and the skill menu (state 98). Its range differs per
     * menu, and it is reset to 0 after a main or pause menu choice.
     */
    public static int cursor = 0; // 菜单光标
    /**
     * Increases once per paint and is never reset here. Ornament and arrow animations pick frames
     * with frameCount % 4 or % 2.
     */
    public static int frameCount = 0; // 绘制执行次数
    public GameEngine engine;
    /**
     * Set in the constructor before the GameEngine is created, so the engine's constructor already
     * sees it.
     */
    public static GameScreen instance;
    public String[] menuItems = { "新游戏", "读取存档", "帮助", "关于", "设置", "退出" };
    public String[] pauseItems = { "返回游戏", "返回菜单", "帮助", "关于", "设置", "退出" };
    public boolean isEnding;
    /**
     * One byte per dialogue line, indexed [moduleNo][talkID], and filled by loadDialogue; 0 means
     * no portrait.
     */
    public byte[][] dialoguePortraits;
    /**
     * Dialogue text indexed [moduleNo][talkID]; drawDialogueBox wraps each line into 9-character
     * rows.
     */
    public String[][] dialogueLines;
    /**
     * Index of the wrapped row shown at the top of the dialogue box. It goes back to 0 each time
     * talkID advances.
     */
    public static int firstDialogueLine;
    public static byte moduleNo;
    public static byte talkID;
    /**
     * Set by a key in state 10 and cleared by drawDialogueBox once the text has moved one row
     * (four frames) or the line or module has ended.
     */
    public boolean isScrolling;
    public byte columnCount;
    /**
     * Delay between neighbouring rows in drawSquareWipe: row i+1 starts growing once row i's
     * growth exceeds this value.
     */
    public byte growthStep;
    public int cellSize;
    public int rowCount;
    /**
     * Per-row half-size of the wipe squares in pixels. Row 0 grows by one each frame and the rest
     * follow behind it.
     */
    public int[] cellGrowth;
    public int growthLimit;
    private static final String[] aboutTexts = { "关   于", "游戏名称:", "幽游白书", "大乱斗", " ", "  ", "客服邮箱:", "support@publisher.example" };
    public static final String[] helpTexts = {
	    "游戏背景", "  浦饭幽助校内第", "一不良少年,通过灵", "界考验复活后担任",
	    "灵界神探在一次任", "务中，结识了幽助，", " 藏马,飞影、桑原", "与他们组成幽游四",
	    "人组一 起 替，灵界", "解决了不少的案子", "因此小有名气.这次", "被邀请参加闇黑武",
	    "术大会,等待他们的 ", "　会是什么呢?", "  ", "按键说明",
	    "方向键左右:移动", "方向键上:跳", "数字键5:攻击/对话", "数字键7:切换必杀",
	    "数字键9:必杀", "杀死敌人会增加", "自己的血和魔法值" };
    /**
     * Computed in drawHelp, while the page keys in keyPressed compare against it. The help screen
     * therefore has to be painted once before its page keys take effect.
     */
    private int helpPageCount;
    /**
     * Set when the player accepts a purchase. While it is true, drawConfirm runs the timed send
     * sequence and the cancel key is ignored.
     */
    public boolean isConfirmResponse;
    public boolean soundOn;
    /**
     * The state that hideNotify interrupted; a key press in state 50 restores it.
     */
    public byte pausedState;
    /**
     * When true during play, paint moves straight to state 9 without going through setState.
     * Drawing the status panel clears it.
     */
    public boolean isMsgSentSuccess;
    /**
     * Keeps a second hideNotify from overwriting pausedState with 50 while the game is already
     * paused.
     */
    public boolean isPaused;
    // 每行: 数量, 物品ID, 品质, 保留
    public static byte[][] equipped = { { 0, 0, 0, 0 }, { 0, 10, 0, 0 }, { 1, 20, 0, 0 }, { 0, 30, 0, 0 }, { 0, 40, 0, 0 } };
    /**
     * Per item ID: [0] is the name, [1] is always shown in the detail view, and [2] and [3] are
     * shown only for quality 1 or 2.
     */
    public String[][] itemTexts = new String[60][4];
    /**
     * loadItemData fills columns 4 to 14, and computeStats reads them according to the item's slot
     * type.
     */
    public short[][] itemAttributes = new short[60][15];
    /**
     * One cursor per menu: 0 attribute tabs, 2 equipment, 3 bag, 4 equipment actions, 5 item
     * actions, 6 save slot, 7 view/drop. setState zeroes them all when entering state 2 or 23.
     */
    public static int[] menuCursors = new int[11];
    /**
     * Text colours by quality byte (the third column of bag and equipped). Quality must stay in
     * 0..3 or the lookup throws.
     */
    public int[] qualityColors = { 16777215, 65292, 16711926, 16711926 };
    /**
     * ID and quality shown by drawItemDetail in state 28. They are set from the bag or from
     * equipped just before entering that state.
     */
    public int detailItemId;
    public int detailItemQuality;
    // 每格: 数量, 物品ID, 品质
    public static byte[][] bag = new byte[20][3];
    /**
     * Recomputed from scratch by computeStats each time it runs, from what is currently equipped.
     */
    public int minAttackBonus;
    public int maxAttackBonus;
    public int attackBonus;
    public int extraAttackBonus;
    public int magicAttackBonus;
    public int defenseBonus;
    public int defenseExtraBonus;
    public int magicDefenseBonus;
    public int magicDefenseExtraBonus;
    public int hpBonus;
    public int mpBonus;
    /**
     * Permanent bonuses raised by consuming item 50 or 51. computeStats does not clear them; they
     * are saved and reset only by resetGame.
     */
    public int permanentAttackBonus;
    public int permanentDefenseBonus;
    public static RecordStore rs;
    /**
     * Seven bytes per slot: year mod 100, month, day, hour, minute, second and level. A zero first
     * byte is read as an empty slot by loadGame and drawSaveSlot.
     */
    public static byte[][] saveHeaders = new byte[4][7];
    public final String[] mapNames = { "幽幽谷下", "村庄", "幽谷密林", "幽幽谷", "四次元洞", "魔界洞穴", "幽冥山", "暗黑洞府", "海底深处", "窟城", "灵山" };
    /**
     * 1 marks an unlocked map. The first two start open, and resetGame clears only indices 2 and
     * up.
     */
    public static byte[] mapOpen = { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The gameRank loaded when the player enters each map from the world map.
     */
    public final byte[] mapStartRanks =  {  0, 1, 2, 3, 5, 7, 14, 16, 10, 9, 12  };
    /**
     * Marker position of each map. The player is placed at the marker plus (40, 47), the same
     * offsets used in drawSquareWipe and keyPressed state 32.
     */
    public final short[][] mapPositions = {  { 24, 186 }, { 74, 136 }, { 124, 86 }, { 124, 136 }, { 124, 186 }, { 74, 86 }, { 74, 36 }, { 124, 36 }, { 24, 136 }, { 24, 86 }, { 24, 36 }  };
    // 每个地图在 上、下、左、右 方向的相邻地图, -1 表示无
    public final byte[][] mapAdjacency = { new byte[] { -1, -1, -1, 1 }, new byte[] { 5, 0, 8, 2 }, new byte[] { -1, 3, 1, -1 }, new byte[] { 2, 4, -1, -1 },
    		new byte[] { 3, -1, -1, -1 }, new byte[] { 6, 1, -1, -1 }, new byte[] { -1, 5, -1, 7 }, new byte[] { -1, -1, 6, -1 }, new byte[] { 9, -1, -1, 1 },
    		new byte[] { 10, 8, -1, -1 }, new byte[] { -1, 9, -1, -1 } };
    public int currentMap;
    /**
     * Index of the purchase awaiting confirmation. It selects the advertisement text, the flags
     * entry and the case in applyPendingEvent or cancelPendingEvent.
     */
    public static int state;
    /**
     * One byte per purchase event, set to 1 once bought. triggerEvent opens the confirm screen
     * only while the entry is 0, and the array is the first thing in each save record.
     */
    public static byte[] flags = new byte[13];

    /**
     * Sets up the grid for the square-wipe transition in drawSquareWipe on a 240x320 screen.
     * cellSize = 30, rowCount = 320/30+1 = 11 (the extra row covers the 20 px remainder), and
     * growthLimit = 11*1 + 15 + 2 = 28 frames.
     */
    public GameScreen() {
	columnCount = 8;
	growthStep = 1;
	cellSize = 240 / columnCount;
	rowCount = 320 / cellSize + 1;
	cellGrowth = new int[rowCount];
	growthLimit = rowCount * growthStep + cellSize / 2 + 2;
	// Full-screen mode lets the 240x320 layouts used throughout drawing cover the whole canvas.
	setFullScreenMode(true);
	instance = this;
	this.engine = new GameEngine();
    }

    /**
     * Clears gameTime so each state's timer or selection starts at zero. Example: going 25 to 27
     * records lastState 25, and 27 to 28 keeps it, so leaving the detail view returns to the
     * equipment panel.
     */
    public static final void setState(byte newState) {
	gameTime = 0;
	if ((currentState != 27) && (currentState != 29)
		&& (currentState != 99))
	    lastState = currentState;
	currentState = newState;
	// Entering the main menu or the attribute menu zeroes every entry in menuCursors, so submenus
	// reopen at their first item.
	if ((newState == 23) || (newState == 2)) {
	    for (int k = 0; k < menuCursors.length; k++)
		menuCursors[k] = 0;
	    return;
	}
    }

    private void drawBackdrop() {
	// Queued at the camera origin on layer 0, so it sits under the menu labels drawn on layer 10.
	GameGraphics.addImage(57, TileMap.cameraX,
		TileMap.cameraY, Graphics.TOP + Graphics.LEFT, (byte) 0, 0);
    }

    public final void drawMainMenu(Graphics g) {
	this.isEnding = false;
	clearScreen(g, 0);
	// Maps cursor 0..5 to rows in label sheet 60.
	byte[] labelRows = { 0, 1, 2, 3, 4, 5, 8 };
	drawBackdrop();
	// The cursor is mapped through the array, so the menu's sixth entry uses image row 8 rather
	// than 5. drawMenuLabel widens that row.
	drawMenuLabel(120, 305, labelRows[cursor], 10);
    }

    /**
     * Draws a menu label from sheet 60 in 13 px rows with an animated ornament on each side. Row
     * 8 is 61 px wide; every other row is 49 px.
     */
    public final void drawMenuLabel(int x, int y, int labelRow, int layer) {
	GameGraphics.addImage(58, x, y, Graphics.BOTTOM + Graphics.HCENTER, (byte) 0, layer);
	// The label is clipped from sheet 60 at y = row*13; for example, row 2 starts at y 26 and is
	// 49 px wide.
	GameGraphics.addClippedImage(60, x, y - 10, 0, labelRow * 13,
		labelRow != 8 ? 49 : 61, 13, Graphics.BOTTOM + Graphics.HCENTER, (byte) 0, layer);
	// Clip rectangles {x, y, w, h} in sheet 61. Frames 1 and 3 share a clip, and frame 3 is queued
	// with transform argument 1.
	byte[][] ornamentClips = { { 0, 0, 4, 19 }, { 4, 4, 15, 15 }, { 0, 19, 19, 4 }, { 4, 4, 15, 15 } };
	byte[] leftFrames = { 0, 1, 2, 3 };
	GameGraphics.addByteImage(61, x - 28 - 10, y - 17,
		ornamentClips[leftFrames[(frameCount % 4)]], Graphics.VCENTER + Graphics.HCENTER,
		leftFrames[(frameCount % 4)] == 3 ? (byte) 1 : (byte) 0,
		layer);
	// The right ornament steps through the same frames in the order 0, 3, 2, 1, which mirrors the
	// left ornament's cycle.
	byte[] rightFrames = { 0, 3, 2, 1 };
	GameGraphics.addByteImage(61, x + 28 + 10, y - 17,
		ornamentClips[rightFrames[(frameCount % 4)]], Graphics.VCENTER + Graphics.HCENTER,
		rightFrames[(frameCount % 4)] == 3 ? (byte) 1 : (byte) 0,
		layer);
    }

    /**
     * x and y are the camera origin. The label is centred at 120 across and drawn on layer 1000,
     * above the paused map.
     */
    private void drawPauseMenu(Graphics g, int x, int y) {
	// Pause label rows for cursor 0..5; the two resume/menu entries use rows 7 and 6 of the same
	// sheet.
	byte[] labelRows = { 7, 6, 2, 3, 4, 5 };
	drawMenuLabel(x + 120, y + 160 - 15, labelRows[cursor],
		1000);
    }

    /**
     * Covers a 240x320 rectangle at the camera origin, which is the visible screen after paint has
     * translated by minus the camera.
     */
    public final void clearScreen(Graphics g, int color) {
	g.setColor(color);
	g.fillRect(TileMap.cameraX, TileMap.cameraY,
		240, 320);
    }

    /**
     * Text starts at y 320 and rises 5 px per frame until it stops at -20, which it reaches on
     * frame 68. After frame 100 the screen returns to the main menu.
     */
    private void showVictory() {
	gameTime += 1;
	int y = 320 - gameTime * 5;
	if (y < -20) y = -20;
	if (gameTime > 100) {
	    setState((byte) 2);
	    return;
	}
	String[] lines = new String[] { "恭喜通关", "", "", "  ", "  ", "  ", "  " };
	for (int i = 0; i < lines.length; i++) {
	    GameGraphics.addText((byte) 4, lines[i], 120, y + i * 20,
		    Graphics.BOTTOM + Graphics.HCENTER, 16777215, 0);
	}
    }

    /**
     * Shows the splash image centred on white for 19 frames. On the 20th it sends a synthetic
     * KEY_NUM0 through keyPressed, so the splash states advance exactly as they would on a real
     * key press.
     */
    private void drawSplash(Graphics g, int type) {
	Image splash = null;
	switch (type) {
	case -3:
	    splash = GameGraphics.getImage(62);
	    break;
	case -2:
	    splash = GameGraphics.getImage(75);
	    break;
	case -1:
	    splash = GameGraphics.getImage(20);
	    break;
	case 0:
	    splash = GameGraphics.getImage(57);
	    break;
	}
	if ((++gameTime) < 20) {
	    clearScreen(g, 16777215);
	    g.drawImage(splash, 120, 160, Graphics.VCENTER + Graphics.HCENTER);
	    return;
	}
	keyPressed(KEY_NUM0);
    }

    /**
     * Each frame runs the branch for currentState, then flushes the queued drawing, and draws the
     * dialogue box last in state 10.
     */
    public final void paint(Graphics g) {
	frameCount += 1;
	g.setFont(font);
	switch (currentState) {
	case -3:
	    drawSplash(g, -3);
	    break;
	case -2:
	    drawSplash(g, -2);
	    break;
	case -1: // 游戏logo
	    drawSplash(g, -1);
	    break;
	case 0:
	    drawSplash(g, 0);
	    break;
	case 1: // 地图加载
	    // States drawn in world coordinates translate by the camera first. Their helpers add
	    // TileMap.cameraX/Y back, so positions end up fixed on screen.
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawLoading(g);
	    break;
	case 2: // 主菜单
	    TileMap.setCamera(0, 0);
	    // Recording 2 here means help, about and settings opened from the main menu return to it.
	    lastState = 2;
	    clearScreen(g, 0);
	    drawMainMenu(g);
	    // gameRank goes back to 0 whenever the main menu is showing.
	    GameEngine.gameRank = 0;
	    break;
	case 3: // 游戏中暂停菜单
	    // lastState is set each frame so settings, help and about return to the pause menu.
	    lastState = 3;
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    GameEngine.tileMap.paint(g);
	    drawPauseMenu(g, TileMap.cameraX, TileMap.cameraY);
	    break;
	case 4: // 设置界面
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    drawSettings(g);
	    break;
	case 5: // 帮助
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    drawHelp(g);
	    break;
	case 6: // 关于
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    drawAbout(g, TileMap.cameraX, TileMap.cameraY);
	    break;
	case 7: // 游戏进行中
	    // Recorded every frame, so settings or help opened from play return to play.
	    lastState = 7;
	    // Advances the game one step before rendering it.
	    this.engine.update();
	    this.engine.render(g, true);
	    if (this.isMsgSentSuccess) {
		// Assigns the field directly rather than calling setState, so gameTime and lastState are
		// left as they are.
		currentState = 9;
	    }
	    break;
	case 10: // 对话
	    // During dialogue only the player is updated; the engine is still rendered underneath the
	    // box.
	    GameEngine.player.update();
	    this.engine.render(g, true);
	    break;
	case 11:
	    this.engine.render(g, false);
	    break;
	case 14: // 切换地图
	    // The map change keeps drawing the scene while drawTransition runs its 10-frame effect on
	    // top.
	    GameEngine.player.update();
	    this.engine.render(g, false);
	    drawTransition(g);
	    break;
	case 15: // 战斗结束后转场
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawSquareWipe(g);
	    break;
	case 16:
	    // Returns to play at once; setState(7) also clears gameTime.
	    resumePlay(g);
	    break;
	case 18: // 通关
	    clearScreen(g, 0);
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    showVictory();
	    break;
	case 19:
	    this.engine.update();
	    this.engine.render(g, true);
	    // The engine keeps running while walkOffStage walks the player out, and the wipe starts
	    // after 20 frames.
	    walkOffStage();
	    break;
	case 20: // 继续游戏
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    drawContinuePrompt(g);
	    break;
	case 21:
	    clearScreen(g, 0);
	    drawThanks(g);
	    break;
	case 22: // 剧情
	    drawStory(g);
	    break;
	case 23: // 属性菜单
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    GameEngine.tileMap.drawScene(g);
	    GameEngine.tileMap.paint(g);
	    // Menu panels are placed at a fixed offset from the camera origin, 82 px across and 80
	    // down here, so they stay in one screen position while the world scrolls.
	    drawAttributeMenu(50 + TileMap.cameraX + 32, 40 + TileMap.cameraY + 40, 100);
	    break;
	case 24:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawStatusPanel(8 + TileMap.cameraX + 32, 4 + TileMap.cameraY + 40, 100);
	    this.isMsgSentSuccess = false;
	    break;
	case 25:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawEquipPanel(23 + TileMap.cameraX + 32, 25 + TileMap.cameraY + 40, 100);
	    break;
	case 26:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    GameEngine.tileMap.drawScene(g);
	    GameEngine.tileMap.paint(g);
	    drawChestPanel(23 + TileMap.cameraX + 32, 25 + TileMap.cameraY + 40, 100);
	    break;
	case 27:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawEquipActionMenu(58 + TileMap.cameraX + 32, 60 + TileMap.cameraY + 40, 100);
	    break;
	case 28:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    // Works out to 45 + cameraX across and 90 + cameraY down.
	    drawItemDetail(48 + TileMap.cameraX - 15 + 32 - 20, 50 + TileMap.cameraY + 40,
		    100, this.detailItemId, this.detailItemQuality);
	    break;
	case 29:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawItemMenu(50 + TileMap.cameraX + 32, 40 + TileMap.cameraY + 40, 100);
	    break;
	case 30:
	case 31:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawSaveSlot(8 + TileMap.cameraX + 32, 35 + TileMap.cameraY + 40, 100);
	    break;
	case 32: // 开启地图
	    // The world map always draws from the screen origin; drawWorldMap itself sets the camera
	    // to 0, 0.
	    drawWorldMap(0, 0);
	    break;
	case 33:
	    drawSoundPrompt(g);
	    break;
	case 34: // 加载进度条
	    drawLoadingBar(g);
	    break;
	case 35:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawTaskPanel(18 + TileMap.cameraX + 32, 35 + TileMap.cameraY + 40, 100,
		    this.engine.currentTask);
	    break;
	case 36:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    drawViewDropMenu(50 + TileMap.cameraX + 32, 40 + TileMap.cameraY + 40, 100);
	    break;
	case 50: // game paused
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    // The pause screen queues its two lines on layer 1. Any key resumes (see keyPressed case
	    // 50).
	    GameGraphics.addText((byte) 4, "暂   停",
		    TileMap.cameraX + 120, TileMap.cameraY + 160 - 10, Graphics.TOP + Graphics.HCENTER,
		    16777215, 1);
	    GameGraphics.addText((byte) 4, "按任意键继续",
		    TileMap.cameraX + 120, TileMap.cameraY + 160 + 20, Graphics.TOP + Graphics.HCENTER,
		    16777215, 1);
	    break;
	case 98:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    // The left soft key label is 确定 and the right one 属性菜单; keyPressed case 98 sends -7 back
	    // to the attribute menu.
	    drawSoftKeys("确定", "属性菜单");
	    drawSkillMenu(TileMap.cameraX + 50, TileMap.cameraY + 50);
	    break;
	case 99:
	    g.translate(-TileMap.cameraX, -TileMap.cameraY);
	    clearScreen(g, 0);
	    drawConfirm(TileMap.cameraX, TileMap.cameraY);
	    break;
	}

	// Draws every entry queued this frame in depth order and empties the queue. Anything queued
	// after this call would appear only on the next frame.
	flushDrawQueue(g);

	// Drawn directly rather than queued, after the flush, so the dialogue box appears above every
	// queued entry.
	if (currentState == 10)
	    drawDialogueBox(g, TileMap.cameraX, TileMap.cameraY);
    }

    /**
     * Here gameTime is the selected option (0 or 1, as keyPressed case 20 sets it), so the arrow
     * is drawn at y 80 beside 是 or at y 100 beside 否.
     */
    public final void drawContinuePrompt(Graphics g) {
	GameGraphics.drawText(g, "是否继续游戏", 120 + TileMap.cameraX,
		50 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER, 16777215);
	GameGraphics.drawText(g, "是", 120 + TileMap.cameraX, 80 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER,
		16777215);
	GameGraphics.drawText(g, "否", 120 + TileMap.cameraX, 100 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER,
		16777215);
	byte[][] arrowClips = { { 0, 0, 10, 12 }, { 10, 0, 10, 12 } };
	// frameCount % 2 switches between two 10x12 arrow frames on each paint.
	GameGraphics.addByteImage(68, 50 + TileMap.cameraX, 80 + 20 * gameTime
		+ TileMap.cameraY, arrowClips[(frameCount % 2)], Graphics.TOP + Graphics.LEFT,
		(byte) 1, 10);
    }

    /**
     * While the player is idle (9) or walking (21), it is turned to face right and kept walking.
     * On the 20th call the square wipe (state 15) begins.
     */
    public final void walkOffStage() {
	if ((GameEngine.player.actionState == 21)
		|| (GameEngine.player.actionState == 9)) {
	    GameEngine.player.facingLeft = false;
	    GameEngine.player.setState((byte) 21);
	}
	if ((++gameTime) == 20)
	    setState((byte) 15);
    }

    private void resumePlay(Graphics g) {
	setState((byte) 7);
    }

    // 剧情滚动字幕
    public final void drawStory(Graphics g) {
	clearScreen(g, 0);
	g.setColor(16777215);
	String str;
	if (this.isEnding)
		str = "幽助回到人间, 开了一个面摊. 藏马在他爸爸的公司工作. 桑原下定决心努力读书, 并且进入大学就读. 而飞影则留在魔界, 做巡逻员负责把误闯魔界的人送回人间. 其它人也都过着平静安详的生活.";
	else
		str = "  浦饭幽助是校内第一不良少年，因为一场意外却担任了灵界侦探。为了阻止仙水忍(前任灵界侦探)打开魔界到人间界的信道, 他与藏马飞影桑原闯入魔界. 在和仙水的战斗中幽助再度失去生命, 但因他是魔族的后代, 所以死后觉醒成为魔族. 并且因为雷禅(幽助魔界的父亲, S级超强妖怪)暗中的帮助, 幽助打败了仙水, 四人又回到了人间. ";
	Vector lines = wrapText(str, 9);
	// Scrolling goes on while the last row's position is above zero. With 20 rows that is until
	// gameTime reaches 700, which is 350 frames.
	if (300 - gameTime + lines.size() * 20 > 0) {
	    for (int i = 0; i < lines.size(); i++)
		g.drawString((String) lines.elementAt(i),
			120, 310 - gameTime + i * 20, Graphics.TOP + Graphics.HCENTER);
	    gameTime += 2;
	} else {
	    // Sends the left soft key through keyPressed; state 22 turns that into the victory screen
	    // after the ending, or into loading otherwise.
	    keyPressed(-6);
	}
	g.setColor(0);
	g.fillRect(0, 0, 240, 30);
	g.fillRect(0, 290, 240, 30);
    }

    /**
     * Eleven frames: each calls engine.load with a step from 0 to 10, while the red bar grows by
     * 24 px per step to the full 240. After the last step it switches to the map-change state and
     * starts the stage's music.
     */
    private void drawLoading(Graphics g) {
	clearScreen(g, 0);
	GameGraphics.addText((byte) 4, "加载中" + gameTime,
		120 + TileMap.cameraX, 160 + TileMap.cameraY - 10,
		Graphics.TOP + Graphics.HCENTER, 16777215, 10);
	GameGraphics.addFilledShape((byte) 1, 0 + TileMap.cameraX, 160 + TileMap.cameraY + 10, gameTime * 240 / 10, 2, true, Graphics.TOP + Graphics.LEFT, 16711680, 10);
	this.engine.load(gameTime);
	if (++gameTime >= 11) {
	    setState((byte) 14);
	    playStageMusic();
	}
    }

    // 读取剧情对话数据
    public final void loadDialogue() {
	DataInputStream in = new DataInputStream(
		getClass().getResourceAsStream("/src/res1.mid"));
	// The old arrays are dropped first, so a read that fails before the count leaves both fields
	// null.
	this.dialoguePortraits = null;
	this.dialogueLines = null;
	try {
	    short count = in.readShort();
	    this.dialoguePortraits = new byte[count][];
	    this.dialogueLines = new String[count][];
	    for (int step = 0; step < count; step++) {
		int lineCount = GameGraphics.toUnsigned(in
			.readByte());
		this.dialoguePortraits[step] = new byte[lineCount];
		this.dialogueLines[step] = new String[lineCount];
		for (int line = 0; line < lineCount; line++) {
		    this.dialoguePortraits[step][line] = in
			    .readByte();
		    byte[] bytes = new byte[in
			    .readShort()];
		    in.readFully(bytes);
		    this.dialogueLines[step][line] = new String(bytes, "UTF-8");
		}
	    }
	    in.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Cuts the text into fixed-width pieces counted in characters, with no word breaks. For
     * example, "abcdefghij" with 4 gives "abcd", "efgh" and "ij", and an empty string gives an
     * empty Vector.
     */
    public final Vector wrapText(String text, int charsPerLine) {
	Vector lines = new Vector();
	while (!text.equals("")) {
	    if (text.length() > charsPerLine) {
		lines.addElement(text.substring(0, charsPerLine));
		text = text.substring(charsPerLine);
		continue;
	    }
	    lines.addElement(text);
	    text = "";
	}
	return lines;
    }

    /**
     * Portrait 0 draws nothing. Other values index 40x40 cells four per row in image 77; portrait
     * 6 is index 5, so it is clipped at (40, 40).
     */
    public final void drawPortrait(Graphics g, int x,
	    int y, int portrait) {
	if (portrait == 0)
	    return;
	GameGraphics.drawImageRegion(g, 77, x, y,
		((portrait - 1) % 4) * 40, ((portrait - 1) / 4) * 40, 40,
		40, Graphics.BOTTOM + Graphics.LEFT, 0);
    }

    // 对话框
    public final void drawDialogueBox(Graphics g, int x,
	    int y) {
	g.drawImage(GameGraphics.getImage(15),
		x, y + 320, Graphics.BOTTOM + Graphics.LEFT);
	drawPortrait(g, x + 6, y + 320 - 7,
		this.dialoguePortraits[moduleNo][talkID]);
	// frameCount / 2 % 2 switches the arrow frame every two paints.
	GameGraphics.drawImageRegion(g, 16, x + 240 - 5,
		y + 320, frameCount / 2 % 2 == 0 ? 14 : 0, 0,
		14, 12, Graphics.BOTTOM + Graphics.RIGHT, 0);

	g.setColor(16777215);
	g.setFont(font);
	Vector lines = wrapText(this.dialogueLines[moduleNo][talkID], 9);
	int i = lines.size();
	int j;
	if (this.isScrolling) {
	    // The clip keeps the extra third row, and the rows moving out of view, inside the 40 px
	    // text area.
	    g.setClip(x, y + 320 - 47, 240, 40);
	    for (j = firstDialogueLine; j < firstDialogueLine + 2 + 1; j++) {
		if (j <= i - 1)
		    g.drawString(
			    (String) lines.elementAt(j), x + 50,
			    y + 320 - 46 + (j - firstDialogueLine) * 20
				    - gameTime * 5, Graphics.TOP + Graphics.LEFT);
	    }
	    // These checks run before the timer, so a press while the last wrapped row is on top moves
	    // on at once instead of scrolling. Example: with 5 rows and firstDialogueLine 4, 4 + 1 >=
	    // 5 moves to the next line.
	    if (talkID >= this.dialogueLines[moduleNo].length - 1) {
		if (firstDialogueLine + 1 > i - 1) {
		    // The module's final row has been read, so the module's effects run;
		    // applyChapterReward also leaves the dialogue state.
		    applyChapterReward();
		    this.isScrolling = false;
		    return;
		}
	    } else if (firstDialogueLine + 1 >= i) {
		talkID += 1;
		firstDialogueLine = 0;
		gameTime = 0;
		this.isScrolling = false;
		return;
	    }
	    // After four frames the text has moved 20 px, one row height, so the top row index goes up
	    // by one.
	    gameTime += 1;
	    if (gameTime >= 4) {
		this.isScrolling = false;
		if (talkID >= this.dialogueLines[moduleNo].length - 1) {
		    if (firstDialogueLine + 1 > i - 1) {
			applyChapterReward();
			this.isScrolling = false;
			gameTime = 0;
			return;
		    }
		    firstDialogueLine += 1;
		} else {
		    if (firstDialogueLine + 1 >= i) {
			talkID += 1;
			firstDialogueLine = 0;
			gameTime = 0;
			this.isScrolling = false;
			return;
		    }
		    firstDialogueLine += 1;
		}
		this.isScrolling = false;
	    }
	    return;
	}
	for (j = firstDialogueLine; j < firstDialogueLine + 2; j++) {
	    if (j <= i - 1)
		g.drawString(
			(String) lines.elementAt(j), x + 50,
			y + 320 - 46 + (j - firstDialogueLine) * 20,
			Graphics.TOP + Graphics.LEFT);
	}
    }

    /**
     * Runs once a module's last line has been read. Each case unlocks maps or advances taskStates
     * (1 done, 0 active), and then play resumes with currentTask set to the first task that is not
     * done. For example, module 7 finishes task 1, activates task 2 and opens map 4.
     */
    public final void applyChapterReward() {
	switch (moduleNo) {
	case 4:
	    mapOpen[2] = 1;
	    break;
	case 7:
	    GameEngine.taskStates[1] = 1;
	    GameEngine.taskStates[2] = 0;
	    mapOpen[4] = 1;
	    break;
	case 9:
	    GameEngine.taskStates[2] = 1;
	    GameEngine.taskStates[3] = 0;
	    break;
	case 18:
	    GameEngine.taskStates[4] = 1;
	    GameEngine.taskStates[5] = 0;
	    break;
	case 20:
	    GameEngine.taskStates[5] = 1;
	    GameEngine.taskStates[6] = 0;
	    break;
	case 21:
	    // Module 21 only changes the first enemy's state before play resumes.
	    this.engine.enemies[0].setState((byte) 35);
	    break;
	case 22:
	    GameEngine.taskStates[9] = 1;
	    GameEngine.taskStates[10] = 0;
	    // These two chapters start the square wipe instead of returning to play. nextRank 9 makes
	    // drawSquareWipe load rank 9; -1 sends it to the world map.
	    setState((byte) 15);
	    this.engine.nextRank = 9;
	    // Picks the first task whose state is not 1; if every task is done, currentTask keeps its
	    // old value.
	    for (int task = 0; task < GameEngine.taskStates.length; task++) {
		if (GameEngine.taskStates[task] != 1) {
		    this.engine.currentTask = task;
		    return;
		}
	    }
	    return;
	case 23:
	    mapOpen[6] = 1;
	    break;
	case 25:
	    GameEngine.taskStates[8] = 1;
	    GameEngine.taskStates[9] = 0;
	    mapOpen[8] = 1;
	    break;
	case 27:
	    GameEngine.taskStates[7] = 1;
	    GameEngine.taskStates[8] = 0;
	    mapOpen[9] = 1;
	    break;
	case 28:
	    // Marks the current stage cleared and ends the boss fight before sending the player back
	    // to the world map.
	    GameEngine.stageCleared[this.engine.nextStage] = 1;
	    this.engine.bossActive = false;
	    mapOpen[10] = 1;
	    GameEngine.taskStates[10] = 1;
	    GameEngine.taskStates[11] = 0;
	    setState((byte) 15);
	    this.engine.nextRank = -1;
	    for (int task = 0; task < GameEngine.taskStates.length; task++) {
		if (GameEngine.taskStates[task] != 1) {
		    this.engine.currentTask = task;
		    return;
		}
	    }
	    return;
	case 29:
	    this.engine.bossActive = false;
	    GameEngine.stageCleared[this.engine.nextStage] = 1;
	    break;
	case 30:
	    GameEngine.taskStates[11] = 1;
	    GameEngine.taskStates[12] = 0;
	    break;
	case 34:
	    GameEngine.taskStates[13] = 1;
	    GameEngine.taskStates[14] = 0;
	    mapOpen[7] = 1;
	    break;
	}
	setState((byte) 7);
	for (int task = 0; task < GameEngine.taskStates.length; task++) {
	    if (GameEngine.taskStates[task] != 1) {
		this.engine.currentTask = task;
		return;
	    }
	}
    }

    // 方格逐渐遮盖屏幕的转场
    private void drawSquareWipe(Graphics g) {
	gameTime += 1;
	if (this.cellGrowth[0] < this.growthLimit) {
	    for (int i = 0; i < this.rowCount; i++)
		for (int j = 0; j < this.columnCount; j++) {
		    GameGraphics.addFilledShape((byte) 1,
			    TileMap.cameraX
				    + this.cellSize / 2
				    + j
				    * this.cellSize
				    - (this.cellGrowth[i] > this.cellSize / 2 ? this.cellSize / 2
					    : this.cellGrowth[i]),
			    TileMap.cameraY
				    + this.cellSize / 2
				    + i
				    * this.cellSize
				    - (this.cellGrowth[i] > this.cellSize / 2 ? this.cellSize / 2
					    : this.cellGrowth[i]),
			    this.cellGrowth[i] * 2 > this.cellSize ? this.cellSize
				    : this.cellGrowth[i] * 2,
			    this.cellGrowth[i] * 2 > this.cellSize ? this.cellSize
				    : this.cellGrowth[i] * 2, true, Graphics.TOP + Graphics.LEFT, 0, 500);
		}
	} else {
	    // Clears the grid so the next wipe starts empty.
	    for (int i = 0; i < this.rowCount; i++)
		this.cellGrowth[i] = 0;
	    TileMap.setCamera(0, 0);
	    // The next screen is chosen in priority order: a dead player gets the continue prompt,
	    // rank 17 plays the ending story, nextRank -1 opens the world map, and anything else loads
	    // nextRank.
	    if (GameEngine.player.hp <= 0) {
		GameGraphics.clearImages();
		setState((byte) 20);
	    } else if (GameEngine.gameRank == 17) {
		setState((byte) 22);
		this.isEnding = true;
	    } else if (this.engine.nextRank == -1) {
		GameGraphics.clearImages();
		setState((byte) 32);
		// Places the player on the current map's marker, idle (state 9), so the world-map keys
		// accept movement at once.
		GameEngine.player.posX = this.mapPositions[this.currentMap][0] + 5 + 35;
		GameEngine.player.posY = this.mapPositions[this.currentMap][1] - 15 + 62;
		GameEngine.player.frameIndex = 0;
		GameEngine.player.busy = false;
		GameEngine.player.setState((byte) 9);
		GameEngine.player.actionState = 9;
		GameEngine.player.pendingState = 9;
	    } else {
		setState((byte) 1);
		GameEngine.gameRank = this.engine.nextRank;
	    }
	}
	// Updating in index order lets a row that has just passed growthStep start the next row in the
	// same frame. Row k therefore begins on frame k+1.
	this.cellGrowth[0] += 1;
	for (int i = 0; i < this.cellGrowth.length - 1; i++)
	    if (this.cellGrowth[i] > this.growthStep)
		this.cellGrowth[(i + 1)] += 1;
    }

    /**
     * Runs for 10 frames, queuing four shapes on layer 3000 at start angles 0, 90, 180 and 270.
     * The last numeric argument shrinks from 90 at gameTime 0 to 9 at gameTime 9, and then play
     * resumes.
     */
    private void drawTransition(Graphics g) {
    	if (gameTime < 10)
    	{
    		for (int i = 0; i < 4; i++)
    		{
    			GameGraphics.addShape((byte) 2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, 90 * i, (10 - gameTime) * 9, true, Graphics.TOP + Graphics.LEFT, 0, 3000);
    		}
    	}
    	else
    	{
    		setState((byte) 7);
    	}
    	gameTime += 1;
    }

    /**
     * The lines scroll up 2 px per frame from y 320. Once gameTime passes (320 + 8*20)/2 + 10 =
     * 250 it returns to 0 and the credits start again.
     */
    private void drawAbout(Graphics g, int xOffset, int yOffset) {
	clearScreen(g, 0);
	for (int i = 0; i < aboutTexts.length; i++) {
	    GameGraphics.addText((byte) 4, aboutTexts[i], (240 >>> 1)
		    + TileMap.cameraX, 320 - gameTime * 2 + i * 20
		    + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER, 15790335, 1);
	}
	if (++gameTime > (320 + aboutTexts.length * 20) / 2 + 10) {
	    gameTime = 0;
	}
	drawSoftKeys("", "返回");
    }

    private void drawHelp(Graphics g) {
	clearScreen(g, 0);
	drawWindow(TileMap.cameraX, TileMap.cameraY, 240, 320, 1,
		10057590);
	// Ten lines per page; with 23 lines this gives (22/10) + 1 = 3 pages.
	this.helpPageCount = ((helpTexts.length - 1) / 10 + 1);
	// Wraps an out-of-range page back into range. For example, -1 with 3 pages becomes (−1 + 3) %
	// 3 = 2.
	if ((gameTime >= this.helpPageCount) || (gameTime < 0)) {
	    gameTime = ((gameTime + this.helpPageCount)
		    % this.helpPageCount);
	}
	int i = gameTime * 10;
	g.setFont(font);
	for (int j = 0;
		(j < 10)
			&& (i + j < helpTexts.length);
		j++) {
	    GameGraphics.addText((byte) 4, helpTexts[(i + j)],
		    TileMap.cameraX + 120, 30 + j * 25 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER,
		    15790335, 111);
	}

	// The arrows are shown only where a previous or next page exists.
	if (gameTime != 0) {
	    GameGraphics.addText((byte) 4, "<<", 119 + TileMap.cameraX, 300 + TileMap.cameraY,
		    Graphics.BOTTOM + Graphics.RIGHT, 15790335, 111);
	}

	if (gameTime != this.helpPageCount - 1) {
	    GameGraphics.addText((byte) 4, ">>", 121 + TileMap.cameraX, 300 + TileMap.cameraY,
		    Graphics.BOTTOM + Graphics.LEFT, 15790335, 111);
	}

	GameGraphics.addText((byte) 4, "返回", 235 + TileMap.cameraX, 315 + TileMap.cameraY, Graphics.BOTTOM + Graphics.RIGHT, 15790335,
		111);
    }

    /**
     * Shows a thank-you line for 30 frames and then exits through GameMIDlet.
     */
    private void drawThanks(Graphics g) {
	TileMap.setCamera(0, 0);
	String[] lines = { "谢谢你的支持!" };
	g.setFont(font);
	for (int i = 0; i < lines.length; i++) {
	    GameGraphics.addText((byte) 4, lines[i],
		    120, 40 + i * 20, Graphics.TOP + Graphics.HCENTER, 16777215, 1);
	}

	if (++gameTime > 30)
	    GameMIDlet.exitGame();
    }

    private void drawSettings(Graphics g) {
	clearScreen(g, 0);
	GameGraphics.addText((byte) 4, "游戏设置",
		121 + TileMap.cameraX, 30 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER, 15790335, 1);
	GameGraphics.addText((byte) 4, "声音",
		70 + TileMap.cameraX, 90 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER,
		16777215, 1);
	// Shows the current soundOn value; keyPressed case 4 toggles it.
	GameGraphics.addText((byte) 4, this.soundOn ? "开" : "关",
		110 + TileMap.cameraX, 90 + TileMap.cameraY, Graphics.TOP + Graphics.HCENTER,
		16777215, 1);
	GameGraphics.addText((byte) 4, "返回",
		239 + TileMap.cameraX, 319 + TileMap.cameraY, Graphics.BOTTOM + Graphics.RIGHT, 15790335, 111);
    }

    /**
     * Picks one of four tracks from gameRank. Ranks not listed start no new track, and nothing
     * plays while sound is off.
     */
    public final void playStageMusic() {
	if (!this.soundOn)
	    return;
	switch (GameEngine.gameRank) {
	case 0:
	case 4:
	case 9:
	case 12:
	case 13:
	    MusicPlayer.play(1);
	    return;
	case 1:
	    MusicPlayer.play(2);
	    return;
	case 2:
	case 3:
	case 10:
	case 11:
	    MusicPlayer.play(3);
	    return;
	case 5:
	case 6:
	case 7:
	case 8:
	case 16:
	case 17:
	    MusicPlayer.play(4);
	    break;
	}
    }

    /**
     * Handles a key for currentState. The code pairs -1, -2, -3 and -4 with keypad 2, 8, 4 and 6,
     * and -5 with 5. The two soft keys are -6 and -7; -7 is the 放弃 / 返回 side. Each state's handler
     * returns on its own, so no case falls into the next.
     */
    public final void keyPressed(int keyCode) {
	switch (currentState) {
	// The splash screens chain -3 to -2 to the music prompt, and 0 to the main menu. Each releases
	// its image before moving on.
	case -3:
	    setState((byte) -2);
	    return;
	case -2:
	    GameGraphics.clearImage(75);
	    setState((byte) 33);
	    return;
	case -1: // 游戏logo
	    GameGraphics.clearImage(20);
	    setState((byte) 33);
	    return;
	case 0:
	    GameGraphics.clearImage(57);
	    setState((byte) 2);
	    return;

	case 2: // 主菜单
	    switch (keyCode) {
	    case -6:
	    case -5:
	    case KEY_NUM5:
		switch (cursor) {
		case 0: // 新游戏
		    // A new game begins with the intro story, which leads to loading. Flags 5 and 6 are
		    // the purchases that add bag items, and clearing them lets triggerEvent offer them
		    // again.
		    setState((byte) 22);
		    GameEngine.gameRank = 0;
		    resetGame();
		    flags[6] = 0;
		    flags[5] = 0;
		    break;
		case 1: // 读取存档
		    // Reads only the flags and slot 0's header, so the slot screen (state 31) can show it.
		    loadGame(0, false);
		    setState((byte) 31);
		    break;
		case 2: // 帮助
		    setState((byte) 5);
		    break;
		case 3: // 关于
		    setState((byte) 6);
		    break;
		case 4: // 设置
		    setState((byte) 4);
		    break;
		case 5: // 退出
		    setState((byte) 21);
		    break;
		case 6:
		    GameMIDlet.instance.exitGame();
		    break;
		}
		cursor = 0;
		break;
	    case -4:
	    case KEY_NUM6:
		// Wraps the cursor around the six entries of menuItems: 5 + 1 goes to 0, and 0 − 1 goes to
		// 5.
		if (cursor < this.menuItems.length - 1)
		    cursor += 1;
		else
		    cursor = 0;
		break;
	    case -3:
	    case KEY_NUM4:
		if (cursor > 0)
		    cursor -= 1;
		else
		    cursor = (this.menuItems.length - 1);
		break;
	    }
	    return;
	case 3: // 游戏中暂停界面
	    switch (keyCode) {
	    case -6:
	    case -5:
	    case KEY_NUM5:
		switch (cursor) {
		case 0: // 返回游戏
		    setState((byte) 7);
		    break;
		case 1: // 返回菜单
		    setState((byte) 2);
		    break;
		case 2: // 帮助
		    setState((byte) 5);
		    break;
		case 3: // 关于
		    setState((byte) 6);
		    break;
		case 4: // 设置
		    setState((byte) 4);
		    break;
		case 5: // 退出
		    setState((byte) 21);
		    break;
		}
		cursor = 0;
		break;
	    case -4:
	    case KEY_NUM6:
		if (cursor < this.pauseItems.length - 1)
		    cursor += 1;
		else
		    cursor = 0;
		break;
	    case -3:
	    case KEY_NUM4:
		if (cursor > 0)
		    cursor -= 1;
		else
		    cursor = (this.pauseItems.length - 1);
		break;
	    }
	    return;
	case 4: // 设置
	    switch (keyCode) {
	    case -7:
		// Returns to whichever screen opened settings, main menu or pause, using lastState.
		setState(lastState);
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		// Switching sound on starts the stage track, and switching it off releases the player.
		this.soundOn = !this.soundOn;
		if (this.soundOn) {
		    playStageMusic();
		    break;
		}
		MusicPlayer.release();
		break;
	    }
	    return;
	case 5: // 帮助
	    switch (keyCode) {
	    case -7:
	    case -6:
		gameTime = 0;
		setState(lastState);
		break;
	    case -4:
	    case KEY_NUM6:
		// gameTime holds the help page here, clamped to 0 .. helpPageCount-1.
		if (gameTime < this.helpPageCount - 1)
		    gameTime += 1;
		break;
	    case -3:
	    case KEY_NUM4:
		if (gameTime > 0)
		    gameTime -= 1;
		break;
	    }
	    return;
	case 6: // 关于
	    switch (keyCode) {
	    case -7:
	    case -6:
		setState(lastState);
		break;
	    }
	    return;
	case 7: // 游戏进行中
	    GameEngine.player.onKeyPressed(keyCode);
	    return;
	case 8:
	    switch (keyCode) {
	    case -6:
	    case -5:
		// In state 8, gameTime is a three-option selection that wraps with the up and down keys.
		switch (gameTime) {
		case 0:
		    setState((byte) 1);
		    return;
		case 1:
		    setState((byte) 2);
		    return;
		case 2:
		    setState((byte) 21);
		    return;
		default:
		    return;
		}
	    case -2:
		gameTime = (gameTime + 1 >= 3 ? 0 : gameTime + 1);
		break;
	    case -1:
		gameTime = (gameTime - 1 <= -1 ? 2 : gameTime - 1);
		break;
	    }
	    return;
	case 9:
	    switch (keyCode) {
	    case -6:
		setState((byte) 7);
		break;
	    }
	    return;
	case 10: // 对话
	    switch (keyCode) {
	    case -5:
	    case -2:
	    case KEY_NUM5:
	    case KEY_NUM8:
		// A press starts one scroll step; presses during a scroll are ignored until
		// drawDialogueBox clears isScrolling.
		if (!this.isScrolling) {
		    this.isScrolling = true;
		    gameTime = 0;
		}
		return;
	    default:
		return;
	    }
	case 20: // 继续游戏界面
	    switch (keyCode) {
	    case -6:
	    case -5:
	    case KEY_NUM5:
		GameGraphics.clearImages();
		switch (gameTime) {
		case 0: // 继续游戏
		    // Continuing after death restarts at rank 0 on map 0 if the player was on rank 0;
		    // otherwise it restarts at rank 1 on map 1. Experience is lost either way.
		    if (GameEngine.gameRank < 1) {
			GameEngine.gameRank = 0;
			this.currentMap = 0;
		    } else {
			GameEngine.gameRank = 1;
			this.currentMap = 1;
		    }
		    GameEngine.player.exp = 0;
		    setState((byte) 1);
		    break;
		case 1: // 返回主菜单
		    setState((byte) 2);
		    break;
		}
		gameTime = 0;
		break;
	    case -2:
	    case KEY_NUM8:
		if (gameTime < 1)
		    gameTime += 1;
		else
		    gameTime = 0;
		break;
	    case -1:
	    case KEY_NUM2:
		if (gameTime > 0)
		    gameTime -= 1;
		else
		    gameTime = 1;
		break;
	    }
	    return;
	case 22: // 剧情
	    switch (keyCode) {
	    case -6:
	    case -5:
	    case KEY_NUM5:
		if (this.isEnding)
		    setState((byte) 18);
		else
		    setState((byte) 1);
		break;
	    }
	    return;
	case 23: // 属性菜单
	    switch (keyCode) {
	    case -7:
		// Leaving the menu re-applies equipment to the player's stats and clears pending item
		// animations before play resumes.
		computeStats();
		GameEngine.animations.removeAllElements();
		setState((byte) 7);
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		switch (menuCursors[0]) {
		case 0: // 属性
		    setState((byte) 24);
		    break;
		case 1: // 装备
		    setState((byte) 25);
		    break;
		case 2: // 物品
		    setState((byte) 26);
		    break;
		case 3: // 任务
		    setState((byte) 35);
		    break;
		case 4: // 存档
		    loadGame(0, false);
		    setState((byte) 30);
		    break;
		}
		break;
	    case -2:
	    case KEY_NUM8:
		menuCursors[0] = (menuCursors[0] + 1 > 4 ? 0 : menuCursors[0] + 1);
		break;
	    case -1:
	    case KEY_NUM2:
		menuCursors[0] = (menuCursors[0] - 1 < 0 ? 4 : menuCursors[0] - 1);
		break;
	    }
	    return;
	case 24: // 属性面板
	    switch (keyCode) {
	    case -7:
		setState((byte) 23);
		break;
	    }
	    return;
	case 25: // 装备菜单
	    switch (keyCode) {
	    case -7:
		setState((byte) 23);
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		if (equipped[menuCursors[2]][0] > 0)
		    setState((byte) 27);
		break;
	    case -2:
	    case KEY_NUM8:
		menuCursors[2] = (menuCursors[2] + 1 > 4 ? 0 : menuCursors[2] + 1);
		break;
	    case -1:
	    case KEY_NUM2:
		menuCursors[2] = (menuCursors[2] - 1 < 0 ? 4 : menuCursors[2] - 1);
		break;
	    }
	    return;
	case 26: // 宝箱
	    {
		// Counts the packed bag entries so the cursor can move only over occupied slots.
		int used = 0;
		for (int s = 0; s < bag.length && bag[s][0] != 0; s++)
		    used++;
		switch (keyCode) {
		case -7:
		    setState((byte) 23);
		    break;
		case -6:
		case -5:
		case KEY_NUM5:
		    // An empty bag ignores the select key.
		    if (countEntries(bag) < 1) {
			return;
		    }
		    // IDs below 52 open the full item menu with use and dismantle; higher IDs get the
		    // view/drop menu only.
		    if (bag[menuCursors[3]][1] < 52) {
			setState((byte) 29);
			break;
		    }
		    setState((byte) 36);
		    break;
		case -4:
		case KEY_NUM6:
		    if (menuCursors[3] < used - 1)
			menuCursors[3] += 1;
		    break;
		case -3:
		case KEY_NUM4:
		    if (menuCursors[3] != 0)
			menuCursors[3] -= 1;
		    break;
		case -2:
		case KEY_NUM8:
		    // The grid is five wide, so down moves +5 and up moves −5; each is allowed only if the
		    // new slot stays inside the occupied range (up needs the cursor above 4).
		    if (menuCursors[3] < used - 5)
			menuCursors[3] += 5; // 四行五列
		    break;
		case -1:
		case KEY_NUM2:
		    if (menuCursors[3] > 4) {
			menuCursors[3] -= 5;
			return;
		    }
		    break;
		}
		return;
	    }
	case 27: // 装备操作菜单
	    switch (keyCode) {
	    case -7:
		setState((byte) 25);
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		switch (menuCursors[4]) {
		case 0:
		    if (equipped[menuCursors[2]][0] > 0) {
			this.detailItemQuality = equipped[menuCursors[2]][2];
			this.detailItemId = equipped[menuCursors[2]][1];
			setState((byte) 28);
		    }
		    return;
		case 1:
		    // Moves the selected equipment back into the bag and returns to the equipment panel.
		    unequipSelected();
		    setState((byte) 25);
		    return;
		case 2:
		    setState((byte) 25);
		    return;
		default:
		    return;
		}
	    case -2:
	    case KEY_NUM8:
		menuCursors[4] = (menuCursors[4] + 1 > 2 ? 0 : menuCursors[4] + 1);
		break;
	    case -1:
	    case KEY_NUM2:
		menuCursors[4] = (menuCursors[4] - 1 < 0 ? 2 : menuCursors[4] - 1);
		break;
	    }
	    return;
	case 28: // 物品详情
	    switch (keyCode) {
	    case -7:
		setState(lastState);
		break;
	    }
	    return;
	case 29: // 宝箱物品功能菜单
	    switch (keyCode) {
	    case -7:
		setState((byte) 26);
		break;
	    case -5:
	    case KEY_NUM5:
		switch (menuCursors[5]) {
		case 0: // 查看
		    this.detailItemId = bag[menuCursors[3]][1];
		    this.detailItemQuality = bag[menuCursors[3]][2];
		    setState((byte) 28);
		    break;
		case 1: // 使用
		    GameEngine.addAnimation(0, 0, (byte) 13, 0,
			    bag[menuCursors[3]][1], 0);
		    // useItem can shift bag entries, so the cursor is reset to the first slot.
		    useItem(menuCursors[3]);
		    setState((byte) 26);
		    menuCursors[3] = 0;
		    break;
		case 2: // 分解
		    // Dismantling removes the entry and may add a material, shifting slots, so the cursor
		    // is reset.
		    dismantleItem(menuCursors[3]);
		    setState((byte) 26);
		    menuCursors[3] = 0;
		    break;
		case 3: // 丢弃
		    // Drops the item as a pickup just beside the player before it is removed from the bag.
		    GameEngine.addAnimation(0, 0, (byte) 13, 0,
			    bag[menuCursors[3]][1], 1);
		    GameEngine.addPickup(GameEngine.player.posX + 15,
			    GameEngine.player.posY + 10, bag[menuCursors[3]][1], bag[menuCursors[3]][2]);
		    removeEntry(menuCursors[3], bag);
		    setState((byte) 26);
		    menuCursors[3] = 0;
		    break;
		case 4: // 取消
		    setState((byte) 26);
		    break;
		}
		break;
	    case -2:
	    case KEY_NUM8:
		if (menuCursors[5] < 4) {
		    menuCursors[5] += 1;
		    break;
		}
		menuCursors[5] = 0;
		break;
	    case -1:
	    case KEY_NUM2:
		if (menuCursors[5] > 0) {
		    menuCursors[5] -= 1;
		    break;
		}
		menuCursors[5] = 4;
		break;
	    }
	    return;
	case 30:
	case 31:
	    switch (keyCode) {
	    case -7:
		setState(lastState);
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		// State 31 loads the selected slot and starts loading the map. State 30 saves: free at
		// rank 0, and otherwise through triggerEvent(3), whose accepted path in applyPendingEvent
		// saves.
		if (currentState == 31) {
		    loadGame(menuCursors[6], true);
		    if (saveHeaders[menuCursors[6]][0] == 0)
			resetGame();
		    setState((byte) 1);
		    break;
		}
		if (GameEngine.gameRank == 0) {
		    saveGame(0);
		    break;
		}
		triggerEvent(3);
		break;
	    }
	    return;
	case 32: // 开启地图
	    {
		// -1 means no move. The direction keys look up mapAdjacency in the column order up, down,
		// left, right.
		byte nextMap = -1;
		switch (keyCode) {
		case -5:
		case KEY_NUM5:
		    // Only an unlocked map can be entered; its start rank comes from mapStartRanks.
		    if (mapOpen[this.currentMap] == 1) {
			setState((byte) 1);
			GameEngine.gameRank = this.mapStartRanks[this.currentMap];
			System.out.println(" engine.gameRank=" + GameEngine.gameRank);
		    }
		    break;
		case -4:
		case KEY_NUM6:
		    nextMap = this.mapAdjacency[this.currentMap][3];
		    // Left and right turn the idle marker to face the way it will walk.
		    if (GameEngine.player.actionState == 9) {
			GameEngine.player.facingLeft = false;
		    }
		    break;
		case -3:
		case KEY_NUM4:
		    nextMap = this.mapAdjacency[this.currentMap][2];
		    if (GameEngine.player.actionState == 9) {
			GameEngine.player.facingLeft = true;
		    }
		    break;
		case -2:
		case KEY_NUM8:
		    nextMap = this.mapAdjacency[this.currentMap][1];
		    break;
		case -1:
		case KEY_NUM2:
		    nextMap = this.mapAdjacency[this.currentMap][0];
		    break;
		}
		// A move starts only from idle (actionState 9), so a key press during a walk is ignored.
		// The player walks (21) toward the new map's marker plus (40, 47).
		if ((nextMap != -1) && (GameEngine.player.actionState == 9)) { // 向相邻地图移动
		    this.currentMap = nextMap;
		    GameEngine.player.actionState = 21;
		    GameEngine.player.frameIndex = 0;
		    GameEngine.player.targetX = this.mapPositions[this.currentMap][0] + 5 + 35;
		    GameEngine.player.targetY = this.mapPositions[this.currentMap][1] - 15 + 62;
		    return;
		}
		// This break leaves the outer switch, so state 32 never falls into the state 33 handler.
		break;
	    }
	case 33: // 是否开启音乐
	    switch (keyCode) {
	    // The right soft key declines music and the left or fire key accepts. Both go on to the
	    // loading bar.
	    case -7:
		setState((byte) 34);
		this.soundOn = false;
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		this.soundOn = true;
		setState((byte) 34);
		break;
	    }
	    return;
	case 35:
	    switch (keyCode) {
	    case -7:
		setState(lastState);
		break;
	    }
	    return;
	case 36:
	    switch (keyCode) {
	    case -7:
		setState((byte) 26);
		break;
	    case -5:
	    case KEY_NUM5:
		switch (menuCursors[7]) {
		case 0:
		    this.detailItemId = bag[menuCursors[3]][1];
		    this.detailItemQuality = bag[menuCursors[3]][2];
		    System.out.println("introId2=" + this.detailItemId);
		    setState((byte) 28);
		    return;
		case 1:
		    GameEngine.addAnimation(0, 0, (byte) 13, 0,
			    bag[menuCursors[3]][1], 1);
		    GameEngine.addPickup(GameEngine.player.posX + 15,
			    GameEngine.player.posY + 10, bag[menuCursors[3]][1], bag[menuCursors[3]][2]);
		    removeEntry(menuCursors[3], bag);
		    setState((byte) 26);
		    menuCursors[3] = 0;
		    return;
		case 2:
		    setState((byte) 26);
		    return;
		default:
		    return;
		}
	    case -2:
	    case KEY_NUM8:
		if (menuCursors[7] < 2) {
		    menuCursors[7] += 1;
		    break;
		}
		menuCursors[7] = 0;
		break;
	    case -1:
	    case KEY_NUM2:
		if (menuCursors[7] > 0) {
		    menuCursors[7] -= 1;
		    break;
		}
		menuCursors[7] = 2;
		break;
	    }
	    return;
	// Any key resumes: it restarts stage music and restores the saved state directly, without
	// setState, so gameTime and lastState are kept.
	case 50: // pause
	    playStageMusic();
	    currentState = this.pausedState;
	    this.isPaused = false;
	    return;
	case 98:
	    switch (keyCode) {
	    case -7:
		setState((byte) 23);
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		// Skill menu rows 0 to 4 map to purchase events 5, 6, 7, 9 and 8 in that order.
		switch (cursor) {
		case 0:
		    triggerEvent(5);
		    break;
		case 1:
		    triggerEvent(6);
		    break;
		case 2:
		    triggerEvent(7);
		    break;
		case 3:
		    triggerEvent(9);
		    break;
		case 4:
		    triggerEvent(8);
		    break;
		}
		break;
	    case -2:
	    case KEY_NUM8:
		if (cursor < 4) {
		    cursor += 1;
		}
		break;
	    case -1:
	    case KEY_NUM2:
		if (cursor > 0) {
		    cursor -= 1;
		}
		break;
	    }
	    return;
	case 99: // 付费确认界面
	    switch (keyCode) {
	    case -7: // 放弃
		// Once the player has accepted, the cancel key does nothing; drawConfirm decides the
		// outcome.
		if (!this.isConfirmResponse)
		    cancelPendingEvent();
		break;
	    case -6:
	    case -5:
	    case KEY_NUM5:
		this.isConfirmResponse = true;
		break;
	    }
	    return;
	}
    }

    /**
     * Only play (state 7) forwards key releases, to the player.
     */
    public final void keyReleased(int keyCode) {
	if (currentState == 7)
	    GameEngine.player.onKeyReleased(keyCode);
    }

    /**
     * Draws the queued entries in sorted order, then sets the count to 0 so the next frame starts
     * with an empty queue.
     */
    private void flushDrawQueue(Graphics g) {
	sortDrawQueue();
	for (int i = 0; i < GameGraphics.queueCount; i++)
	    GameGraphics.drawEntry(g, GameGraphics.drawOrder[i]);
	GameGraphics.queueCount = 0;
    }

    // 按深度对绘制队列做插入排序
    private void sortDrawQueue() {
	int i;
	for (int k = 1; k < GameGraphics.queueCount; k++)
	    if (GameGraphics.depth[GameGraphics.drawOrder[k]] < GameGraphics.depth[GameGraphics.drawOrder[(k - 1)]]) {
		int entry = GameGraphics.drawOrder[k];
		i = k - 1;
		do {
		    GameGraphics.drawOrder[(i + 1)] = GameGraphics.drawOrder[i];
		} while ((--i >= 0) && (GameGraphics.depth[entry] < GameGraphics.depth[GameGraphics.drawOrder[i]]));
		GameGraphics.drawOrder[(i + 1)] = entry;
	    }
    }

    /**
     * Does nothing on the purchase screen. Otherwise it releases music when the canvas is shown
     * again; music restarts from the pause key handler.
     */
    public final void showNotify() {
	if (currentState == 99)
	    return;
	MusicPlayer.release();
    }

    /**
     * When the canvas is hidden, outside the purchase screen, music stops and the game switches to
     * pause state 50. The interrupted state is remembered only once.
     */
    public final void hideNotify() {
	if (currentState == 99)
	    return;
	MusicPlayer.release();
	if (!this.isPaused)
	    this.pausedState = currentState;
	this.isPaused = true;
	currentState = 50;
    }

    /**
     * Reads a short item count; for each item, one skipped byte, four length-prefixed UTF-8
     * strings and eleven shorts. The eleven shorts go into columns 4 to 14, with columns 12 and 11
     * read in that order. Any exception prints one message, and the items read so far remain.
     */
    public final void loadItemData() {
	try {
	    DataInputStream in = new DataInputStream(
		    getClass().getResourceAsStream("/src/res.mid"));
	    short itemCount = in.readShort();
	    for (int i = 0; i < itemCount; i++) {
		in.readByte();
		for (int textIndex = 0; textIndex < 4; textIndex++) {
		    byte[] bytes = new byte[in.readShort()];
		    in.readFully(bytes);
		    this.itemTexts[i][textIndex] = new String(bytes, "UTF-8");
		}
		this.itemAttributes[i][4] = in.readShort();
		this.itemAttributes[i][5] = in.readShort();
		this.itemAttributes[i][6] = in.readShort();
		this.itemAttributes[i][7] = in.readShort();
		this.itemAttributes[i][8] = in.readShort();
		this.itemAttributes[i][9] = in.readShort();
		this.itemAttributes[i][10] = in.readShort();
		this.itemAttributes[i][12] = in.readShort();
		this.itemAttributes[i][11] = in.readShort();
		this.itemAttributes[i][13] = in.readShort();
		this.itemAttributes[i][14] = in.readShort();
	    }
	    in.close();
	} catch (Exception e) {
	    System.out.println("read item error");
	}
    }

    /**
     * Queues the fill inset by 4 px one layer below the frame, then the four corner images
     * (transform arguments 0 to 3), then four-line border bands. The bands start and end 13 px
     * from each corner so the corner images cover their ends.
     */
    public final void drawWindow(int x, int y, int width,
	    int height, int layer, int fillColor) {
	GameGraphics.addFilledShape((byte) 1, x + 4, y + 4,
		width - 8, height - 8, true, Graphics.TOP + Graphics.LEFT, fillColor,
		layer - 1);

	GameGraphics.addImage(69, x, y, Graphics.TOP + Graphics.LEFT,
		(byte) 0, layer);

	GameGraphics.addImage(69, x + width, y, Graphics.TOP + Graphics.RIGHT,
		(byte) 1, layer);

	GameGraphics.addImage(69, x, y + height, Graphics.BOTTOM + Graphics.LEFT,
		(byte) 2, layer);

	GameGraphics.addImage(69, x + width, y + height, Graphics.BOTTOM + Graphics.RIGHT,
		(byte) 3, layer);

	GameGraphics.addLine((byte) 3, x + 13, y,
		x + width - 13, y, Graphics.TOP + Graphics.LEFT, 0,
		layer);

	GameGraphics.addLine((byte) 3, x + 13, y + 1,
		x + width - 13, y + 1, Graphics.TOP + Graphics.LEFT, 16768256,
		layer);

	GameGraphics.addLine((byte) 3, x + 13, y + 2,
		x + width - 13, y + 2, Graphics.TOP + Graphics.LEFT, 12807680,
		layer);

	GameGraphics.addLine((byte) 3, x + 13, y + 3,
		x + width - 13, y + 3, Graphics.TOP + Graphics.LEFT, 0,
		layer);

	GameGraphics.addLine((byte) 3, x + width - 4, y
		+ 13, x + width - 4, y + height
		- 13, Graphics.TOP + Graphics.LEFT, 0, layer);

	GameGraphics.addLine((byte) 3, x + 1 + width - 4, y
		+ 13, x + 1 + width - 4, y + height
		- 13, Graphics.TOP + Graphics.LEFT, 16768256, layer);

	GameGraphics.addLine((byte) 3, x + 2 + width - 4, y
		+ 13, x + 2 + width - 4, y + height
		- 13, Graphics.TOP + Graphics.LEFT, 12807680, layer);

	GameGraphics.addLine((byte) 3, x + 3 + width - 4, y
		+ 13, x + 3 + width - 4, y + height
		- 13, Graphics.TOP + Graphics.LEFT, 0, layer);

	GameGraphics.addLine((byte) 3, x, y + 13, x,
		y + height - 13, Graphics.TOP + Graphics.LEFT, 0, layer);

	GameGraphics.addLine((byte) 3, x + 1, y + 13,
		x + 1, y + height - 13, Graphics.TOP + Graphics.LEFT, 16768256,
		layer);

	GameGraphics.addLine((byte) 3, x + 2, y + 13,
		x + 2, y + height - 13, Graphics.TOP + Graphics.LEFT, 12807680,
		layer);

	GameGraphics.addLine((byte) 3, x + 3, y + 13,
		x + 3, y + height - 13, Graphics.TOP + Graphics.LEFT, 0,
		layer);

	GameGraphics.addLine((byte) 3, x + 13, y + height
		- 4, x + width - 13, y + height
		- 4, Graphics.TOP + Graphics.LEFT, 0, layer);

	GameGraphics.addLine((byte) 3, x + 13,
		y + height - 3, x + width
			- 13, y + height - 3, Graphics.TOP + Graphics.LEFT, 12807680,
		layer);

	GameGraphics.addLine((byte) 3, x + 13,
		y + height - 2, x + width
			- 13, y + height - 2, Graphics.TOP + Graphics.LEFT, 16768256,
		layer);

	GameGraphics.addLine((byte) 3, x + 13,
		y + height - 1, x + width
			- 13, y + height - 1, Graphics.TOP + Graphics.LEFT, 0, layer);
    }

    /**
     * Pressed buttons get an outline, an inset fill one layer lower and two darker lines on the
     * bottom and right; unpressed ones get one filled shape. The label is drawn twice, a black
     * copy one pixel right and down under the coloured one, and both drop 1 px when pressed.
     */
    public final void drawButton(int x, int y, int width,
	    int height, int layer, boolean pressed,
	    String label, int textColor) {
	if (pressed) {
	    GameGraphics.addShape((byte) 0, x, y,
		    width, height, 4, 4, false, Graphics.TOP + Graphics.LEFT, 6571331,
		    layer);
	    GameGraphics.addFilledShape((byte) 1, x + 2, y + 2,
		    width - 4, height - 4, true, Graphics.TOP + Graphics.LEFT, 10057590,
		    layer - 1);

	    GameGraphics.addLine((byte) 3, x + 2, y + height
		    - 2, x + width - 2, y + height
		    - 2, Graphics.TOP + Graphics.LEFT, 8220026, layer);

	    GameGraphics.addLine((byte) 3, x + width - 2, y
		    + 2, x + width - 2, y + height
		    - 2, Graphics.TOP + Graphics.LEFT, 8220026, layer);
	} else {
	    GameGraphics.addShape((byte) 0, x, y,
		    width, height, 4, 4, true, Graphics.TOP + Graphics.LEFT, 12032632,
		    layer);
	}
	GameGraphics.addText((byte) 4, label, x + width / 2
		+ 1, pressed ? y + 2 : y + 1,
		Graphics.TOP + Graphics.HCENTER, 0, layer);

	GameGraphics.addText((byte) 4, label, x + width / 2,
		pressed ? y + 1 : y, Graphics.TOP + Graphics.HCENTER,
		textColor, layer);
    }

    /**
     * Calls computeStats on every draw, so the values always reflect the current equipment. The
     * literal values are only placeholders and are overwritten before use.
     */
    public final void drawStatusPanel(int x, int y, int layer) {
	String[] label = { "等级", "生命", "魔法", "攻击", "防御", "魔攻", "魔防", "经验" };
	drawWindow(x, y, 160, 200, layer, 14531190);

	drawButton(x + 40, y + 8, 80, 20, layer + 1, true, "属    性",
		16777215);
	for (int j = 0; j < label.length; j++) {
	    drawButton(x + 11, y + 35 + j * 20, 40, 18, layer + 1, false,
		    label[j], 16777215);
	}
	String[] values = { "100", "100", "100", "100", "100", "500", "120",
		"99999/99999" };
	computeStats();
	values[0] = toText(GameEngine.player.level);
	values[1] = (toText(GameEngine.player.hp) + "/" + toText(GameEngine.player.maxHp));
	values[2] = (toText(GameEngine.player.mp) + "/" + toText(GameEngine.player.maxMp));
	values[3] = (toText(GameEngine.player.minDamage) + "-" + toText(GameEngine.player.maxDamage));
	values[4] = toText(GameEngine.player.defense);
	values[5] = toText(GameEngine.player.magicAttack);
	values[6] = toText(GameEngine.player.magicDefense);
	values[7] = (toText(GameEngine.player.exp) + "/" + toText(GameEngine.player.maxExp));
	for (int j = 0; j < values.length; j++) {
	    drawButton(x + 7 + 50, y + 35 + j * 20, 90, 18, layer + 1, false,
		    values[j], 16777215);
	}
    }

    public final void drawAttributeMenu(int x, int y, int layer) {
	drawWindow(x, y, 60, 135, layer, 14531190);
	String[] tabs = { "属性", "装备", "物品", "任务", "存档" };
	for (int j = 0; j < tabs.length; j++) {
	    // The tab at menuCursors[0] is drawn pressed to mark the selection.
	    drawButton(x + 10, y + 15 + j * 22, 40, 18, layer + 1,
		    menuCursors[0] == j, tabs[j], 16777215);
	}
    }

    public static final String toText(int value) {
	return new Integer(value).toString();
    }

    /**
     * Uses the same look as drawButton and adds the item icon one layer up when hasIcon is set.
     */
    public final void drawItemBox(int x, int y, int width,
    	    int height, int layer, boolean selected, int itemId,
    	    boolean hasIcon) {
    	if (selected) {
    	    GameGraphics.addShape((byte) 0, x, y,
    		    width, height, 4, 4, false, Graphics.TOP + Graphics.LEFT, 6571331,
    		    layer);
    	    GameGraphics.addFilledShape((byte) 1, x + 2,
    		    y + 2, width - 4, height - 4, true, Graphics.TOP + Graphics.LEFT,
    		    10057590, layer - 1);

    	    GameGraphics.addLine((byte) 3, x + 2, y + height
    		    - 2, x + width - 2, y + height
    		    - 2, Graphics.TOP + Graphics.LEFT, 8220026, layer);

    	    GameGraphics.addLine((byte) 3, x + width - 2, y + 2,
    		    x + width - 2, y + height
    			    - 2, Graphics.TOP + Graphics.LEFT, 8220026, layer);
    	} else {
    	    GameGraphics.addShape((byte) 0, x, y,
    		    width, height, 4, 4, true, Graphics.TOP + Graphics.LEFT, 12032632,
    		    layer);
    	}
    	if (hasIcon) drawItemIcon(itemId, x + width / 2, y
    		+ height / 2, layer + 1);
    }

    /**
     * IDs below 50 come from sheet 53 and the rest from sheet 54 after subtracting 50, in 20 px
     * cells ten per row. ID 23 is clipped at (60, 40) in sheet 53, and ID 52 at (40, 0) in sheet
     * 54.
     */
    public static final void drawItemIcon(int index, int x, int y, int lay) {
    	if (index < 50) { // 20*20 的物品图标
    		GameGraphics.addClippedImage(53, x, y, (index % 10) * 20,
			(index / 10) * 20, 20, 20, Graphics.VCENTER + Graphics.HCENTER, (byte) 0, lay);
		return;
    	}

	GameGraphics.addClippedImage(54, x, y, (index - 50) % 10 * 20,
			(index - 50) / 10 * 20, 20, 20, Graphics.VCENTER + Graphics.HCENTER, (byte) 0, lay);
    }

    public final void drawEquipPanel(int x, int y, int layer) {
	drawWindow(x, y, 130, 160, layer, 14531190);
	drawButton(x + 25, y + 8, 80, 20, layer + 1, true, "装    备",
		16777215);
	// An empty slot shows no icon and an empty label; otherwise the name is coloured by quality.
	for (int k = 0; k < equipped.length; k++) {
	    drawItemBox(x + 10, y + 35 + 23 * k, 20, 20, layer + 1,
		    menuCursors[2] == k, equipped[k][1],
		    equipped[k][0] != 0);
	    drawButton(x + 35, y + 35 + 23 * k, 80, 20, layer + 1,
		    menuCursors[2] == k,
		    equipped[k][0] == 0 ? ""
			    : this.itemTexts[equipped[k][1]][0],
		    this.qualityColors[equipped[k][2]]);
	}
    }

    /**
     * Task state -1 (not started) and 1 (done) both show the no-task text; state 0 shows the
     * task's text, wrapped at 6 characters per row.
     */
    public final void drawTaskPanel(int x, int y, int layer, int task) {
	drawWindow(x, y, 130, 160, layer, 10057590);
	String str = null;
	if (GameEngine.taskStates[task] == -1) {
	    str = "现在没有任务";
	} else if (GameEngine.taskStates[task] == 0) {
	    str = this.engine.taskTexts[task];
	} else if (GameEngine.taskStates[task] == 1) {
	    str = "现在没有任务";
	}
	Vector lines = wrapText(str, 6);
	for (int i = 0; i < lines.size(); i++) {
	    drawShadowText(layer, false, x + 6, y + 10 + i * 20,
		    (String) lines.elementAt(i), 16777215);
	}
    }

    public final void drawEquipActionMenu(int x, int y, int layer) {
	drawWindow(x, y, 60, 80, layer, 14531190);
	String[] menu = { "查看", "卸下", "取消" };
	for (int j = 0; j < menu.length; j++) {
	    drawButton(x + 10, y + 10 + j * 22, 40, 18, layer + 1,
		    menuCursors[4] == j, menu[j], 16777215);
	}
    }

    public final void drawShadowText(int layer, boolean pressed,
	    int x, int y, String text, int color) {
	GameGraphics.addText((byte) 4, text, x, pressed ? y + 2
		: y + 1, Graphics.TOP + Graphics.LEFT, 0, layer + 1);

	GameGraphics.addText((byte) 4, text, x, pressed ? y + 1
		: y, Graphics.TOP + Graphics.LEFT, color, layer + 1);
    }

    public final void drawShadowTextCentered(int layer, boolean pressed,
	    int x, int y, String text, int color) {
	GameGraphics.addText((byte) 4, text, x, pressed ? y + 2
		: y + 1, Graphics.TOP + Graphics.HCENTER, 0, layer + 1);

	GameGraphics.addText((byte) 4, text, x, pressed ? y + 1
		: y, Graphics.TOP + Graphics.HCENTER, color, layer + 1);
    }

    public final void drawItemDetail(int x, int y, int layer, int itemId, int quality) {
	drawWindow(x, y, 140, 140, layer, 10057590);
	drawShadowTextCentered(layer, false, x + 70, y + 5,
		this.itemTexts[itemId][0],
		this.qualityColors[quality]);
	drawShadowText(layer, false, x + 6, y + 30,
		this.itemTexts[itemId][1], 16777215);

	// Quality 1 adds description line [2], and quality 2 adds lines [2] and [3].
	if (quality == 1) {
	    drawShadowText(layer, false, x + 6, y + 30 + 20,
		    this.itemTexts[itemId][2], 16777215);
	}

	if (quality == 2) {
	    drawShadowText(layer, false, x + 6, y + 30 + 20,
		    this.itemTexts[itemId][2], 16777215);
	    drawShadowText(layer, false, x + 6, y + 30 + 40,
		    this.itemTexts[itemId][3], 16777215);
	}
    }

    public final void drawChestPanel(int x, int y, int layer) {
	drawWindow(x, y, 130, 170, layer, 14531190);
	drawButton(x + 25, y + 8, 80, 20, layer + 1, true, "宝    箱",
		16777215);
	for (int i = 0; i < bag.length; i++) {
	    // The 20 slots form a 5-wide grid with a 22 px pitch; slot 7 sits at column 2, row 1,
	    // which is offset (55, 60).
	    drawItemBox(x + 11 + i % 5 * 22, y + 38 + i / 5
		    * 22, 20, 20, layer, menuCursors[3] == i,
		    bag[i][1], bag[i][0] > 0);
	    if (bag[i][0] > 0) {
		drawNumber((byte) 65, bag[i][0],
			x + 11 + i % 5 * 22 + 1, y + 38 + i / 5 * 22 + 1,
			6, Graphics.TOP + Graphics.LEFT, layer + 1);
	    }
	}
	// Since the bag is packed, an empty first slot means an empty bag, so no name bar is drawn.
	if (bag[0][0] < 1)
	    return;
	int j = menuCursors[3];
	drawButton(x + 4, y + 150 - 4, 122, 20, layer, true,
		this.itemTexts[bag[j][1]][0], this.qualityColors[bag[j][2]]);
    }

    public final void drawItemMenu(int x, int y, int layer) {
	drawWindow(x, y, 60, 125, layer, 14531190);
	String[] menu = { "查看", "使用", "分解", "丢弃", "取消" };
	for (int j = 0; j < menu.length; j++) {
	    drawButton(x + 10, y + 10 + j * 22, 40, 18, layer + 1,
		    menuCursors[5] == j, menu[j], 16777215);
	}
    }

    public final void drawViewDropMenu(int x, int y, int layer) {
	drawWindow(x, y, 60, 90, layer, 14531190);
	String[] menu = { "查看", "丢弃", "取消" };
	for (int j = 0; j < menu.length; j++) {
	    drawButton(x + 10, y + 10 + j * 22, 40, 18, layer + 1,
		    menuCursors[7] == j, menu[j], 16777215);
	}
    }

    /**
     * Clears the equipped count but keeps its ID and quality to copy. The item stacks onto a
     * matching bag entry or goes into the first free slot; when all 20 slots are in use and none
     * matches, nothing is added.
     */
    public final void unequipSelected() { // 卸下装备放入宝箱
	equipped[menuCursors[2]][0] = 0;
	byte count = countEntries(bag);
	for (int j = 0; j < count; j++) {
	    if (bag[j][0] > 0
		    && bag[j][1] == equipped[menuCursors[2]][1]
		    && bag[j][2] == equipped[menuCursors[2]][2]) {
		bag[j][0] += 1;
		return;
	    }
	}
	if (count != bag.length) {
	    bag[count][1] = equipped[menuCursors[2]][1];
	    bag[count][2] = equipped[menuCursors[2]][2];
	    bag[count][0] = 1;
	}
    }

    /**
     * Only IDs below 50 can be dismantled. Slot type 2 (IDs 20 to 29) gives item 50, and every
     * other type gives item 51, stacked when possible.
     */
    public final void dismantleItem(int slot) {
	if (bag[slot][1] < 50) {
	    GameEngine.addAnimation(0, 0, (byte) 13, 0,
		    bag[menuCursors[3]][1], 2);
	    int itemType = bag[slot][1] / 10;
	    removeEntry(slot, bag);
	    // Counted after the removal because removeEntry may have shifted the packed entries.
	    byte count = countEntries(bag);
	    if (itemType == 2) {
		addOrStackEntry(count, bag, (byte) 50, (byte) 0);
		return;
	    }
	    addOrStackEntry(count, bag, (byte) 51, (byte) 0);
	}
    }

    /**
     * IDs 50 and above are consumed: 50 raises permanentAttackBonus, and every other ID raises
     * permanentDefenseBonus. Other items go into the slot ID/10, and anything already worn there
     * goes back into the bag.
     */
    public final void useItem(int slot) {
	if (bag[slot][1] > 49) {
	    if (bag[slot][1] == 50)
		permanentAttackBonus += 1;
	    else
		permanentDefenseBonus += 1;
	    removeEntry(slot, bag);
	    return;
	}
	int equipSlot = bag[slot][1] / 10;
	if (equipped[equipSlot][0] == 0) {
	    addItemEntry(equipSlot, equipped, bag[slot][1],
		    bag[slot][2]);
	    removeEntry(slot, bag);
	    return;
	}
	// The worn item's ID and quality are kept before addItemEntry overwrites them, so it can go
	// back into the bag.
	byte oldId = equipped[equipSlot][1];
	byte oldQuality = equipped[equipSlot][2];
	addItemEntry(equipSlot, equipped, bag[slot][1],
		bag[slot][2]);
	removeEntry(slot, bag);
	byte count = countEntries(bag);
	addOrStackEntry(count, bag, oldId, oldQuality);
    }

    /**
     * Relies on the bag being packed: the first empty slot ends the search.
     */
    public final boolean hasItem(int id) {
	for (int s = 0; s < bag.length; s++) {
	    if (bag[s][0] < 1) {
		return false;
	    }
	    if (bag[s][1] == id) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the first packed slot holding the ID, or -1. Like hasItem, it stops at the first
     * empty slot.
     */
    public final int findItemSlot(int id) {
	for (int s = 0; s < bag.length; s++) {
	    if (bag[s][0] < 1) {
		return -1;
	    }
	    if (bag[s][1] == id) {
		return s;
	    }
	}
	return -1;
    }

    /**
     * Adds one to the count and overwrites the ID and quality at pos, without checking what the
     * slot held.
     */
    public static final void addItemEntry(int pos, byte[][] list, byte id, byte quality) {
	list[pos][0] += 1;
	list[pos][1] = id;
	list[pos][2] = quality;
    }

    /**
     * Stacks onto an entry with the same ID and quality among the first count entries; otherwise
     * it writes at index count, or drops the item when the list is full. Callers pass
     * countEntries, which is the first free slot.
     */
    public static final void addOrStackEntry(int count, byte[][] list, byte id, byte quality) {
	for (int k = 0; k < count; k++) {
	    if (list[k][1] == id && list[k][2] == quality && list[k][0] > 0) {
		list[k][0] += 1;
		return;
	    }
	}
	if (count == list.length)
	    return;
	list[count][0] += 1;
	list[count][1] = id;
	list[count][2] = quality;
    }

    /**
     * A stacked entry loses one from its count. A single item is removed by shifting every later
     * entry down one place, which keeps the list packed. Example: with 3 entries, removing index 1
     * copies row 2 into row 1 and the empty row 3 into row 2.
     */
    public static final void removeEntry(int pos, byte[][] list) {
	byte count = countEntries(list);
	if (count < 1) {
	    return;
	}
	// A lone entry at index 0 only has its count reduced, leaving an empty list.
	if (pos == 0 // 第一个物品且为最后一个物品
		&& count == 1) {
	    list[pos][0] -= 1;
	    return;
	}
	if (list[pos][0] > 1) { // 数量大于1
	    list[pos][0] -= 1;
	    return;
	}
	// A full list has no empty row after the last entry to copy from, so it shifts up to count-2
	// and then zeroes the count of the last row.
	if (count == list.length) {
	    for (int j = pos; j < count - 1; j++) {
		list[j][0] = list[j + 1][0];
		list[j][1] = list[j + 1][1];
		list[j][2] = list[j + 1][2];
	    }
	    list[19][0] = 0;
	    return;
	}
	for (int j = pos; j < count; j++) {
	    list[j][0] = list[(j + 1)][0];
	    list[j][1] = list[(j + 1)][1];
	    list[j][2] = list[(j + 1)][2];
	}
    }

    /**
     * Counts the leading entries with a count of at least 1, stopping at the first empty one. It
     * returns a byte, which is enough for the 20-slot bag.
     */
    public static final byte countEntries(byte[][] list) {
	byte count = 0;
	for (int i = 0; i < list.length && list[i][0] >= 1; i++) {
	    count++;
	}
	return count;
    }

    /**
     * Draws digits from a strip with digitWidth px per digit and 19 px height. The do-while makes 0
     * still draw one digit. Up to ten digits fit, which covers any int. Digits come out lowest
     * first and are drawn in reverse.
     */
    public static final void drawNumber(byte imageIndex, int value, int x, int y, int digitWidth, int anchor, int layer)
    {
	// Example: 305 fills digits with 5, 0, 3 and k becomes 3; they are drawn as 3, 0, 5 at x, x+w
	// and x+2w.
	int k = 0;
	int[] digits = new int[10];
	do {
	    digits[k] = (value % 10);
	    value /= 10;
	    k++;
	} while (value > 0);
	for (int m = 0; m < k; m++)
	    GameGraphics.addClippedImage(imageIndex, x + m * digitWidth, y, digits[(k - 1 - m)] * digitWidth, 0, digitWidth, 19, // 数字高19
		    anchor, (byte) 0, layer);
    }

    // 根据已装备物品重新计算人物属性
    public final void computeStats() {
	this.minAttackBonus = 0;
	this.maxAttackBonus = 0;
	this.attackBonus = 0;
	this.extraAttackBonus = 0;
	this.magicAttackBonus = 0;
	this.defenseBonus = 0;
	this.defenseExtraBonus = 0;
	this.magicDefenseBonus = 0;
	this.magicDefenseExtraBonus = 0;
	this.hpBonus = 0;
	this.mpBonus = 0;
	for (int j = 0; j < equipped.length; j++) {
	    // A count of 0 marks an empty slot even when an ID is still stored there.
	    if (equipped[j][0] >= 1) {
		byte itemId = equipped[j][1];
		int slotType = itemId / 10;
		byte quality = equipped[j][2];
		switch (slotType) {
		case 0:
		    this.defenseBonus += this.itemAttributes[itemId][9];
		    switch (quality) {
		    case 1:
			this.defenseExtraBonus += this.itemAttributes[itemId][10];
			break;
		    case 2:
			this.defenseExtraBonus += this.itemAttributes[itemId][10];
			this.magicAttackBonus += this.itemAttributes[itemId][8];
			break;
		    }
		    break;
		case 1:
		    this.magicDefenseBonus += this.itemAttributes[itemId][11];
		    switch (quality) {
		    case 1:
			this.magicDefenseExtraBonus += this.itemAttributes[itemId][12];
			break;
		    case 2:
			this.magicDefenseExtraBonus += this.itemAttributes[itemId][12];
			this.mpBonus += this.itemAttributes[itemId][14];
			break;
		    }
		    break;
		case 2:
		    this.minAttackBonus += this.itemAttributes[itemId][4];
		    this.maxAttackBonus += this.itemAttributes[itemId][5];
		    switch (quality) {
		    case 1:
			this.attackBonus += this.itemAttributes[itemId][6];
			break;
		    case 2:
			this.attackBonus += this.itemAttributes[itemId][6];
			this.extraAttackBonus += this.itemAttributes[itemId][7];
			break;
		    }
		    break;
		case 3:
		    this.defenseBonus += this.itemAttributes[itemId][9];
		    switch (quality) {
		    case 1:
			this.defenseExtraBonus += this.itemAttributes[itemId][10];
			break;
		    case 2:
			this.defenseExtraBonus += this.itemAttributes[itemId][10];
			this.hpBonus += this.itemAttributes[itemId][13];
			break;
		    }
		    break;
		case 4:
		    this.defenseBonus += this.itemAttributes[itemId][9];
		    switch (quality) {
		    case 1:
			this.defenseExtraBonus += this.itemAttributes[itemId][10];
			break;
		    case 2:
			this.defenseExtraBonus += this.itemAttributes[itemId][10];
			this.hpBonus += this.itemAttributes[itemId][13];
			break;
		    }
		    break;
		}
	    }
	}
	// Passes the quality attack bonus to the player before the level base is applied.
	GameEngine.player.chanceBase = this.attackBonus;
	// scaleByLevel runs first to reset the base stats for the level. The += lines below rely on
	// this so bonuses are not added twice on repeated calls.
	GameEngine.player.scaleByLevel(GameEngine.player.level);
	GameEngine.player.maxHp += this.hpBonus;
	GameEngine.player.maxMp += this.mpBonus;
	// Damage is set outright from power plus the bonuses, so repeated calls give the same range.
	GameEngine.player.minDamage = GameEngine.player.power + this.minAttackBonus
		+ this.attackBonus + this.permanentAttackBonus;
	GameEngine.player.maxDamage = GameEngine.player.power + this.maxAttackBonus
		+ this.attackBonus + this.permanentAttackBonus;
	GameEngine.player.defense += this.defenseBonus + this.defenseExtraBonus + this.permanentDefenseBonus;
	GameEngine.player.magicAttack += this.magicAttackBonus;
	GameEngine.player.magicDefense += this.magicDefenseBonus + this.magicDefenseExtraBonus;
	// Lowering maxHp, for example by removing armour, also clamps the current hp.
	if (GameEngine.player.hp > GameEngine.player.maxHp)
	    GameEngine.player.hp = GameEngine.player.maxHp;
    }

    /**
     * Opens the store, creating it if needed. On failure it prints the trace and leaves rs
     * unchanged.
     */
    private void openRecordStore()
    {
	try
        {
            rs = RecordStore.openRecordStore("kbz", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes slot as RMS record slot+1, because RMS record IDs start at 1. The field order here
     * must match loadGame exactly.
     */
    public final void saveGame(int slot) {
	openRecordStore();
	Calendar time = Calendar.getInstance();
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    // Record layout: flags, the 7-byte header, stageCleared, taskStates, mapOpen, three ints
	    // (level and the two permanent bonuses), 20 bag rows of 3 bytes, 5 equipped rows of 4
	    // bytes, one gameRank byte and one currentMap int.
	    out.write(flags);
	    // MONTH is 0-based, hence +1.
	    saveHeaders[slot][0] = (byte) (time.get(Calendar.YEAR) % 100);
	    saveHeaders[slot][1] = (byte) (time.get(Calendar.MONTH) + 1);
	    saveHeaders[slot][2] = (byte) time.get(Calendar.DAY_OF_MONTH);
	    saveHeaders[slot][3] = (byte) time.get(Calendar.HOUR_OF_DAY);
	    saveHeaders[slot][4] = (byte) time.get(Calendar.MINUTE);
	    saveHeaders[slot][5] = (byte) time.get(Calendar.SECOND);
	    // The header keeps the level so the slot screen can show it without a full load.
	    saveHeaders[slot][6] = (byte) GameEngine.player.level;
	    out.write(saveHeaders[slot]);
	    out.write(GameEngine.stageCleared);
	    out.write(GameEngine.taskStates);
	    out.write(mapOpen);
	    out.writeInt(GameEngine.player.level);
	    out.writeInt(this.permanentAttackBonus);
	    out.writeInt(this.permanentDefenseBonus);
	    for (int s = 0; s < bag.length; s++)
		out.write(bag[s]);
	    for (int s = 0; s < equipped.length; s++)
		out.write(equipped[s]);
	    out.writeByte(GameEngine.gameRank);
	    out.writeInt(this.currentMap);
	    byte[] record = bytes.toByteArray();
	    bytes.close();
	    out.close();
	    try {
		// setRecord fails when the record does not exist yet, and the slot is then appended as a
		// new record. This only gets ID slot+1 if the earlier records already exist.
		rs.setRecord(slot + 1, record, 0,
			record.length);
	    } catch (Exception e) {
		rs.addRecord(record, 0, record.length);
	    }
	    // The store is closed after each save, and each load reopens it.
	    rs.closeRecordStore();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * With isLoad false, only the flags and the slot header are read, for the slot screen and
     * purchase state. With isLoad true, the full game is restored, and an empty store or an empty
     * slot resets to a new game.
     */
    public final boolean loadGame(int slot, boolean isLoad) {
	openRecordStore();
	try {
	    // An empty store is not an error: a full load starts a new game, and a header-only read
	    // leaves the headers unchanged.
	    if (rs.getNumRecords() < 1) {
		if (isLoad)
		    resetGame();
		rs.closeRecordStore();
		return true;
	    }
	    // A missing record throws, and the catch prints the slot and returns false.
	    ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(slot + 1));
	    DataInputStream in = new DataInputStream(bytes);
	    // read fills each array from the stream in the same order saveGame wrote them.
	    in.read(flags);
	    in.read(saveHeaders[slot]);
	    if (isLoad) {
		// A zero year byte is treated as an empty slot, so a full load resets instead of
		// restoring.
		if (saveHeaders[slot][0] == 0) {
		    resetGame();
		    bytes.close();
		    in.close();
		    rs.closeRecordStore();
		    return true;
		}
		in.read(GameEngine.stageCleared);
		in.read(GameEngine.taskStates);
		in.read(mapOpen);
		GameEngine.player.level = in.readInt();
		this.permanentAttackBonus = in.readInt();
		this.permanentDefenseBonus = in.readInt();
		for (int j = 0; j < bag.length; j++)
		    in.read(bag[j]);
		for (int j = 0; j < equipped.length; j++)
		    in.read(equipped[j]);
		GameEngine.gameRank = in.readByte();
		this.currentMap = in.readInt();
		// Derives currentTask and nextStage from the restored arrays, in the same way resetGame
		// and applyChapterReward do.
		for (int i = 0; i < GameEngine.taskStates.length; i++) {
		    if (GameEngine.taskStates[i] != 1) {
			this.engine.currentTask = i;
			break;
		    }
		}
		for (int i = 0; i < GameEngine.stageCleared.length; i++) {
		    if (GameEngine.stageCleared[i] == 0) {
			this.engine.nextStage = i;
			break;
		    }
		}
	    }
	    bytes.close();
	    in.close();
	    rs.closeRecordStore();
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("recordId=" + slot);
	    return false;
	}
    }

    public final void drawSaveSlot(int x, int y, int layer) {
	drawWindow(x, y, 160, 170, layer, 14531190);
	drawButton(x + 25 + 15, y + 8, 80, 20, layer + 1, true,
		"游戏存档", 16777215);
	drawButton(x + 55 - 40, y + 40, 130, 106, layer + 1, true, "", 16777215);
	// The year is padded to two digits, so 5 prints as 05; the other fields print as plain
	// numbers.
	String[] lines = { "存档于",
		(saveHeaders[menuCursors[6]][0] < 10 ? "0" : "")
			+ saveHeaders[menuCursors[6]][0] + "年"
			+ saveHeaders[menuCursors[6]][1] + "月",
		saveHeaders[menuCursors[6]][2] + "日"
			+ saveHeaders[menuCursors[6]][3] + "时",
		saveHeaders[menuCursors[6]][4] + "分"
			+ saveHeaders[menuCursors[6]][5] + "秒",
		"等级" + saveHeaders[menuCursors[6]][6] };
	// An empty slot shows only the 空 label in place of the date lines.
	if (saveHeaders[menuCursors[6]][0] == 0) {
	    drawShadowLabel(x + 60 - 40, y + 43 + 20, "空", layer + 2);
	    return;
	}
	for (int j = 0; j < lines.length; j++) {
	    drawShadowLabel(x + 60 - 40, y + 43 + 20 * j, lines[j], layer + 2);
	}
    }

    /**
     * Queues a black copy at (x, y+1) and then a white one at (x+1, y+1) on the same layer; the
     * stable sort draws the white copy on top.
     */
    public final void drawShadowLabel(int x, int y, String txt, int lay) {
	GameGraphics.addText((byte) 4, txt, x, y + 1, Graphics.TOP + Graphics.LEFT, 0, lay + 1);
	GameGraphics.addText((byte) 4, txt, x + 1, y + 1, Graphics.TOP + Graphics.LEFT, 16777215,
		lay + 1);
    }

    /**
     * Draws the world map with a lock image on each unopened map and the current map's name. The
     * player is not controllable here; its marker is moved by animate().
     */
    public final void drawWorldMap(int x, int y) {
	GameEngine.player.controllable = false;
	TileMap.setCamera(0, 0);

	GameGraphics.addImage(59, x, y, Graphics.TOP + Graphics.LEFT, (byte) 0, 10);
	for (int i = 0; i < mapOpen.length; i++) {
	    // Each locked map gets a lock image at its marker, offset by (38, 59).
	    if (mapOpen[i] == 0)
		GameGraphics.addImage(63, x + this.mapPositions[i][0] + 2 + 36,
			y + this.mapPositions[i][1] - 2 + 61, Graphics.BOTTOM + Graphics.LEFT, (byte) 0, 10);
	}
	GameGraphics.addText((byte) 4, "按5号键进入", x, y + 320 - 2, Graphics.BOTTOM + Graphics.LEFT,
		0, 1000);
	GameGraphics.addText((byte) 4, this.mapNames[this.currentMap], x + 240,
		y + 320 - 2, Graphics.BOTTOM + Graphics.RIGHT, 0, 1000);
	// animate moves the marker toward targetX/targetY set by the state 32 keys, and draw queues
	// it.
	GameEngine.player.animate();
	GameEngine.player.draw();
    }

    public final void drawSoundPrompt(Graphics g) {
	clearScreen(g, 0);
	// 是 sits above the left soft key and 否 above the right one, matching keyPressed case 33.
	GameGraphics.addText((byte) 4, "是否开启音乐", 120, 160, Graphics.BOTTOM + Graphics.HCENTER, 16777215, 50);
	GameGraphics.addText((byte) 4, "是", 10, 305, Graphics.BOTTOM + Graphics.HCENTER, 16777215, 50);
	GameGraphics.addText((byte) 4, "否", 230, 305, Graphics.BOTTOM + Graphics.HCENTER, 16777215,
		50);
    }

    /**
     * Spreads startup work over ten frames while the bar grows 24 px per frame: frame 2 creates
     * the music player, 4 reads dialogue, 6 loads image 60, 8 reads the flags and slot 0 header,
     * and 10 opens the main menu and its music.
     */
    public final void drawLoadingBar(Graphics g) {
	clearScreen(g, 0);
	GameGraphics.addText((byte) 4, "加载中", 120,
		150, Graphics.TOP + Graphics.HCENTER, 16777215, 10);
	GameGraphics.addFilledShape((byte) 1, 0, 170, gameTime * 240 / 10,
		2, true, Graphics.TOP + Graphics.LEFT, 16711680, 10);
	gameTime += 1;
	switch (gameTime) {
	case 2:
	    new MusicPlayer();
	    return;
	case 4:
	    loadDialogue();
	    return;
	case 6:
	    GameGraphics.getImage(60);
	    return;
	case 8:
	    loadGame(0, false);
	    return;
	case 10:
	    setState((byte) 2);
	    if (this.soundOn) {
		MusicPlayer.play(0);
	    }
	    break;
	}
    }

    /**
     * Starts a new game: clears progress and bonuses, locks every map after the first two, marks
     * all tasks -1 and gives the starting equipment and bag. Equipped slot 2 holds one item 20 at
     * quality 2.
     */
    public final void resetGame() {
	this.currentMap = 0;
	this.permanentAttackBonus = 0;
	this.permanentDefenseBonus = 0;
	GameEngine.player.exp = 0;

	for (int j = 2; j < mapOpen.length; j++)
	    mapOpen[j] = 0;
	for (int j = 0; j < GameEngine.stageCleared.length; j++)
	    GameEngine.stageCleared[j] = 0;

	for (int j = 0; j < GameEngine.taskStates.length; j++)
	    GameEngine.taskStates[j] = -1;
	GameEngine.gameRank = 0;
	this.engine.nextRank = 0;
	GameEngine.player.level = 1;
	equipped = new byte[][] { new byte[4],
		{ 0, 10, 1, 0 },
		{ 1, 20, 2, 0 },
		{ 0, 30, 3, 0 },
		{ 0, 40, 0, 0 } };
	// Only row 0 has a count. The later rows store IDs 50 to 55 with count 0, so countEntries sees
	// one entry, and addOrStackEntry overwrites those rows when it fills them.
	bag = new byte[][] { { 1, 0, 0 }, { 0, 50, 0 }, { 0, 51, 0 },
		{ 0, 52, 0 }, { 0, 53, 0 }, { 0, 54, 0 }, { 0, 55, 0 },
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3] };
	GameEngine.player.scaleByLevel(GameEngine.player.level);
	// Every stage was just cleared to 0, so nextStage becomes 0.
	for (int s = 0; s < GameEngine.stageCleared.length; s++) {
	    if (GameEngine.stageCleared[s] == 0) {
		this.engine.nextStage = s;
		return;
	    }
	}
    }

    /**
     * Action 0 is use, 1 is drop and 2 is dismantle; the same three values are the last argument
     * of the addAnimation calls in the bag handlers. Using 50 or 51 shows the permanent bonus text
     * in place of the item name.
     */
    public final void drawEquipNotice(int row, int col, int itemId, int action) {
	String str = null;
	switch (action) {
	case 0: // 装备
	    if (itemId == 50) {
		str = "攻击永久加1";
		break;
	    }
	    if (itemId == 51) {
		str = "防御永久加1";
		break;
	    }
	    str = "已装备" + this.itemTexts[itemId][0];
	    break;
	case 1:
	    str = "已舍弃" + this.itemTexts[itemId][0];
	    break;
	case 2:
	    str = "已分解" + this.itemTexts[itemId][0];
	    break;
	}
	// Drawn as a full-width pressed button centred vertically on layer 200.
	drawButton(TileMap.cameraX, TileMap.cameraY + 160 - 20, 240, 20, 200, true, str, 16777215);
    }

    public final void drawSkillMenu(int x, int y) {
	drawWindow(x, y, 140, 160, 10, 14531190);

	String[] skillText = { "终级奥义", "终极防御", "经验双倍", "魔法节能", "掉宝3倍" };
	int[] skillCost = { 5, 6, 7, 9, 8 };
	for (int j = 0; j < skillText.length; j++) {
	    drawButton(x + 20, y + 10 + j * 25, 100, 18, 11,
		    cursor == j, skillText[j], 16777215);
	}
    }

    /**
     * Opens the confirm screen only for an event not yet bought (flag 0). The chosen index goes
     * into state for drawConfirm and the apply or cancel handlers.
     */
    public static final void triggerEvent(int paramInt) {
	if (flags[paramInt] == 0) {
	    state = paramInt;
	    setState((byte) 99);
	}
    }

    /**
     * Runs after a successful send. Most events set their flag and return to play. Event 3 passes
     * 48, the KEY_NUM0 code, to the engine and saves. Event 4 revives the player at the saved
     * position one level higher with full hp and 20 cooldown frames. Events 5 and 6 add items 29
     * and 39 at quality 2.
     */
    public final void applyPendingEvent() { // 短信确认成功
	switch (state) {
	case 0:
	case 10:
	case 11:
	case 12:
	    setState((byte) 7);
	    flags[state] = 1;
	    return;
	case 1:
	    setState((byte) 7);
	    flags[state] = 1;
	    return;
	case 2:
	    setState((byte) 7);
	    flags[state] = 1;
	    return;
	case 3:
	    this.engine.handleKey(48);
	    saveGame(0);
	    setState((byte) 7);
	    return;
	case 4: // 原地复活并升级
	    setState((byte) 7);
	    GameEngine.player.posX = GameEngine.player.savedX;
	    GameEngine.player.posY = GameEngine.player.savedY;
	    GameEngine.player.setState((byte) 18);
	    GameEngine.player.level += 1;
	    // computeStats runs after the level increase so maxHp reflects the new level before hp is
	    // filled to it.
	    computeStats();
	    GameEngine.player.hp = GameEngine.player.maxHp;
	    GameEngine.player.dead = false;
	    GameEngine.player.hitCooldown = 20;
	    return;
	case 5:
	    {
		flags[state] = 1;
		setState((byte) 7);
		byte face = countEntries(bag);
		addOrStackEntry(face, bag, (byte) 29, (byte) 2);
		break;
	    }
	case 6:
	    {
		flags[state] = 1;
		setState((byte) 7);
		byte face = countEntries(bag);
		addOrStackEntry(face, bag, (byte) 39, (byte) 2);
		return;
	    }
	case 7:
	    setState((byte) 7);
	    flags[state] = 1;
	    return;
	case 8:
	    setState((byte) 7);
	    flags[state] = 1;
	    return;
	case 9:
	    setState((byte) 7);
	    flags[state] = 1;
	    return;
	}
    }

    /**
     * Every declined event returns to play except the revive (4). That one starts the wipe, where
     * hp still at or below zero leads drawSquareWipe to the continue prompt.
     */
    public final void cancelPendingEvent() { // 取消短信确认
	switch (state) {
	case 0:
	case 10:
	case 11:
	case 12:
	    setState((byte) 7);
	    return;
	case 1:
	    setState((byte) 7);
	    return;
	case 2:
	    setState((byte) 7);
	    return;
	case 3:
	    setState((byte) 7);
	    return;
	case 4:
	    setState((byte) 15);
	    return;
	case 5:
	    setState((byte) 7);
	    break;
	case 6:
	    setState((byte) 7);
	    return;
	case 7:
	    setState((byte) 7);
	    return;
	case 8:
	    setState((byte) 7);
	    return;
	case 9:
	    setState((byte) 7);
	    return;
	}
    }

    // 短信付费确认
    public final void drawConfirm(int x, int y) {
	String[] advertisements = {
		"更多超炫战斗等着您去体验，需要连续发送2条短信，1元/条，不含信息费，永久开启，是否发送？",
		"攻击灵兽助阵！需要连续发送2条短信，1元/条，永久开启，是否发送？",
		"灵丸旋,需发送2条短信,1元/条，不含通信费。永久开启.是否发送?",
		"随时存档，随意复原上次记录，并且使人物升1级。需要连续发送2条短信，1元/条，是否发送？",
		"被怪物打死！如想原地复活，并使人物升1级。需要连续发送2条短信，1元/条，是否发送？",
		"瞬间打爆敌人，威力无比！请购买暗黑藤。需要连续发送2条短信，1元/条，是否发送？",
		"极品校服，具有超强的抗击打能力，穿上后很受女生欢迎。需要连续发送2条短信，1元/条，是否发送？",
		"立即获取双倍经验，迅速具备超强灵力，需要连续发送2条短信，1元/条，是否发送？",
		"掉宝几率增加3倍，满地宝贝等着你。需要连续发送2条短信，1元/条，是否发送？",
		"消耗灵力减半，不会为灵力不够发愁，需要连续发送2条短信，1元/条，是否发送？",
		"立即开通后续关卡，继续战斗，需要连续发送2条短信，1元/条，永久开启，是否发送？",
		"立即开通后续关卡，继续战斗，需要连续发送2条短信，1元/条，永久开启，是否发送？",
		"立即开通后续关卡，继续战斗，需要连续发送2条短信，1元/条，永久开启，是否发送？"
		};

	Vector localVector = wrapText(advertisements[state], 8);
	for (int i = 0; i < localVector.size(); i++) {
	    GameGraphics.addText((byte) 4, (String) localVector.elementAt(i), 121 + TileMap.cameraX,
		    30 + TileMap.cameraY + i * 25, Graphics.TOP + Graphics.HCENTER, 15790335, 111);
	}

	if (this.isConfirmResponse) {
	    GameGraphics.addFilledShape((byte) 1, x + 120 - 60, y + 160 - 10, 124,
		    28, true, Graphics.TOP + Graphics.LEFT, 0, 1150);
	    GameGraphics.addFilledShape((byte) 1, x + 120 - 60 + 1, y + 160 - 10 + 1,
		    122, 26, true, Graphics.TOP + Graphics.LEFT, 7254271, 1150);
	    GameGraphics.addFilledShape((byte) 1, x + 120 - 60 + 2, y + 160 - 10 + 2,
		    120, 24, true, Graphics.TOP + Graphics.LEFT, 0, 1150);

	    // setState(99) cleared gameTime, so the send always happens on the fifth frame after the
	    // player accepts.
	    if (gameTime == 5) {
		SmsSender sms = new SmsSender();
		sms.sendSms(state);
		gameTime += 1;
	    } else if (gameTime == 6) {
		if (SmsSender.done) {
		    gameTime += 1;
		}
	    } else {
		gameTime += 1;
	    }
	    GameGraphics.addText((byte) 4, "请稍候", x + 120, y + 160 - 10
		    + 2, Graphics.TOP + Graphics.HCENTER, 16777215, 1200);

	    // The save after applyPendingEvent stores the new flag, so the purchase persists across
	    // sessions.
	    if (gameTime >= 50) {
		this.isConfirmResponse = false;
		if (SmsSender.sendReady) {
		    applyPendingEvent();
		    saveGame(0);
		    return;
		}
		cancelPendingEvent();
		return;
	    }
	} else {
	    drawSoftKeys("购买", "放弃");
	}
    }

    /**
     * A null label skips that side. Both labels are queued on layer 500 at the bottom corners of
     * the screen.
     */
    public final void drawSoftKeys(String left, String right) {
	if (left != null) {
	    GameGraphics.addText((byte) 4, left, TileMap.cameraX + 5, TileMap.cameraY
		    + 320 - 5, Graphics.BOTTOM + Graphics.LEFT, 16777215, 500);
	}
	if (right != null)
	    GameGraphics.addText((byte) 4, right, TileMap.cameraX + 240 - 5,
		    TileMap.cameraY + 320 - 5, Graphics.BOTTOM + Graphics.RIGHT, 16777215, 500);
    }
}
