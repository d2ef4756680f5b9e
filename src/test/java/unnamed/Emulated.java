package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator. The game is started once, as the emulator starts it,
 * with its record stores in memory; the test class is then loaded by the game's MIDlet class
 * loader, so that it sees the game's own classes (and their state). The JUnit annotations it
 * uses stay the test runner's.
 */
public class Emulated extends BlockJUnit4ClassRunner {
	private static ClassLoader loader;

	public Emulated(Class<?> test) throws Exception {
		super(start().loadClass(test.getName()));
	}

	private static synchronized ClassLoader start() throws Exception {
		if (loader == null) {
			Headless.main(new String[] { "--appclassloader", "delegating", "--appclasspath",
					"target/test-classes", "com.ixvovio.game.GameMIDletECKO" });
			MIDletClassLoader midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass()
					.getClassLoader();
			midletLoader.disableClassPreporcessing("org.junit.Test");
			midletLoader.disableClassPreporcessing("org.junit.Before");
			loader = midletLoader;
		}
		return loader;
	}
}
