/*
 * Tests single rules of maincanvas on fresh canvases that the running MIDlet never shows. Each
 * test lays out a tile map indexed as row * 64 + column, places the rider and sets flags or gauges
 * directly, calls one update or drawing method and checks the fields it changed. The MIDlet is
 * started once only so the images exist. Recorder stands in for the screen, keeping drawn images
 * and strings so the HUD and the result screen can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a canvas the running game does not use, over a laid-out map. */
public class maincanvasTest {
	/**
	 * Runs once, before any test of the class.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		// The game's images load only inside a running MIDlet.
		Phone.start();
	}

	/** A rider at (100, 128): ground in row 5, the rider in row 4, columns 3 and 4 under it. */
	static maincanvas rider(boolean facingLeft) {
		maincanvas c = new maincanvas(null, null);
		// Row 5, indexes 320 to 383, becomes tile 1, the ground the rider stands on.
		for (int x = 0; x < 64; x++) c.tileMap[5 * 64 + x] = 1;
		c.playerX = 100;
		c.playerY = 128;
		// Previous and current positions match, so the first update sees no movement from an
		// earlier tick.
		c.prevPlayerX = c.playerX;
		c.prevPlayerY = c.playerY;
		// Flag 7 is the left-facing flag, as the turn test below confirms.
		if (facingLeft) c.setFlag(7);
		return c;
	}

	/** Keeps what the game draws: images as their place, strings as their text. */
	static class Recorder extends Graphics {
		List<Object[]> images = new ArrayList<Object[]>();
		List<String> strings = new ArrayList<String>();

		public void drawImage(Image img, int x, int y, int anchor) {
			images.add(new Object[] { img, x, y });
		}

		public void drawString(String str, int x, int y, int anchor) {
			strings.add(str);
		}

		/**
		 * The colour and font calls are given empty bodies, so the game's state-setting calls do
		 * nothing here.
		 */
		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}

