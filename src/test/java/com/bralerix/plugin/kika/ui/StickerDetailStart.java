/*
 * Shared helpers for the detail-screen tests, plus a start test that opens the screen as system
 * properties say and prints what it shows. server launches the stub API once per JVM and points
 * sticker.api.url at it, which must precede RequestManager's first use; setUp also registers a
 * sample sticker app, drives the activity through its lifecycle and pumps the main looper until
 * loading has settled. shown, loaded and text then read views by id.
 */
package com.bralerix.plugin.kika.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.kika.model.app.Item;
import com.bralerix.plugin.kika.model.app.Sticker;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.ikeyboard.theme.black_white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.StickerApiServer;

import static org.robolectric.Shadows.shadowOf;

/** The start, with the stand-ins that the tests share: see README.md for its properties. */
@RunWith(RobolectricTestRunner.class)
public class StickerDetailStart {
    private static StickerApiServer sServer;

    static StickerApiServer server() throws IOException {
        // Kept static, so every test in the JVM shares one server, and the data and files
        // properties count only on the first call.
        if (sServer == null) {
            sServer = new StickerApiServer(new File(System.getProperty("data", "stubs/data/stickers.json")),
                    new File(System.getProperty("files", "stubs/data")));
            System.setProperty("sticker.api.url", sServer.url());
        }
        return sServer;
    }

    static void installStickerApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.stickerapp";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Registered with Robolectric's package manager so lookups of org.example.stickerapp find
        // it installed; both APK paths name one file under target.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = new File("target/stickerapp.apk").getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A sticker from JSON text, its relative file names served by the stub server. */
    static Sticker sticker(String json) throws IOException {
        return new Gson().fromJson(server().absolute(new JsonParser().parse(json).getAsJsonObject()), Sticker.class);
    }

    static Intent intent(Sticker sticker) {
        return new Intent(RuntimeEnvironment.getApplication(), StickerOnlineDetailActivity.class).putExtra("sticker_data", sticker);
    }

    static Intent byKey(String key) {
        Item item = new Item();
        item.key = key;
        // Goes through the screen's own newIntent, so the sticker comes from the detail reply for
        // that key.
        return StickerOnlineDetailActivity.newIntent(RuntimeEnvironment.getApplication(), item);
    }

    static ActivityController<StickerOnlineDetailActivity> setUp(Intent intent) throws Exception {
        server();
        installStickerApp();
        // setup runs create through visible; loads then finish on other threads and post back,
        // hence the wait.
        ActivityController<StickerOnlineDetailActivity> controller = Robolectric.buildActivity(StickerOnlineDetailActivity.class, intent).setup();
        StickerOnlineDetailActivity activity = controller.get();
        // An icon with no drawable also counts as done, since only a ColorDrawable, taken as a
        // placeholder, keeps the wait going.
        waitFor(() -> !shown(activity, R.id.progress_bar)
                && !(((ImageView) activity.findViewById(R.id.sticker_icon)).getDrawable() instanceof ColorDrawable));
        return controller;
    }

    static StickerOnlineDetailActivity open(Intent intent) throws Exception {
        return setUp(intent).get();
    }

    /** Runs the main looper until done, for ten seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the ten seconds, and sleeping first gives worker threads time
        // to post. On timeout it returns quietly and the caller's checks decide.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void follow(StickerOnlineDetailActivity activity) throws InterruptedException {
        // Waits until the progress layout is hidden, which the tests expect after a download
        // succeeds or fails.
        waitFor(() -> !shown(activity, R.id.layout_download));
    }

    /** Clicks download, destroys the screen and creates it again. */
    static ActivityController<StickerOnlineDetailActivity> reopen(ActivityController<StickerOnlineDetailActivity> first, Intent intent) {
        // The download keeps running after destroy, because DownloadManager and its pool outlive
        // the screen; the new screen is only created, so the caller finishes its lifecycle.
        first.get().findViewById(R.id.btn_download).performClick();
        first.destroy();
        return Robolectric.buildActivity(StickerOnlineDetailActivity.class, intent).create();
    }

    static boolean shown(StickerOnlineDetailActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean loaded(StickerOnlineDetailActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        // A ColorDrawable counts as not loaded, like an empty view.
        return view.getDrawable() != null && !(view.getDrawable() instanceof ColorDrawable);
    }

    static String text(StickerOnlineDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        // A key property opens by key; otherwise sticker must name a JSON file, and index, 0 by
        // default, goes in as sticker_index.
        Intent intent = System.getProperty("key") != null ? byKey(System.getProperty("key"))
                : intent(sticker(new String(Files.readAllBytes(Paths.get(System.getProperty("sticker"))), "UTF-8")))
                .putExtra("sticker_index", Integer.getInteger("index", 0));
        String click = System.getProperty("click", "");
        StickerOnlineDetailActivity activity;
        if (click.equals("download-reopen")) {
            ActivityController<StickerOnlineDetailActivity> again = reopen(setUp(intent), intent);
            System.out.println("reopened while downloading, progress: " + shown(again.get(), R.id.layout_download));
            // create already ran in reopen, so this completes the lifecycle before following the
            // download.
            activity = again.start().postCreate(null).resume().visible().get();
            follow(activity);
        } else {
            activity = open(intent);
            if (click.equals("up")) {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            } else if (click.equals("download")) {
                activity.findViewById(R.id.btn_download).performClick();
                follow(activity);
            }
        }
        // Read by reflection; a null entry prints localPath as null.
        Sticker entry = ReflectionHelpers.getField(activity, "mEntry");
        View preview = activity.findViewById(R.id.image_preview);
        Object[] shows = {"title", activity.getTitle(), "name", text(activity, R.id.sticker_name),
                "description", text(activity, R.id.description),
                "icon loaded", loaded(activity, R.id.sticker_icon), "preview loaded", loaded(activity, R.id.image_preview),
                "preview size", preview.getLayoutParams().width + "x" + preview.getLayoutParams().height,
                "spinner", shown(activity, R.id.progress_bar), "download", shown(activity, R.id.btn_download),
                "downloaded", shown(activity, R.id.btn_downloaded), "progress", shown(activity, R.id.layout_download),
                "percent", text(activity, R.id.text_download_percent), "localPath", entry == null ? null : entry.localPath,
                "started", shadowOf(activity).getNextStartedActivity(), "finishing", activity.isFinishing()};
        // shows holds label and value pairs, so the loop steps by two.
        for (int i = 0; i < shows.length; i += 2) {
            System.out.println(shows[i] + ": " + shows[i + 1]);
        }
        // Every KAE event logged during the run, oldest first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KAE")) {
            System.out.println("event: " + item.msg);
        }
    }
}
