/*
 * Shows the details of one online sticker pack and runs its download. The activity gets its
 * Sticker in one of two ways: parcelled in the launching intent, or fetched from the server when
 * only a key was passed. Both paths end in buildUi, which fills in the name, description, icon and
 * preview and then picks one of three button states. Channel type 5 packs are separate apps, read
 * through a package context or opened in Google Play; other packs are downloaded through
 * DownloadManager, with DetailStickerDownloadListener turning progress, failure and success into
 * view changes.
 */
package com.bralerix.plugin.kika.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.bralerix.plugin.event.KAE;
import com.bralerix.plugin.kika.download.DownloadInfo;
import com.bralerix.plugin.kika.download.DownloadListener;
import com.bralerix.plugin.kika.download.DownloadManager;
import com.bralerix.plugin.kika.download.Downloader;
import com.bralerix.plugin.kika.glide.ImeGlideModule;
import com.bralerix.plugin.kika.model.app.Item;
import com.bralerix.plugin.kika.model.app.ResultData;
import com.bralerix.plugin.kika.model.app.Sticker;
import com.bralerix.plugin.kika.model.app.StickerList;
import com.bralerix.plugin.kika.request.RequestManager;
import com.bralerix.plugin.kika.sticker.StickerDownloadListener;
import com.bralerix.plugin.kika.utils.GooglePlay;
import com.ikeyboard.theme.black_white.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class StickerOnlineDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only the item's key goes into the intent, under "key_item". An activity started this way has
     * no "sticker_data" extra, so onCreate takes the fetch path.
     */
    public static Intent newIntent(Context context, Item item) {
        Intent intent = new Intent(context, StickerOnlineDetailActivity.class);
        intent.putExtra("key_item", item.key);
        return intent;
    }

    /**
     * Key from "key_item", used only when no parcelled sticker arrived.
     */
    private String mStickerKey;

    /**
     * The sticker being shown. It stays null until the intent parcel or fetch supplies one, and
     * buildUi does nothing while it is null.
     */
    private Sticker mEntry;
    /**
     * Downloader for this sticker. buildUi looks up an already registered one, and
     * startStickerDownload replaces it with a fresh one.
     */
    private Downloader mDownloader;
    /**
     * Kept as one reused instance so that onDestroy can remove the same listener it registered.
     */
    private DetailStickerDownloadListener mDownloadListener;

    private TextView mTextStickerName;
    private TextView mTextStickerDesc;
    private Button mBtnStickerDownload;
    private Button mBtnStickerDownloaded;
    private ImageView mImagePreview;
    private ProgressBar mProgressBar;
    private ImageView mImageStickerIcon;

    private ProgressBar mProgressStickerDownload;
    private TextView mTextDownloadPercent;
    private RelativeLayout mLayoutDownload;
    /**
     * Index from "sticker_index", default 0; it is only sent with the download-click event.
     */
    private int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_sticker_details);

        Intent intent = getIntent();
        if (intent != null) {
            mEntry = intent.getParcelableExtra("sticker_data");
            mStickerKey = intent.getStringExtra("key_item");
            mPosition = intent.getIntExtra("sticker_index", 0);
        }

        mProgressBar = findViewById(R.id.progress_bar);
        mImagePreview = findViewById(R.id.image_preview);
        mImageStickerIcon = findViewById(R.id.sticker_icon);
        mTextStickerName = findViewById(R.id.sticker_name);
        mTextStickerDesc = findViewById(R.id.description);
        mBtnStickerDownload = findViewById(R.id.btn_download);
        mBtnStickerDownloaded = findViewById(R.id.btn_downloaded);
        mProgressStickerDownload = findViewById(R.id.download_progress);
        mTextDownloadPercent = findViewById(R.id.text_download_percent);
        mLayoutDownload = findViewById(R.id.layout_download);

        // initView wires the click listener and toolbar before any data is shown, so the button
        // works once buildUi makes it visible.
        initView();
        // A parcelled sticker is shown at once. Otherwise a non-empty key starts an asynchronous
        // fetch, and with neither, no sticker data is filled in.
        if (mEntry != null) {
            buildUi();
        } else if (!TextUtils.isEmpty(mStickerKey)) {
            fetch(mStickerKey);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes the activity with any shared-element transition reversed;
        // the event still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mBtnStickerDownload.setOnClickListener(this);
        // Tints the loading spinner with the title color on every device except Samsung below
        // Lollipop. mutate() keeps the tint from spreading to other spinners that share the same
        // drawable state.
        if (!Build.MANUFACTURER.equals("samsung") ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressBar.getIndeterminateDrawable().mutate().setColorFilter(getTitleColor(), PorterDuff.Mode.SRC_ATOP);
        }

        if (!Build.MANUFACTURER.equals("samsung") ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressBar.getIndeterminateDrawable().mutate().setColorFilter(getTitleColor(), PorterDuff.Mode.SRC_ATOP);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.title_sticker));
    }

    private void buildUi() {
        mProgressBar.setVisibility(View.GONE);
        if (mEntry != null) {
            // For an installed type 5 app, a missing package throws NameNotFoundException; context
            // then stays null and the name, description and images are left unset.
            if (mEntry.channelType == 5 && mEntry.hasDownload) {
                // Installed sticker app: read its resources directly
                Context context = null;
                try {
                    context = createPackageContext(mEntry.jumpTarget, Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (context != null) {
                    Resources resources = context.getResources();
                    if (resources != null) {
                        // getIdentifier returns 0 when the app has no such resource, so a missing
                        // name or description sets null text instead of throwing.
                        int appNameId = resources.getIdentifier("app_name", "string", mEntry.jumpTarget);
                        String appName = appNameId != 0 ? resources.getString(appNameId) : null;
                        mTextStickerName.setText(appName);

                        int descId = resources.getIdentifier("sticker_desc", "string", mEntry.jumpTarget);
                        String appDesc = descId != 0 ? resources.getString(descId) : null;
                        mTextStickerDesc.setText(appDesc);

                        int previewId = resources.getIdentifier("keyboard_show", "drawable", mEntry.jumpTarget);
                        Drawable previewDrawable = previewId != 0 ? ContextCompat.getDrawable(context, previewId) : null;
                        if (previewDrawable != null) {
                            mImagePreview.setImageDrawable(previewDrawable);
                            int width = previewDrawable.getIntrinsicWidth();
                            int height = previewDrawable.getIntrinsicHeight();
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mImagePreview.getLayoutParams();
                            int windowWidth = getResources().getDisplayMetrics().widthPixels;
                            // Scales the preview to the screen width while keeping its aspect
                            // ratio. For example, a 720x360 drawable on a 1080-pixel-wide screen
                            // gives a height of 1080/720*360 = 540. The cast requires the
                            // preview's parent to be a FrameLayout.
                            params.height = (int) (((windowWidth * 1.0f) / width) * height);
                            params.width = windowWidth;
                            mImagePreview.setLayoutParams(params);
                        }
                        mImagePreview.setVisibility(View.VISIBLE);
                        int iconId = resources.getIdentifier("ic_icon", "drawable", mEntry.jumpTarget);
                        mImageStickerIcon.setImageDrawable(iconId != 0 ? ContextCompat.getDrawable(context, iconId) : null);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // Remote packs load their icon by URL, showing the default gray while it loads and
                // if it fails.
                Glide.with(this).load(mEntry.icon)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.color.default_gray)
                        .placeholder(R.color.default_gray)
                        .into(mImageStickerIcon);

                // The spinner stays visible while the HD preview loads. Both listener callbacks
                // hide it and return false, so Glide still puts the bitmap or error into the view
                // itself.
                mProgressBar.setVisibility(View.VISIBLE);
                Glide.with(mImagePreview.getContext()).load(mEntry.hdImage)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new ImeGlideModule.ImeRequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                super.onException(e, model, target, isFirstResource);
                                mProgressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                super.onResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
                                mProgressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(mImagePreview);
                mTextStickerName.setText(mEntry.name);
                mTextStickerDesc.setText(mEntry.description);
            }
            // Type 1 packs are looked up by zipPackage, all others by stickerKey. A non-null
            // result means the manager already holds a downloader for this sticker.
            if (mEntry.channelType == 1) {
                mDownloader = DownloadManager.getInstance().getDownloader(mEntry.zipPackage);
            } else {
                mDownloader = DownloadManager.getInstance().getDownloader(mEntry.stickerKey);
            }
            // Three states are possible. Downloaded means hasDownload is set and either the local
            // file exists or the pack is an installed type 5 app. In progress means a downloader
            // exists, so its progress layout is shown and listeners are attached. Otherwise the
            // download button is offered.
            if (mEntry.hasDownload &&
                    ((!TextUtils.isEmpty(mEntry.localPath) && new File(mEntry.localPath).exists()) || mEntry.channelType == 5)) {
                mBtnStickerDownload.setVisibility(View.GONE);
                mLayoutDownload.setVisibility(View.GONE);
                mBtnStickerDownloaded.setVisibility(View.VISIBLE);
            } else if (mDownloader != null) {
                mBtnStickerDownload.setVisibility(View.GONE);
                mLayoutDownload.setVisibility(View.VISIBLE);
                mProgressStickerDownload.setVisibility(View.VISIBLE);
                // Reusing the one instance keeps the listener that onDestroy removes the same as
                // the one added here.
                if (mDownloadListener == null) {
                    mDownloadListener = new DetailStickerDownloadListener();
                }
                mDownloader.putListener(mDownloadListener);
                mDownloader.putListener(new StickerDownloadListener());
            } else {
                mBtnStickerDownload.setVisibility(View.VISIBLE);
                mLayoutDownload.setVisibility(View.GONE);
                mProgressStickerDownload.setVisibility(View.GONE);
            }
            if (mEntry != null) {
                KAE.LogEvent(this, "sticker_details", "show", "page", "n", mEntry.name);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the download button is handled. It logs the sticker name and list index before
        // starting.
        if (view == mBtnStickerDownload) {
            if (mEntry != null) {
                Map<String, String> result = new HashMap<>();
                result.put("name", mEntry.name);
                result.put("index", String.valueOf(mPosition));
                KAE.LogEvent(this, "sticker_details", "download_click", "item", result);
            }
            startStickerDownload(mEntry);
        }
    }

    /**
     * Enqueues the detail request and hands the call to addRequest. On success only the first
     * sticker in the list is used. buildUi runs even when the list is null or empty, in which case
     * mEntry stays null and nothing is drawn.
     */
    private void fetch(String key) {
        Call<ResultData<StickerList>> result = RequestManager.getInstance().api().fetchStickerDetail(key);
        result.enqueue(new RequestManager.Callback<ResultData<StickerList>>() {
            @Override
            public void success(Response<ResultData<StickerList>> response, ResultData<StickerList> data) {
                List<Sticker> stickers = data.data.stickerList;
                if (stickers != null && stickers.size() > 0) {
                    mEntry = stickers.get(0);
                }
                buildUi();
            }
        });
        addRequest(result);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void startStickerDownload(Sticker entry) {
        // Type 5 packs are apps, so the button opens Google Play for the jumpTarget package
        // instead of downloading.
        if (entry.channelType == 5) {
            GooglePlay.gotoGooglePlay(this, entry.jumpTarget);
        } else {
            // Both buttons are hidden and the progress layout is shown before the download starts,
            // so the listeners only have to update or reverse this state.
            mBtnStickerDownload.setVisibility(View.GONE);
            mBtnStickerDownloaded.setVisibility(View.GONE);
            mLayoutDownload.setVisibility(View.VISIBLE);
            if (mEntry.channelType != 5) {
                // A fresh downloader always replaces one found in buildUi.
                mDownloader = Sticker.newDownloader(getApplicationContext(), mEntry);
            }
            // The sticker is attached as the download object;
            // DetailStickerDownloadListener.success reads it back to decide which button to show.
            mDownloader.getLoadInfo().setDownloadObj(entry);

            // Priority, listeners and type are all set on the downloader before
            // DownloadManager.start receives it.
            mDownloader.setPriority(1);
            mDownloader.putListener(new StickerDownloadListener());
            if (mDownloadListener == null) {
                mDownloadListener = new DetailStickerDownloadListener();
            }
            mDownloader.putListener(mDownloadListener);

            mDownloader.getLoadInfo().setType(1);
            DownloadManager.getInstance().start(mDownloader);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the detail listener is removed, because it reaches this activity's views. The
        // StickerDownloadListener instances added here are not removed.
        if (mDownloader != null && mDownloadListener != null) {
            mDownloader.removeListener(mDownloadListener);
        }
    }


    /**
     * Inner class, so every callback reaches the activity's view fields directly. Only processing,
     * failed and success change anything; the other callbacks are empty.
     */
    class DetailStickerDownloadListener implements DownloadListener {
        @Override
        public void prepared(DownloadInfo info) {

        }

        @Override
        public void waited(DownloadInfo info) {

        }

        @SuppressLint("SetTextI18n")
        @Override
        public void processing(DownloadInfo info) {
            // The same percentage drives the bar and the label; for example, 42 sets the progress
            // to 42 and the text to "42%".
            if(mProgressStickerDownload != null && mTextDownloadPercent != null) {
                mProgressStickerDownload.setProgress(info.getPercent());
                mTextDownloadPercent.setText(info.getPercent() + "%");
            }
        }

        @Override
        public void paused(Downloader downloader, DownloadInfo info) {

        }

        @Override
        public void canceled(Downloader downloader, DownloadInfo info) {

        }

        @Override
        public void failed(Downloader downloader, DownloadInfo info, int errorState) {
            // A failed download brings back the download button so the user can try again.
            if(mBtnStickerDownload != null && mBtnStickerDownloaded != null && mLayoutDownload != null) {
                mBtnStickerDownload.setVisibility(View.VISIBLE);
                mLayoutDownload.setVisibility(View.GONE);
                mBtnStickerDownloaded.setVisibility(View.GONE);
            }
        }

        @Override
        public void success(Downloader downloader, DownloadInfo info) {
            if(mBtnStickerDownload != null && mBtnStickerDownloaded != null && mLayoutDownload != null) {
                // The button state follows the hasDownload flag of the sticker attached in
                // startStickerDownload. If it is null or false, the download button is shown again
                // instead of the downloaded one.
                Sticker exSticker = (Sticker) info.getDownloadObj();
                if (exSticker != null && exSticker.hasDownload) {
                    mBtnStickerDownload.setVisibility(View.GONE);
                    mBtnStickerDownloaded.setVisibility(View.VISIBLE);
                    mLayoutDownload.setVisibility(View.GONE);
                } else {
                    mBtnStickerDownload.setVisibility(View.VISIBLE);
                    mBtnStickerDownloaded.setVisibility(View.GONE);
                    mLayoutDownload.setVisibility(View.GONE);
                }
            }
        }
    }
}
