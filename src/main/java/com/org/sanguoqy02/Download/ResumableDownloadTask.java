/*
 * Downloads one URL over HTTP into the file that ResumableDownloadManager names for it, starting
 * from the length already on disk: with bytes there it asks for the rest with a Range header and
 * appends on 206, while a 200 rewrites the file from the start. The listener hears onStart, then
 * progress in percent, then one of onFinish, onPause (after stop) or onError (the refused HTTP
 * status, or -1 when the connection or the stream fails).
 */
package com.org.sanguoqy02.Download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResumableDownloadTask extends AsyncTask<Object, Integer, Integer> {
    private String mUrl;
    private ResumableDownloadManager.DownloadEventListener mListener;
    private String mFilePath;
    private volatile boolean mStopped = false;

    public void stop() {
        mStopped = true;
    }

    /**
     * Takes the URL and the listener from execute. The result is DOWNLOAD_STATUS_FINISHED,
     * DOWNLOAD_STATUS_PAUSED or an error code.
     */
    @Override
    protected Integer doInBackground(Object... params) {
        mUrl = (String) params[0];
        mListener = (ResumableDownloadManager.DownloadEventListener) params[1];
        // No values: the main thread reports the start.
        publishProgress();
        ResumableDownloadManager manager = ResumableDownloadManager.getInstance();
        File file = new File(manager.getDownloadDir(), manager.getFileNameFromUrl(mUrl));
        mFilePath = file.getPath();
        long done = manager.queryDownloadedLength(mUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return code;
            }
            long total = done + connection.getContentLengthLong();
            manager.onFileSize(mUrl, total);
            if (mStopped) {
                return ResumableDownloadManager.DOWNLOAD_STATUS_PAUSED;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, done > 0);
            try {
                byte[] buffer = new byte[8192];
                int percent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mStopped) {
                        return ResumableDownloadManager.DOWNLOAD_STATUS_PAUSED;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        publishProgress(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return ResumableDownloadManager.DOWNLOAD_STATUS_FINISHED;
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length == 0) {
            mListener.onStart(mUrl);
        } else {
            mListener.onProgressUpdate(mUrl, values[0]);
        }
    }

    /**
     * After stop the manager has dropped this task already, and a resumed one may stand under the
     * URL, so only a finish or an error frees the URL.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == ResumableDownloadManager.DOWNLOAD_STATUS_PAUSED) {
            mListener.onPause(mUrl);
            return;
        }
        if (result == ResumableDownloadManager.DOWNLOAD_STATUS_FINISHED) {
            mListener.onFinish(mUrl, mFilePath);
        } else {
            mListener.onError(mUrl, result);
        }
        if (!mStopped) {
            ResumableDownloadManager.getInstance().onDownloadTaskFinish(mUrl);
        }
    }
}
