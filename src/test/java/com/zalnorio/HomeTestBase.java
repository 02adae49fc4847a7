/*
 * Shared setup for Home tests. Each test starts with a fresh downloads fragment singleton and no
 * test ad. One HTTP server, created on first use and kept in a static field, serves the bodies
 * registered through serve. Tests call startHome to bind the real service and build Home, then use
 * downloads() and files() to drive and read downloads, idle() to run the UI refresh and await() to
 * wait on the download threads. lastRange and gate are static and volatile because server threads
 * write or wait on them while the test thread reads or sets them.
 */
package com.zalnorio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.ListView;

import com.liquidum.nativeads.LiquidumNativeAdsLoader;
import com.sun.net.httpserver.HttpServer;
import com.zalnorio.download.DownloadService;
import com.zalnorio.download.DownloadingFile;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.views.FragmentDownloads;
import com.zalnorio.views.Home;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Starts Home as AppStart does, with the real DownloadService, and serves files from an HTTP
 * server on localhost: a path under /slow/ stops halfway until the gate opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {

    /**
     * Bodies keyed by request path, read by server threads while tests put into it; it is never
     * cleared, so earlier tests' paths stay served.
     */
    protected static final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    /**
     * Range header of the most recent request, null when it had none.
     */
    protected static volatile String lastRange;
    /**
     * A test sets this before requesting a /slow/ path, because the handler awaits it.
     */
    protected static volatile CountDownLatch gate;
    private static HttpServer server;
    protected Application app;
    protected ActivityController<Home> homeController;
    protected Home home;

    @Before
    public void resetApp() throws Exception {
        // Clears the static "instance" field of FragmentDownloads through reflection, so a
        // fragment from an earlier test is not reused.
        java.lang.reflect.Field instance = FragmentDownloads.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LiquidumNativeAdsLoader.setTestAd(null);
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            // Port 0 lets the system pick a free port; serve reads the chosen one back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = served.get(path);
                lastRange = exchange.getRequestHeaders().getFirst("Range");
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // Strips every non-digit from the header, so "bytes=20000-" gives 20000.
                int from = lastRange == null ? 0 : Integer.parseInt(lastRange.replaceAll("\\D", ""));
                // A resumed request gets 206, and the declared length is the remaining bytes.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Only a full request to a /slow/ path stops, at half the body: 20000 of 40000
                    // bytes. A range request is sent in full.
                    int half = path.startsWith("/slow/") && from == 0 ? body.length / 2 : body.length;
                    out.write(body, from, half - from);
                    out.flush();
                    if (half < body.length) {
                        // Blocks this handler thread until the test counts the gate down, then
                        // sends the rest.
                        gate.await();
                        out.write(body, half, body.length - half);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread can see it.
                    Thread.currentThread().interrupt();
                }
            });
            // A cached pool lets new requests run while one handler is blocked on the gate.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    protected String serve(String path, byte[] body) {
        // A null body registers nothing, so the URL answers 404 unless an earlier test served the
        // same path.
        if (body != null) {
            served.put(path, body);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected void loadConfig(String json) {
        GTMUtils.loadContainer(new ByteArrayInputStream(json.getBytes()));
    }

    protected Home startHome() {
        // Same binding as AppStart, repeated for each Home this base builds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        homeController = Robolectric.buildActivity(Home.class).setup();
        home = homeController.get();
        idle();
        return home;
    }

    protected FragmentDownloads downloads() {
        return FragmentDownloads.getInstance();
    }

    protected List<DownloadingFile> files() {
        try {
            // Reads the list through the fragment's static service; a RemoteException fails the
            // test as an AssertionError.
            return FragmentDownloads.mService.getAllFile();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    protected ListView downloadsList() {
        return (ListView) home.findViewById(R.id.dowloadsList);
    }

    /** Runs the main looper through one second: one pass of the downloads refresh. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 checks 20 ms apart come to about 10 s. The looper is not run between checks, so only
        // background threads can make the condition true.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }
}
