/*
 * Updates the Sticker attached as the download object once its download succeeds; all other
 * callbacks are ignored, so a failure leaves the sticker as it was.
 */
package com.bralerix.plugin.kika.sticker;

import com.bralerix.plugin.kika.download.DownloadInfo;
import com.bralerix.plugin.kika.download.DownloadListener;
import com.bralerix.plugin.kika.download.Downloader;
import com.bralerix.plugin.kika.model.app.Sticker;

/** Marks the attached sticker downloaded. */
public class StickerDownloadListener implements DownloadListener {
    @Override
    public void prepared(DownloadInfo info) {
    }

    @Override
    public void waited(DownloadInfo info) {
    }

    @Override
    public void processing(DownloadInfo info) {
    }

    @Override
    public void paused(Downloader downloader, DownloadInfo info) {
    }

    @Override
    public void canceled(Downloader downloader, DownloadInfo info) {
    }

    @Override
    public void failed(Downloader downloader, DownloadInfo info, int errorState) {
    }

    @Override
    public void success(Downloader downloader, DownloadInfo info) {
        // Any other object type throws here; the Sticker is changed in place, so every holder of
        // that same object sees it downloaded.
        Sticker sticker = (Sticker) info.getDownloadObj();
        if (sticker != null) {
            sticker.hasDownload = true;
            sticker.localPath = info.getPath();
        }
    }
}
