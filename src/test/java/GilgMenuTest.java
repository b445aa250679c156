/*
 * Drives GloftGILG's main menu in the emulator, reading and setting GameCanvas's static fields by
 * reflection. All the tests share the one MIDlet started by toMainMenu, so their name order
 * matters: a0 expects no save yet, a1 then saves, and e ends at exitCode -1, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs on GloftGILG: options, controls, help, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GilgMenuTest {
	static Class<?> gc;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Emu.start("GILG.GloftGILG");
		gc = Emu.cls("GILG.GameCanvas");
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 12, 20000);
		// Key -6 answers the screen reached at exitCode 12, and '5' then leaves the one at 10 for
		// the menu at 6.
		Emu.key(-6);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 10, 20000);
		Emu.key('5');
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 6, 5000);
	}

	/** Moves the main-menu cursor to an item (the hidden career slot 2 is skipped) and opens it. */
	static void open(int item, int row) throws Exception {
		// Steps down with -2 until cursorOffset equals item, then confirms; the wait on levelIndex
		// checks the screen that opened, so item 3 must give row 10.
		while (Emu.getInt(gc, "cursorOffset") != item) {
			Emu.key(-2);
		}
		Emu.key(-6);
		Emu.waitFor(() -> Emu.getInt(gc, "levelIndex") == row, 3000);
	}

	static void back() throws Exception {
		Emu.key(-7);
		Emu.waitFor(() -> Emu.getInt(gc, "levelIndex") == 0, 3000);
	}

	@Test
	public void a1_saveRoundTrip() throws Exception {
		Object canvas = Emu.get(gc, "instance");
		// Setting paused and waiting 600 ms stops the run loop before the fields are set, so
		// saveGame writes exactly these values; showNotify at the end resumes the loop.
		Emu.set(gc, "paused", true);
		Emu.sleep(600);
		Emu.set(gc, "vibrationOn", false);
		Emu.set(gc, "musicOn", false);
		Emu.set(gc, "difficulty2", 1);
		Emu.set(gc, "carryScore", 123456);
		Emu.set(gc, "badgeMask", 5);
		int[] records = (int[]) Emu.get(gc, "bestScores2");
		records[3] = 1;
		records[45 + 3] = 777;
		records[90 + 2] = 4321;
		Method save = gc.getDeclaredMethod("saveGame");
		save.setAccessible(true);
		save.invoke(canvas);
		// Each field is overwritten before loadGame, so each assertion below passes only if its
		// value came back from the save.
		Emu.set(gc, "vibrationOn", true);
		Emu.set(gc, "musicOn", true);
		Emu.set(gc, "difficulty2", 0);
		Emu.set(gc, "carryScore", 0);
		Emu.set(gc, "badgeMask", 0);
		java.util.Arrays.fill(records, 0);
		Method load = gc.getDeclaredMethod("loadGame");
		load.setAccessible(true);
		load.invoke(canvas);
		assertEquals(true, Emu.get(gc, "saveExists"));
		assertEquals(false, Emu.get(gc, "vibrationOn"));
		assertEquals(false, Emu.get(gc, "musicOn"));
		assertEquals(1, Emu.getInt(gc, "difficulty2"));
		assertEquals(123456, Emu.getInt(gc, "carryScore"));
		assertEquals(5, Emu.getInt(gc, "badgeMask"));
		records = (int[]) Emu.get(gc, "bestScores2");
		assertEquals(1, records[3]);
		assertEquals(777, records[45 + 3]);
		assertEquals(4321, records[90 + 2]);
		Method resume = gc.getDeclaredMethod("showNotify");
		resume.invoke(canvas);
	}

	@Test
	public void a2_pauseStopsTheLoopAndResumeGoesOn() throws Exception {
		// lets the loop wake from a1's resume first, or it clears this pause as it wakes
		Emu.sleep(500);
		Emu.access().pauseApp();
		Emu.sleep(600);
		// While paused, the frame count must stand still for 600 ms; after startApp and 1.5 s to
		// wake, it must rise.
		int frame = Emu.getInt(gc, "frameCounter");
		Emu.sleep(600);
		assertEquals(frame, Emu.getInt(gc, "frameCounter"));
		Emu.access().startApp();
		Emu.sleep(1500);
		int later = Emu.getInt(gc, "frameCounter");
		Emu.sleep(600);
		assertTrue(Emu.getInt(gc, "frameCounter") > later);
	}

	@Test
	public void a0_firstOptionsSaveOffersReset() throws Exception {
		open(3, 10);
		assertEquals(false, Emu.get(gc, "saveExists"));
		boolean vibration = (Boolean) Emu.get(gc, "vibrationOn");
		int layout = Emu.getInt(gc, "difficulty2");
		boolean hints = (Boolean) Emu.get(gc, "musicOn");
		Emu.key(-6);
		// The first confirm on the options screen turns autoRepeat off; each -2, -6 pair after it
		// moves one row down and toggles that row.
		assertEquals(false, Emu.get(gc, "autoRepeat"));
		Emu.keys(-2, -6);
		assertEquals(!vibration, Emu.get(gc, "vibrationOn"));
		Emu.keys(-2, -6);
		assertEquals(1 - layout, Emu.getInt(gc, "difficulty2"));
		Emu.keys(-2, -6);
		assertEquals(!hints, Emu.get(gc, "musicOn"));
		Object canvas = Emu.get(gc, "instance");
		Method load = gc.getDeclaredMethod("loadSave", String.class);
		load.setAccessible(true);
		byte[] save = (byte[]) load.invoke(canvas, "GLEGENDS");
		// The saved record is 287 bytes; byte 1 is 1 when vibration is now on, byte 4 is the same
		// for musicOn, and byte 13 holds difficulty2.
		assertEquals(287, save.length);
		assertEquals(vibration ? 0 : 1, save[1]);
		assertEquals(hints ? 0 : 1, save[4]);
		assertEquals(1 - layout, save[13]);
		// the reset item follows the hints row once a save exists
		Emu.key(-2);
		assertEquals(4, Emu.getInt(gc, "cursorOffset"));
		back();
	}

	@Test
	public void b_controls() throws Exception {
		open(4, 12);
		back();
	}

	@Test
	public void c_helpIsPaged() throws Exception {
		open(5, 11);
		// Key -2 turns to page 1 and moves cursorOffset above 0; key -1 brings both back to 0.
		assertEquals(0, Emu.getInt(gc, "helpPage"));
		Emu.key(-2);
		Emu.waitFor(() -> Emu.getInt(gc, "helpPage") == 1, 2000);
		assertTrue(Emu.getInt(gc, "cursorOffset") > 0);
		Emu.key(-1);
		Emu.waitFor(() -> Emu.getInt(gc, "helpPage") == 0 && Emu.getInt(gc, "cursorOffset") == 0, 2000);
		back();
	}

	@Test
	public void d_exitAsksAndNoStays() throws Exception {
		open(6, 0);
		// Confirm is pressed only once animStep reaches 2; with the cursor untouched, -6 takes the
		// first answer and exitCode stays at 6.
		Emu.waitFor(() -> Emu.getInt(gc, "animStep") == 2, 2000);
		Emu.key(-6);
		Emu.sleep(600);
		assertEquals(6, Emu.getInt(gc, "exitCode"));
	}

	@Test
	public void e_exitYesShowsUpsellThenLaterQuits() throws Exception {
		open(6, 0);
		Emu.waitFor(() -> Emu.getInt(gc, "animStep") == 2, 2000);
		// Moving down once and confirming leads to exitCode 100, and -7 there ends at -1.
		Emu.keys(-2, -6);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == 100, 3000);
		Emu.key(-7);
		Emu.waitFor(() -> Emu.getInt(gc, "exitCode") == -1, 3000);
	}
}
