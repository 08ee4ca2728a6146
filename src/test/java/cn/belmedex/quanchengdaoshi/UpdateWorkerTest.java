/*
 * Runs the update worker against a local HTTP server whose status and feed body each test sets. It
 * expects malformed or off-origin feeds to be rejected with nothing stored, a refused or
 * unreachable server to yield retry, and inputs that are not a bare http(s) origin to yield
 * failure. The last test drives the activity through a test work manager and expects the feed to
 * be stored under its origin.
 */
package cn.belmedex.quanchengdaoshi;

import static org.junit.Assert.*;

import android.content.*;
import android.net.Uri;
import androidx.work.*;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String origin, good, feed;
    private int status = 200;

    @Before public void serve() throws IOException {
        // Port 0 takes a free port; origin is built from the real one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/latest.json", exchange -> {
            exchange.getResponseHeaders().add("Location", origin + "/app/latest.json");
            exchange.sendResponseHeaders(status, feed.length());
            // Only the next response gets the status a test set; later ones revert to 200, so in
            // the rejection test only the first feed is sent as a 302.
            status = 200;
            exchange.getResponseBody().write(feed.getBytes());
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        good = "{\"packageName\":\"cn.belmedex.quanchengdaoshi\",\"downloadUrl\":\"" + origin + "/app.apk\",\"versionCode\":2,\"versionName\":\"1.1\"}";
    }
    @After public void stop() { server.stop(0); }

    private Result run(String origin) {
        return TestWorkerBuilder.from(context, UpdateWorker.class, Runnable::run).setInputData(new Data.Builder().putString("origin", origin).build()).build().doWork();
    }

    @Test public void checkRejectsBadAnswersAndCachesNothing() {
        // In order: the valid feed, one byte over 65,536, a foreign package, a download on another
        // host, version code 0, and an empty version name.
        String[] bad = {good, good + " ".repeat(65_537 - good.length()), good.replace("cn.", "other."), good.replace(origin, "http://elsewhere.test"),
                good.replace("Code\":2", "Code\":0"), good.replace("\"1.1\"", "\"\"")};
        status = 302; // to the valid feed, which is not followed
        for (String each : bad) {
            feed = each;
            assertThrows(IOException.class, () -> UpdateWorker.check(context, origin));
        }
        assertTrue(UpdateWorker.preferences(context).getAll().isEmpty());
    }

    @Test public void doWorkRetriesWhenRefusedAndFailsOnBadOrigin() {
        status = 404;
        feed = "";
        assertEquals(Result.retry(), run(origin));
        server.stop(0);
        // With the server stopped the request cannot connect, which is also expected to yield
        // retry.
        assertEquals(Result.retry(), run(origin));
        assertEquals(Result.failure(), run(null));
        assertEquals(Result.failure(), run(origin + "/app"));
        assertEquals(Result.failure(), run("ftp://elsewhere.test"));
    }

    @Test public void mainActivitySchedulesTheCheckForTheOpenedSite() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Padding to exactly 65,536 bytes is expected to be accepted, while one byte more is
        // rejected in the first test.
        feed = good + " ".repeat(65_536 - good.length());
        for (String link : new String[] {"https://elsewhere.test/", origin + "/news?id=1"})
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("qcds-updates").get();
        assertEquals(1, work.size());
        UUID id = work.get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        // The stored value is the feed re-serialised by JSONObject, so the padding spaces are
        // gone.
        assertEquals(Map.of(origin, new JSONObject(good).toString()), UpdateWorker.preferences(context).getAll());
    }
}
