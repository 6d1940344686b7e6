/*
 * Lazily starts one BackendServer on its default port and returns that same instance on every
 * call. It is synchronized so that concurrent callers cannot start two servers on one port.
 */
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The one backend replacement that all tests share, on the app's api_base_url port. Its package is kept out of
 * Robolectric's sandboxes (see AppTestRunner), so every test class sees this same instance.
 */
public final class SharedBackend {
    private static BackendServer server;

    private SharedBackend() {}

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                server = new BackendServer(BackendServer.DEFAULT_PORT).start();
            } catch (IOException e) {
                // The checked exception is wrapped so callers, including reflective ones, need not
                // declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }
}
