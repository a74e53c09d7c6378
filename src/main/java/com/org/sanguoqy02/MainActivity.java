/*
 * The launcher activity: keeps itself in mActivity for the static helpers that the game calls
 * through Unity, starts analytics and ads, and reports resume and pause to analytics.
 */
package com.org.sanguoqy02;

import android.content.Intent;
import android.os.Bundle;

import com.org.sanguoqy02.Util.ADHelper;
import com.org.sanguoqy02.Util.Umen;
import com.org.sanguoqy02.service.ServicePetShop;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	public static MainActivity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		Umen.init(this);
		ADHelper.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Umen.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Umen.pause();
	}

	/**
	 * Starts the tip countdown with the game's list of count#info entries joined by '|'.
	 */
	public static void startPetShopService(String tipInfo) {
		Intent intent = new Intent(mActivity, ServicePetShop.class);
		intent.putExtra("tipInfo", tipInfo);
		mActivity.startService(intent);
	}
}
