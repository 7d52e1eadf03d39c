/*
 * A Robolectric test class that hosts the app's screens and services so they can be rendered off
 * device. open() builds an activity, then settle() runs rounds that deliver started-service
 * intents to onStartCommand, idle each IntentService's worker looper, wait for AsyncTasks on a
 * private thread and idle the main looper, until a round does nothing. The static state belongs to
 * one Application, and prepare() rebuilds it whenever Robolectric supplies a new one, so each
 * entry point calls prepare() first. start() then renders every launcher screen to a PNG and
 * prints its texts.
 */
package com.brirolia.melivideoshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: plays Android's part under Robolectric, and nothing more. It opens each launcher
 * screen of the manifest, creates the services the screens start or bind and delivers their
 * intents and binders, runs the looper, then writes a PNG of each screen under target/ and prints
 * the texts it shows. Run by the README's start command; tests open the screens through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart
{
    /**
     * The Application the static state was built for; prepare() compares it by identity.
     */
    private static Application application;
    /**
     * One controller per service class, created on the first intent or bind. Insertion order
     * decides the order in which settle() visits services.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Shared by all services and incremented before use, so the first delivered start gets id 1.
     */
    private static int startId;
    /** The intents the screens bind with; Robolectric lists them among the started ones. */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * The Intent object last passed to deliver(). A second delivery of that same object is treated
     * as a bind.
     */
    private static Intent lastDelivered;
    /** AsyncTasks run one after another, as AsyncTask.execute does, on a thread of the host's. */
    private static final ExecutorService asyncTasks = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Tasks submitted but not finished. It is incremented before submission, so waitForAsyncTasks
     * never reads zero while a task is still queued.
     */
    private static final AtomicInteger pendingTasks = new AtomicInteger();

    /** The entry point of the start command. */
    @Test
    public void start() throws Exception
    {
        for (ActivityController<? extends Activity> controller : openLaunchers())
        {
            Activity activity = controller.get();
            String name = activity.getClass().getSimpleName();
            View decor = activity.getWindow().getDecorView();
            // The decor view must already be laid out by open(); a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so FileOutputStream fails unless
            // target already exists there.
            File png = new File("target", "start-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + name + " (" + png.getPath() + ")");
            printTexts(decor);
        }
    }

    /** Opens every launcher screen the manifest names, in its order. */
    static List<ActivityController<? extends Activity>> openLaunchers() throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ActivityController<? extends Activity>> opened = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
        {
            // Throws if the manifest names a class that is missing or is not an Activity.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // Each screen gets its own copy of the launch intent with its class set; the shared
            // main intent stays unchanged.
            opened.add(open(screen, new Intent(main).setClassName(app, info.activityInfo.name)));
        }
        return opened;
    }

    /** Opens a screen as the launcher would, with its services running, and settles. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent)
    {
        // prepare() must run before the activity is built, so the binders are registered before
        // onCreate binds.
        prepare();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // setup drives the activity through create, start, postCreate and resume.
        controller.setup();
        controller.visible();
        // Services started during the lifecycle run only here; without this call the returned
        // screen would not yet show their effects.
        settle();
        return controller;
    }

    /**
     * Delivers every intent sent with startService to its service, hands binders to binds, waits
     * for the workers and AsyncTasks and idles the main looper, until nothing is left.
     */
    static void settle()
    {
        prepare();
        ShadowApplication shadowApp = shadowOf(application);
        // The loop is capped at 200 rounds, so a service that keeps restarting work cannot hang
        // the run. Reaching the cap ends silently.
        for (int round = 0; round < 200; round++)
        {
            boolean busy = false;
            Intent intent;
            // Drains every queued start first; delivering one may queue more.
            while ((intent = shadowApp.getNextStartedService()) != null)
            {
                deliver(intent);
                busy = true;
            }
            // Iterates over a copy, because destroying a finished service removes it from the map.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
            {
                Service service = controller.get();
                if (service instanceof IntentService)
                {
                    // The worker looper is a private IntentService field read by reflection;
                    // idling it runs every queued onHandleIntent.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    // A service is destroyed only when it stopped itself and no start is waiting,
                    // since a waiting start could be meant for it.
                    if (shadowOf(service).isStoppedBySelf() && shadowApp.peekNextStartedService() == null)
                    {
                        controller.destroy();
                        services.remove(service.getClass());
                    }
                }
            }
            // waitForAsyncTasks also idles the main looper while it waits, so its result counts as
            // work done.
            busy |= waitForAsyncTasks();
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Returns on the first round that handled no intent, task or main-looper message, and
            // that has no start still queued.
            if (!busy && shadowApp.peekNextStartedService() == null)
                return;
        }
    }

    /** The live instance of a service the host created, or null. */
    static <S extends Service> S service(Class<S> cls)
    {
        // prepare() runs first, so a new test never sees the previous test's controllers.
        prepare();
        ServiceController<? extends Service> controller = services.get(cls);
        // Null when the service was never created or was destroyed after stopping itself; cast
        // throws if another class was stored under cls.
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Resets the host for each new application, that is, for each test. */
    private static void prepare()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Same Application: the state is already set up for this test.
        if (app == application)
            return;
        application = app;
        services.clear();
        startId = 0;
        lastDelivered = null;
        // Routes every AsyncTask to the single asyncTasks thread. The counter brackets each run
        // and is decremented in finally, so a task that throws still counts as done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            asyncTasks.execute(() -> {
                try
                {
                    task.run();
                }
                finally
                {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // The device's media stack: every source plays for five seconds, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Bound services are created on bind, as BIND_AUTO_CREATE does; the player is the default.
        ShadowApplication shadowApp = shadowOf(app);
        // The cache service is registered for this exact intent, so only a bind with an equal
        // intent gets its binder. serviceFor creates the service now, before any screen runs.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), serviceFor(cacheIntent).get().onBind(cacheIntent));
        Intent playerIntent = new Intent(app, AudioService.class);
        // The player is registered by component, so any bind to AudioService gets this one binder,
        // made by a single onBind call.
        shadowApp.setComponentNameAndServiceForBindService(playerIntent.getComponent(),
                serviceFor(playerIntent).get().onBind(playerIntent));
        // deliver() skips intents equal to these. FilterComparison matches on action, data, type,
        // component and categories, but not on extras.
        bindIntents.clear();
        bindIntents.add(new Intent.FilterComparison(cacheIntent));
        bindIntents.add(new Intent.FilterComparison(new Intent("com.brirolia.melivideoshot.audio.action.START", null, app, AudioService.class)));
    }

    private static ServiceController<? extends Service> serviceFor(Intent intent)
    {
        ComponentName component = intent.getComponent();
        try
        {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null)
            {
                // create() runs onCreate once; later intents for the same class reuse this
                // controller.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            return controller;
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("No service " + component, e);
        }
    }

    private static void deliver(Intent intent)
    {
        // A bind is no start; a screen that starts and binds with one intent lists it twice.
        boolean bound = intent == lastDelivered || bindIntents.contains(new Intent.FilterComparison(intent));
        lastDelivered = intent;
        if (!bound)
            serviceFor(intent).get().onStartCommand(intent, 0, ++startId);
    }

    /** Waits until no AsyncTask runs or waits; tells whether any did. */
    private static boolean waitForAsyncTasks()
    {
        boolean waited = false;
        // Waits at most 20 seconds; after that, settle carries on with tasks still running.
        long end = System.currentTimeMillis() + 20000;
        while (pendingTasks.get() > 0 && System.currentTimeMillis() < end)
        {
            waited = true;
            // Idling the main looper while waiting lets results posted by finished tasks run.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return waited;
    }

    private static void printTexts(View view)
    {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        // Prints null when the WebView has not loaded anything.
        if (view instanceof WebView)
            System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        // Walks depth first in child order, so texts print in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
