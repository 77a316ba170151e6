/*
 * Robolectric tests of the online sticker detail screen against the stub server, covering a
 * sticker passed in, one fetched by key, an installed sticker app, downloading, a screen reopened
 * mid-download, the store link and Up. They expect the server data to hold a sticker keyed dogs
 * and its folder to serve icon.png, preview.png, cats.zip and dogs.zip, while none.png and
 * none.zip are absent and answer 404.
 */
package com.bralerix.plugin.kika.ui;

import android.content.Intent;
import android.view.ViewGroup;

import com.bralerix.plugin.kika.download.DownloadManager;
import com.bralerix.plugin.kika.model.app.Sticker;
import com.ikeyboard.theme.black_white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static com.bralerix.plugin.kika.ui.StickerDetailStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerOnlineDetailActivityTest {
    /**
     * Left unclosed so tests can append fields before the brace; channelType 1 keys its download
     * by zipPackage.
     */
    private static final String CATS = "{name:'Cats',description:'Cat stickers',icon:'icon.png',"
            + "hdImage:'preview.png',zipPackage:'cats.zip',channelType:1";

    @Test
    public void showsStickerPassedInFull() throws Exception {
        StickerOnlineDetailActivity activity = open(intent(sticker(CATS + "}")));
        assertEquals("Sticker", activity.getTitle().toString());
        assertEquals("Cats", text(activity, R.id.sticker_name));
        assertEquals("Cat stickers", text(activity, R.id.description));
        assertTrue(loaded(activity, R.id.sticker_icon) && loaded(activity, R.id.image_preview));
        assertTrue(shown(activity, R.id.btn_download) && !shown(activity, R.id.btn_downloaded));
        // Robolectric clears the log per test, so the page event must be the screen's first KAE
        // line.
        assertEquals("sticker_details show page n=Cats", ShadowLog.getLogsForTag("KAE").get(0).msg);
    }

    @Test
    public void missingPreviewEndsSpinnerAndKeptFileShowsDownloaded() throws Exception {
        File zip = File.createTempFile("sticker", ".zip");
        // none.png is absent, so the preview load fails yet must end the spinner; an existing temp
        // file is given as the kept download.
        StickerOnlineDetailActivity activity = open(intent(sticker(CATS + ",hdImage:'none.png',hasDownload:true,localPath:'" + zip + "'}")));
        assertFalse(shown(activity, R.id.progress_bar) || loaded(activity, R.id.image_preview));
        assertTrue(shown(activity, R.id.btn_downloaded) && !shown(activity, R.id.btn_download));
    }

    @Test
    public void fetchesStickerByKey() throws Exception {
        assertEquals("Dogs", text(open(byKey("dogs")), R.id.sticker_name));
        // unknown matches nothing, so the reply's list is empty and the screen shows no name,
        // spinner or download button.
        StickerOnlineDetailActivity unknown = open(byKey("unknown"));
        assertEquals("", text(unknown, R.id.sticker_name));
        assertFalse(shown(unknown, R.id.progress_bar) || shown(unknown, R.id.btn_download));

        // Destroyed right after create, which cancels its request; after half a second and a
        // drained looper the name must still be empty.
        StickerOnlineDetailActivity destroyed = Robolectric.buildActivity(StickerOnlineDetailActivity.class, byKey("dogs")).create().destroy().get();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", text(destroyed, R.id.sticker_name));
    }

    @Test
    public void showsInstalledStickerApp() throws Exception {
        // channelType 5 points the screen at an installed app through jumpTarget, here the package
        // setUp registered.
        StickerOnlineDetailActivity activity = open(intent(sticker("{channelType:5,hasDownload:true,jumpTarget:'org.example.stickerapp'}")));
        assertEquals("Sample Sticker App", text(activity, R.id.sticker_name));
        assertEquals("Stickers of the installed sample app", text(activity, R.id.description));
        ViewGroup.LayoutParams params = activity.findViewById(R.id.image_preview).getLayoutParams();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The preview spans the width at a 360:240 ratio, e.g. 480 pixels wide gives 480x320.
        assertEquals(width + "x" + width * 240 / 360, params.width + "x" + params.height);
        assertTrue(loaded(activity, R.id.sticker_icon) && shown(activity, R.id.btn_downloaded));

        activity = open(intent(sticker("{channelType:5,hasDownload:true,jumpTarget:'org.example.missing'}")));
        assertEquals("", text(activity, R.id.sticker_name));
        assertFalse(loaded(activity, R.id.sticker_icon) || loaded(activity, R.id.image_preview));
        assertEquals("", text(open(intent(sticker("{channelType:5,hasDownload:true,jumpTarget:'android'}"))), R.id.sticker_name));
    }

    @Test
    public void downloadsSticker() throws Exception {
        Sticker cats = sticker(CATS + "}");
        StickerOnlineDetailActivity activity = open(intent(cats));
        activity.findViewById(R.id.btn_download).performClick();
        // channelType 1 registers the download under the zip URL while it runs.
        assertNotNull(DownloadManager.getInstance().getDownloader(cats.zipPackage));
        follow(activity);
        assertEquals("100%", text(activity, R.id.text_download_percent));
        // cats itself is updated, so the screen works on the very object put in the intent.
        assertTrue(shown(activity, R.id.btn_downloaded) && cats.hasDownload && new File(cats.localPath).isFile());
        // The entry is removed before listeners run, so it is gone once the screen shows the
        // result.
        assertNull(DownloadManager.getInstance().getDownloader(cats.zipPackage));

        // none.zip answers 404, so the download fails and the download button returns.
        activity = open(intent(sticker(CATS + ",zipPackage:'none.zip'}")));
        activity.findViewById(R.id.btn_download).performClick();
        follow(activity);
        assertTrue(shown(activity, R.id.btn_download) && !shown(activity, R.id.btn_downloaded));
    }

    @Test
    public void reopenedScreenFollowsRunningDownload() throws Exception {
        // channelType 2 keys the download by stickerKey, dogs, rather than by URL.
        Intent intent = intent(sticker("{stickerKey:'dogs',zipPackage:'dogs.zip',channelType:2}"));
        ActivityController<StickerOnlineDetailActivity> first = setUp(intent);
        StickerOnlineDetailActivity again = reopen(first, intent).get();
        assertTrue(shown(again, R.id.layout_download));
        follow(again);
        // The destroyed first screen gets no more updates, so its progress layout stays shown.
        assertTrue(shown(again, R.id.btn_downloaded) && shown(first.get(), R.id.layout_download));
    }

    @Test
    public void installedAppStickerGoesToGooglePlay() throws Exception {
        StickerOnlineDetailActivity activity = open(intent(sticker("{channelType:5,jumpTarget:'org.example.stickerapp'}")));
        activity.findViewById(R.id.btn_download).performClick();
        // With channelType 5 the button opens the store page of jumpTarget instead of downloading.
        assertEquals("market://details?id=org.example.stickerapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void upClosesScreen() throws Exception {
        StickerOnlineDetailActivity activity = open(intent(sticker(CATS + "}")));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