		/** The digits drawn in the weight row of the result screen, left to right by x. */
		String weightDigits(maincanvas c) {
			StringBuilder digits = new StringBuilder();
			// Scanning x from 100 to 159 in order puts the digits left to right. Only frames from
			// digitFrames drawn at y 119 count. A 1 drawn at x 110 and an 8 at x 120 give "18".
			for (int x = 100; x < 160; x++)
				for (Object[] drawn : images)
					for (int d = 0; d < 10; d++)
						if (drawn[0] == c.digitFrames[d] && (Integer) drawn[1] == x && (Integer) drawn[2] == 119) digits.append(d);
			return digits.toString();
		}
	}

	@Test
	public void jumpsByFacingAndClimbAndIsRefusedOnSlopesAndInTheAir() {
		// Facing right gives -20 and facing left -25. After a climb, marked by flag 10, both give
		// -30.
		int[][] cases = { // facing left, after a climb, expected velocity
			{ 0, 0, -20 }, { 1, 0, -25 }, { 0, 1, -30 }, { 1, 1, -30 } };
		for (int[] jump : cases) {
			maincanvas c = rider(jump[0] == 1);
			if (jump[1] == 1) c.setFlag(10);
			// Flag 5 set before updatePlayerInput is what starts the jump in every case here.
			c.setFlag(5);
			c.updatePlayerInput();
			assertEquals(jump[2], c.jumpVelocity);
			// Flag 8 marks a jump under way. The third refused case below relies on that, since a
			// second jump request is ignored.
			assertTrue(c.isFlag(8));
		}
		maincanvas onSlope = rider(false);
		// Tile 4 in column 4 of the rider's row is the slope that blocks the jump. The other two
		// riders are already falling (flag 25) or jumping (flag 8).
		onSlope.tileMap[4 * 64 + 4] = 4;
		maincanvas falling = rider(false);
		falling.setFlag(25);
		maincanvas jumping = rider(false);
		jumping.setFlag(8);
		for (maincanvas c : new maincanvas[] { onSlope, falling, jumping }) {
			c.setFlag(5);
			c.updatePlayerInput();
			assertEquals(0, c.jumpVelocity);
		}
		assertFalse(onSlope.isFlag(8));
	}

	@Test
	public void slopesClimbAndDescendByTheStepAsTheRiderFacesThem() {
		// Facing right, tile 4 ahead in column 4 climbs 16 px (y 128 to 112) and sets flag 9. Tile
		// 5 behind in column 3 descends 16 px and sets flag 6. Facing left swaps the columns. Flag
		// 10 is set only on the climbs.
		int[][] cases = { // facing left, column, tile, vertical move, flag set
			{ 0, 4, 4, -16, 9 }, { 0, 3, 5, 16, 6 }, { 1, 3, 5, -16, 9 }, { 1, 4, 4, 16, 6 } };
		for (int[] slope : cases) {
			maincanvas c = rider(slope[0] == 1);
			c.tileMap[4 * 64 + slope[1]] = slope[2];
			c.speedGauge = 40;
			c.updateGroundMovement();
			assertEquals(128 + slope[3], c.playerY);
			assertTrue(c.isFlag(slope[4]));
			assertEquals(slope[3] < 0, c.isFlag(10));
		}
	}

	@Test
	public void gaugeStaysIn0To50AndGivesTheStepSlowOnTile14() {
		// The gauge is clamped to 0..50, so -5 becomes 0 and 70 becomes 50. The step is 0, 4, 8 or
		// 16 px, with 30 the last gauge giving 8 and 31 the first giving 16. x gains the step, for
		// example 100 + 4 = 104 at gauge 5.
		int[][] cases = { // gauge, kept gauge, step, speed level
			{ -5, 0, 0, 0 }, { 5, 5, 4, 1 }, { 30, 30, 8, 2 }, { 31, 31, 16, 3 }, { 70, 50, 16, 3 } };
		for (int[] gauge : cases) {
			maincanvas c = rider(false);
			c.speedGauge = gauge[0];
			c.updateGroundMovement();
			assertEquals(gauge[1], c.speedGauge);
			assertEquals(gauge[2], c.moveStep);
			assertEquals(gauge[3], c.speedLevel);
			assertEquals(100 + gauge[2], c.playerX);
		}
		// On tile 14 the step is 2 at both gauges 26 and 40, while the speed level still follows
		// the gauge. A gauge of 0 gives step 0 and level 0.
		int[][] slow = { { 0, 0, 0 }, { 26, 2, 2 }, { 40, 2, 3 } };
		for (int[] gauge : slow) {
			maincanvas c = rider(false);
			c.tileMap[4 * 64 + 3] = 14;
			c.speedLevel = 3;
			c.speedGauge = gauge[0];
			c.updateGroundMovement();
			assertEquals(gauge[1], c.moveStep);
			assertEquals(gauge[2], c.speedLevel);
		}
		// Holding the faced side adds 8, the other brakes by 6 and skids, and at rest turns.
		maincanvas c = rider(false);
		// Flag 29 is the faced side held, taking the gauge from 0 to 8. Flag 30 is the other side,
		// taking 8 to 2 and setting the skid flag 13. The same flag at gauge 0 turns the rider
		// left and accelerates again to 8.
		c.setFlag(29);
		c.updatePlayerInput();
		assertEquals(8, c.speedGauge);
		c.clearFlag(29);
		c.setFlag(30);
		c.updatePlayerInput();
		assertEquals(2, c.speedGauge);
		assertTrue(c.isFlag(13));
		c.speedGauge = 0;
		c.updatePlayerInput();
		assertTrue(c.isFlag(7));
		assertEquals(8, c.speedGauge);
	}

	@Test
	public void rockKnocksBackWithOneEncouragementHeldUntilLanding() {
		maincanvas c = rider(false);
		c.tileMap[4 * 64 + 3] = 15;
		c.speedGauge = 40;
		// Tile 15 beside the rider empties the gauge, gives an upward velocity of -28 and sets
		// flags 11 and 12.
		c.resolveCollisions(64);
		assertEquals(0, c.speedGauge);
		assertEquals(-28, c.jumpVelocity);
		assertTrue(c.isFlag(11) && c.isFlag(12));
		// One knockback step moves the rider 4 px back, from 100 to 96.
		c.updateKnockback();
		assertEquals(96, c.playerX);
		Recorder g = new Recorder();
		// drawHud takes no Graphics, yet its strings reach g, so paint(g) has to come first.
		c.paint(g);
		c.drawHud();
		int picked = c.encourageIndex;
		assertTrue(picked >= 0 && picked < 8);
		// Twenty more HUD draws keep the same index: the text is picked once per knockback, not
		// once per frame.
		for (int i = 0; i < 20; i++) c.drawHud();
		assertEquals(picked, c.encourageIndex);
		assertTrue(g.strings.contains(c.encouragementTexts[picked]));
		c.playerX = 40;
		c.playerY = 132;
		// Landing at (40, 132) clears flag 12. The HUD then sets index 20, outside the eight
		// texts, so no encouragement shows.
		c.resolveCollisions(64);
		assertFalse(c.isFlag(12));
		c.drawHud();
		assertEquals(20, c.encourageIndex);
	}

	@Test
	public void wallsCrashOnlyTheRiderFacingThemAndTile17Crashes() {
		// Tile 9 in column 4 crashes only a right-facing rider, pushing x back to 96. Tile 10 in
		// column 3 crashes only a left-facing one, moving x to 128. Tile 17 in column 3 crashes
		// without moving x.
		int[][] cases = { // facing left, column, tile, crashes, x after
			{ 0, 4, 9, 1, 96 }, { 1, 4, 9, 0, 100 }, { 1, 3, 10, 1, 128 }, { 0, 3, 10, 0, 100 }, { 1, 3, 17, 1, 100 } };
		for (int[] wall : cases) {
			maincanvas c = rider(wall[0] == 1);
			c.tileMap[4 * 64 + wall[1]] = wall[2];
			c.resolveCollisions(64);
			assertEquals(wall[3] == 1, c.isFlag(15));
			assertEquals(wall[4], c.playerX);
		}
	}

	@Test
	public void cameraFollowsTheRiderAndStaysInsideTheMap() {
		maincanvas c = rider(false);
		// Out-of-range camera values are clamped into the map, at most 1788 and 640 and at least
		// 0.
		c.cameraX = 1900;
		c.cameraY = 700;
		c.updateCamera();
		assertEquals(1788, c.cameraX);
		assertEquals(640, c.cameraY);
		c.cameraX = -20;
		c.cameraY = -5;
		c.updateCamera();
		assertEquals(0, c.cameraX);
		assertEquals(0, c.cameraY);
		// With the rider 10 px lower than on the last tick, the camera moves down the same 10 px,
		// from 100 to 110.
		c.prevPlayerY = 300;
		c.playerY = 310;
		c.cameraY = 100;
		c.updateCamera();
		assertEquals(110, c.cameraY);
	}

	@Test
	public void aFallThroughTheBottomRowStaysInTheMapUntilGroundIsReached() {
		for (boolean knockedBack : new boolean[] { false, true }) {
			maincanvas c = new maincanvas(null, null);
			// Row 27 is the map's last row. Columns 1 to 4 of it are left empty, so the rider at x
			// 100 is over the gap.
			for (int x = 0; x < 64; x++) c.tileMap[27 * 64 + x] = x >= 1 && x <= 4 ? 0 : 1;
			c.playerX = 100;
			c.playerY = 832;
			// Riding right at 4 px a tick, or knocked back left as a rock leaves it, with the gauge at 0.
			if (knockedBack) c.setFlag(12); else c.speedGauge = 10;
			for (int tick = 0; tick < 20; tick++) c.updateMotion();
			// After 20 ticks y is still 832, and neither the knockback flag 12 nor the falling
			// flag 25 is left set.
			assertEquals(832, c.playerY);
			assertFalse(c.isFlag(12) || c.isFlag(25));
		}
	}

	@Test
	public void runBeatingTheBestOnlyInTenthsIsNoRecord() {
		maincanvas c = rider(false);
		// paint first, as in the rock test, so the result screen has a Graphics to draw to.
		c.paint(new Recorder());
		c.bestScores[0] = 10;
		c.bestTenths[0] = 5;
		c.scoreCount = 10;
		// A run of 10.2 against a best of 10.5 is faster only in tenths. It sets no record flag 18
		// and keeps the best tenths at 5.
		c.tenthsCount = 2;
		c.drawResultScreen();
		assertFalse(c.isFlag(18));
		assertEquals(5, c.bestTenths[0]);
		// 9.9 is below the best in whole units, so it is a record and is copied into both best
		// arrays.
		c.scoreCount = 9;
		c.tenthsCount = 9;
		c.drawResultScreen();
		assertTrue(c.isFlag(18));
		assertEquals(9, c.bestScores[0]);
		assertEquals(9, c.bestTenths[0]);
	}

	@Test
	public void weightLostComesFromTheTimeUnderTheStageReference() {
		// Stage 0 at 100.5 draws 18 and stage 4 at 100.0 draws 68. Stage 0 at 150.0 draws 0 rather
		// than nothing.
		int[][] cases = { // stage, time, tenths, weight digits drawn
			{ 0, 100, 5, 18 }, { 4, 100, 0, 68 }, { 0, 150, 0, 0 } };
		for (int[] run : cases) {
			maincanvas c = rider(false);
			Recorder g = new Recorder();
			c.paint(g);
			c.stageIndex = run[0];
			c.bestScores[run[0]] = run[1];
			c.scoreCount = run[1];
			c.tenthsCount = run[2];
			c.drawResultScreen();
			assertEquals(String.valueOf(run[3]), g.weightDigits(c));
		}
	}
}
