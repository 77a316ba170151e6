/*
 * Describes one download: its source URL, target path, last reported percent and an object the
 * caller attaches for listeners to read back, as StickerDownloadListener reads its Sticker.
 */
package com.bralerix.plugin.kika.download;

public class DownloadInfo {
    final String url;
    final String path;
    int percent;
    private int type;
    private Object downloadObj;

    DownloadInfo(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public int getPercent() {
        return percent;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getDownloadObj() {
        return downloadObj;
    }

    public void setDownloadObj(Object downloadObj) {
        this.downloadObj = downloadObj;
    }
}
