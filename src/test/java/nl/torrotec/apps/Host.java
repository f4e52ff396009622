package nl.torrotec.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import web.StubWebServer;

/**
 * Does the part that Android and the device do for the app under Robolectric, and no more:
 * answers the binds with the real services' binders, delivers every started-service intent to
 * the real service class, mounts the external storage, decodes media (each track lasts
 * TRACK_MILLIS), and runs the main looper.
 */
final class Host {
    static final int TRACK_MILLIS = 3000;
    private static HttpServer sServer;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> mRunning = new HashMap<String, Service>();
    /**
     * Robolectric lists the screen's binds among the started services; Android starts nothing
     * for a bind.
     */
    private final Intent[] mBindIntents;
    private int mStartId;

    Host() {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.audioService = Robolectric.buildService(AudioService.class).create().get();
        this.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10);
            }
        });
        this.mBindIntents = new Intent[]{new Intent("nl.exampledev.apps.audio.action.START", null, this.app, AudioService.class),
                new Intent(this.app, AudioCacheService.class)};
        this.mRunning.put(AudioService.class.getName(), this.audioService);
        this.mRunning.put(AudioCacheService.class.getName(), this.cacheService);
        shadowOf(this.app).setComponentNameAndServiceForBindService(
                new ComponentName(this.app, AudioService.class), this.audioService.onBind(null));
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(this.app, AudioCacheService.class),
                new ComponentName(this.app, AudioCacheService.class), this.cacheService.onBind(null));
    }

    /**
     * Robolectric gives each test a new application, but the statics of the app and of the
     * support library live on in the JVM: they are cleared as a new process would have them.
     */
    private static void newProcess() {
        try {
            setStatic(LocalBroadcastManager.class, "mInstance");
            setStatic(AudioCacheService.class, "cacheMap");
            setStatic(Audio453068_PlaylistManager.class, "currentPlaylist");
            setStatic(Audio423112_PlaylistManager.class, "currentPlaylist");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The stand-in web of the shipped playlist, started once for the whole run.
     */
    static synchronized void startWeb() throws IOException {
        if (sServer == null) {
            sServer = StubWebServer.start(new File("stubs/web"));
        }
    }

    /**
     * Opens the audio screen as a launch does, and runs what it starts.
     */
    ActivityController<Audio453068> openScreen() {
        ActivityController<Audio453068> controller = Robolectric.buildActivity(Audio453068.class).setup();
        this.run();
        return controller;
    }

    /**
     * Delivers the started-service intents, and those their services start in turn, until none
     * is left. As on Android, each intent reaches onStartCommand at once; an IntentService then
     * works through its queue, and the host waits until it has.
     */
    void run() {
        idle();
        Intent intent;
        while (shadowOf(this.app).peekNextStartedService() != null) {
            Map<Service, Integer> lastStartIds = new LinkedHashMap<Service, Integer>();
            while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
                if (intent.filterEquals(this.mBindIntents[0]) || intent.filterEquals(this.mBindIntents[1])) {
                    continue;
                }
                Service service = this.service(intent);
                service.onStartCommand(intent, 0, ++this.mStartId);
                if (service instanceof IntentService) {
                    lastStartIds.put(service, this.mStartId);
                }
            }
            for (Map.Entry<Service, Integer> entry : lastStartIds.entrySet()) {
                waitUntilDone(entry.getKey(), entry.getValue());
            }
            idle();
        }
    }

    /**
     * The running instance of the intent's service, created when there is none.
     */
    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = this.mRunning.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            this.mRunning.put(name, service);
        }
        return service;
    }

    /**
     * An IntentService stops itself with the start id of the intent it has handled.
     */
    private static void waitUntilDone(Service service, int startId) {
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(service).getStopSelfId() != startId && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
