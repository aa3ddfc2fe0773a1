package cyraria.arpg.sword;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the project's J2ME layer loaded inside the sandbox. Robolectric leaves every
 * javax.* class to the JVM's own class loader, where the layer would meet the plain android jar
 * instead of the sandbox's android; this runner takes javax.microedition.* (but Android's own
 * javax.microedition.khronos) and javax.wireless.messaging.* into the sandbox like any app class.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	static boolean isLayer(String name) {
		return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
				|| name.startsWith("javax.wireless.messaging.");
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration c = super.createClassLoaderConfig(method);
		return new LayerConfiguration((Map) field(c, "classNameTranslations"), (Collection) field(c, "interceptedMethods"),
				(Collection) field(c, "instrumentedPackages"), (Collection) field(c, "instrumentedClasses"),
				(Collection) field(c, "classesToNotAcquire"), (Collection) field(c, "packagesToNotAcquire"),
				(Collection) field(c, "classesToNotInstrument"), (Collection) field(c, "packagesToNotInstrument"),
				(String) field(c, "classesToNotInstrumentRegex"));
	}

	private static Object field(InstrumentationConfiguration c, String name) {
		try {
			Field f = InstrumentationConfiguration.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(c);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static class LayerConfiguration extends InstrumentationConfiguration {
		LayerConfiguration(Map translations, Collection intercepted, Collection packages, Collection classes,
				Collection notAcquire, Collection packagesNotAcquire, Collection notInstrument,
				Collection packagesNotInstrument, String notInstrumentRegex) {
			super(translations, intercepted, packages, classes, notAcquire, packagesNotAcquire, notInstrument,
					packagesNotInstrument, notInstrumentRegex);
		}

		@Override
		public boolean shouldAcquire(String name) {
			return isLayer(name) || super.shouldAcquire(name);
		}
	}
}
