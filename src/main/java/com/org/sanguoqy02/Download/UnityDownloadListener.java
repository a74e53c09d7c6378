/*
 * Hands the download events to the game object named at creation through UnitySendMessage, with
 * the callback's name as the method and the url, or url|value, as the message.
 */
package com.org.sanguoqy02.Download;

import com.unity3d.player.UnityPlayer;

public class UnityDownloadListener extends ResumableDownloadManager.DownloadEventListener {
    private String mGameObject;

    public UnityDownloadListener(String gameObject) {
        this.mGameObject = gameObject;
    }

    @Override
    public void onError(String url, int errorCode) {
        UnityPlayer.UnitySendMessage(mGameObject, "onError", url + "|" + errorCode);
    }

    @Override
    public void onFinish(String url, String filePath) {
        UnityPlayer.UnitySendMessage(mGameObject, "onFinish", url + "|" + filePath);
    }

    @Override
    public void onPause(String url) {
        UnityPlayer.UnitySendMessage(mGameObject, "onPause", url);
    }

    @Override
    public void onProgressUpdate(String url, int progress) {
        UnityPlayer.UnitySendMessage(mGameObject, "onProgressUpdate", url + "|" + progress);
    }

    @Override
    public void onStart(String url) {
        UnityPlayer.UnitySendMessage(mGameObject, "onStart", url);
    }
}
