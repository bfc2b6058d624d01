package bridavex.swiftconnection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but the app's Retrofit service interfaces stay uninstrumented: the app's
 * package is instrumented (robolectric.properties), which gives each of its interfaces a marker
 * super-interface, and Retrofit refuses an interface that extends another.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("bridavex.swiftconnection.remote.RemoteControlService")
                .doNotInstrumentClass("bridavex.swiftconnection.push.PushControlService")
                .doNotInstrumentClass("bridavex.swiftconnection.push.PushRebootService")
                .build();
    }
}
