import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: sound and the two rule options; they are saved to RMS "UNO" and read back at the start. */
public class UnogOptionsTest {
	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		UnogDriver.startToMainMenu();
		UnogDriver.chooseMainMenuRow(5);
		Emu.waitFor(() -> UnogDriver.stage() == 11, 3000);
		Emu.sleep(300);
		Emu.key(-5);
		assertEquals(true, UnogDriver.f("soundAllowed"));
		Emu.key(-2);
		Emu.key(-5);
		assertEquals(true, UnogDriver.f("hasPlayerBlock"));
		Emu.key(-2);
		Emu.key(-5);
		assertEquals(false, UnogDriver.f("allowExtras"));
		// back to the main menu writes the record
		Emu.key(-7);
		Emu.waitFor(() -> UnogDriver.stage() == 6, 3000);

		byte[][] record = new byte[1][];
		UnogDriver.onGameThread(() -> {
			RecordStore store = RecordStore.openRecordStore("UNO", false);
			record[0] = store.getRecord(1);
			store.closeRecordStore();
		});
		assertEquals(939, record[0].length);
		int slot = 3 + record[0][1] * 312;
		assertEquals(1, record[0][slot + 5]);
		assertEquals(0, record[0][slot + 6]);

		// the start reads the record back (the splash's load), over the defaults
		UnogDriver.onGameThread(() -> {
			Emu.set(UnogDriver.screen, "hasPlayerBlock", false);
			Emu.set(UnogDriver.screen, "allowExtras", true);
			UnogDriver.call(UnogDriver.screen, "manageRecord", 1, -1, true);
		});
		assertEquals(true, UnogDriver.f("hasPlayerBlock"));
		assertEquals(false, UnogDriver.f("allowExtras"));
	}
}
