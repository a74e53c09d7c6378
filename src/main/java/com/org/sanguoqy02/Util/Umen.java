/*
 * Wraps UMGameAgent analytics calls in static methods that share one stored context, so init must
 * run before event, eventBegin, eventEnd, error, pause or resume, since they all pass that
 * context.
 */
package com.org.sanguoqy02.Util;

import android.content.Context;

import com.umeng.analytics.game.UMGameAgent;

public class Umen {
	private static Context m_contxt;
	public static void init(Context contxt) {
		m_contxt = contxt;
		UMGameAgent.setDebugMode(false);
		UMGameAgent.init(m_contxt);
	}

	public static void SignIn(String userId, String ChannelId) {
		UMGameAgent.onProfileSignIn(ChannelId, userId);
	}

	public static void SignOff() {
		UMGameAgent.onProfileSignOff();
	}

	public static void event(String id) {
		UMGameAgent.onEvent(m_contxt, id);
	}

	public static void eventBegin(String id) {		
		UMGameAgent.onEvent(m_contxt, id);
	}

	public static void eventEnd(String id) {
		UMGameAgent.onEvent(m_contxt, id);
	}

	public static void error(String error) {
		UMGameAgent.reportError(m_contxt, error);
	}

	/**
	 * The price is passed to UMGameAgent.pay in two argument positions, with the label between
	 * them.
	 */
	public static void Pay(String label, int price) {
		UMGameAgent.pay(price, label, 1, price, 2);
	}

	public static void pause() {
		UMGameAgent.onPause(m_contxt);
	}

	public static void resume() {
		UMGameAgent.onResume(m_contxt);
	}
}
