/*
 * Plays the one running MIDlet through its screens as a user would, sending key codes to its
 * canvas and polling its fields until the effect shows. The tests run in name order, and each
 * starts from the screen and save data the previous one left. t5 reads the record t4 saved, t8
 * relies on the stage finished in t4, and t9 ends the MIDlet. The helpers build on one another:
 * moveTo steps a value, openStageSelect and startStage reach a running stage, and ride holds a
 * direction until the result screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game's jobs, in one run of the MIDlet driven by its keys; exit stays last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class moto_p3Test {
	/**
	 * The one canvas the started MIDlet shows, shared by every test.
	 */
	static maincanvas c;

	@BeforeClass
	public static void startGame() throws Exception {
		c = Phone.start();
	}

	static void openStageSelect() throws Exception {
		// The right soft key goes back to the menu, but quits from the menu itself.
		if (c.gameState != 0) assertTrue(Phone.press(c, Phone.RIGHT_SOFT, () -> c.gameState == 0));
		moveTo(50, () -> c.menuCursor, 0);
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> c.gameState == 1));
	}

	/** Presses the key, one step at a time, until the value is the target. */
	static void moveTo(int keyCode, IntSupplier value, int target) throws Exception {
		// The direction is not checked, so the target must be reached by repeated presses that
		// wrap around. A press that changes nothing fails the assert rather than looping for ever.
		while (value.getAsInt() != target) {
			// The value is captured before each press, so the effect waited for is simply "it
			// changed".
			int from = value.getAsInt();
			assertTrue(Phone.press(c, keyCode, () -> value.getAsInt() != from));
		}
	}

	/** Chooses a stage in the stage select and waits out its countdown. */
	static void startStage(int stage) throws Exception {
		openStageSelect();
		moveTo(56, () -> c.stageIndex, stage);
		// State 5 is the countdown. Its end is waited for as state 2, the ride itself.
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> c.gameState == 5));
		assertTrue(Phone.waitFor(() -> c.gameState == 2, 8000));
	}

	/** Rides a stage from the stage select, holding a direction and jumping once past jumpX. */
	static void ride(int stage, int directionKey, int jumpX) throws Exception {
		startStage(stage);
		// Only pressed here, the key stays held for the whole ride and is released once the result
		// screen, state 4, appears.
		c.keyPressed(directionKey);
		if (jumpX >= 0) {
			// Key 54 (Canvas.KEY_NUM6) rides right, with x needing to reach jumpX. Any other key
			// is taken as left, with x falling to it. A negative jumpX means no jump.
			boolean right = directionKey == 54;
			assertTrue(Phone.waitFor(() -> right ? c.playerX >= jumpX : c.playerX <= jumpX, 8000));
			// The game refuses a jump in the air, so 5 is pressed until the jump starts.
			assertTrue(Phone.waitFor(() -> {
				c.keyPressed(53);
				c.keyReleased(53);
				return c.isFlag(8);
			}, 1000));
		}
		assertTrue(Phone.waitFor(() -> c.gameState == 4, 20000));
		c.keyReleased(directionKey);
	}

	@Test
	public void t1_startLoadsEveryImageAndRunsTheMenu() throws Exception {
		assertFalse(c.loadFailed);
		assertEquals(0, c.gameState);
	}

	@Test
	public void t2_helpOpensFromTheMenuScrollsWithinItsTextAndGoesBack() throws Exception {
		assertTrue(Phone.press(c, 56, () -> c.menuCursor == 1));
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> c.gameState == 134));
		// getKeyCode gives the device's code for each game action, so the test needs no fixed key
		// number for up and down.
		int up = c.getKeyCode(Canvas.UP), down = c.getKeyCode(Canvas.DOWN);
		c.keyPressed(up);
		assertTrue(Phone.waitFor(() -> c.helpScrollY == -380, 8000));
		// Still at -380 300 ms later shows that scrolling stops at that end. The same holds at 0
		// going down.
		Thread.sleep(300);
		assertEquals(-380, c.helpScrollY);
		c.keyReleased(up);
		c.keyPressed(down);
		assertTrue(Phone.waitFor(() -> c.helpScrollY == 0, 8000));
		Thread.sleep(300);
		assertEquals(0, c.helpScrollY);
		c.keyReleased(down);
		assertTrue(Phone.press(c, Phone.RIGHT_SOFT, () -> c.gameState == 0));
	}

	@Test
	public void t3_stageSelectCyclesStagesZeroToFourAndStartsWithNoBestTime() throws Exception {
		openStageSelect();
		// Stage 5's entry is waited for before the loop checks all six. 1000 with 0 tenths is what
		// an unfinished stage holds.
		assertTrue(Phone.waitFor(() -> c.bestScores[5] == 1000, 1000));
		for (int i = 0; i < 6; i++) {
			assertEquals(1000, c.bestScores[i]);
			assertEquals(0, c.bestTenths[i]);
		}
		for (int stage = 1; stage <= 4; stage++) {
			int next = stage;
			assertTrue(Phone.press(c, 56, () -> c.stageIndex == next));
		}
		// 56 wraps from 4 to 0, and 50 from 0 goes to 4, not 5: stage 5 stays hidden until t8
		// finishes the other stages.
		assertTrue(Phone.press(c, 56, () -> c.stageIndex == 0));
		assertTrue(Phone.press(c, 50, () -> c.stageIndex == 4));
		assertTrue(Phone.press(c, 56, () -> c.stageIndex == 0));
		assertTrue(Phone.press(c, Phone.RIGHT_SOFT, () -> c.gameState == 0));
	}

	@Test
	public void t4_stage0IsRiddenFromItsMapToTheGoal() throws Exception {
		ride(0, 54, -1);
		InputStream in = getClass().getResourceAsStream("/stage_0.txt");
		// stage_0.txt gives one byte per tile. 1792 tiles are 28 rows of 64.
		for (int i = 0; i < 1792; i++) assertEquals(in.read(), c.tileMap[i]);
		assertFalse(c.isFlag(15));
		assertTrue(c.playerX > 100 + 19 * 32);
		assertTrue(c.scoreCount > 0);
	}

	@Test
	public void t5_firstFinishedRunIsSavedAsBestTimeAndReadBack() throws Exception {
		// t4 left the game on stage 0's result screen; flag 20 is set after the save, in the same tick.
		assertTrue(Phone.waitFor(() -> c.isFlag(18) && c.isFlag(20), 1000));
		int score = c.scoreCount, tenths = c.tenthsCount;
		RecordStore store = RecordStore.openRecordStore("save", false);
		assertEquals(1, store.getNumRecords());
		// 48 bytes hold six stages of two 4-byte ints each, score then tenths, with stage 0 first.
		assertEquals(48, store.getRecordSize(1));
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(score, data.readInt());
		assertEquals(tenths, data.readInt());
		for (int i = 1; i < 6; i++) {
			assertEquals(1000, data.readInt());
			assertEquals(0, data.readInt());
		}
		assertTrue(Phone.press(c, Phone.RIGHT_SOFT, () -> c.gameState == 0));
		// Forgotten here, the time can only come back from the store.
		c.bestScores[0] = -1;
		c.bestTenths[0] = -1;
		openStageSelect();
		assertTrue(Phone.waitFor(() -> c.bestScores[0] == score && c.bestTenths[0] == tenths, 1000));
	}

	@Test
	public void t6_pauseStopsTheRideAndTheClockUntilResumed() throws Exception {
		startStage(0);
		c.keyPressed(54);
		assertTrue(Phone.waitFor(() -> c.scoreCount >= 1, 2000));
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> c.gameState == 3));
		// The 150 ms let the tick running at the pause finish before the clock and position are
		// sampled.
		Thread.sleep(150);
		// The clock is counted in tenths, so 3 and 4 tenths make 34.
		int clock = c.scoreCount * 10 + c.tenthsCount, x = c.playerX;
		Thread.sleep(500);
		assertEquals(clock, c.scoreCount * 10 + c.tenthsCount);
		assertEquals(x, c.playerX);
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> c.gameState == 2));
		assertTrue(Phone.waitFor(() -> c.scoreCount * 10 + c.tenthsCount > clock + 2 && c.playerX > x, 1000));
		// The ride is paused again before the key is let go, so the right soft key then leaves the
		// pause for the menu.
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> c.gameState == 3));
		c.keyReleased(54);
		assertTrue(Phone.press(c, Phone.RIGHT_SOFT, () -> c.gameState == 0));
	}

	@Test
	public void t7_wallRiddenIntoWithoutAJumpCrashesAndSavesNothing() throws Exception {
		ride(4, 54, -1);
		assertTrue(c.isFlag(15));
		assertTrue(c.playerX < 10 * 32);
		Thread.sleep(200);
		// 200 ms after the crash, neither the record flag 18 nor flag 24 has been set.
		assertFalse(c.isFlag(18));
		assertFalse(c.isFlag(24));
		assertEquals(1000, c.bestScores[4]);
		RecordStore store = RecordStore.openRecordStore("save", false);
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// 32 bytes skip stages 0 to 3 at 8 bytes each, so the next int is stage 4's score, still
		// 1000.
		data.skipBytes(4 * 8);
		assertEquals(1000, data.readInt());
	}

	@Test
	public void t8_stage5IsOfferedOnlyOnceStages0To4AreFinished() throws Exception {
		// Stages 1 and 2 are ridden holding key 52 with no jump. Stage 3 is ridden to the left
		// with a jump at x 1150, and stage 4 to the right with one at x 210.
		ride(1, 52, -1);
		ride(2, 52, -1);
		ride(3, 52, 1150);
		assertFalse(c.isFlag(15));
		openStageSelect();
		// With stages 0 to 3 finished, 50 still wraps to 4, so stage 5 is offered only after stage
		// 4 as well.
		assertTrue(Phone.press(c, 50, () -> c.stageIndex == 4));
		assertTrue(Phone.press(c, 56, () -> c.stageIndex == 0));
		ride(4, 54, 210);
		assertFalse(c.isFlag(15));
		openStageSelect();
		assertTrue(Phone.press(c, 50, () -> c.stageIndex == 5));
		assertTrue(Phone.press(c, 56, () -> c.stageIndex == 0));
		assertTrue(Phone.press(c, Phone.RIGHT_SOFT, () -> c.gameState == 0));
	}

	@Test
	public void t9_exitFromTheMenuDestroysTheMIDlet() throws Exception {
		assertTrue(Phone.press(c, 50, () -> c.menuCursor == 2));
		// The wait ends once the current MIDlet is no longer a moto_p3.
		assertTrue(Phone.press(c, Phone.LEFT_SOFT, () -> !(MIDletBridge.getCurrentMIDlet() instanceof moto_p3)));
	}
}
