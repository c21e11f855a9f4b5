package com.mivorio.dev665279.app798772;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StandInRadioServer;

/**
 * Runs the app in Robolectric as Android would: the stand-in radio server is up, its streams,
 * files and the asset tracks play (streams for an hour, other tracks for 5 s), AudioService and
 * AudioCacheService are bound, started services get their intents and background tasks run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Background tasks held back while holdTasks is set, to be run by runHeldTasks.
     */
    private final List<Runnable> heldTasks = new ArrayList<>();
    boolean holdTasks;

    Host() {
        LocalBus.reset();
        radioServer(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").contains("/stream/") ? 3600000 : 5000, 100));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (holdTasks) {
                heldTasks.add(task);
            } else {
                task.run();
            }
        });
        audioService = create(AudioService.class);
        cacheService = create(AudioCacheService.class);
        // The screens bind AudioService with their START and PLAY intents, AudioCacheService with
        // a plain one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private <T extends Service> T create(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        return service;
    }

    /**
     * Starts or stops the stand-in radio server: one for the whole test run, loaded outside
     * Robolectric's sandboxes, each of which loads the app's classes anew.
     */
    static void radioServer(boolean up) {
        try {
            Class<?> server = Class.forName(StandInRadioServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            Object running = server.getMethod("start").invoke(null);
            if (!up) {
                server.getMethod("stop").invoke(running);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The row at position of a screen's station list, laid out on a phone-sized screen.
     */
    static View row(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * True when the view sits in a screen's toolbar, as the view of an action item does.
     */
    static boolean inToolbar(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (((View) parent).getId() == R.id.toolbar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Long-presses a row and taps the entry of its context menu that has the given group.
     */
    void rowMenu(View row, int group) {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        settle();
    }

    void runHeldTasks() {
        for (Runnable task : heldTasks) {
            task.run();
        }
        heldTasks.clear();
        settle();
    }

    /**
     * Hands the started services their intents until none is left, running the main looper.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets time pass, e.g. for a track to prepare (100 ms) or end.
     */
    void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private void deliver(Intent intent) {
        // Robolectric lists the intents that bind a service among the started ones too; the
        // screens bind AudioService with START and AudioCacheService with no action.
        String action = intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName();
        if (action.endsWith(".audio.action.START") || action.equals(AudioCacheService.class.getName())) {
            return;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                return;
            }
            Service service = services.get(type.getName());
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type.getName(), service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
