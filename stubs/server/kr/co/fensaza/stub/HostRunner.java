package kr.co.fensaza.stub;

// Part of the host (the phone's runtime) for the app's JVM: Robolectric's runner, with the Apache HTTP
// client that the app ships (httpclient 4.5) taken from the app's class path rather than from the few
// legacy org.apache.http classes inside android-all, which clash with it on HTTPS. Tests and the start
// run with @RunWith(HostRunner.class).

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
