/*
 * Keeps at most one running ResumableDownloadTask per URL in a process-wide singleton and maps
 * each URL to a file in a fixed external-storage folder. Launching records the task in
 * mAliveTaskMap. Pausing stops the task and drops its entry, so resuming simply launches again for
 * the same URL. Finishing or deleting also drops the entry, and the length of the file on disk
 * reports how much has been fetched.
 */
package com.org.sanguoqy02.Download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.org.sanguoqy02.MainActivity;

import java.io.File;
import java.util.HashMap;

public class ResumableDownloadManager {
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATUS_FINISHED = 3;
    public static final int DOWNLOAD_STATUS_NOT_STARTED = 0;
    public static final int DOWNLOAD_STATUS_PAUSED = 2;

    public static final String TAG = ResumableDownloadManager.class.getSimpleName();
    private static final String SHARED_PREFERENCE_NAME = ResumableDownloadManager.class.getSimpleName();
    private static ResumableDownloadManager sInstance;

    /**
     * Keys are download URLs. While an entry exists, a second launch for the same URL does
     * nothing.
     */
    private HashMap<String, ResumableDownloadTask> mAliveTaskMap;
    private Context mContext;

    private ResumableDownloadManager(Context context) {
        this.mAliveTaskMap = new HashMap<String, ResumableDownloadTask>();
        this.mContext = context;
    }

    String getFileNameFromUrl(String url) {
        String[] urlDivider = url.split("/");
        return urlDivider[urlDivider.length - 1];
    }

    /**
     * Created on first call with MainActivity.mActivity as its context, which is kept from then
     * on.
     */
    public static ResumableDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResumableDownloadManager(MainActivity.mActivity);
        }
        return sInstance;
    }

    /**
     * Deletes only plain files directly inside the download folder and leaves subfolders alone.
     */
    public void DeleteExistApk()
    {
        File file = new File(getDownloadDir());
        if (file.exists() && file.isDirectory())
        {
            File[] fs = file.listFiles();
            for (int i = 0;i < fs.length;i ++) {

                if(fs[i].isFile()) {
                    fs[i].delete();
                }
            }
        }

    }
    /**
     * Stops the task and drops its map entry, then deletes the file named after the URL. It
     * always returns true.
     */
    public boolean deleteDownloadTask(String url) {
        if (mAliveTaskMap.containsKey(url)) {
            mAliveTaskMap.remove(url).stop();
        }
        File file = new File(getDownloadDir() + "/" + getFileNameFromUrl(url));
        if (file.exists()) {
            file.delete();
        }
        return true;
    }

    public void finishDownloadTask(String url) {
        mAliveTaskMap.remove(url);
    }

    /**
     * Returns null when getExternalFilesDir gives null. Otherwise it returns the fixed folder
     * under the external storage root, creating it if absent.
     */
    public String getDownloadDir() {
        String downloadTargetDir = null;
        if (mContext.getExternalFilesDir(null) != null) {
            downloadTargetDir = Environment.getExternalStorageDirectory() + "/Sanguoqy02/Download/";
            File path = new File(downloadTargetDir);
            if (!path.exists()) {
                path.mkdirs();
            }
        }
        return downloadTargetDir;
    }

    public boolean launchNewDownloadTask(String url, DownloadEventListener listener) {
        boolean result = false;
        if (this.mAliveTaskMap.get(url) != null) {
            Log.d(TAG, "a task instance is already running. so do nothing and return");
        } else {
            ResumableDownloadTask task = new ResumableDownloadTask();
            // The URL and listener reach the task as its execute arguments.
            task.execute(url, listener);
            this.mAliveTaskMap.put(url, task);
            result = true;
        }
        return result;
    }

    protected void onDownloadTaskFinish(String url) {
        this.mAliveTaskMap.remove(url);
    }

    protected void onFileSize(String url, long fileSize) {
    }

    /**
     * Returns false when no task is live for the URL.
     */
    public boolean pauseDownloadTask(String url) {
        boolean result = false;
        ResumableDownloadTask task = this.mAliveTaskMap.get(url);
        if (task != null) {
            task.stop();
            this.mAliveTaskMap.remove(url);
            result = true;
        }
        return result;
    }

    /**
     * Returns 0 when no file exists. For example, a partial file of 1048576 bytes reports 1048576.
     */
    protected long queryDownloadedLength(String url) {
        long result = 0;
        File file = new File(getDownloadDir() + "/" + getFileNameFromUrl(url));
        if (file.exists()) {
            result = file.length();
        }
        return result;
    }

    /**
     * Same as a fresh launch, and refused while a task for the URL is still live.
     */
    public boolean resumeDownloadTask(String url, DownloadEventListener listener) {
        return launchNewDownloadTask(url, listener);
    }


    public static abstract class DownloadEventListener {
        public abstract void onError(String url, int errorCode);

        public abstract void onFinish(String url, String filePath);

        public abstract void onPause(String url);

        public abstract void onProgressUpdate(String url, int progress);

        public abstract void onStart(String url);
    }
}
