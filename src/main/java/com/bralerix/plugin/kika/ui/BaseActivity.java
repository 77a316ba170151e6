/*
 * Remembers each Retrofit call passed to addRequest and cancels them all on destroy, so late
 * replies arrive as failures that RequestManager.Callback ignores.
 */
package com.bralerix.plugin.kika.ui;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class BaseActivity extends AppCompatActivity {

    private final List<Call<?>> mRequests = new ArrayList<>();

    protected void addRequest(Call<?> call) {
        mRequests.add(call);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Call<?> call : mRequests) {
            call.cancel();
        }
    }
}
