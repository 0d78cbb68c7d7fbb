package com.galvivo.impl.analytics;

import java.util.Map;

import org.json.JSONObject;

/**
 * Queues analytics logs and HIVE client logs and sends them to the log server. The queue is saved
 * when the game pauses and loaded again when it resumes.
 */
public class AnalyticsLogTransfer {

    private static final AnalyticsLogTransfer analyticsLogTransfer = new AnalyticsLogTransfer();

    private AnalyticsLogTransfer() {}

    public static AnalyticsLogTransfer getInstance() {
        return analyticsLogTransfer;
    }

    public void initialize() {
    }

    /**
     * Queues one analytics log. Returns whether it was accepted.
     */
    public boolean sendAnalyticsLog(Map<String, Object> uploadData) {
        return false;
    }

    public boolean sendAnalyticsLog(JSONObject jsonObject) {
        return false;
    }

    /**
     * Queues one HIVE client log. Returns whether it was accepted.
     */
    public boolean sendAnalyticsHiveLog(JSONObject logValue) {
        return false;
    }

    /**
     * Number of logs still waiting to be sent.
     */
    public int remainLogCount() {
        return 0;
    }

    /**
     * Loads the queue saved by {@link #saveAndClearLog}.
     */
    public void loadSavedLog() {
    }

    /**
     * Saves the waiting logs and empties the queue in memory.
     */
    public void saveAndClearLog() {
    }
}
