/*
 * Builds a single Retrofit client when the class loads, with Gson turning replies into
 * ResultData<StickerList>, and hands out its Api. The property is read only then, so it must be
 * set before the class is first used and end in a slash as Retrofit demands; the tests set it when
 * starting their server.
 */
package com.bralerix.plugin.kika.request;

import com.bralerix.plugin.kika.model.app.ResultData;
import com.bralerix.plugin.kika.model.app.StickerList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The sticker API; its base URL is the system property sticker.api.url. */
public class RequestManager {

    public interface Api {
        @GET("sticker/detail")
        Call<ResultData<StickerList>> fetchStickerDetail(@Query("key") String key);
    }

    private static final RequestManager INSTANCE = new RequestManager();
    private final Api mApi;

    private RequestManager() {
        mApi = new Retrofit.Builder()
                .baseUrl(System.getProperty("sticker.api.url"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public Api api() {
        return mApi;
    }

    /** Failures and cancels are dropped. */
    public abstract static class Callback<T> implements retrofit2.Callback<T> {
        public abstract void success(Response<T> response, T data);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Only 2xx replies reach success, with the parsed body, which may be null; other
            // statuses vanish like failures.
            if (response.isSuccessful()) {
                success(response, response.body());
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
        }
    }
}
