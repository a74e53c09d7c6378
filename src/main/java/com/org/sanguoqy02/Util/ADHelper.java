/*
 * Holds an Android context and the picture and video position identifiers for ad calls; init
 * stores the context, then calls LoadAD and LoadVideoAD in that order.
 */
package com.org.sanguoqy02.Util;

import android.content.Context;

public class ADHelper {
	private static Context m_contxt;
	private static String Picture_POSITION_ID = "";
	private static String Video_POSITION_ID = "";

	public static void init(Context contxt){
		m_contxt = contxt;	    	
		LoadAD();			
		LoadVideoAD();
	}
	
	public static void LoadAD(){
	}
	
	public static void LoadVideoAD(){		
	}
		
	public static void CloseAD(){		
	}
	
	public  static void ShowVideoAD(){		
	}

	
	public static void ShowAD(){
	}

}
