/*
 * Drives the tangram MIDlet for JUnit through MicroEmulator's headless host. start launches a new
 * instance and keeps its class loader. The reflective helpers resolve classes and static fields
 * through that loader, so tests read the live game's state and not copies loaded by the test's own
 * loader. Input goes through serially, which queues work on the display's event thread and blocks
 * until it has run. waitFor polls a Check until it holds or twenty seconds pass, and start uses it
 * to block until the main menu is up.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the real suite in MicroEmulator's headless host and reads the game's state. */
public final class Game {
	/**
	 * STAR is the character code of '*'; the negative codes are handed to keyPressed as they are.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

	/**
	 * Null until the first start, and replaced by each start so cls and field see the statics of
	 * the newest instance.
	 */
	private static ClassLoader loader;

	/** Ends the running game, wipes the record store if asked, starts WMidletTangram and waits for the main menu. */
	public static void start(boolean fresh) throws Exception {
		// Only an instance this helper started is destroyed, recognised by its class loader.
		if (loader != null && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
			MIDletBridge.notifyDestroyed();
		}
		if (fresh) {
			File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
			// listFiles returns null when the directory is missing, which the loop treats as
			// nothing to delete.
			for (int n = 0; files != null && n != files.length; n++) files[n].delete();
		}
		final ClassLoader old = loader;
		// --rms file keeps the record store on disk, which start(false) relies on to test restored
		// state.
		Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/classes", "WMidletTangram" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("WMidletTangram")
				|| MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == old) {
			if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
			Thread.sleep(20);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor("main menu", new Check() { public boolean ok() throws Exception { return i("loadingPhase") == 0 && i("screenState") == 1; } });
	}

	public static Class cls(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/**
	 * Walks from GameScreen up its superclasses to the first that declares name, and rethrows
	 * NoSuchFieldException once the chain ends; setAccessible lets private fields be read.
	 */
	private static Field field(String name) throws Exception {
		Class c = cls("GameScreen");
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if ((c = c.getSuperclass()) == null) throw e;
			}
		}
	}

	public static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	public static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static boolean b(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	/** A field of an object of the MIDlet's classes. */
	public static Object of(Object o, String name) throws Exception {
		Field f = o.getClass().getField(name);
		return f.get(o);
	}

	public static int pieceInt(int piece, String name) throws Exception {
		return ((Number) of(Array.get(get("pieces"), piece), name)).intValue();
	}

	/**
	 * A Class target means a static method called with a null receiver, so an instance method of a
	 * Class object can't be reached this way.
	 */
	public static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		Method m = c.getMethod(name, types);
		return m.invoke(target instanceof Class ? null : target, args);
	}

	public static Object screen() throws Exception {
		return get("midlet").getClass().getField("game").get(get("midlet"));
	}

	/** Runs r on the event thread, between two frames of the game loop, as a device delivers input. */
	public static void serially(final Runnable r) throws Exception {
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				r.run();
				synchronized (done) { done[0] = true; done.notifyAll(); }
			}
		});
		// The five-second timeout only makes the loop re-check the flag; it still waits until the
		// runnable has run.
		synchronized (done) { while (!done[0]) done.wait(5000); }
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, as one short press. */
	public static void key(final int code) throws Exception {
		serially(new Runnable() { public void run() { access().keyPressed(code); } });
		// The pauses give the game time to act on the press and on the release before the caller
		// reads state.
		Thread.sleep(40);
		serially(new Runnable() { public void run() { access().keyReleased(code); } });
		Thread.sleep(100);
	}

	public static void tap(final int x, final int y) throws Exception {
		serially(new Runnable() { public void run() { access().pointerPressed(x, y); access().pointerReleased(x, y); } });
		Thread.sleep(100);
	}

	public interface Check { boolean ok() throws Exception; }

	public static void waitFor(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
