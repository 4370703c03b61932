package kr.co.fensaza.stub;

// Stand-in for the device and network around the app: starts the stub server for the app's servers and
// installs the AndroidKeyStore provider stand-in. Tests and the start call setUp() before the app runs.

public final class StubHost {
    private StubHost() {
    }

    /** Idempotent; call it in @Before or @BeforeClass. */
    public static synchronized void setUp() {
        StubServer.start();
        AndroidKeyStoreProvider.install();
    }
}
