package com.galvivo.impl.analytics;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Const;
import com.galvivo.ResultAPI;
import com.galvivo.base.AnalyticsID;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues analytics logs and HIVE client logs and sends them to the log server. The queue is saved
 * when the game pauses and loaded again when it resumes.
 * <p>
 * One queue holds both kinds, at most {@link Configuration#getAnalyticsQueueLimit()} logs. Every
 * {@link Configuration#getAnalyticsSendCycleSeconds()} the main looper takes up to
 * {@link Configuration#getAnalyticsSendLimit()} logs from the front and posts them as
 * {"logs":[...]} to UrlManager key ANALYTICS + "/log". A batch that fails in transport goes back
 * to the front of the queue; one the server answered is done with.
 */
public class AnalyticsLogTransfer {

    private static final String TAG = "AnalyticsLogTransfer";
    private static final String PROPERTY_FILE = "analytics_log.dat";
    private static final String KEY_SAVED_LOGS = "logs";

    private static final AnalyticsLogTransfer analyticsLogTransfer = new AnalyticsLogTransfer();

    /**
     * Every read and write of the queue holds the queue's own lock.
     */
    private final LinkedList<JSONObject> logQueue = new LinkedList<>();
    /**
     * Null until initialize(). scheduleSend needs it, so initialize() must run before any send
     * cycle.
     */
    private Handler handler = null;

    /**
     * The next send is scheduled when this call returns, not when the HTTP reply arrives. A slow
     * reply therefore does not hold up the following cycle.
     */
    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendQueuedLogs();
            scheduleSend();
        }
    };

    private AnalyticsLogTransfer() {}

    public static AnalyticsLogTransfer getInstance() {
        return analyticsLogTransfer;
    }

    /**
     * Starts the send cycle. Calling it again restarts the cycle from now.
     */
    public void initialize() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing the pending task first keeps exactly one cycle running. Without this, each call
        // would start another chain of sends.
        handler.removeCallbacks(sendTask);
        scheduleSend();
    }

    private void scheduleSend() {
        float seconds = Configuration.getAnalyticsSendCycleSeconds();
        // A cycle that is not positive (0, or NaN from a missing plugin value) would post the task
        // back to back on the main looper; the default of one second is used instead.
        if (!(seconds > 0)) {
            seconds = 1.0f;
        }
        // For example, 2.5 seconds gives 2500 ms. The cast drops fractions of a millisecond, so
        // 0.0004 seconds gives 0 ms.
        handler.postDelayed(sendTask, (long) (seconds * 1000));
    }

    /**
     * Queues one analytics log. Returns whether it was accepted.
     */
    public boolean sendAnalyticsLog(Map<String, Object> uploadData) {
        if (uploadData == null) {
            return false;
        }
        return enqueue(new JSONObject(uploadData));
    }

    public boolean sendAnalyticsLog(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        return enqueue(jsonObject);
    }

    /**
     * Queues one HIVE client log. Returns whether it was accepted. The log gets the common fields
     * appId, serverId, analyticsId and sdkVersion.
     */
    public boolean sendAnalyticsHiveLog(JSONObject logValue) {
        if (logValue == null) {
            return false;
        }
        // If a put throws, the log is still queued with the fields set before the failure. The
        // caller's object is changed in place.
        try {
            logValue.put("appId", Configuration.getAppId());
            logValue.put("serverId", Configuration.getServerId());
            logValue.put("analyticsId", AnalyticsID.getInstance().toString());
            logValue.put("sdkVersion", Const.HIVE_SDK_VERSION);
        } catch (Exception e) {
            LoggerImpl.wB(TAG, "sendAnalyticsHiveLog : " + e);
        }
        return enqueue(logValue);
    }

    /** False when the queue already holds getAnalyticsQueueLimit() logs. */
    private boolean enqueue(JSONObject log) {
        synchronized (logQueue) {
            // This is the only check against the limit. Batches put back after a failed send and
            // logs loaded from the saved copy are added regardless, so the size can exceed it.
            if (logQueue.size() >= Configuration.getAnalyticsQueueLimit()) {
                LoggerImpl.wB(TAG, "log queue is full (" + logQueue.size() + ")");
                return false;
            }
            logQueue.add(log);
            return true;
        }
    }

    /**
     * Number of logs still waiting to be sent.
     */
    public int remainLogCount() {
        synchronized (logQueue) {
            return logQueue.size();
        }
    }

    /** Takes one batch from the front of the queue and posts it. */
    private void sendQueuedLogs() {
        final List<JSONObject> batch = new ArrayList<>();
        synchronized (logQueue) {
            int limit = Configuration.getAnalyticsSendLimit();
            // For example, 250 queued logs with a limit of 100 send 100 and leave 150. A limit of
            // 0 or less takes nothing and sends nothing.
            while (!logQueue.isEmpty() && batch.size() < limit) {
                batch.add(logQueue.removeFirst());
            }
        }
        if (batch.isEmpty()) {
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("logs", new JSONArray(batch));
        } catch (Exception e) {
            LoggerImpl.wB(TAG, "sendQueuedLogs : " + e);
        }

        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS) + "/log";
        new HttpClient(url).requestHttp(body.toString(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                if (result.isFailure()) {
                    // Not delivered: back to the front, in the same order, for the next cycle.
                    synchronized (logQueue) {
                        logQueue.addAll(0, batch);
                    }
                    LoggerImpl.wB(TAG, "send failed, " + batch.size() + " logs queued again : " + result);
                } else {
                    LoggerImpl.dB(TAG, "sent " + batch.size() + " logs : " + response.code);
                }
            }
        });
    }

    /**
     * Loads the queue saved by {@link #saveAndClearLog}, in front of any log queued since, and
     * empties the saved copy.
     */
    public void loadSavedLog() {
        Property property = new Property(PROPERTY_FILE);
        property.loadProperties();
        String saved = property.getValue(KEY_SAVED_LOGS);
        if (TextUtils.isEmpty(saved)) {
            return;
        }

        List<JSONObject> logs = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(saved);
            // If an entry fails to parse, the entries read before it are still queued. The file is
            // deleted anyway, so the later entries are not kept.
            for (int i = 0; i < array.length(); i++) {
                logs.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            LoggerImpl.wB(TAG, "loadSavedLog : " + e);
        }
        synchronized (logQueue) {
            logQueue.addAll(0, logs);
        }
        property.deletePropertyFile();
    }

    /**
     * Saves the waiting logs and empties the queue in memory.
     */
    public void saveAndClearLog() {
        JSONArray array;
        synchronized (logQueue) {
            // An empty queue leaves any earlier saved copy as it is.
            if (logQueue.isEmpty()) {
                return;
            }
            // Copying and clearing under one lock means logs queued during the file write go to
            // the fresh queue and are never saved twice.
            array = new JSONArray(logQueue);
            logQueue.clear();
        }

        Property property = new Property(PROPERTY_FILE);
        // Loading first keeps the file's other keys. The logs value replaces any saved copy not
        // yet loaded.
        property.loadProperties();
        property.setValue(KEY_SAVED_LOGS, array.toString());
        property.writeProperties();
    }
}
