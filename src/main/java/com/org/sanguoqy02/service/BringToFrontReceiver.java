/*
 * Brings the app back to the foreground when its broadcast arrives: it reopens the activity at the
 * top of this package's running task, or launches MainActivity when no such task is found.
 */
package com.org.sanguoqy02.service;

import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.org.sanguoqy02.MainActivity;

public class BringToFrontReceiver extends BroadcastReceiver
{
	public static final String ACTION_BRING_TO_FRONT = "com.org.sanguoqy02.BringToFront";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks at most 100 running tasks; the first one whose top activity belongs to this
		// package ends the search, and the method returns even if that class cannot be loaded.
		List<RunningTaskInfo> tasks = am.getRunningTasks(100);
		for (RunningTaskInfo task : tasks)
		{
			if (task.topActivity.getPackageName().equals(context.getPackageName()))
			{
				try
				{
					Intent tint = new Intent(context, Class.forName(task.topActivity.getClassName()));
					// NEW_TASK is required because a receiver context is not an activity;
					// SINGLE_TOP reuses the instance already on top.
					tint.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(tint);
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				return;
			}
		}

		// 未启动则直接拉起activity
		Intent startIntent = new Intent(context, MainActivity.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startIntent);
	}
}
