/*
 * Runs a side-scrolling running game on a full-screen MIDP canvas. runState is a state machine
 * keyed on gameState, and each call updates and draws one frame through the Graphics that paint
 * last stored. keyPressed and keyReleased turn keys into one-shot and held bits of the flags int,
 * bits of inputMask and two soft-key latches, which the update methods read. During play,
 * updatePlayerInput changes a speed gauge and the jump velocity. updateMotion then moves a
 * 32-pixel player box over a 64 by 28 tile map loaded from a stage resource, applying slopes,
 * gravity, tile collisions and camera limits. Best times for six stages are read from and written
 * to the record store named save as six pairs of ints.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in instance fields and no method here is synchronized; the key callbacks
 * write flags, inputMask, moveDir and the soft-key latches that the update methods read.
 */
class maincanvas extends FullCanvas
{
	int	unusedTick;
	/**
	 * Bit numbers for setFlag, clearFlag and isFlag. keyPressed sets flagBit1 to flagBit5 for up,
	 * down, right, left and jump, and clearAllFlags and updateMenu refer to those bits by these
	 * names.
	 */
	public final int flagBit0 = 0;
	public final int flagBit1 = 1;
	public final int flagBit2 = 2;
	public final int flagBit3 = 3;
	public final int flagBit4 = 4;
	public final int flagBit5 = 5;
	public final int flagBit6 = 6;
	public final int flagBit7 = 7;
	public final int flagBit8 = 8;
	public final int flagBit9 = 9;
	public final int flagBit10 = 10;
	public final int KEY_POUND = 11;
	public final int flagBit16 = 16;
	public final int flagBit17 = 17;
	public final int flagBit18 = 18;
	public final int flagBit19 = 19;
	public final int flagBit20 = 20;
	public final int flagBit21 = 21;
	public final int flagBit22 = 22;
	/**
	 * Raw key codes tested before getGameAction: -7 sets backKeyPressed and -6 sets
	 * fireKeyPressed.
	 */
	public final int keySoftRight = -7;
	public final int keySoftLeft = -6;
	private Thread loopThread = null;
	private Display display = null;
	/**
	 * Set by the constructor when an image fails to load; because all loads share one try block,
	 * every image after the failing one stays null.
	 */
	public boolean loadFailed = false;
	public Exception loadError = null;
	/**
	 * Digit keys 0 to 9 use bits 0 to 9, star uses bit 10 and key code 11 uses bit 11. The game
	 * actions LEFT, UP, RIGHT, DOWN and FIRE use bits 16 to 20. A press sets its bit and a release
	 * clears it; pressing a direction also clears the opposite direction's bit.
	 */
	private int inputMask = 0;
	public int unusedMode = 0;
	public int pendingAction = 0;
	Font smallFont = Font.getDefaultFont();
	Font monoFont = null;
	Random rng = new Random();
	public int unusedCounter = 0;
	public boolean scrolling = false;
	public boolean paused = false;
	public boolean hintShown = false;
	public boolean jumping = false;
	public boolean stageCleared = false;
	private Graphics gfx = null;
	Image startImage;
	/**
	 * Indices 0 to 11 and 24 are right-facing poses, 12 to 23 and 25 left-facing ones; drawPlayer
	 * picks them from the motion flags and animFrame.
	 */
	Image[] playerFrames = new Image[26];
	Image[] effectFrames = new Image[4];
	Image[] mapTiles = new Image[24];
	/**
	 * Indexed by the decimal digit to draw; digitDot separates seconds from tenths.
	 */
	Image[] digitFrames = new Image[10];
	Image digitDot;
	Image[] explosionFrames = new Image[4];
	/**
	 * One per stageIndex 0 to 5, shown on the stage select and, with a player marker at 1/16
	 * scale, on the pause screen.
	 */
	Image[] stageMaps = new Image[6];
	Image titleImage;
	Image[] speedLevelFrames = new Image[4];
	Image backgroundImage;
	Image crashImage;
	Image goalImage;
	Image recordImage;
	Image goImage;
	Image playerPosImage;
	/**
	 * countdownFrames[n - 1] is drawn while countdown equals n, for n from 1 to 3.
	 */
	Image[] countdownFrames = new Image[3];
	/**
	 * Top-left corner of the player's 32 by 32 box in world pixels; the tile map spans 2048 by
	 * 896.
	 */
	int playerX;
	int playerY;
	/**
	 * Pixels moved per frame, derived from speedGauge in updateGroundMovement; slopes also use it
	 * as the vertical step.
	 */
	int moveStep;
	/**
	 * Raised or lowered by held direction keys and clamped to 0..50 on each driving frame;
	 * knockback tiles set it to 0.
	 */
	int speedGauge;
	/**
	 * Vertical pixels per frame, negative upward; applyGravity adds 4 and caps it at 20.
	 */
	int jumpVelocity;
	/**
	 * Stays in 0..1 while running and in 0..3 during knockback and the crash explosion.
	 */
	int animFrame;
	int animTimer;
	int speedLevel;
	/**
	 * Elapsed seconds and the tenths digit 0..9; drawHud advances them during play, and they are
	 * also the values stored as a best time.
	 */
	int scoreCount;
	int tenthsCount;
	int crashTimer;
	/**
	 * World pixel of the view's top-left corner; updateCamera keeps it within 0..1788 and 0..640.
	 */
	int cameraX;
	int cameraY;
	/**
	 * Position at the start of the frame, saved by initStage so that updateCamera can measure the
	 * vertical move.
	 */
	int prevPlayerX;
	int prevPlayerY;
	/**
	 * Stage 0..5 chosen on the stage select; it selects the start position, the map resource, the
	 * best-time slot and the reference time.
	 */
	int stageIndex;
	int maxStage;
	/**
	 * Best whole seconds and tenths per stage; both are set to 1000 and 0 when the record store is
	 * empty.
	 */
	int[] bestScores=new int[6];
	int[] bestTenths=new int[6];
	/**
	 * 28 rows of 64 tile codes, indexed row * 64 + column; a code selects the mapTiles image and
	 * the collision behaviour.
	 */
	int[] tileMap=new int[1792];
	int countdown;
	int countdownTimer;
	/**
	 * Scroll phase of the tiled background; each offset stays in 0..32.
	 */
	int bgOffsetX;
	int bgOffsetY;
	/**
	 * Bits: 0 run initialised, 1 to 5 one-shot up, down, right, left and jump, 6 descending pose,
	 * 7 facing left, 8 jumping, 9 climbing pose, 10 stronger jump, 11 control locked, 12
	 * knockback, 13 braking, 14 time penalty, 15 crashed. Bit 16 means the countdown is
	 * initialised, 17 the record store is handled, 18 a new best, 19 GO shown, and 20 to 24 mean
	 * stages 0 to 4 are finished. Bit 25 means falling, 28 the held-jump boost is used, and 27,
	 * 29, 30 and 31 are held up, right, left and jump.
	 */
	int flags = 0;
	/**
	 * 0 menu, 1 stage select, 2 play, 3 pause, 4 result, 5 countdown, 134 help; runState
	 * dispatches on it.
	 */
	int gameState = 0;
	int goFrames;

	int slopeMoved;
	/**
	 * Added to every drawing coordinate and used as the clip origin in drawBackground.
	 */
	int viewX = 0;
	int viewY = 0;
	String[] hintStrings = new String[30];
	int unusedIndex;
	int[] unusedTable = new int[28];
	RecordStore recordStore;
	/**
	 * Soft-key latches set to 1 by keyPressed. keyReleased never clears them; only clearAllFlags
	 * and runCountdown do, so a single press keeps acting on every call until one of those runs.
	 */
	int fireKeyPressed;
	int backKeyPressed;
	/**
	 * 1 while the UP game action is held, 2 while DOWN is held, 0 otherwise; updateHelpScroll
	 * reads it.
	 */
	int moveDir = 0;
	String[] menuItems={
		"开始游戏","游戏帮助","退出游戏"};
	/**
	 * Vertical offset of the help text, kept a multiple of 10 in -380..0.
	 */
	int helpScrollY = 0;
	int menuOffsetX=28;
	int menuCursor = 0;
	String[] encouragementTexts={
		"教练，我和你有仇吗？",
		"怎么让我去撞石头？",
		"你虐待国家级保护动物!",
		"再这样我要换教练了",
		"完了，我现在越练越胖了。",
		"我不是鸡蛋，不要让我碰石头。",
		"为什么受伤的总是我？",
		"看看我的眼圈，都被撞黑了。"};
	/**
	 * 20 is a sentinel above 10 that means no message is chosen; drawHud replaces it with 0..7
	 * during knockback.
	 */
	int encourageIndex = 20;
	/**
	 * Layout constants subtracted from many drawing positions; panelWidth / 2 is 24.
	 */
	int panelWidth = 48;
	int panelHeight = 16;

