/*
 * Plays the device's part under Robolectric: the constructor clears static state an earlier test
 * left behind, then creates one player and one cache service and registers their binders, so the
 * activity binds to those same objects. The service method keeps one created service per class
 * name. Run empties the application's queue of started services, handing each intent to that
 * instance and then idling the worker and main loopers, so a test sees a job's whole effect before
 * its next assertion.
 */
package com.dorveria.jefactorymp3;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: binds the activity to the real player and cache services
 * and hands every started intent to the real service it names, one instance per class.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service started by intent and the bound one are the same object.
     */
    final Map<String, Service> services = new HashMap<>();
    AudioService player;
    AudioCacheService cache;

    Host() {
        Audio504110_PlaylistManager.setCurrentPlaylist(null);
        try { // statics outlive a test: an earlier test's receivers and cache maps
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // These are created before the binds below because onBind is called on these exact
        // instances.
        player = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // After these two calls, the activity's bindService for either class receives these
        // binders, so tests can drive player and cache as the activity sees them.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service s = services.get(type.getName());
        if (s == null) {
            // create() runs onCreate once; later calls for the same class reuse the stored
            // instance.
            s = Robolectric.buildService(type).create().get();
            services.put(type.getName(), s);
        }
        return (T) s;
    }

    ActivityController<Audio504110> launch() {
        // setup() takes the activity through create, start and resume before the services it
        // started are delivered.
        ActivityController<Audio504110> controller = Robolectric.buildActivity(Audio504110.class).setup();
        run();
        return controller;
    }

    /** Delivers the started intents until none is left, waiting for each IntentService's worker. */
    void run() {
        Intent intent;
        // Idles first so that work already posted to the main looper can start its services before
        // the queue is read.
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue; // Robolectric lists the activity's bind too
            }
            try {
                Service s = service((Class<? extends Service>) Class.forName(name).asSubclass(Service.class));
                s.onStartCommand(intent, 0, 1);
                // An IntentService handles intents on its own worker looper, read here from a
                // private field; idling that looper runs onHandleIntent now instead of later.
                if (s instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(s)).idle();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Delivers what the worker posted back; this may start more services, which the loop
            // then picks up in turn.
            idle();
        }
    }

    static void idle() {
        // Runs the tasks that are due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
