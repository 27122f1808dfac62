package com.zentavel.frontlinemath;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.Consumer;

/**
 * Client of the AGS game server. The session (ags_session_token, ags_username) is left in the
 * preferences by the account sign-in; the server address is the ags_base_url setting. Requests run
 * on their own thread, and so do the callbacks.
 */
public class AgsApiClient {

    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /** The local stand-in server (stubs/ags-server) on its default port. */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8787";
    /** A cached board older than this is refreshed automatically. */
    public static final long SPOTLIGHT_MAX_AGE_MS = 5 * 60 * 1000L;

    private final SharedPreferences prefs;

    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isOnlineSession() {
        return !prefs.getString("ags_session_token", "").isEmpty();
    }

    public String getUsername() {
        return prefs.getString("ags_username", "Commander");
    }

    public boolean isCloudDirty() {
        return prefs.getBoolean("ags_cloud_dirty", false);
    }

    /** Stores the snapshot for the next sync; only a dirty one marks the cloud out of date. */
    public void savePendingSnapshot(JSONObject snapshot, boolean dirty) {
        SharedPreferences.Editor e = prefs.edit().putString("ags_pending_snapshot", snapshot.toString());
        if (dirty) e.putBoolean("ags_cloud_dirty", true);
        e.apply();
    }

    public boolean shouldAutoSyncOnLaunch() {
        return isOnlineSession();
    }

    public boolean shouldFlushOnStop() {
        return isOnlineSession() && isCloudDirty();
    }

    public JSONObject getCachedSpotlight(String period) {
        try {
            String s = prefs.getString("ags_spotlight_" + period, "");
            return s.isEmpty() ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean shouldAutoRefreshSpotlight(String period) {
        long at = prefs.getLong("ags_spotlight_at_" + period, 0L);
        return System.currentTimeMillis() - at > SPOTLIGHT_MAX_AGE_MS;
    }

    /** Pushes the progress; the reply carries the merged cloud save, and success clears dirty. */
    public void syncGameProgress(String game, JSONObject progress, ApiCallback cb) {
        request("POST", "/api/games/" + game + "/progress", progress, cb,
                data -> prefs.edit().putBoolean("ags_cloud_dirty", false).apply());
    }

    /**
     * Reads the board of a period, with or without a session; a signed-in player's high score is
     * sent with it. The reply is cached with its time.
     */
    public void fetchChampionSpotlight(String period, int highScore, boolean manual, ApiCallback cb) {
        String path = "/api/games/frontline-math/spotlight?period=" + period;
        try {
            if (isOnlineSession()) {
                path += "&score=" + highScore + "&user=" + URLEncoder.encode(getUsername(), "UTF-8");
            }
        } catch (Exception ignored) {
        }
        request("GET", path, null, cb, data -> prefs.edit().putString("ags_spotlight_" + period, data.toString())
                .putLong("ags_spotlight_at_" + period, System.currentTimeMillis()).apply());
    }

    /** onReply runs on a good reply, before cb.onSuccess. */
    private void request(String method, String path, JSONObject body, ApiCallback cb, Consumer<JSONObject> onReply) {
        final String url = prefs.getString("ags_base_url", DEFAULT_BASE_URL) + path;
        final String token = prefs.getString("ags_session_token", "");
        new Thread(() -> {
            JSONObject data;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestMethod(method);
                if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                if (code != 200) throw new Exception("HTTP " + code);
                try (InputStream is = c.getInputStream(); Scanner sc = new Scanner(is, "UTF-8")) {
                    data = new JSONObject(sc.useDelimiter("\\A").hasNext() ? sc.next() : "");
                }
            } catch (Exception e) {
                cb.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            }
            onReply.accept(data);
            cb.onSuccess(data);
        }, "ags-api").start();
    }
}
