/*
 * A sticker record that Gson fills from API JSON and that travels between screens as a Parcelable;
 * newDownloader turns its zip into a Downloader. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them, since parcels hold values without names.
 */
package com.bralerix.plugin.kika.model.app;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralerix.plugin.kika.download.Downloader;

import java.io.File;

public class Sticker implements Parcelable {
    public String stickerKey;
    public String name;
    public String description;
    public String icon;
    public String hdImage;
    public String zipPackage;
    public String jumpTarget;
    public String localPath;
    public int channelType;
    public boolean hasDownload;

    public Sticker() {
    }

    protected Sticker(Parcel in) {
        stickerKey = in.readString();
        name = in.readString();
        description = in.readString();
        icon = in.readString();
        hdImage = in.readString();
        zipPackage = in.readString();
        jumpTarget = in.readString();
        localPath = in.readString();
        channelType = in.readInt();
        // One byte holds the flag, nonzero for true, matching writeToParcel.
        hasDownload = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stickerKey);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeString(hdImage);
        dest.writeString(zipPackage);
        dest.writeString(jumpTarget);
        dest.writeString(localPath);
        dest.writeInt(channelType);
        dest.writeByte((byte) (hasDownload ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public static Downloader newDownloader(Context context, Sticker sticker) {
        // channelType 1 keys the download by its zip URL, any other type by stickerKey; callers
        // must use the same key with DownloadManager.getDownloader.
        String key = sticker.channelType == 1 ? sticker.zipPackage : sticker.stickerKey;
        // The file sits under files/sticker named by the URL's last segment, so .../files/cats.zip
        // becomes sticker/cats.zip, and zips sharing that segment share one file.
        File file = new File(new File(context.getFilesDir(), "sticker"), Uri.parse(sticker.zipPackage).getLastPathSegment());
        return new Downloader(key, sticker.zipPackage, file.getPath());
    }
}
