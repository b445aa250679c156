import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** The one test driver: runs a MIDlet of target/classes in MicroEmulator's headless device, as PROJECT.md says. */
public final class Emu {
	private Emu() {
	}

	/** Starts the MIDlet class on the 320x240 device, with the JAD's properties; returns once a screen is current. */
	public static void start(final String midlet, String... extra) throws Exception {
		final String[] all = new String[extra.length + 8];
		System.arraycopy(extra, 0, all, 0, extra.length);
		String[] base = { "--resizableDevice", "320", "240", "--propertiesjad", "gamepack.jad", "--appclasspath",
				"target/classes", midlet };
		System.arraycopy(base, 0, all, extra.length, base.length);
		Thread t = new Thread(() -> Headless.main(all), "emulator");
		t.setDaemon(true);
		t.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && current() != null, 20000);
	}

	public static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess();
	}

	public static DisplayAccess display() {
		return access().getDisplayAccess();
	}

	public static Displayable current() {
		MIDletAccess a = access();
		return a == null || a.getDisplayAccess() == null ? null : a.getDisplayAccess().getCurrent();
	}

	/** When set, key() holds each press until this holds: the game has used the key in a whole frame. */
	static Condition keyTaken;

	/** Presses and releases one key, holding it for more than a frame. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		if (keyTaken != null) {
			waitFor(keyTaken, 5000);
		} else {
			sleep(180);
		}
		display().keyReleased(code);
		sleep(120);
	}

	public static void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails the test after timeoutMs. */
	public static void waitFor(Condition c, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds()) {
					return;
				}
			} catch (Exception | AssertionError e) {
				last = e;
			}
			sleep(50);
		}
		throw new AssertionError("condition not reached in " + timeoutMs + " ms", last);
	}

	/** Reads a field, static or not, of the object (or, for a Class, of that class) by reflection. */
	public static Object get(Object owner, String name) throws Exception {
		Field f = field(owner, name);
		return f.get(owner instanceof Class ? null : owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		Field f = field(owner, name);
		f.set(owner instanceof Class ? null : owner, value);
	}

	public static int getInt(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	/** A class as the emulator's MIDlet class loader sees it (not the test's own copy). */
	public static Class<?> cls(String name) throws Exception {
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	private static Field field(Object owner, String name) throws Exception {
		for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The picture on the device's screen now. */
	public static BufferedImage screen() throws Exception {
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		Object context = get(display, "context");
		Object image = call(call(context, "getDisplayComponent"), "getDisplayImage");
		return (BufferedImage) call(image, "getImage");
	}

	/** Calls a public no-argument method of an object whose class may be hidden. */
	private static Object call(Object o, String method) throws Exception {
		java.lang.reflect.Method m = o.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(o);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