	/**
	 * Loads every image from absolute resource paths inside one try block, then picks the two
	 * fonts, which are set even if an image fails to load.
	 */
	public maincanvas(Display display, moto_p3 midlet)
	{
		this.display = display;
		this.midlet = midlet;
		viewX=0;viewY=0;
		try {
			startImage = Image.createImage("/a.png");
			playerFrames[0] = Image.createImage("/MotoPlayer_0.png");
			playerFrames[1] = Image.createImage("/MotoPlayer_1.png");
			playerFrames[2] = Image.createImage("/MotoPlayer_2.png");
			playerFrames[3] = Image.createImage("/MotoPlayer_3.png");
			playerFrames[4] = Image.createImage("/MotoPlayer_4.png");
			playerFrames[5] = Image.createImage("/MotoPlayer_5.png");
			playerFrames[6] = Image.createImage("/MotoPlayer_6.png");
			playerFrames[7] = Image.createImage("/MotoPlayer_7.png");
			playerFrames[8] = Image.createImage("/MotoPlayer_8.png");
			playerFrames[9] = Image.createImage("/MotoPlayer_9.png");
			playerFrames[10] = Image.createImage("/MotoPlayer_10.png");
			playerFrames[11] = Image.createImage("/MotoPlayer_11.png");
			playerFrames[12] = Image.createImage("/MotoPlayer_12.png");
			playerFrames[13] = Image.createImage("/MotoPlayer_13.png");
			playerFrames[14] = Image.createImage("/MotoPlayer_14.png");
			playerFrames[15] = Image.createImage("/MotoPlayer_15.png");
			playerFrames[16] = Image.createImage("/MotoPlayer_16.png");
			playerFrames[17] = Image.createImage("/MotoPlayer_17.png");
			playerFrames[18] = Image.createImage("/MotoPlayer_18.png");
			playerFrames[19] = Image.createImage("/MotoPlayer_19.png");
			playerFrames[20] = Image.createImage("/MotoPlayer_20.png");
			playerFrames[21] = Image.createImage("/MotoPlayer_21.png");
			playerFrames[22] = Image.createImage("/MotoPlayer_22.png");
			playerFrames[23] = Image.createImage("/MotoPlayer_23.png");
			playerFrames[24] = Image.createImage("/MotoPlayer_24.png");
			playerFrames[25] = Image.createImage("/MotoPlayer_25.png");
			effectFrames[0] = Image.createImage("/efct0.png");
			effectFrames[1] = Image.createImage("/efct1.png");
			effectFrames[2] = Image.createImage("/efct2.png");
			effectFrames[3] = Image.createImage("/efct3.png");
			explosionFrames[0] = Image.createImage("/baku0.png");
			explosionFrames[1] = Image.createImage("/baku1.png");
			explosionFrames[2] = Image.createImage("/baku2.png");
			explosionFrames[3] = Image.createImage("/baku3.png");
			mapTiles[0] = Image.createImage("/MotoMap_0.png");
			mapTiles[1] = Image.createImage("/MotoMap_1.png");
			mapTiles[2] = Image.createImage("/MotoMap_2.png");
			mapTiles[3] = Image.createImage("/MotoMap_3.png");
			mapTiles[4] = Image.createImage("/MotoMap_4.png");
			mapTiles[5] = Image.createImage("/MotoMap_5.png");
			mapTiles[6] = Image.createImage("/MotoMap_6.png");
			mapTiles[7] = Image.createImage("/MotoMap_7.png");
			mapTiles[8] = Image.createImage("/MotoMap_8.png");
			mapTiles[9] = Image.createImage("/MotoMap_9.png");
			mapTiles[10] = Image.createImage("/MotoMap_10.png");
			mapTiles[11] = Image.createImage("/MotoMap_11.png");
			mapTiles[12] = Image.createImage("/MotoMap_12.png");
			mapTiles[13] = Image.createImage("/MotoMap_13.png");
			mapTiles[14] = Image.createImage("/MotoMap_14.png");
			mapTiles[15] = Image.createImage("/MotoMap_15.png");
			mapTiles[16] = Image.createImage("/MotoMap_16.png");
			mapTiles[17] = Image.createImage("/MotoMap_17.png");
			mapTiles[18] = Image.createImage("/MotoMap_18.png");
			mapTiles[19] = Image.createImage("/MotoMap_19.png");
			mapTiles[20] = Image.createImage("/MotoMap_20.png");
			mapTiles[21] = Image.createImage("/MotoMap_21.png");
			mapTiles[22] = Image.createImage("/MotoMap_22.png");
			mapTiles[23] = Image.createImage("/MotoMap_23.png");
			digitFrames[0] = Image.createImage("/suuji0.png");
			digitFrames[1] = Image.createImage("/suuji1.png");
			digitFrames[2] = Image.createImage("/suuji2.png");
			digitFrames[3] = Image.createImage("/suuji3.png");
			digitFrames[4] = Image.createImage("/suuji4.png");
			digitFrames[5] = Image.createImage("/suuji5.png");
			digitFrames[6] = Image.createImage("/suuji6.png");
			digitFrames[7] = Image.createImage("/suuji7.png");
			digitFrames[8] = Image.createImage("/suuji8.png");
			digitFrames[9] = Image.createImage("/suuji9.png");
			digitDot = Image.createImage("/suuji_dot.png");

			stageMaps[0] = Image.createImage("/StageMap_0.png");
			stageMaps[1] = Image.createImage("/StageMap_1.png");
			stageMaps[2] = Image.createImage("/StageMap_2.png");
			stageMaps[3] = Image.createImage("/StageMap_3.png");
			stageMaps[4] = Image.createImage("/StageMap_4.png");
			stageMaps[5] = Image.createImage("/StageMap_5.png");
			titleImage = Image.createImage("/Title.png");
			speedLevelFrames[0] = Image.createImage("/Gera_0.png");
			speedLevelFrames[1] = Image.createImage("/Gera_1.png");
			speedLevelFrames[2] = Image.createImage("/Gera_2.png");
			speedLevelFrames[3] = Image.createImage("/Gera_3.png");

			backgroundImage = Image.createImage("/BackPic.png");

			recordImage = Image.createImage("/record.png");
			goalImage = Image.createImage("/goal.png");
			goImage = Image.createImage("/go.png");
			crashImage = Image.createImage("/sikkaku.png");

			countdownFrames[0] = Image.createImage("/count_1.png");
			countdownFrames[1] = Image.createImage("/count_2.png");
			countdownFrames[2] = Image.createImage("/count_3.png");
			playerPosImage = Image.createImage("/player_pos.png");
		} catch (Exception e) {
			e.printStackTrace();
			loadFailed = true;
			loadError = e;
		}
		monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	public void showMessage(String text, int value) {
	}
	/**
	 * Only saves g. Every drawing method uses this stored reference, so nothing can draw before
	 * paint has run once.
	 */
	public void paint(Graphics g) {
		gfx = g;
	}
	public void onIdle() {
	}
	/**
	 * Matches raw key codes first and falls back to game actions only for codes not listed, so the
	 * number keys never reach getGameAction.
	 */
	public void keyPressed(int keyCode)
	{
		int i = 0;
		switch (keyCode) {
		case keySoftRight:
			backKeyPressed = 1;  break;
		case keySoftLeft:
			fireKeyPressed = 1;   break;
		case KEY_STAR:
			inputMask |= 1024;     break;
		// Key code 11 sets bit 2048, the bit after the star key's.
		case 11:
			inputMask |= 2048;  break;
		case KEY_NUM0:
			inputMask |= 1; break;
		case KEY_NUM1:
			inputMask |= 2; break;
		case KEY_NUM2:
			// Key 2 raises one-shot flag 1 and held flag 27. The mask -257 equals ~256, so it
			// drops the key 8 bit; the other negative masks work the same way.
			setFlag(1);
			setFlag(27);
			inputMask |= 4;
			inputMask &= -257;
			break;
		case KEY_NUM3:
			inputMask |= 8; break;
		case KEY_NUM4:
			setFlag(4);
			setFlag(30);
			inputMask |= 16;
			inputMask &= -65;
			break;
		case KEY_NUM5:
			setFlag(5);
			setFlag(31);
			inputMask |= 32;
			break;
		case KEY_NUM6:
			setFlag(3);
			setFlag(29);
			inputMask |= 64;
			inputMask &= -17;
			break;
		case KEY_NUM7:
			inputMask |= 128; break;
		case KEY_NUM8:
			setFlag(2);
			inputMask |= 256;
			inputMask &= -5;
			break;
		case KEY_NUM9:
			inputMask |= 512; break;
		// getGameAction throws IllegalArgumentException for an invalid code; the catch leaves i at
		// 0, which matches no case.
		default:
			try
			{
				i = getGameAction(keyCode);
			} catch (Exception e) {
			}
			switch (i) {
			// The game actions drive the same flags as keys 2, 4, 6, 8 and 5.
			case UP:
				// moveDir is set only here and for DOWN, so help scrolling follows the navigation
				// keys but not keys 2 and 8.
				moveDir = 1;
				setFlag(1);
				setFlag(27);
				inputMask |= 131072;
				inputMask &= -524289;
				break;
			case LEFT:
				setFlag(4);
				setFlag(30);
				inputMask |= 65536;
				inputMask &= -262145;
				break;
			case RIGHT:
				setFlag(3);
				setFlag(29);
				inputMask |= 262144;
				inputMask &= -65537;
				break;
			case DOWN:
				moveDir = 2;
				setFlag(2);
				inputMask |= 524288;
				inputMask &= -131073;
				break;
			case FIRE:
				setFlag(5);
				setFlag(31);
				inputMask |= 1048576;
			}
		}
	}
	/**
	 * Clears only the held flags 27, 29, 30 and 31 and the inputMask bits; one-shot flags 1 to 5
	 * stay set until clearAllFlags. Key 8 and DOWN clear no flag because their press sets only the
	 * one-shot flag 2.
	 */
	public void keyReleased(int keyCode) {
		int i = 0;
		switch (keyCode) {
		case KEY_STAR:
			inputMask &= -1025;      break;
		case 11:
			inputMask &= -2049;   break;
		case KEY_NUM0:
			inputMask &= -2; break;
		case KEY_NUM1:
			inputMask &= -3; break;
		case KEY_NUM2:
			clearFlag(27);
			inputMask &= -5; break;
		case KEY_NUM3:
			inputMask &= -9; break;
		case KEY_NUM4:
			clearFlag(30);
			inputMask &= -17; break;
		case KEY_NUM5:
			clearFlag(31);
			inputMask &= -33; break;
		case KEY_NUM6:
			clearFlag(29);
			inputMask &= -65; break;
		case KEY_NUM7:
			inputMask &= -129; break;
		case KEY_NUM8:
			inputMask &= -257; break;
		case KEY_NUM9:
			inputMask &= -513; break;
		default:
			try
			{
				i = getGameAction(keyCode);
			} catch (Exception e) {
			}
			switch (i) {
			case UP:
				moveDir = 0;
				clearFlag(27);
				inputMask &= -131073;
				break;
			case LEFT:
				clearFlag(30);
				inputMask &= -65537;
				break;
			case RIGHT:
				clearFlag(29);
				inputMask &= -262145;
				break;
			case DOWN:
				moveDir = 0;
				inputMask &= -524289;
				break;
			case FIRE:
				clearFlag(31);
				inputMask &= -1048577;
			}
		}
	}
	private moto_p3 midlet = null;
	/**
	 * Draws the text four times, offset diagonally by one pixel in dark grey, then once in white
	 * on top to form an outline; anchor 0 is treated as TOP|LEFT.
	 */
	void drawOutlinedText(String text, int x, int y) {
		gfx.setColor(79, 79, 79);
		gfx.drawString(text, x + 1, y + 1, 0);
		gfx.drawString(text, x - 1, y + 1, 0);
		gfx.drawString(text, x + 1, y - 1, 0);
		gfx.drawString(text, x - 1, y - 1, 0);
		gfx.setColor(0xFFFFFF);
		gfx.drawString(text, x, y, 0);
	}
	/**
	 * Lines are 20 pixels apart, from y 8 to 568, and all are shifted by helpScrollY; menuOffsetX
	 * moves the whole block right.
	 */
	void drawHelpScreen() {
		gfx.setColor(0);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		gfx.setColor(255, 255, 255);
		gfx.drawString("游戏帮助", 28 + menuOffsetX, 8 + helpScrollY, 0);gfx.drawString("熊猫笨笨最近碰", 8 + menuOffsetX, 28 + helpScrollY, 0);
		gfx.drawString("到了一件头疼的", 8 + menuOffsetX, 48 + helpScrollY, 0);gfx.drawString("1事：由于自己的", 8 + menuOffsetX, 68 + helpScrollY, 0);
		gfx.drawString("身体太胖了，刚", 8 + menuOffsetX, 88 + helpScrollY, 0);gfx.drawString("刚认识的女友开", 8 + menuOffsetX, 108 + helpScrollY, 0);
		gfx.drawString("始嫌弃自己了。", 8 + menuOffsetX, 128 + helpScrollY, 0);gfx.drawString("为了自己心爱的", 8 + menuOffsetX, 148 + helpScrollY, 0);
		gfx.drawString("1女友，笨笨为自", 8 + menuOffsetX, 168 + helpScrollY, 0);gfx.drawString("己制定了一套近", 8 + menuOffsetX, 188 + helpScrollY, 0);
		gfx.drawString("乎疯狂的瘦身计", 8 + menuOffsetX, 208 + helpScrollY, 0);gfx.drawString("划。它规定自己", 8 + menuOffsetX, 228 + helpScrollY, 0);
		gfx.drawString("每天必须在山里", 8 + menuOffsetX, 248 + helpScrollY, 0);gfx.drawString("以最短的时间跑", 8 + menuOffsetX, 268 + helpScrollY, 0);
		gfx.drawString("完五公里。而且", 8 + menuOffsetX, 288 + helpScrollY, 0);gfx.drawString("这五公里会有各", 8 + menuOffsetX, 308 + helpScrollY, 0);
		gfx.drawString("种各样的障碍。", 8 + menuOffsetX, 328 + helpScrollY, 0);gfx.drawString("从计划诞生的第", 8 + menuOffsetX, 348 + helpScrollY, 0);
		gfx.drawString("二天，笨笨便开", 8 + menuOffsetX, 368 + helpScrollY, 0);gfx.drawString("始了漫长的瘦身", 8 + menuOffsetX, 388 + helpScrollY, 0);
		gfx.drawString("计划。       ", 8 + menuOffsetX, 408 + helpScrollY, 0);gfx.drawString("    按键信息 ", 8 + menuOffsetX, 428 + helpScrollY, 0);
		gfx.drawString("方向键：导航键", 8 + menuOffsetX, 448 + helpScrollY, 0);gfx.drawString("4  键：向左加速", 8 + menuOffsetX, 468 + helpScrollY, 0);
		gfx.drawString("6  键：向右加速", 8 + menuOffsetX, 488 + helpScrollY, 0);gfx.drawString("5  键：跳跃   ", 8 + menuOffsetX, 508 + helpScrollY, 0);
		gfx.drawString("             ", 8 + menuOffsetX, 528 + helpScrollY, 0);gfx.drawString("本游戏内容由示 ", 8 + menuOffsetX, 548 + helpScrollY, 0);
		gfx.drawString("例工作室制作  ", 8 + menuOffsetX, 568 + helpScrollY, 0);
	}
	/**
	 * Steps of 10 keep helpScrollY in -380..0; at -380 the last line, at 568, lands at y 188.
	 * Either soft key returns to the menu and stops scrolling.
	 */
	void updateHelpScroll() {
		if ((moveDir == 1) && 
			(helpScrollY > -380)) {
			helpScrollY -= 10;
		}
		if ((moveDir == 2) && 
			(helpScrollY < 0)) {
			helpScrollY += 10;
		}
		if ((fireKeyPressed == 1) || (backKeyPressed == 1)) {
			gameState = 0;
			moveDir = 0;
		}
	}
	/**
	 * Runs one frame of the current state. States 0 and 1 clear flags 0 and 16 so that initStage
	 * and runCountdown reset their values when play next starts; state 0 also clears 17 so that
	 * the stage select reads the record store again.
	 */
	public void runState() {
		switch (gameState) {
		case 0:
			clearFlag(0);
			clearFlag(16);
			clearFlag(17);
			updateMenu();
			break;
		case 1:
			clearFlag(0);
			clearFlag(16);
			drawStageSelect();
			break;
		case 2:
			updateGameplay();
			drawGameScene();
			break;
		// Pause: the scene is drawn without updating, and drawHud counts time only in state 2, so
		// the clock stops. Fire resumes play and back returns to the menu.
		case 3:
			if (fireKeyPressed == 1) gameState = 2;
			if (backKeyPressed == 1) gameState = 0;
			drawGameScene();
			drawPlayerMarker();
			break;
		case 4:
			drawResultScreen();
			break;
		case 5:
			runCountdown();
			break;
		case 134:
			updateHelpScroll();
			drawHelpScreen();
			break;
		}
	}

	/**
	 * Handles the stage choice and sets the chosen stage's start position, camera and facing on
	 * every call. It reads the best times once, then draws the panel.
	 */
	public void drawStageSelect() {
		// Stage 5 is offered only after stages 0 to 4 have all been finished without a crash,
		// which sets flags 20 to 24 in drawResultScreen.
		if ((isFlag(20)) &&
			(isFlag(21)) &&
			(isFlag(22)) &&
			(isFlag(23)) &&
			(isFlag(24))) maxStage = 5; else {
			maxStage = 4;
		}
		// Up and down wrap: up from 0 goes to maxStage, and down from maxStage goes to 0.
		if (isFlag(1)) {
			if (stageIndex <= 0)
				stageIndex = maxStage;
			else {
				stageIndex -= 1;
			}
		}
		if (isFlag(2)) {
			if (stageIndex >= maxStage)
				stageIndex = 0;
			else {
				stageIndex += 1;
			}
		}
		// Fire moves to the countdown; play starts from the position set below for this
		// stageIndex.
		if (fireKeyPressed == 1) {
			gameState = 5;
		}
		if (backKeyPressed == 1) {
			gameState = 0;
		}
		// Flag 7 set means facing left, so stages 1 to 3 start moving left from near the right
		// edge.
		if (stageIndex == 0) {
			playerX = 100;
			playerY = 352;
			cameraX = 0;
			cameraY = 224;
			clearFlag(7);
		}
		if (stageIndex == 1) {
			playerX = 1908;
			playerY = 796;
			cameraX = 1788;
			cameraY = 640;
			setFlag(7);
		}
		if (stageIndex == 2) {
			playerX = 1880;
			playerY = 124;
			cameraX = 1788;
			cameraY = 0;
			setFlag(7);
		}
		if (stageIndex == 3) {
			playerX = 1356;
			playerY = 124;
			cameraX = 1256;
			cameraY = 0;
			setFlag(7);
		}
		if (stageIndex == 4) {
			playerX = 24;
			playerY = 124;
			cameraX = 0;
			cameraY = 0;
			clearFlag(7);
		}
		if (stageIndex == 5) {
			playerX = 40;
			playerY = 60;
			cameraX = 0;
			cameraY = 0;
			clearFlag(7);
		}
		// load the best times once per visit to the stage selection
		if (!isFlag(17)) {
			setFlag(17);
			try {
				// Record 1 holds six pairs of ints, seconds then tenths for each stage, 48 bytes
				// in the order drawResultScreen writes them. Any exception is ignored and leaves
				// the arrays as they were.
				recordStore = RecordStore.openRecordStore("save", true);
				// An empty store gives 1000.0 for every stage, so any finished time below 1000
				// seconds becomes a record.
				if (recordStore.getNumRecords() == 0) {
					for (int i = 0; i < 6; i++) {
						bestScores[i] = 1000;
						bestTenths[i] = 0;
					}
				} else {
					DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));

					for (int j = 0; j < 6; j++) {
						bestScores[j] = dataStream.readInt();
						bestTenths[j] = dataStream.readInt();
					}
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		drawScrollingBackground();
		gfx.setColor(0, 0, 0);
		gfx.setFont(smallFont);
		// Anchor 17 is HCENTER|TOP; the centre x works out to viewX + 89.
		gfx.drawString("被笨笨聘请为私人健身教练的", viewX + 113 - panelWidth / 2, viewY + 23 - panelHeight, 17);
		gfx.drawString("你要在下面的场地图中挑选一", viewX + 113 - panelWidth / 2, viewY + 23 - panelHeight + 15, 17);
		gfx.drawString("张做为笨笨今天训练的场地。", viewX + 113 - panelWidth / 2, viewY + 23 - panelHeight + 30, 17);
		gfx.drawString("笨笨将从S点出发，到G点后", viewX + 113 - panelWidth / 2, viewY + 23 - panelHeight + 45, 17);
		gfx.drawString("结束今天的训练。", viewX + 113 - panelWidth / 2, viewY + 23 - panelHeight + 60, 17);

		gfx.drawString("路线图" + (stageIndex + 1), viewX + 113 - panelWidth / 2, viewY + 65 - panelHeight + 45, 17);

		gfx.drawString("目前最好成绩", viewX + 1, 193 + viewY - panelHeight / 2, 0);
		gfx.drawImage(stageMaps[stageIndex], 112 + viewX - panelWidth / 2, 128 + viewY - panelHeight, 17);

		int i = bestScores[stageIndex]; int k = bestTenths[stageIndex];
		// Digit l is drawn only when the time is at least 10^l, so leading zeros are skipped.
		// Example: 57 draws 7 at offset 174 and 5 at 154, 1000 draws four digits, and 0 draws
		// none, leaving only the dot and the tenths.
		for (int l = 0; l < 5; l++) {
			if (power(10, l + 1) <= bestScores[stageIndex]) {
				gfx.drawImage(digitFrames[(i % 10)], 174 - l * 20 + viewX - panelWidth, 188 + viewY - panelHeight, 0);
			}
			i /= 10;
		}
		gfx.drawImage(digitDot, 193 + viewX - panelWidth, 190 + viewY - panelHeight, 0);
		gfx.drawImage(digitFrames[(k % 10)], 200 + viewX - panelWidth, 188 + viewY - panelHeight, 0);
	}
	/**
	 * Tiles the 32-pixel background image 8 by 8, plus one more row or column when the phase is
	 * not a multiple of 32, and moves it one pixel up and left per call.
	 */
	public void drawScrollingBackground() {
		int i = 0; int j = 0;
		if (bgOffsetX % 32 != 0) i = 1;
		if (bgOffsetY % 32 != 0) j = 1;
		bgOffsetX -= 1;
		bgOffsetY -= 1;
		// Going below 0 resets an offset to 32, so each offset cycles 32, 31, ..., 0.
		if (bgOffsetX < 0) bgOffsetX = 32;
		if (bgOffsetY < 0) bgOffsetY = 32;
		for (int k = 0; k < 8 + j; k++)
			for (int l = 0; l < 8 + i; l++)
				gfx.drawImage(backgroundImage, l * 32 - bgOffsetX % 32 + viewX, k * 32 - bgOffsetY % 32 + viewY, 0);
	}
	/**
	 * On its first call after flag 16 is cleared, it resets the timer, loads the stage map and
	 * clears the motion and result flags. It then counts down, draws the map and player, and
	 * enters play at zero.
	 */
	public void runCountdown()
	{
		if (!isFlag(16)) {
			countdown = 5;
			countdownTimer = 0;
			scoreCount = 0;
			tenthsCount = 0;
			loadStageMap();
			clearFlag(15);
			clearFlag(12);
			clearFlag(8);
			clearFlag(28);
			clearFlag(6);
			clearFlag(9);
			clearFlag(13);
			setFlag(16);
			clearFlag(17);
			clearFlag(18);
			clearFlag(25);
		}
		// Consumes any soft-key press during the countdown, so none carries into play, where fire
		// pauses and back quits to the menu.
		if (backKeyPressed == 1) backKeyPressed = 0;
		if (fireKeyPressed == 1) fireKeyPressed = 0;
		// countdown drops once every 11 calls, so going from 5 to 0 takes 55 calls; the values 5
		// and 4 show no image.
		countdownTimer += 1;
		if (countdownTimer > 10) {
			countdownTimer = 0;
			countdown -= 1;
			if (countdown <= 0) {
				gameState = 2;
			}
		}
		drawMap();
		drawPlayer();
		if ((countdown <= 3) && (countdown >= 1))
			gfx.drawImage(countdownFrames[(countdown - 1)], 112 + viewX - panelWidth / 2, 64 + viewY - panelHeight, 17);
	}

	/**
	 * Order matters: initStage saves the position and clears the per-frame pose flags before input
	 * and motion set them again.
	 */
	public void updateGameplay()
	{
		initStage(); 
		updatePlayerInput(); 
		updateMotion();
	}

	public void initStage() {
		// Flag 0 is cleared in states 0 and 1, so this block runs on the first play frame after
		// each stage select.
		if (!isFlag(0)) {
			moveStep = 0;
			speedGauge = 0;
			scoreCount = 0;
			tenthsCount = 0;
			speedLevel = 0;
			crashTimer = 0;
			jumpVelocity = 0;
			goFrames = 0;
			setFlag(0);
			clearFlag(8);
			clearFlag(28);
			clearFlag(13);
			clearFlag(9);
			clearFlag(15);
			// Flag 19 shows the "GO" image for 11 frames, counted by goFrames in drawHud.
			setFlag(19);
		}
		prevPlayerX = playerX;
		prevPlayerY = playerY;

		clearFlag(13);
		clearFlag(9);
		clearFlag(6);
	}
	/**
	 * Turns held and one-shot key flags into gauge changes, facing and jumps, and handles the soft
	 * keys. Flag 11 skips the movement part while a wall, crash or knockback tile has locked
	 * control.
	 */
	public void updatePlayerInput() {
		int[] tileX = new int[3]; int[] tileY = new int[3];
		// Tile indices of pixel columns +0, +16 and +31 and rows +0, +16 and +31 of the box.
		tileX[0] = (playerX / 32); tileX[1] = ((playerX + 16) / 32); tileX[2] = ((playerX + 31) / 32);
		tileY[0] = (playerY / 32); tileY[1] = ((playerY + 16) / 32); tileY[2] = ((playerY + 31) / 32);

		if (!isFlag(11))
		{
			// Holding the facing direction adds 8. Holding the other direction brakes by 6 and
			// sets flag 13, and once the gauge reaches 0 the facing turns. Example from 0: 8, 16,
			// 24 and 32 give steps of 4, 8, 8 and 16. From 50, nine braking frames reach 0 after
			// clamping.
			if (isFlag(29)) 
			{
				if (speedGauge == 0) clearFlag(7);
				if (!isFlag(7)) speedGauge += 8; else {
					speedGauge -= 6; setFlag(13);
				}
			}
			if (isFlag(30)) 
			{
				if (speedGauge == 0) setFlag(7);
				if (isFlag(7)) speedGauge += 8; else {
					speedGauge -= 6; setFlag(13);
				}
			}
			// A jump needs the jump press, no tile 4 in the middle or right column, no tile 5 in
			// the left or middle column of the box, and no jump or fall in progress.
			if (isFlag(5))
			{
				if (!isFlag(7)) 
				{
					if ((tileMap[(tileY[0] * 64 + tileX[2])] != 4) && (tileMap[(tileY[1] * 64 + tileX[2])] != 4) && (tileMap[(tileY[2] * 64 + tileX[2])] != 4) && (tileMap[(tileY[0] * 64 + tileX[1])] != 4) && (tileMap[(tileY[1] * 64 + tileX[1])] != 4) && (tileMap[(tileY[2] * 64 + tileX[1])] != 4) && (tileMap[(tileY[0] * 64 + tileX[0])] != 5) && (tileMap[(tileY[1] * 64 + tileX[0])] != 5) && (tileMap[(tileY[2] * 64 + tileX[0])] != 5) && (tileMap[(tileY[0] * 64 + tileX[1])] != 5) && (tileMap[(tileY[1] * 64 + tileX[1])] != 5) && (tileMap[(tileY[2] * 64 + tileX[1])] != 5) && (!isFlag(8)) && (!isFlag(25)))
					{
						// Facing right gives -20 and facing left gives -25 (below), and flag 10
						// raises either to -30. Gravity adds 4 before each move, so -20 rises 40
						// pixels, -25 rises 66 and -30 rises 98.
						if (!isFlag(10)) jumpVelocity = -20; else jumpVelocity = -30;
						setFlag(8);
					}
				}
				else if ((tileMap[(tileY[0] * 64 + tileX[2])] != 4) && (tileMap[(tileY[1] * 64 + tileX[2])] != 4) && (tileMap[(tileY[2] * 64 + tileX[2])] != 4) && (tileMap[(tileY[0] * 64 + tileX[1])] != 4) && (tileMap[(tileY[1] * 64 + tileX[1])] != 4) && (tileMap[(tileY[2] * 64 + tileX[1])] != 4) && (tileMap[(tileY[0] * 64 + tileX[0])] != 5) && (tileMap[(tileY[1] * 64 + tileX[0])] != 5) && (tileMap[(tileY[2] * 64 + tileX[0])] != 5) && (tileMap[(tileY[0] * 64 + tileX[1])] != 5) && (tileMap[(tileY[1] * 64 + tileX[1])] != 5) && (tileMap[(tileY[2] * 64 + tileX[1])] != 5) && (!isFlag(8)) && (!isFlag(25)))
				{
					if (!isFlag(10)) jumpVelocity = -25; else jumpVelocity = -30;
					setFlag(8);
				}
			}

			// Holding jump gives -30 once while flag 28 is clear. Flag 10 is set only by climbing
			// and flag 25 is cleared on slope frames, so this fires right after climbing, where
			// the press jump above is refused while slope tiles touch the box.
			if ((isFlag(31)) && (!isFlag(28)) && (!isFlag(25)) && (isFlag(10))) {
				jumpVelocity = -30;
				setFlag(28);
			}
		}
		// Fire pauses and back returns to the menu, even while control is locked.
		if (fireKeyPressed == 1) {
			gameState = 3;
		}
		if (backKeyPressed == 1)
			gameState = 0;
	}
	public void updateMotion()
	{
		if (!isFlag(15)) 
		{
			slopeMoved = 0;
			// Flag 15 (crashed) freezes motion and only counts down to the result; flag 12
			// replaces normal driving with the knockback push.
			if (!isFlag(12)) updateGroundMovement(); else updateKnockback();
			applyGravity(); 
			resolveCollisions(64); 
			updateCamera();
		}
		else countCrashTimer();
	}

	public void applyGravity()
	{
		int[] tileX = new int[3]; int[] tileY = new int[3];
		tileX[0] = (playerX / 32); tileX[1] = ((playerX + 16) / 32); tileX[2] = ((playerX + 31) / 32);
		tileY[0] = (playerY / 32); tileY[1] = ((playerY + 16) / 32); tileY[2] = ((playerY + 31) / 32);

		// slopeMoved is 1 only when the slope code already moved the player vertically this frame.
		// Gravity is applied only when it is 0, and flag 25 then marks the player as falling.
		if (slopeMoved == 0) {
			// On flat ground this 4-pixel dip moves the bottom probe into the ground row, and
			// resolveCollisions lifts the box back, which clears flag 25 again.
			jumpVelocity += 4;
			if (jumpVelocity > 20) jumpVelocity = 20;
			playerY += jumpVelocity;
			setFlag(25);
		}
		else {
			clearFlag(25);
		}
	}
	/**
	 * Clamps the gauge and turns it into moveStep and speedLevel, follows slopes vertically, moves
	 * horizontally and drags the camera, then clamps the position to the world.
	 */
	public void updateGroundMovement()
{
		int[] tileX = new int[3]; int[] tileY = new int[4];
		// Bottom probes use +30. Row 3 at +48 reaches 17 pixels below the box, and only the
		// descend tests read it.
		tileX[0] = (playerX / 32); tileX[1] = ((playerX + 16) / 32); tileX[2] = ((playerX + 30) / 32);
		tileY[0] = (playerY / 32); tileY[1] = ((playerY + 16) / 32); tileY[2] = ((playerY + 30) / 32); tileY[3] = ((playerY + 48) / 32);

		// probe points for climbing and descending slopes (tiles 4 and 5)
		int[] climbX = new int[3]; int[] climbY = new int[3];
		int[] descendX = new int[3]; int[] descendY = new int[3];
		// The airborne climb and descend probes sit at different points for each facing, because
		// each slope tile rises in one direction only.
		if (!isFlag(7)) {
			climbX[0] = ((playerX + 31) / 32); climbX[1] = ((playerX + 18) / 32); climbX[2] = ((playerX + 4) / 32);
			climbY[0] = ((playerY + 26) / 32); climbY[1] = ((playerY + 32) / 32); climbY[2] = ((playerY + 44) / 32);

			descendX[0] = ((playerX + 1) / 32); descendX[1] = ((playerX + 10) / 32); descendX[2] = ((playerX + 28) / 32);
			descendY[0] = ((playerY + 32) / 32); descendY[1] = ((playerY + 40) / 32); descendY[2] = ((playerY + 46) / 32);
		} else {
			climbX[0] = ((playerX + 26) / 32); climbX[1] = ((playerX + 18) / 32); climbX[2] = ((playerX + 1) / 32);
			climbY[0] = ((playerY + 44) / 32); climbY[1] = ((playerY + 32) / 32); climbY[2] = ((playerY + 30) / 32);

			descendX[0] = ((playerX + 1) / 32); descendX[1] = ((playerX + 16) / 32); descendX[2] = ((playerX + 31) / 32);
			descendY[0] = ((playerY + 46) / 32); descendY[1] = ((playerY + 40) / 32); descendY[2] = ((playerY + 28) / 32);
		}

		// speedGauge is kept in 0..50. moveStep is then the pixel step per frame: 4 for gauge
		// 1..10, 8 for 11..30, 16 for 31 and up, 0 when stopped, and 2 on tile 14.
		if (speedGauge < 0) speedGauge = 0;
		if (speedGauge > 50) speedGauge = 50;

		// A tile 14 at the box's top middle caps the step at 2 pixels while still reporting the
		// gauge's speedLevel.
		if (tileMap[(tileY[0] * 64 + tileX[1])] == 14) {
			if (speedGauge == 0) {
				moveStep = 0; speedLevel = 0;
			}
			else {
				if (speedGauge <= 0) speedLevel = 0;
				if ((speedGauge >= 1) && (speedGauge <= 10)) speedLevel = 1;
				if ((speedGauge >= 11) && (speedGauge <= 30)) speedLevel = 2;
				if (speedGauge >= 31) speedLevel = 3;
				moveStep = 2;
			}
		} else {
			if (speedGauge <= 0) {
				moveStep = 0; speedLevel = 0;
			}
			if ((speedGauge >= 1) && (speedGauge <= 10)) {
				moveStep = 4; speedLevel = 1;
			}
			if ((speedGauge >= 11) && (speedGauge <= 30)) {
				moveStep = 8; speedLevel = 2;
			}
			if (speedGauge >= 31) {
				moveStep = 16; speedLevel = 3;
			}
		}

		// Facing right, tile 4 climbs (y decreases by moveStep) and tile 5 descends; facing left,
		// the roles swap. Slope frames set slopeMoved, so applyGravity skips gravity.
		if (!isFlag(7))
		{
			// On the ground, touching a slope tile moves the box along it. Flag 9 selects the
			// climbing pose and flag 6 the descending pose, and climbing sets flag 10 for the
			// stronger jump.
			if ((!isFlag(8)) && (!isFlag(25)))
			{
				if ((tileMap[(tileY[0] * 64 + tileX[2])] == 4) || (tileMap[(tileY[1] * 64 + tileX[2])] == 4) || (tileMap[(tileY[0] * 64 + tileX[1])] == 4) || (tileMap[(tileY[1] * 64 + tileX[1])] == 4) || (tileMap[(tileY[2] * 64 + tileX[1])] == 4)) {
					playerY -= moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(9);
				setFlag(10);
				slopeMoved = 1;
				} else if ((tileMap[(tileY[0] * 64 + tileX[0])] == 5) || (tileMap[(tileY[1] * 64 + tileX[0])] == 5) || (tileMap[(tileY[2] * 64 + tileX[0])] == 5) || (tileMap[(tileY[0] * 64 + tileX[1])] == 5) || (tileMap[(tileY[1] * 64 + tileX[1])] == 5) || (tileMap[(tileY[2] * 64 + tileX[1])] == 5) || (tileMap[(tileY[3] * 64 + tileX[1])] == 5) || (tileMap[(tileY[3] * 64 + tileX[0])] == 5)) {
					playerY += moveStep;
				clearFlag(28);
				clearFlag(25);
				setFlag(6);
				clearFlag(10);
				slopeMoved = 1;
				jumpVelocity = 0;
				}
			}
			else if (tileMap[(climbY[1] * 64 + climbX[1])] == 4) {
				if (tileMap[(climbY[0] * 64 + climbX[0])] == 4) {
					if (tileMap[(climbY[2] * 64 + climbX[2])] == 4) {
						playerY -= moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(9);
				setFlag(10);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
					} else if ((tileMap[(climbY[2] * 64 + climbX[2])] == 1) || (tileMap[(climbY[2] * 64 + climbX[2])] == 2) || (tileMap[(climbY[2] * 64 + climbX[2])] == 0) || (tileMap[(climbY[2] * 64 + climbX[2])] == 3)) {
						playerY -= moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(9);
				setFlag(10);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
					}
				}
			}
			else if ((tileMap[(descendY[1] * 64 + descendX[1])] == 5) && ((tileMap[(descendY[0] * 64 + descendX[0])] == 5) || (tileMap[(descendY[0] * 64 + descendX[0])] == 2))) {
				if (tileMap[(descendY[2] * 64 + descendX[2])] == 5) {
					playerY += moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(6);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
				} else if ((tileMap[(descendY[2] * 64 + descendX[2])] == 1) || (tileMap[(descendY[2] * 64 + descendX[2])] == 2) || (tileMap[(descendY[2] * 64 + descendX[2])] == 0) || (tileMap[(descendY[2] * 64 + descendX[2])] == 3)) {
					playerY += moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(6);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
				}

			}

			// The camera follows only once the player is more than 78 pixels right of cameraX.
			playerX += moveStep;

			if (playerX - cameraX > 78) cameraX += moveStep;
		}
		else
		{
			// Facing left mirrors the block above: tile 5 climbs and tile 4 descends, and the
			// camera follows when the player is less than 88 pixels from cameraX.
			if ((!isFlag(8)) && (!isFlag(25)))
			{
				if ((tileMap[(tileY[0] * 64 + tileX[0])] == 5) || (tileMap[(tileY[1] * 64 + tileX[0])] == 5) || (tileMap[(tileY[2] * 64 + tileX[0])] == 5) || (tileMap[(tileY[0] * 64 + tileX[1])] == 5) || (tileMap[(tileY[1] * 64 + tileX[1])] == 5) || (tileMap[(tileY[2] * 64 + tileX[1])] == 5)) {
					playerY -= moveStep; jumpVelocity = 0;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(9);
				setFlag(10);
				slopeMoved = 1;
				} else if ((tileMap[(tileY[0] * 64 + tileX[2])] == 4) || (tileMap[(tileY[1] * 64 + tileX[2])] == 4) || (tileMap[(tileY[2] * 64 + tileX[2])] == 4) || (tileMap[(tileY[0] * 64 + tileX[1])] == 4) || (tileMap[(tileY[1] * 64 + tileX[1])] == 4) || (tileMap[(tileY[2] * 64 + tileX[1])] == 4) || (tileMap[(tileY[3] * 64 + tileX[1])] == 4) || (tileMap[(tileY[3] * 64 + tileX[2])] == 4)) {
					playerY += moveStep;
				clearFlag(28);
				clearFlag(25);
				setFlag(6);
				clearFlag(10);
				slopeMoved = 1;
				jumpVelocity = 0;
				}
			}
			else if (tileMap[(climbY[1] * 64 + climbX[1])] == 5) {
				if (tileMap[(climbY[2] * 64 + climbX[2])] == 5) {
					if (tileMap[(climbY[0] * 64 + climbX[0])] == 5) {
						playerY -= moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(9);
				setFlag(10);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
					} else if ((tileMap[(climbY[0] * 64 + climbX[0])] == 1) || (tileMap[(climbY[0] * 64 + climbX[0])] == 2) || (tileMap[(climbY[0] * 64 + climbX[0])] == 0) || (tileMap[(climbY[0] * 64 + climbX[0])] == 3)) {
						playerY -= moveStep;
				clearFlag(28);
				clearFlag(8);
				clearFlag(25);
				setFlag(9);
				setFlag(10);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
					}

				}
			}
			else if ((tileMap[(descendY[1] * 64 + descendX[1])] == 4) && ((tileMap[(descendY[2] * 64 + descendX[2])] == 4) || (tileMap[(descendY[2] * 64 + descendX[2])] == 2))) {
				if (tileMap[(descendY[0] * 64 + descendX[0])] == 4) {
					playerY += moveStep;
				clearFlag(28);
				clearFlag(25);
				setFlag(6);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
				} else if ((tileMap[(descendY[0] * 64 + descendX[0])] == 1) || (tileMap[(descendY[0] * 64 + descendX[0])] == 2) || (tileMap[(descendY[0] * 64 + descendX[0])] == 0) || (tileMap[(descendY[0] * 64 + descendX[0])] == 3)) {
					playerY += moveStep;
				clearFlag(28);
				clearFlag(25);
				setFlag(6);
				clearFlag(8);
				jumpVelocity = 0;
				slopeMoved = 1;
				}

			}

			playerX -= moveStep;

			if (playerX - cameraX < 88) cameraX -= moveStep;
		}
		if (playerX < 0) playerX = 0;
		if (playerY < 0) playerY = 0;
		if (playerX > 1950) playerX = 1950;
		// 1950 and 829 are the world limits in pixels; the map is 64 x 32 wide and 28 x 32 tall.
		// 829 keeps a 20 px fall and the deepest probe (playerY + 46) inside row 27, the last.
		if (playerY > 829) playerY = 829;
	}
	/**
	 * Pushes the box 4 pixels per frame against its facing and drags the camera. It sets flag 14
	 * so that drawHud adds a second per frame, and a tile 14 at the box's top middle stops the
	 * gauge.
	 */
	public void updateKnockback() {
		int i = (playerX + 16) / 32; int j = playerY / 32;
		setFlag(14);
		if (!isFlag(7)) {
			playerX -= 4;
			if (playerX - cameraX < 88) cameraX -= 4;
		} else {
			playerX += 4;
			if (playerX - cameraX > 78) cameraX += 4;
		}
		if (playerY > 829) playerY = 829;
		if (tileMap[(j * 64 + i)] == 14) {
			speedLevel = 0;
			speedGauge = 0;
		}
	}
	/**
	 * Counts 21 frames of the crash explosion before switching to the result.
	 */
	public void countCrashTimer() {
		crashTimer += 1;
		if (crashTimer > 20) {
			crashTimer = 0;
			gameState = 4;
		}
	}

	/**
	 * Applies tile effects around the box; mapWidth is the row length, 64 from updateMotion. A
	 * later check can overwrite the position set by an earlier one in the same call.
	 */
	public void resolveCollisions(int mapWidth)
	{
		int[] tileX = new int[3]; int[] tileY = new int[4];
		// Columns at +3, +16 and +30 and rows at +0, +16 and +31 give the tiles that the checks
		// read.
		tileX[0] = ((playerX + 3) / 32); tileX[1] = ((playerX + 16) / 32); tileX[2] = ((playerX + 30) / 32);
		tileY[0] = (playerY / 32); tileY[1] = ((playerY + 16) / 32); tileY[2] = ((playerY + 31) / 32); tileY[3] = ((playerY + 33) / 32);

		// Tiles 1, 2, 9 and 10 are solid underfoot. The box is placed on top of the bottom row's
		// tile, and the jump, fall, slope, lock, knockback and penalty flags all end. Example:
		// playerY 324 gives row 355 / 32 = 11, so playerY becomes 320.
		for (int i = 0; i < 3; i++) {
			if ((tileMap[(tileY[2] * mapWidth + tileX[i])] == 1) || (tileMap[(tileY[2] * mapWidth + tileX[i])] == 2) || (tileMap[(tileY[2] * mapWidth + tileX[i])] == 9) || (tileMap[(tileY[2] * mapWidth + tileX[i])] == 10)) 
			{
				playerY = (tileY[2] * 32 - 32);
				jumpVelocity = 0;
				clearFlag(8);
				clearFlag(28);
				clearFlag(9);
				clearFlag(10);
				clearFlag(11);
				clearFlag(12);
				clearFlag(14);
				clearFlag(25);
				slopeMoved = 0;
			}
		}

		// Tile 2 in the top row also blocks from below. Example: playerY 100 with tile 2 in row 3
		// moves the box down to 128. This runs after landing, so it wins when both match.
		for (int i = 0; i < 3; i++) {
			if (tileMap[(tileY[0] * mapWidth + tileX[i])] == 2) playerY = (tileY[2] * 32);
		}

		// Tile 10 in the left column stops a left-facing or knocked-back box at that tile's right
		// edge and counts as a crash through flags 11 and 15; tile 9 in the right column does the
		// same when moving right.
		if ((isFlag(7)) || (isFlag(12))) {
			for (int i = 0; i < 2; i++) {
				if (tileMap[(tileY[i] * mapWidth + tileX[0])] == 10) {
					playerX = (tileX[0] * 32 + 32);
					setFlag(11);
					setFlag(15);
				}
			}
		}
		if ((!isFlag(7)) || (isFlag(12))) {
			for (int i = 0; i < 2; i++) {
				if (tileMap[(tileY[i] * mapWidth + tileX[2])] == 9) {
					playerX = (tileX[2] * 32 - 32);
					setFlag(11);
					setFlag(15);
				}
			}
		}
		// In the middle column's top two rows, 15 or 16 start a knockback with the gauge at 0 and
		// jumpVelocity -28, an 84-pixel rise. 17 crashes, and 18 to 21 end the run at the result
		// screen.
		for (int i = 0; i < 2; i++) {
			if ((tileMap[(tileY[i] * mapWidth + tileX[1])] == 15) || (tileMap[(tileY[i] * mapWidth + tileX[1])] == 16)) {
				speedGauge = 0;
				setFlag(11);
				setFlag(12);
				jumpVelocity = -28;
			}
			if (tileMap[(tileY[i] * mapWidth + tileX[1])] == 17) {
				setFlag(11);
				setFlag(15);
			}
			if ((tileMap[(tileY[i] * mapWidth + tileX[1])] == 18) || (tileMap[(tileY[i] * mapWidth + tileX[1])] == 19) || (tileMap[(tileY[i] * mapWidth + tileX[1])] == 20) || (tileMap[(tileY[i] * mapWidth + tileX[1])] == 21)) {
				gameState = 4;
			}
		}
	}

	/**
	 * Vertical follow only: j is the upward move this frame. When the player is more than 130
	 * pixels below cameraY, or less than 60 with cameraY above 0, the camera shifts by that move
	 * in either direction. Example: a 20-pixel fall with playerY - cameraY at 140 gives j = -20,
	 * and cameraY grows by 20.
	 */
	public void updateCamera() {
		int i = prevPlayerX - playerX; int j = prevPlayerY - playerY;

		if (playerY - cameraY > 130) cameraY -= j;
		if ((cameraY > 0) && (playerY - cameraY < 60)) cameraY -= j;
		// The bounds keep the 8 or 9 drawn tile columns and rows inside the map. cameraX 1788
		// starts at column 55, and its ninth column is 63, the last. cameraY 640 is tile-aligned,
		// so rows 20 to 27 are drawn.
		if (cameraX <= 0) cameraX = 0;
		if (cameraY <= 0) cameraY = 0;
		if (cameraX >= 1788) cameraX = 1788;
		if (cameraY >= 640) cameraY = 640;
	}
	/**
	 * Reads 1792 bytes, one per tile, from stage_N.txt, resolved against this class's package, and
	 * copies them row by row into tileMap. If readFully throws an IOException, tileMap keeps its
	 * previous contents.
	 */
	public void loadStageMap() {
		try {
			InputStream in = getClass().getResourceAsStream("stage_" + stageIndex + ".txt");

			byte[] data = new byte[1792];

			new DataInputStream(in).readFully(data, 0, 1792);

			for (int i = 0; i < 28; i++) {
				for (int j = 0; j < 64; j++) {
					tileMap[(i * 64 + j)] = data[(i * 64 + j)];
				}
			}

			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Shows the result on every call. After a finish without a crash, it records a new best time
	 * once and marks the stage finished; after a crash, it draws only the background and the crash
	 * image.
	 */
	public void drawResultScreen() {
		if (fireKeyPressed == 1) gameState = 1;
		if (backKeyPressed == 1) gameState = 0;
		int i = scoreCount;
		if (!isFlag(15)) {
			// Only whole seconds are compared: 99.9 beats 100.0, but 100.2 does not beat 100.9.
			if (bestScores[stageIndex] > scoreCount) {
				setFlag(18);
				// This method runs every frame; flag 17, cleared by runCountdown, limits the write
				// to once per run.
				if (!isFlag(17)) {
					bestScores[stageIndex] = scoreCount;
					bestTenths[stageIndex] = tenthsCount;
					setFlag(17);
					try {
						recordStore = RecordStore.openRecordStore("save", true);
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						DataOutputStream dataStream = new DataOutputStream(byteStream);
						for (int k = 0; k < 6; k++) {
							dataStream.writeInt(bestScores[k]);
							dataStream.writeInt(bestTenths[k]);
						}
						byte[] data = byteStream.toByteArray();
						// The first save adds record 1, and later saves overwrite it with the same
						// 48-byte layout that drawStageSelect reads.
						if (recordStore.getNumRecords() == 0) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(1, data, 0, data.length);
						}
						recordStore.closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
			// Flags 20 to 24 unlock stage 5 in drawStageSelect; finishing stage 5 sets no flag.
			if (stageIndex == 0) {
				setFlag(20);
			}
			if (stageIndex == 1) {
				setFlag(21);
			}
			if (stageIndex == 2) {
				setFlag(22);
			}
			if (stageIndex == 3) {
				setFlag(23);
			}
			if (stageIndex == 4) {
				setFlag(24);
			}
		}
		drawScrollingBackground();
		if (!isFlag(15)) {
			// Uses the same digit rule as the stage select: digit k is drawn only when the time is
			// at least 10^k.
			for (int k = 0; k < 5; k++) {
				if (power(10, k + 1) <= scoreCount) {
					gfx.drawImage(digitFrames[(i % 10)], 154 - k * 20 + viewX - panelWidth / 2 - 16, 96 + viewY - panelHeight, 0);
				}
				i /= 10;
			}
			int k = tenthsCount;

			gfx.drawImage(digitDot, 178 + viewX - panelWidth / 2 - 16, 98 + viewY - panelHeight, 0);
			gfx.drawImage(digitFrames[(k % 10)], 188 + viewX - panelWidth / 2 - 16, 96 + viewY - panelHeight, 0);

			int m = 0;
			// Reference seconds per stage; stage 5 leaves m at 0.
			switch (stageIndex) {
			case 0:
				m = 150; break;
			case 1:
				m = 180; break;
			case 2:
				m = 210; break;
			case 3:
				m = 240; break;
			case 4:
				m = 270; break;
			}
			int n;
			// weight lost is derived from how far the time stays under the stage's reference time
			if (scoreCount < m) {
				// This is |400 * (m - scoreCount - tenths)| / 1000, shown as one integer digit and
				// one tenth. Example: stage 0 (m = 150), time 100.5 gives 400 * 45 / 1000 = 18,
				// drawn as "1.8". Stage 5 leaves m at 0, so it shows 0.
				n = Math.abs(200 * (m - scoreCount - k % 10) * 2) / 1000;
				gfx.drawImage(digitFrames[(n % 10)], 188 + viewX - panelWidth / 2 - 16, 96 + viewY - panelHeight + 39, 0);

				n /= 10;
				gfx.drawImage(digitFrames[(n % 10)], 154 + viewX - panelWidth / 2 - 16, 96 + viewY - panelHeight + 39, 0);

				gfx.drawImage(digitDot, 178 + viewX - panelWidth / 2 - 16, 98 + viewY - panelHeight + 39, 0);
			} else {
				// At or above the reference time, the weight shows a single 0 in the tenths place.
				gfx.drawImage(digitFrames[0], 188 + viewX - panelWidth / 2 - 16, 96 + viewY - panelHeight + 39, 0);
			}
			// Flag 18, set above on a new best, swaps the goal banner for the record banner;
			// runCountdown clears it.
			if (!isFlag(18))
				gfx.drawImage(goalImage, 112 + viewX - panelWidth / 2, 32 + viewY - panelHeight, 17); else {
				gfx.drawImage(recordImage, 112 + viewX - panelWidth / 2, 32 + viewY - panelHeight, 17);
			}

			gfx.setFont(smallFont);

			// Black text one pixel down and right, then white text on top, makes a drop shadow;
			// anchor 20 is TOP|LEFT.
			gfx.setColor(0, 0, 0);
			gfx.drawString("时间", viewX + 33 - panelWidth / 2, viewY + 105 - panelHeight, 20);
			gfx.drawString("瘦身（公斤）", viewX + 33 - panelWidth / 2, viewY + 105 - panelHeight + 32 + 7, 20);

			gfx.setColor(255, 255, 255);
			gfx.drawString("时间", viewX + 32 - panelWidth / 2, viewY + 104 - panelHeight, 20);
			gfx.drawString("瘦身（公斤）", viewX + 32 - panelWidth / 2, viewY + 104 - panelHeight + 32 + 7, 20);
		} else {
			gfx.drawImage(crashImage, 112 + viewX - panelWidth / 2 - 5, 32 + viewY - panelHeight, 17);
		}
	}
	// game state bits are kept in flags
	public void setFlag(int bit) {
		flags |= 1 << bit;
	}
	public void clearFlag(int bit) {
		// Bits 0..31 all fit; bit 31 is the sign bit.
		flags &= ~(1 << bit);
	}
	public boolean isFlag(int bit) {
		// << binds tighter than &, so this tests flags & (1 << bit); bit 32 would act as bit 0
		// because the shift count is masked to five bits.
		if ((flags & 1 << bit) != 0) return true;
		return false;
	}
	// returns base raised to (n - 1)
	public int power(int base, int n) {
		// power(10, 1) is 1 and power(10, 3) is 100, and any n of 1 or less returns 1; the digit
		// loops call power(10, l + 1) to get 10^l.
		int i = 1;
		for (int j = 1; j < n; j++) {
			i *= base;
		}
		return i;
	}

	/**
	 * Clears the one-shot flags 1 to 5 and the soft-key latches, and leaves the held flags 27, 29,
	 * 30 and 31 alone. Until this runs, one press keeps acting on every call of runState.
	 */
	public void clearAllFlags(){
		clearFlag(flagBit1);
		clearFlag(flagBit2);
		clearFlag(flagBit3);
		clearFlag(flagBit4);
		clearFlag(flagBit5);
		fireKeyPressed = 0;
		backKeyPressed = 0;
	}
	/**
	 * Blacks out the screen only in the menu state, and clips drawing to a screen-sized rectangle
	 * at viewX, viewY.
	 */
	public void drawBackground(){
        if (gameState == 0){
			gfx.setColor(0, 0, 0);
			gfx.fillRect(0, 0, getWidth(), getHeight());
        }
		gfx.setClip(viewX, viewY, getWidth(), getHeight());
	}
	/**
	 * Moves the cursor over the three items, acts on fire, quits on back, and draws the title with
	 * the selected item.
	 */
	public void updateMenu(){
		// Up from 0 wraps to 2, and down from 2 wraps to 0.
		if (isFlag(flagBit1)){
			if (menuCursor < 1){
				menuCursor=2;
			} else {
				menuCursor--;
			}
		}
		if (isFlag(flagBit2)){
			if (menuCursor > 1){
				menuCursor=0;
			} else {
				menuCursor++;
			}
		}
		if (fireKeyPressed == 1){
			switch (menuCursor){
				case 0:
				gameState=1;
	        	break;
				case 1:
				gameState=134;
	        	break;
				// The exit item sets the back latch, so the check below calls destroyApp in this
				// same call.
				case 2:
				backKeyPressed=1;
	        	break;
			}
		}
		// Any exception from midlet.destroyApp is ignored, and drawing continues.
		if (backKeyPressed == 1){
			try { 
		        this.midlet.destroyApp(false); 
				} catch (Exception e) { 
				} 
	        }
			gfx.drawImage(titleImage, viewX, viewY,Graphics.TOP|Graphics.LEFT);
			// Only the selected item's text is drawn, outlined, at a fixed spot over the title
			// image.
			drawOutlinedText(menuItems[menuCursor],55,151);
        
	
	}
	/**
	 * The HUD comes last so that it draws over the map and the player.
	 */
	public void drawGameScene(){
			drawMap();
			drawPlayer();
			drawHud();
}

	/**
	 * Draws the 8 by 8 tile window starting at cameraX / 32 and cameraY / 32, shifted by the
	 * camera's sub-tile offset, with an extra column or row when that offset is not 0. Example:
	 * cameraX 100 starts at column 3, shifted left 4 pixels, and draws 9 columns.
	 */
	public void drawMap(){
	int i = 0; 
	int j = 0;
	if (cameraX % 32 != 0) i = 1;
	if (cameraY % 32 != 0) j = 1;
	for (int k = 0; k < 8 + j; k++) {
		for (int l = 0; l < 8 + i; l++) {
			int m;
			// In stages 0, 1, 2 and 4, tiles 18 to 21 are drawn 11 pixels further left (panelWidth
			// / 2 - 13), while collisions still use their tile position.
			if ((tileMap[((k + cameraY / 32) * 64 + l + cameraX / 32)] >= 18) && (tileMap[((k + cameraY / 32) * 64 + l + cameraX / 32)] <= 21) && ((stageIndex == 0) || (stageIndex == 1) || (stageIndex == 2) || (stageIndex == 4))) {
				m = panelWidth / 2 - 13;
			} else {
				m = 0;
			}

			gfx.drawImage(mapTiles[tileMap[((k + cameraY / 32) * 64 + l + cameraX / 32)]], l * 32 - cameraX % 32 + viewX - m, k * 32 - cameraY % 32 + viewY, 0);
		}
	}
	}
	/**
	 * Advances animFrame only in play and countdown, then draws one pose chosen by flag priority:
	 * knockback, fall, braking, climbing, descending, jump, then running. A crash draws the
	 * explosion instead.
	 */
	public void drawPlayer() {
		if ((gameState == 2) || (gameState == 5)) {
			if (!isFlag(15)) {
				if (!isFlag(12)) {
					animFrame += 1; animFrame %= 2;
				} else {
					// Knockback cycles four frames; once it ends, the % 2 step brings animFrame
					// back into 0..1 immediately.
					animFrame += 1; animFrame %= 4;
				}
			} else {
				// The explosion advances every third frame, so its four images take 12 frames.
				animTimer += 1;
				if (animTimer > 2) {
					animTimer = 0;
					animFrame += 1; animFrame %= 4;
				}
			}
		}
		// The fall pose is drawn 10 pixels higher. Braking adds an effectFrames image beside the
		// box: frames 0..1 on its right when facing right, and 2..3 on its left when facing left.
		if (!isFlag(15)) {
			if (!isFlag(7)) {
				if (isFlag(12)) gfx.drawImage(playerFrames[(8 + animFrame)], playerX - cameraX + viewX, playerY - cameraY + viewY, 0); else if (isFlag(25)) gfx.drawImage(playerFrames[7], playerX - cameraX + viewX, playerY - cameraY + viewY - 10, 0); else if (isFlag(13)) {
					if (!isFlag(6)) {
						gfx.drawImage(playerFrames[6], playerX - cameraX + viewX, playerY - cameraY + viewY, 0);
						gfx.drawImage(effectFrames[animFrame], playerX - cameraX + 32 + viewX, playerY - cameraY + viewY, 0);
					} else {
						gfx.drawImage(playerFrames[24], playerX - cameraX + viewX - 6, playerY - cameraY + viewY - 10, 0);
						gfx.drawImage(effectFrames[animFrame], playerX - cameraX + 26 + viewX, playerY - cameraY + viewY + 6, 0);
					}
				} else if (isFlag(9)) gfx.drawImage(playerFrames[(2 + animFrame)], playerX - cameraX + viewX + 6, playerY - cameraY + viewY - 8, 0); else if (isFlag(6)) gfx.drawImage(playerFrames[(4 + animFrame)], playerX - cameraX + viewX - 6, playerY - cameraY + viewY - 10, 0); else if (isFlag(8)) gfx.drawImage(playerFrames[7], playerX - cameraX + viewX, playerY - cameraY + viewY, 0); else {
					gfx.drawImage(playerFrames[(0 + animFrame)], playerX - cameraX + viewX, playerY - cameraY + viewY, 0);
				}
			}
			else if (isFlag(12)) gfx.drawImage(playerFrames[(20 + animFrame)], playerX - cameraX + viewX, playerY - cameraY + viewY, 0); else if (isFlag(25)) gfx.drawImage(playerFrames[19], playerX - cameraX + viewX, playerY - cameraY + viewY - 10, 0); else if (isFlag(13)) {
					if (!isFlag(6)) {
						gfx.drawImage(playerFrames[18], playerX - cameraX + viewX, playerY - cameraY + viewY, 0);
						gfx.drawImage(effectFrames[(2 + animFrame)], playerX - cameraX - 32 + viewX, playerY - cameraY + viewY, 0);
					} else {
						gfx.drawImage(playerFrames[25], playerX - cameraX + viewX + 6, playerY - cameraY + viewY - 10, 0);
						gfx.drawImage(effectFrames[(2 + animFrame)], playerX - cameraX - 26 + viewX, playerY - cameraY + viewY + 6, 0);
					}
				} else if (isFlag(9)) gfx.drawImage(playerFrames[(14 + animFrame)], playerX - cameraX + viewX - 6, playerY - cameraY + viewY - 8, 0); else if (isFlag(6)) gfx.drawImage(playerFrames[(16 + animFrame)], playerX - cameraX + viewX + 6, playerY - cameraY + viewY - 10, 0); else if (isFlag(8)) gfx.drawImage(playerFrames[19], playerX - cameraX + viewX, playerY - cameraY + viewY, 0); else
					gfx.drawImage(playerFrames[(12 + animFrame)], playerX - cameraX + viewX, playerY - cameraY + viewY, 0);
		} else {
			// The explosion is drawn 15 pixels up and left of the box.
			gfx.drawImage(explosionFrames[animFrame], playerX - cameraX + viewX - 15, playerY - cameraY + viewY - 15, 0);
		}
	}
	/**
	 * ANDing with 7 keeps the low three bits, so the result is 0..7 for any value, one index per
	 * entry of encouragementTexts; a new Random is created on each call.
	 */
	public int randomInt(int bound)
	{
		return Math.abs(new Random().nextInt()) & 0x7;
	}
	public void drawHud()
	{
		gfx.setColor(255, 255, 255);
		gfx.setFont(smallFont);
		// These labels use fixed screen coordinates without viewX or viewY.
		if (speedLevel == 0) gfx.drawString("停止", 4, 169, 0);
		if (speedLevel == 1) gfx.drawString("低速", 4, 169, 0);
		if (speedLevel == 2) gfx.drawString("中速", 4, 169, 0);
		if (speedLevel == 3) gfx.drawString("高速", 4, 169, 0);
		// Anchor 33 is BOTTOM|HCENTER, so the gauge image's bottom centre sits at viewX + 16,
		// viewY + 204.
		gfx.drawImage(speedLevelFrames[speedLevel], viewX + 16, viewY + 220 - panelHeight, 33);

		// The message is picked once when knockback starts, because only the sentinel 20 triggers
		// a new pick, and the index is reset to 20 afterwards.
		if (isFlag(12)) {
			if (encourageIndex > 10) encourageIndex = randomInt(8);
			gfx.setColor(255, 0, 0);
			gfx.drawString(encouragementTexts[encourageIndex], 112 + viewX - panelWidth / 2, viewY + 96 - panelHeight, 17);
		} else {
			encourageIndex = 20;
		}
		// Time advances only in state 2, one tenth per call, so 10 play frames make a second;
		// under flag 14, each frame also adds a full second. Example: five knockback frames from
		// 12.8 give 18.3.
		if (gameState == 2) {
			if (!isFlag(14)) {
				tenthsCount += 1; tenthsCount %= 10;
				if (tenthsCount == 0) scoreCount += 1;
			}
			else {
				tenthsCount += 1; tenthsCount %= 10;
				if (tenthsCount == 0) scoreCount += 1;
				scoreCount += 1;
			}
		}

		int i = scoreCount;
		int j = 0;
		int k;
		// The time moves to y 6 when playerY is over 140 and to y 172 otherwise, both relative to
		// viewY after subtracting panelHeight.
		if (playerY > 140) k = panelHeight + 6; else {
			k = 188;
		}

		for (int l = 0; l < 5; l++) {
			if (power(10, l + 1) <= scoreCount) {
				gfx.drawImage(digitFrames[(i % 10)], 174 - l * 20 + viewX - panelWidth, k + viewY - panelHeight, 0);
			}
			i /= 10;
		}
		int l = tenthsCount;

		if (playerY > 140) j = panelHeight + 6; else {
			j = 188;
		}

		gfx.drawImage(digitDot, 193 + viewX - panelWidth, j + 2 + viewY - panelHeight, 0);
		gfx.drawImage(digitFrames[(l % 10)], 200 + viewX - panelWidth, j + viewY - panelHeight, 0);
		// initStage resets goFrames to 0 along with setting flag 19.
		if (isFlag(19)) {
			goFrames += 1;
			if (goFrames > 10) clearFlag(19);
			gfx.drawImage(goImage, 112 + viewX - panelWidth / 2, 64 + viewY - panelHeight, 17);
		}
	}

	/**
	 * Pause overlay: the stage map is drawn with its top-left at viewX + 26, viewY + 44, and the
	 * marker at 1/16 of the player's world position, anchored BOTTOM|LEFT (36). Example: a player
	 * at 800, 320 puts the marker corner at viewX + 76, viewY + 64.
	 */
	public void drawPlayerMarker() {
		int i = playerX / 16; int j = playerY / 16;
		gfx.drawImage(stageMaps[stageIndex], viewX + 50 - panelWidth / 2, viewY + 60 - panelHeight, 20);
		gfx.drawImage(playerPosImage, 50 + viewX + i - panelWidth / 2, viewY + 60 + j - panelHeight, 36);
	}
}
