/*
 * Callbacks for a download's progress and outcome, delivered on the main thread; Downloader itself
 * calls only processing, success and failed.
 */
package com.bralerix.plugin.kika.download;

public interface DownloadListener {
    void prepared(DownloadInfo info);

    void waited(DownloadInfo info);

    void processing(DownloadInfo info);

    void paused(Downloader downloader, DownloadInfo info);

    void canceled(Downloader downloader, DownloadInfo info);

    void failed(Downloader downloader, DownloadInfo info, int errorState);

    void success(Downloader downloader, DownloadInfo info);
}
