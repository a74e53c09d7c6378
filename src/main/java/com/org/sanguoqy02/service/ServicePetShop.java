/*
 * Counts down tip messages stored in shared preferences as count#info entries joined by '|'.
 * onStartCommand saves the incoming tipInfo extra and schedules mTasks on objHandler after 10
 * seconds. Each run lowers every count by 10, saves the entries that remain and reschedules itself
 * while any are left. When a count runs out, its text becomes tipStr and appears in a system alert
 * dialog whose OK button broadcasts the bring-to-front action.
 */
package com.org.sanguoqy02.service;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

public class ServicePetShop extends Service 
{
	private String TAG = "sanguoqy02";
	private NotificationManager notificationManager;  
	private Handler objHandler = new Handler();
	private String tipStr; // count#info|count#info|...
	private String tipTitle; 
	
	private void showNotification()
	{    
	}
	
	@Override  
    public IBinder onBind(Intent intent)
	{  
        return null;  
    }  
    
    @Override  
    public void onCreate()
    {   
    	// Reads the app_name resource through the service itself, so a sticky restart without
    	// any activity finds it too.
    	tipTitle = this.getString(getResources().getIdentifier(
		        "app_name", "string", getPackageName())); 
    	
    	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
        super.onCreate();  
    }  
  
    @Override  
    public void onDestroy() 
    {  
    	// Removes the pending mTasks run so the countdown does not fire after the service is
    	// destroyed.
    	objHandler.removeCallbacks(mTasks);
        super.onDestroy();  
    }  
    
    @Override   
    public void onStart(Intent intent, int startId) 
    {   
        super.onStart(intent, startId);   
    }  
    
    /********* 后台Task **********/   
    private Runnable mTasks = new Runnable() 
    {   
        @Override   
        public void run() 
        {   
        	SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            String newTipStr = prefs.getString("tipInfo", "");
            // An empty or missing list ends the cycle without rescheduling.
            if (newTipStr == null || newTipStr.length() < 1)
			{
				return;
			} 
            try
            {
            	String info[] = newTipStr.split("\\|");
    			if (info.length > 0)
    			{
    				boolean attached = false;
    				String uninfo = null;
    				for (int i = 0; i < info.length; i++)
    				{
    					// After the first expired entry, the remaining entries are copied
    					// unchanged, so each run shows at most one tip.
    					if (attached)
    					{
    						// 挂接到后面
    						if (uninfo == null)
    						{
    							uninfo = info[i];
    						} else
    						{
    							uninfo += "|" + info[i];
    						}
    						continue;
    					}
    					
    					String cur[] = info[i].split("#");
    					// Entries without a '#' are dropped from the saved list. A non-numeric
    					// count throws an exception that the outer catch swallows, so preferences
    					// stay unchanged and no further run is scheduled.
    					if (cur.length > 1)
    					{
    						// 提示信息数目-10
    						int cnt = Integer.parseInt(cur[0]) - 10;
    						// 计数器保留大于0
    						if (cnt > 0)
    						{
    							if (uninfo == null)
        						{
        							uninfo = cnt + "#" + cur[1] ;
        						} else
        						{
        							uninfo += "|" + cnt + "#" + cur[1];
        						}
    						} else
    						{
    							// Example: '25#A|5#B|30#C' keeps '15#A', shows B, then appends
    							// '30#C' unchanged, saving '15#A|30#C'.
    							attached = true;
    							// 弹出提示框,显示剩余信息内容
    							tipStr = cur[1];
    							showNotification();
    							showTipDialog();
    						}
    					}
    				}
    				// 存储保留信息
    				Editor editor = prefs.edit();
    	            // When every entry has expired, uninfo is null, which removes the key, so the
    	            // next run reads the empty default and stops.
    	            editor.putString("tipInfo", uninfo);
    	            editor.commit();
    	            
    				if (uninfo != null)
    				{
    					// 设定下次执行时间间隔
    					objHandler.postDelayed(mTasks,10000);
    				}
    			}
            }catch(Exception e){e.printStackTrace();}
        }   
    };   
    
    // startService时触发
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		System.out.println("---> Service onStartCommand()");
    	if (intent != null)
		{
        	// Here tipStr holds the whole raw list; the task later overwrites it with a single
        	// entry's text before showing it.
        	tipStr = intent.getStringExtra("tipInfo");			        
	        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
	        Editor editor = prefs.edit();
	        editor.putString("tipInfo", tipStr);
	        editor.commit();
		}else
		{
			System.out.println("---> Service onStartCommand() intent = null");
		}    	
        // 设定后台Runnable在n毫秒后执行
    	objHandler.removeCallbacks(mTasks);
    	objHandler.postDelayed(mTasks,10000); 
        return super.onStartCommand(intent, flags = Service.START_STICKY, startId);
    }
    
	public void showTipDialog() 
	{
		// The builder uses the application context, so the window type is set to system alert
		// below to let a service show the dialog outside any activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
		builder.setIcon(getResources().getIdentifier("app_icon", "drawable", 
				getPackageName()));
		
		builder.setTitle(tipTitle);
		builder.setMessage(tipStr);
		
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									// 恢复活跃
		    				        Intent startReceiver = new Intent(BringToFrontReceiver.ACTION_BRING_TO_FRONT);
		    				        sendBroadcast(startReceiver);							
								}});							
		
		
		// Cancel has no listener and only dismisses the dialog.
		builder.setNegativeButton("Cancel",
				null);
		final AlertDialog tipInfoDlg = builder.create();
		Window window = tipInfoDlg.getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		tipInfoDlg.show();
	}
}
