/* Stand-in for com.zhy:okhttputils' callback (see OkHttpUtils). */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    /** On the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** On the main thread. */
    public abstract void onError(Call call, Exception e, int id);

    /** On the main thread. */
    public abstract void onResponse(T response, int id);

    /** On the main thread, while a body is being saved. */
    public void inProgress(float progress, long total, int id) {
    }
}
