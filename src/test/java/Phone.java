/*
 * Starts the game in a headless MicroEmulator with in-memory record stores and drives its canvas
 * by key events. start polls until the MIDlet shows its canvas; press and waitFor then let tests
 * send keys and wait on the game's own fields instead of fixed sleeps.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator as a phone does, and presses its keys. */
class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts moto_p3 (once per JVM) and returns the canvas it set. */
	static maincanvas start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "moto_p3" });
		// Polls up to 200 times at 50 ms, so about ten seconds, before giving up.
		for (int i = 0; i < 200; i++) {
			Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (current instanceof maincanvas) return (maincanvas) current;
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet set no maincanvas");
	}

	/** Waits up to the time-out for the condition; true if it came. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the clock, so one already true returns true even with a
		// time-out of 0.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * Presses and releases a key until the game shows its effect. The game clears a tick's key
	 * events after the tick, so a press that lands during the tick's own work is lost, as on a phone.
	 */
	static boolean press(maincanvas c, int keyCode, BooleanSupplier effect) throws InterruptedException {
		// Five tries of up to 500 ms each, so a key with no effect fails after about 2.5 seconds.
		for (int i = 0; i < 5; i++) {
			c.keyPressed(keyCode);
			c.keyReleased(keyCode);
			if (waitFor(effect, 500)) return true;
		}
		return false;
	}
}
