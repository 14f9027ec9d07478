/* Stand-in for com.zhy:okhttputils' file download callback (see OkHttpUtils): saves the body to destDir/fileName. */
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<File> {
    private final String destDir;
    private final String fileName;

    public FileCallBack(String destDir, String fileName) {
        this.destDir = destDir;
        this.fileName = fileName;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        new File(destDir).mkdirs();
        File file = new File(destDir, fileName);
        final long total = response.body().contentLength();
        Handler main = new Handler(Looper.getMainLooper());
        byte[] buffer = new byte[2048];
        long sum = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                sum += n;
                // With no known length (contentLength -1), each chunk reports progress 1 here,
                // while okhttputils divides by the length whatever it is.
                final float progress = total > 0 ? sum * 1f / total : 1f;
                main.post(() -> inProgress(progress, total, id));
            }
        }
        return file;
    }
}
