/*
 * Owns the CCPlayer objects created through createCCPlayer and forwards activity pause and resume
 * to each of them. It also passes message calls straight through to the CCMsgSdk singleton and
 * reports whether hardware H.264 decoding is available. Players stay registered until
 * destroyCCPlayer is called for them.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.CCMsgSdk.CCMsgSdk;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PluginCCLive implements IPlugin
{
	/**
	 * Set in onCreate; a player created before that gets null.
	 */
	private Activity	m_context		= null;
	
	/**
	 * Players never passed to destroyCCPlayer keep receiving lifecycle calls.
	 */
	private ArrayList<CCPlayer>	m_players	= new ArrayList<CCPlayer>();
	
	@Override
	public String getName() 
	{
		return "cclive";
	}

	@Override
	public void onCreate(Activity context, Bundle savedInstanceState) 
	{
		m_context		= context;
	}

	@Override
	public void onPause(Activity context)
	{
		for (CCPlayer player : m_players) 
		{
			player.onPause();
		}
	}

	@Override
	public void onStop(Activity context)
	{
	}

	@Override
	public void onResume(Activity context)
	{
		for (CCPlayer player : m_players) 
		{
			player.onResume();
		}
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
	
	public CCPlayer createCCPlayer()
	{
		CCPlayer player = new CCPlayer(m_context);
		m_players.add(player);
		
		return player;
	}
	
	/**
	 * Null is ignored. destroy clears the player's handle and releases it before the list drops
	 * it.
	 */
	public void destroyCCPlayer( CCPlayer player ) 
	{
		if ( player != null )
		{
			player.destroy();
			m_players.remove(player);
		}
	}
	
	/**
	 * Returns the SDK's result unchanged.
	 */
	public int controlMsg(String msg, int handle)
	{
		return CCMsgSdk.shareInstance().control(msg, handle);
	}
	
	/**
	 * Returns null, not an empty array, when the SDK yields null or no messages.
	 */
	public String[] fetchMsg()
	{
		List<String> msgs = CCMsgSdk.shareInstance().fetchMessage();
		String[] 	fetchMsg = null;
		if (msgs != null && !msgs.isEmpty())
		{
			fetchMsg = new String[ msgs.size() ];
			fetchMsg = msgs.toArray(fetchMsg);
		}
		return fetchMsg;
	}
	
	/**
	 * Uses the same test that initPlayer uses to enable hardware decoding.
	 */
	public boolean supportHardwareDecoder() 
	{
		String hardware_decoder = IjkMediaPlayer.getPreferH264Decoder();

		return (hardware_decoder != null && !hardware_decoder.isEmpty());
	}
}
