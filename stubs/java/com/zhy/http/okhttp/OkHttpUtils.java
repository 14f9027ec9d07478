/*
 * Stand-in for com.zhy:okhttputils (no registry serves it): the calls the app makes, sent for real
 * through okhttp3; the callback parses on the network thread and answers on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static Builder post() {
        return new Builder();
    }

    public static Builder get() {
        return new Builder();
    }

    public static Builder postString() {
        return new Builder();
    }

    /** One request: a form post with params, a post of content, or else a get. */
    public static class Builder {
        private String url;
        private Map<String, String> params;
        private String content;
        private MediaType mediaType;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder build() {
            return this;
        }

        public <T> void execute(final Callback<T> callback) {
            Request.Builder request = new Request.Builder().url(url);
            // Params always make a form POST here, even on a builder from get(), while
            // okhttputils' get builder puts them into the URL's query instead.
            if (params != null) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
                request.post(form.build());
            } else if (content != null) {
                // A null mediaType is passed to okhttp3 as it is in this stub, while okhttputils'
                // postString falls back to plain text in UTF-8.
                request.post(RequestBody.create(mediaType, content));
            }
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(request.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try (Response body = response) {
                        if (!body.isSuccessful()) {
                            throw new IOException("request failed, response code " + body.code());
                        }
                        final T result = callback.parseNetworkResponse(body, 0);
                        main.post(() -> callback.onResponse(result, 0));
                    } catch (final Exception e) {
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }
}
