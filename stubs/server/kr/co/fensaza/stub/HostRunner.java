package kr.co.fensaza.stub;

// Part of the host (the phone's runtime) for the app's JVM: Robolectric's runner, with the Apache HTTP
// client that the app ships (httpclient 4.5) taken from the app's class path rather than from the few
// legacy org.apache.http classes inside android-all, which clash with it on HTTPS. As a phone does, it has
// the device (StubHost: the stub servers, the Play Store, Google Play services, ...) in place before the
// app's process starts, i.e. before its Application's onCreate, and binds the app's own services for real
// (an app binding one of its services gets that service created and its onBind answer). Tests and the start
// run with @RunWith(HostRunner.class).

import android.app.Application;

import javax.inject.Named;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.android.internal.RoboMonitoringInstrumentation;
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

public class HostRunner extends RobolectricTestRunner {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** One for all test classes, so that they share their sandboxes as with Robolectric's own runner. */
    private static final Injector INJECTOR = defaultInjector()
            .bind(TestEnvironmentSpec.class, new TestEnvironmentSpec(Device.class)).build();

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    /** Robolectric's environment, whose instrumentation sets up the device before the Application's onCreate. */
    public static class Device extends AndroidTestEnvironment {
        public Device(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                      ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        }

        @Override
        protected RoboMonitoringInstrumentation pickInstrumentation() {
            return new RoboMonitoringInstrumentation() {
                @Override
                public void callApplicationOnCreate(Application app) {
                    StubHost.setUp();
                    super.callApplicationOnCreate(app);
                }
            };
        }
    }
}
