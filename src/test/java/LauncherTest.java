/*
 * Starts the launcher once, then runs the tests in name order on that one menu canvas, so each
 * test starts where the previous one left it: a_ to d_ end on the mode page (state 22), and e_
 * quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** The launcher's menu jobs, in one run of SellaNia.GloftGLMH. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
	/**
	 * Key codes as the emulator sends them to the canvas, negative for the soft keys and
	 * directions.
	 */
	static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Object menu;

	@BeforeClass
	public static void startToGameList() throws Exception {
		menu = toGameList();
	}

	/** Starts the launcher and answers its sound question; returns the menu canvas on the game list. */
	static Object toGameList() throws Exception {
		Emu.start("SellaNia.GloftGLMH");
		Object canvas = Emu.current();
		awaitState(canvas, 0, 15000);
		// The right soft key answers the sound question shown in state 0; state 19 is the game
		// list.
		Emu.key(RSK);
		awaitState(canvas, 19, 3000);
		return canvas;
	}

	static void awaitState(Object canvas, int state, long ms) throws Exception {
		Emu.waitFor(() -> Emu.getInt(canvas, "state") == state, ms);
	}

	/** From the game list: picks a row, opens its game page and mode page, and plays it. */
	static void launch(int row) throws Exception {
		Object canvas = toGameList();
		for (int i = 0; i < row; i++) {
			Emu.key(DOWN);
		}
		Emu.key(FIRE);
		awaitState(canvas, 21, 3000);
		Emu.key(FIRE);
		awaitState(canvas, 22, 3000);
		// Fire on the mode page's second row starts the game, which replaces the menu as the
		// current screen.
		Emu.key(DOWN);
		Emu.key(FIRE);
		Emu.waitFor(() -> Emu.current() != canvas, 10000);
	}

	/** Moves the left-soft-key menu's cursor down to the item with that string id, and picks it. */
	static void choose(int item) throws Exception {
		// Presses only DOWN, so the item must lie at or below the cursor in subMenuItems.
		while (((int[]) Emu.get(menu, "subMenuItems"))[Emu.getInt(menu, "menuIndex")] != item) {
			Emu.key(DOWN);
		}
		Emu.key(FIRE);
	}

	@Test
	public void a_gameListAndGamePagesMove() throws Exception {
		Emu.keys(DOWN, DOWN);
		// subMenuChoice is static; two DOWNs from row 0 give row 2.
		assertEquals(2, Emu.getInt(menu.getClass(), "subMenuChoice"));
		Emu.key(FIRE);
		awaitState(menu, 21, 3000);
		Emu.key(RIGHT);
		assertEquals(3, Emu.getInt(menu.getClass(), "subMenuChoice"));
		Emu.keys(LEFT, FIRE);
		awaitState(menu, 22, 3000);
		Emu.keys(DOWN, DOWN);
		// Two DOWNs on a two-row menu wrap back to row 0.
		assertEquals("the mode menu has two rows", 0, Emu.getInt(menu.getClass(), "menuChoice"));
	}

	@Test
	public void b_aboutShowsTheVersion() throws Exception {
		Emu.key(LSK);
		awaitState(menu, 20, 3000);
		choose(48);
		awaitState(menu, 13, 3000);
		Emu.key(RSK);
		awaitState(menu, 22, 3000);
	}

	@Test
	public void c_pauseAndResumeKeepTheMenuRunning() throws Exception {
		Emu.access().pauseApp();
		assertTrue((Boolean) Emu.get(menu, "paused"));
		Emu.access().startApp();
		// Gives the resumed menu time to run again before UP moves the cursor from row 0 to row 1.
		Emu.sleep(300);
		Emu.key(UP);
		Emu.waitFor(() -> Emu.getInt(menu.getClass(), "menuChoice") == 1, 3000);
	}

	@Test
	public void d_rotationShowsThePromptAndComesBack() throws Exception {
		resize(240, 320);
		awaitState(menu, 23, 3000);
		resize(320, 240);
		awaitState(menu, 22, 3000);
	}

	static void resize(int w, int h) throws Exception {
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		// Both the screen and the paintable areas change before sizeChanged tells the canvas;
		// portrait shows the prompt, state 23.
		for (String name : new String[] { "displayRectangle", "displayPaintable" }) {
			Object r = Emu.get(display, name);
			Emu.set(r, "width", w);
			Emu.set(r, "height", h);
		}
		Emu.display().sizeChanged();
	}

	@Test
	public void e_exitAsksFirst() throws Exception {
		Emu.key(LSK);
		awaitState(menu, 20, 3000);
		choose(40);
		awaitState(menu, 15, 3000);
		// Fire on the prompt's first row returns to the mode page; the second time, UP then fire
		// quits.
		Emu.key(FIRE);
		awaitState(menu, 22, 3000);
		Emu.key(LSK);
		awaitState(menu, 20, 3000);
		choose(40);
		awaitState(menu, 15, 3000);
		Emu.keys(UP, FIRE);
		Emu.waitFor(() -> (Boolean) Emu.get(menu.getClass(), "quitting"), 3000);
	}
}
