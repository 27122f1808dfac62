package com.zentavel.frontlinemath;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Daily quests and stage results, kept per local calendar day in the game preferences. */
public class RetentionEngine {
    private final SharedPreferences prefs;

    public RetentionEngine(Context ctx, SharedPreferences prefs, AgsApiClient api) {
        this.prefs = prefs;
    }

    /** The local calendar day as yyyy-MM-dd, moved by dayOffset days (-1 is yesterday). */
    public static String localDayKey(int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /** Quest 0 counts gate flips, 1 crates and 2 boss kills; each day starts from zero. */
    public synchronized void addQuestProgress(int quest, int amount) {
        String key = "quest_" + quest + "_" + localDayKey(0);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + amount).apply();
    }

    /** Appends one result to today's list under stage_results_ and the day key. */
    public synchronized void onStageFinished(int level, boolean won, int score, int seconds) {
        String key = "stage_results_" + localDayKey(0);
        try {
            JSONArray results = new JSONArray(prefs.getString(key, "[]"));
            results.put(new JSONObject().put("level", level).put("won", won)
                    .put("score", score).put("seconds", seconds));
            prefs.edit().putString(key, results.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
