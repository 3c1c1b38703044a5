package com.galritro.doznut;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.ApiServer;

/**
 * Robolectric with the stand-in API server: the server's package stays out of the sandboxes, so one server on
 * 127.0.0.1:80 serves every test. A crash on a worker thread goes to ACRA as on a device, which then hands it to
 * this JVM-wide handler instead of ending the test JVM.
 */
public class StubServerRunner extends RobolectricTestRunner {

    public StubServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // The runner starts the server once, when it is built. A failure to start is reported
            // as an initialization error for the test class.
            ApiServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
        // An existing handler is kept. Only when none is set are crashes printed instead of ending
        // the JVM.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeping stubserver out of the sandbox loaders means every test shares one set of its
        // classes and one server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").build();
    }
}
