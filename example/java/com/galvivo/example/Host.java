package com.galvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.galvivo.plugin.HivePlugin;
import com.galvivo.stubserver.GameServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part under Robolectric: the game server stand-in on 127.0.0.1, the game activity
 * forwarding its lifecycle to HiveActivity, the engine calling HivePlugin, and what Android would
 * do with each activity the SDK starts (create it; return its result to the one that started it).
 */
public class Host {

    public final GameServer server;
    public final PrintingEngine engine = new PrintingEngine();
    public final HivePlugin plugin = new HivePlugin(engine);
    public final ActivityController<GameActivity> game;
    /** The threads that ran before the SDK started: any other one is the SDK's work. */
    private final Set<Thread> threadsBefore;
    /** Activities the SDK started that are still alive, with who waits for their result. */
    private final List<Started> started = new ArrayList<>();

    private static class Started {
        ActivityController<? extends Activity> controller;
        Activity parent;
        int requestCode = -1;
    }

    public Host() throws Exception {
        // Providers first, as Android creates them before any activity.
        startProviders();
        server = new GameServer().start();
        // Taken after the server started, so the server's own threads count as "before" and never
        // as SDK work.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        // The setting: every server key of the SDK points at the stand-in on this machine.
        server.pointSdkAtMe();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        settle();
    }

    /** Android creates the manifest's content providers first, in their init order. */
    @SuppressWarnings("unchecked")
    private static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        List<ProviderInfo> ordered = new ArrayList<>(Arrays.asList(providers));
        // Higher initOrder first: a provider with 100 starts before one with 0.
        ordered.sort((a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : ordered) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /** One engine request: the plugin's immediate answer, after the work it started settled. */
    public String call(JSONObject request) {
        String answer = plugin.callNative(request.toString());
        settle();
        return answer;
    }

    public String call(String request) throws Exception {
        return call(new JSONObject(request));
    }

    /** A request whose reply comes later: the next reply of its method, or null when none came. */
    public JSONObject replyTo(String request) throws Exception {
        String method = new JSONObject(request).getString("method");
        int before = replies(method);
        call(request);
        // At most 50 settles, each lasting at least 300 ms, so a request that never replies costs
        // about 15 s or more.
        for (int i = 0; i < 50 && replies(method) == before; i++) settle();
        // If several replies came, the latest one is returned.
        return replies(method) > before ? reply(method) : null;
    }

    private int replies(String method) throws Exception {
        int n = 0;
        for (String reply : engine.replies) {
            // A reply that is not JSON throws here; one without "method" never matches.
            if (method.equals(new JSONObject(reply).optString("method"))) n++;
        }
        return n;
    }

    /** The errorCode of a reply's result. */
    public static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("errorCode");
    }

    /** The code name of a reply's result. */
    public static String codeName(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getString("code");
    }

    /** The last engine reply whose "method" is the one given, or null. */
    public JSONObject reply(String method) throws Exception {
        for (int i = engine.replies.size() - 1; i >= 0; i--) {
            JSONObject reply = new JSONObject(engine.replies.get(i));
            if (method.equals(reply.optString("method"))) return reply;
        }
        return null;
    }

    /** The activity the SDK started last that is still alive, or null. */
    public Activity top() {
        return started.isEmpty() ? null : started.get(started.size() - 1).controller.get();
    }

    /** Runs the main looper and waits for background work until nothing has moved for a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        int last = -1;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 1000 rounds of 20 ms bound settle to about 20 s of sleep; after that it returns even if
        // work is still moving.
        for (int i = 0; i < 1000; i++) {
            // Work the main looper ran counts as movement: a thread it has just woken may still
            // show as waiting.
            boolean moved = !main.isIdle();
            main.idle();
            moved |= handleActivities();
            // A new reply or a new server request counts as movement and restarts the quiet time.
            int now = engine.replies.size() + server.received.size();
            // Ending needs 300 ms of quiet, no SDK thread running and an idle main looper, all at
            // once.
            if (moved || now != last) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300 && !requestsInFlight() && main.isIdle()) {
                // Threads first, then the looper: a thread that waits for the main looper has
                // posted its work there before it began to wait.
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends settle at once, quiet or not.
                return;
            }
        }
    }

    /**
     * Whether background work the SDK started (a thread that was not there before) still runs; a
     * thread that waits, such as a looper's, is not work in flight.
     */
    private boolean requestsInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            // Daemon threads never count, so daemon work is not waited for; waiting threads do not
            // count either.
            if (!thread.isDaemon() && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)
                    && !threadsBefore.contains(thread)) return true;
        }
        return false;
    }

    private boolean handleActivities() {
        boolean moved = false;
        List<Activity> parents = new ArrayList<>();
        // The game first, then the started activities in start order, so each one's requests are
        // taken from its own starter.
        parents.add(game.get());
        for (Started s : started) parents.add(s.controller.get());
        // Robolectric records each started activity both for its starter and for the
        // application, so the application's list skips those already taken.
        List<Intent> taken = new ArrayList<>();
        for (Activity parent : parents) {
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(parent).getNextStartedActivityForResult()) != null) {
                taken.add(forResult.intent);
                start(forResult.intent, parent, forResult.requestCode);
                moved = true;
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            final Intent next = intent;
            // Compared by identity, since Robolectric records the same Intent object in both
            // lists.
            if (taken.stream().anyMatch(t -> t == next)) continue;
            // With no starter to answer, no result goes back.
            start(intent, null, -1);
            moved = true;
        }
        // A copy, because finished activities are removed while looping.
        for (Started s : new ArrayList<>(started)) {
            Activity activity = s.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                started.remove(s);
                // An activity that is finishing but not yet destroyed is driven through pause,
                // stop and destroy, as Android would do.
                if (!activity.isDestroyed()) s.controller.pause().stop().destroy();
                // Only a starter that asked for a result with a requestCode of 0 or more gets one.
                if (s.parent != null && s.requestCode >= 0) {
                    ShadowActivity child = shadowOf(activity);
                    shadowOf(s.parent).receiveResult(activity.getIntent(), child.getResultCode(), child.getResultIntent());
                }
                moved = true;
            }
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity parent, int requestCode) {
        System.out.println("started " + intent);
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = null;
        if (component != null) {
            try {
                cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (Exception | LinkageError e) {
                cls = null;
            }
        }
        if (cls == GameActivity.class) {
            // The running game gets the intent through onNewIntent; no second GameActivity is
            // made.
            game.newIntent(intent);
        } else if (cls != null) {
            Started s = new Started();
            // setup runs create, start and resume, so the activity is shown before settle
            // continues.
            s.controller = Robolectric.buildActivity(cls, intent).setup();
            s.parent = parent;
            s.requestCode = requestCode;
            started.add(s);
        } else if (parent != null && requestCode >= 0) {
            // Nothing here handles it (a chooser, another app, a sign-in service): it answers
            // with the intent it was given.
            shadowOf(parent).receiveResult(intent, Activity.RESULT_OK, intent);
        }
    }
}
