/*
 * Schedules and runs a background check of the release feed served by a given origin, and caches
 * the feed in private preferences keyed by that origin. schedule enqueues one named periodic job
 * that runs every 12 hours, waits 12 hours before its first run and needs a network connection.
 * Each run reads the origin from its input data, validates it through Site, then calls check.
 * check downloads origin plus /app/latest.json, checks and stores the metadata, and returns it.
 */
package cn.belmedex.quanchengdaoshi;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class UpdateWorker extends Worker {
    public UpdateWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    static void schedule(Context context, String origin) {
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(UpdateWorker.class, 12, TimeUnit.HOURS);
        builder.setInputData(new Data.Builder().putString("origin", origin).build());
        builder.setInitialDelay(12, TimeUnit.HOURS);
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        // Because of the unique name and the UPDATE policy, calling schedule again updates the
        // single existing job, including its origin, instead of adding a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("qcds-updates", ExistingPeriodicWorkPolicy.UPDATE, builder.build());
    }
    static SharedPreferences preferences(Context context) { return context.getSharedPreferences("release-metadata", Context.MODE_PRIVATE); }
    static JSONObject check(Context context, String origin) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(origin + "/app/latest.json").openConnection();
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        conn.setConnectTimeout(10_000); conn.setReadTimeout(10_000); conn.setUseCaches(false); conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update feed unavailable");
            try (InputStream input = conn.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Read the feed, refusing anything larger than 64 KiB
                for (int n; (n = input.read(buffer)) != -1;) {
                    // The size is checked before writing, so with 65,000 bytes buffered, a further
                    // 4,096-byte read throws and nothing more is written.
                    if (output.size() + n > 65_536) throw new IOException("Update feed too large");
                    output.write(buffer, 0, n);
                }
                JSONObject feed = new JSONObject(output.toString("UTF-8"));
                // Only cache metadata that belongs to this app and points to an allowed download link
                if (!"cn.belmedex.quanchengdaoshi".equals(feed.getString("packageName")) || !Site.updateLinkAllowed(feed.getString("downloadUrl"), origin) || feed.getInt("versionCode") < 1 || feed.getString("versionName").isEmpty()) throw new IOException("Unexpected release metadata");
                // Each origin keeps its own latest feed, stored as re-serialized JSON.
                preferences(context).edit().putString(origin, feed.toString()).apply();
                return feed;
            }
        } finally { conn.disconnect(); }
    }
    @Override public Result doWork() {
        String origin = getInputData().getString("origin");
        // A missing origin, or one that differs from the value Site derives back from it, fails
        // for good with no retry.
        if (origin == null || !origin.equals(Site.origin(Site.startUrl(origin)))) return Result.failure();
        try {
            check(getApplicationContext(), origin);
            return Result.success();
        } catch (Exception ignored) { return Result.retry(); }
    }
}
