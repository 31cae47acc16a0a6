/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.oknet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrovan.sdk.common.IResponse;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.exception.ValroVanFusionException;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a request's fields as a form to the fusion server, off the UI thread, and answers on the UI
 * thread: onComplete with the parsed response, or onError on a network error, a non-200 status or
 * a non-zero "code" in the body. The server's base address is the system property
 * "valrovan.fusion.server" (default http://localhost:8080).
 */
public class OkHttpAsyncTask<T> {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    private final IResponse<T> response;
    private final Class<T> responseClass;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OkHttpAsyncTask(IResponse<T> response, Class<T> responseClass, Context context) {
        this.response = response;
        this.responseClass = responseClass;
    }

    /** The real task shows a progress dialog that this flag makes cancelable; this one shows none. */
    public void setCancelAble(boolean cancelAble) {
    }

    public void execute(BaseRequest request) {
        response.onStart();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, JsonElement> field : gson.toJsonTree(request).getAsJsonObject().entrySet()) {
            form.add(field.getKey(), field.getValue().getAsString());
        }
        String baseUrl = System.getProperty("valrovan.fusion.server", "http://localhost:8080");
        final Request httpRequest = new Request.Builder().url(baseUrl + request.getApiUrl()).post(form.build()).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response httpResponse = client.newCall(httpRequest).execute()) {
                    if (httpResponse.code() != 200) {
                        answer(null, new ValroVanFusionException(httpResponse.code(), "http " + httpResponse.code()));
                        return;
                    }
                    String body = httpResponse.body().string();
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    int code = json.has("code") ? json.get("code").getAsInt() : -1;
                    if (code != 0) {
                        answer(null, new ValroVanFusionException(code, json.has("msg") ? json.get("msg").getAsString() : body));
                    } else {
                        answer(gson.fromJson(json, responseClass), null);
                    }
                } catch (IOException | RuntimeException e) {
                    answer(null, new ValroVanFusionException(-1, String.valueOf(e.getMessage())));
                }
            }
        }).start();
    }

    private void answer(final T result, final ValroVanFusionException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    response.onError(error);
                } else {
                    response.onComplete(result);
                }
            }
        });
    }
}
