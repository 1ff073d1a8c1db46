package com.torletro.yousnap.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torletro.yousnap.network.NetworkManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Test helpers: the local server of stubs/server, started in this JVM, and waiting for background work. */
public final class StubsTestSupport {
    private StubsTestSupport() {}

    /** A running stubs/server/LocalServer; the app points at it through NetworkManager.LOCAL_SERVER_PROPERTY. Closing it stops it and deletes its store. */
    public static final class Server implements AutoCloseable {
        public final File store;
        private final Object server;

        private Server(Object server, File store) {
            this.server = server;
            this.store = store;
        }

        @Override
        public void close() throws Exception {
            System.clearProperty(NetworkManager.LOCAL_SERVER_PROPERTY);
            server.getClass().getMethod("stop").invoke(server);
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(store.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /** Starts the server on a free loopback port with the given data file (null: the shipped one). */
    public static Server startServer(File dataFile) throws Exception {
        File classes;
        synchronized (System.class) { // compiled once per JVM, into a folder of its own
            String dir = System.getProperty("yousnap.test.serverClasses");
            if (dir == null) {
                classes = Files.createTempDirectory("yousnap-server-classes").toFile();
                JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
                if (javac.run(null, null, null, "-d", classes.getPath(), "stubs/server/LocalServer.java") != 0) {
                    throw new IllegalStateException("stubs/server/LocalServer.java does not compile");
                }
                System.setProperty("yousnap.test.serverClasses", classes.getPath());
            } else {
                classes = new File(dir);
            }
        }
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        Class<?> c = loader.loadClass("LocalServer");
        File store = Files.createTempDirectory("yousnap-server-store").toFile();
        File data = dataFile != null ? dataFile : new File("stubs/server/server-data.properties");
        Object server = c.getConstructor(File.class, File.class).newInstance(data, store);
        Method start = c.getMethod("start", int.class);
        int port = (Integer) start.invoke(server, 0);
        System.setProperty(NetworkManager.LOCAL_SERVER_PROPERTY, "http://127.0.0.1:" + port);
        return new Server(server, store);
    }

    /** Runs the main looper until the condition holds (background threads get their time), at most 60 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
