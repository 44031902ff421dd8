package com.lantavel.arianagrande;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part under Robolectric, where a started service is only recorded: it runs each
 * recorded start on the service's running instance (a new one once it stopped itself), idles the
 * main looper, and records local broadcasts.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /** LocalBroadcastManager is a process-wide singleton: each test starts with a new one. */
    Host() {
        try {
            final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and makes it the instance that later starts reach. */
    <T extends Service> T create(final Class<T> serviceClass) {
        final ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        return controller.get();
    }

    /** Creates the service and hands its binder to bindService calls with these actions (null: none). */
    <T extends Service> T bindable(final Class<T> serviceClass, final String... actions) {
        final T service = create(serviceClass);
        final android.content.ComponentName name = new android.content.ComponentName(context(), serviceClass);
        for (final String action : actions) {
            final Intent intent = new Intent(action, null, context(), serviceClass);
            bindIntents.add(intent);
            shadowOf(context()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    void record(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    void clear() {
        broadcasts.clear();
    }

    /** The last broadcast of the action, or null. */
    Intent broadcast(final String action) {
        Intent last = null;
        for (final Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Robolectric records a bind as a start too; a bind intent is not passed on as one. */
    void runStarts() throws Exception {
        Intent intent;
        next:
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (final Intent bindIntent : bindIntents) {
                if (bindIntent.filterEquals(intent)) {
                    continue next;
                }
            }
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs starts and the main looper until the condition holds, for at most ten seconds. */
    void await(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    void awaitBroadcast(final String action) throws Exception {
        await(() -> broadcast(action) != null);
    }
}
