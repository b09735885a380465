/*
 * Configures the crash-handler singleton when the activity is created, using a project name and
 * app key from string resources as default post parameters. It also registers a callback that, on
 * a crash, asks native code for extra file paths and attaches each existing file to the default
 * post entity. The other methods edit or read the default parameters, set the resource version,
 * send script errors or free-form messages as new entities built from the default one, and look up
 * device info.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.DeviceInfo;
import com.netease.androidcrashhandler.MyCrashCallBack;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;

import java.io.File;
import java.util.Map;

public class PluginCrashHunter implements IPlugin
{
	@Override
	public String getName() 
	{
		return "crashhunter";
	}

	@Override
	public void onCreate(Activity context, Bundle savedInstanceState) 
	{
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkutils = ach.getNetworkUtils();
        MyPostEntity post 			= networkutils.getDefaultPostEntity();
        
        // getIdentifier returns 0 when the resource is missing, which selects the fallback values.
        int 	id 			= context.getResources().getIdentifier("nxcrashhunter_project", "string", context.getPackageName());
        String 	project 	= (id == 0) ? "unknown" : context.getString(id);
        
        id 					= context.getResources().getIdentifier("nxcrashhunter_appkey", "string", context.getPackageName());
        String 	appkey 		= (id == 0) ? "invalid" : context.getString(id);
        
        post.setParam("project", 	project);
        post.setParam("appkey", 	appkey);
        
        Log.e("Start CrashHunter", "Game " + project);
        
		ach.setCallBack( new MyCrashCallBack() {
			@Override
			public void crashCallBack() {
                // A null or empty result attaches nothing. For identity "X" and file log.txt, the
                // attachment name is "X_log.txt.other"; paths with no file are skipped.
                String[] nativeFiles = NativeOnCrash();
                if ( nativeFiles != null &&  nativeFiles.length > 0 )
                {
                	String id			= AndroidCrashHandler.getInstance().getCrashIdentity();
                    MyPostEntity ent 	= AndroidCrashHandler.getInstance().getNetworkUtils().getDefaultPostEntity();
                    
                	for ( String s : nativeFiles )
                	{
                		File       f = new File(s);
                        if ( f.exists() )
                        {
                        	String        name = id + "_" + f.getName() + ".other";
                            ent.setFile(f, name, "text/plain");
                        }
                	}
                }
			} });
		// Started only after the parameters and callback are in place, so a crash report carries
		// them.
		ach.startCrashHandle(context);
	}

	@Override
	public void onPause(Activity context) 
	{
		
	}

	@Override
	public void onStop(Activity context) 
	{		
	}

	@Override
	public void onResume(Activity context)
	{
		
	}

	@Override
	public void onRestart(Activity context) 
	{		
	}

	@Override
	public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) 
	{
	}

	@Override
	public void onWindowFocusChanged(Activity context, boolean hasFocus) 
	{		
	}

	@Override
	public void onConfigurationChanged(Activity context, Configuration config) 
	{
		
	}

	@Override
	public void onNewIntent(Activity context, Intent intent)
	{
		
	}

	@Override
	public void onSaveInstanceState(Activity context, Bundle outState) 
	{
		
	}

	@Override
	public void onBackPressed(Activity context)
	{
		
	}
	
	public void setGameVersion(String ver)
	{
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        ach.setResVersion( ver );
	}
	
	/**
	 * Changes the default entity, so it affects every later post, including entities built from
	 * it.
	 */
	public void setParam(String key, String value) 
	{
        AndroidCrashHandler 	ach 		= AndroidCrashHandler.getInstance();
        MyNetworkUtils 			networkutils = ach.getNetworkUtils();
        MyPostEntity 			post 		= networkutils.getDefaultPostEntity();
        post.setParam(key, value);
    }

    public String getParam(String key)
    {
    	AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
    	MyNetworkUtils networkutils = ach.getNetworkUtils();
		MyPostEntity post = networkutils.getDefaultPostEntity();
		return (String) post.getParams().get(key);
    }
	
	public static native String[] NativeOnCrash();
	
	public void postScriptError(String caption, String content) 
	{
		AndroidCrashHandler 	ach 			= AndroidCrashHandler.getInstance();
        MyNetworkUtils 			networkutils 	= ach.getNetworkUtils();
        // Parameters and file are set on this new entity rather than on the default one.
        MyPostEntity 			post 			= new MyPostEntity( networkutils.getDefaultPostEntity() );
        
        post.setParam("identify", caption);
        // content is passed as the file body, named caption plus ".script".
        post.setFile( content, caption + ".script", "text/plain");
        
        networkutils.postScriptError(post);
	}
	
	public void postHunterMessage(String caption, String content)
	{
		AndroidCrashHandler 	ach 			= AndroidCrashHandler.getInstance();
        MyNetworkUtils 			networkutils 	= ach.getNetworkUtils();
        MyPostEntity 			post 			= new MyPostEntity( networkutils.getDefaultPostEntity() );
        
        post.setParam("identify", 	caption);
        // Unlike postScriptError, this tags the report as OTHER and sends it through post.
        post.setParam("error_type", "OTHER");
        
        post.setFile( content, caption + ".other", "text/plain");
        
        networkutils.post(post);
	}
	
	public String getDeviceInfo(String key)
	{
    	Map<String, String> map = DeviceInfo.getInstance().getDeviceInfo();
    	
		// Scans the keys with equals, so a null key matches nothing and returns null, as does a
		// missing key.
		for ( Object k : map.keySet() )
		{
		    if ( k.equals( key ) )
		    {
		    	return map.get(k);
		    }
		}
		return null;
	}
}
