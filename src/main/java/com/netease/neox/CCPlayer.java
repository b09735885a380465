/*
 * Wraps one IjkMediaPlayer for native code that is identified by a long handle. Native code drives
 * playback through the public methods, and the player's callbacks are forwarded to the static
 * native methods with that handle. The player is created lazily by initPlayer and released by
 * stop, destroy, onDestroy or a bitrate change in setVbr. Every check of m_handle before a native
 * call happens inside synchronized(this), so setting the handle to 0 reliably silences native
 * callbacks. Frame delivery is split: onRequestUpdateTexture raises a flag, and updateExternal
 * consumes it.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CCPlayer
	implements	IMediaPlayer.onGetVbrListListener,
				IMediaPlayer.OnErrorListener,
				IMediaPlayer.OnRequestUpdateTexture,
				IMediaPlayer.OnCompletionListener,
				IMediaPlayer.onReportStatics,
				IMediaPlayer.OnSeekCompleteListener{
	
	/**
	 * Used only to look up the telephony service when no device id was supplied.
	 */
	private Activity 	m_context 	= null;
	
	/**
	 * Null until initPlayer runs and again after any release, so every other method checks it
	 * before use.
	 */
	private IjkMediaPlayer 	m_player 		= null;
	/**
	 * Set by login and setUserInfo and read only by playLive; null or empty values are replaced by
	 * defaults at play time, not here.
	 */
	private String 			m_src 			= null;
	private String 			m_urs 			= null;
	private int				m_game_uid		= 0;
	private String			m_device_id		= null;
	/**
	 * Never null, because setExtraInfo maps null to "".
	 */
	private String			m_extra_info 	= "";
	
	/**
	 * Video size, refreshed on each onRequestUpdateTexture; it stays 0 until the first frame.
	 */
	private int				m_width			= 0;
	private int				m_height		= 0;
	
	/**
	 * Bitrate name passed to StartPlay. It is set by setVbr, or read back from the player in
	 * setVbrList; "" until either happens.
	 */
	private String			m_curVbr 		= "";
	/**
	 * Stays null until the player reports its list; while null, setVbr accepts any name unchecked.
	 */
	private List<String>	m_vbrList 		= null;
	/**
	 * Last URL given to either play method, so setVbr can restart live play after releasing the
	 * player.
	 */
	private String			m_url 			= null;
	
	/**
	 * Raised by onRequestUpdateTexture and cleared by updateExternal under the same lock, so each
	 * request yields at most one updateTextureContent.
	 */
	private boolean			m_update_texture	= false;
	
	/**
	 * A value of 0 means no native listener; native calls are skipped while it is 0.
	 */
	private long			m_handle			= 0;
	
	/**
	 * Never reset, so nativeOnVideoReady fires at most once per CCPlayer, even across a replay
	 * after setVbr.
	 */
	private	boolean			m_is_video_ready 	= false;
	
	public CCPlayer(Activity context) 
	{
		m_context 		= context;
	}
	
	/**
	 * Clearing the handle first keeps callbacks still arriving from the released player away from
	 * native code. Unlike stop, listeners are not detached and stop is not called.
	 */
	void destroy()
	{
		setHandle(0);
		if ( m_player != null )
		{
			m_player.release();
			m_player	= null;
		}
	}

	/**
	 * Returns 0 when no player exists.
	 */
	public int getTextureName() 
	{
		if ( m_player != null ) 
		{
			return m_player.getTextureName();
		}
		return 0;
	}
	
	private void initPlayer()
	{
		if ( m_player == null )
		{
			// Hardware decoding is enabled only when the library names a preferred H.264 decoder;
			// null or "" leaves software decoding.
			m_player 		= new IjkMediaPlayer();
			m_player.setDevMode(false);
			
			String hardware_decoder = IjkMediaPlayer.getPreferH264Decoder();
			
			m_player.setMediaCodecEnabled( (hardware_decoder != null && !hardware_decoder.isEmpty()) );
			
			m_player.setOnGetVbrListListener(this);
			m_player.setOnErrorListener(this);
			m_player.setOnReUpdateTextureListener(this);
			m_player.setOnCompletionListener(this);
			m_player.setOnReportStatics(this);
			m_player.setOnSeekCompleteListener(this);
		}
	}
	
	public void playLive(String url) 
	{
		m_url		= url;
		
		initPlayer();
			
		// If the player is already playing, only m_url changes and nothing restarts.
		if ( !m_player.isPlaying() )
		{
			// Defaults go into locals, so the stored fields stay empty and a later login still
			// takes effect on the next play.
			String src 		= m_src;
			String urs 		= m_urs;
			String device_id = m_device_id;
			
			if ( src == null || src.isEmpty() ) 
			{
				src = "xyq";
			}
			
			if ( urs == null || urs.isEmpty() ) 
			{
				urs = "viewer@mail.example";
			}

			// Falls back to the telephony device id, then to a fixed string if that is also null.
			if ( device_id == null || device_id.isEmpty() )
			{
				TelephonyManager tm 	= (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
				device_id	= tm.getDeviceId();
				if ( device_id == null )
				{
					device_id = "whatever";
				}
			}
			int ret = m_player.StartPlay(url, src, urs, m_game_uid, device_id, m_curVbr, m_extra_info);
			// A nonzero StartPlay result is reported as an error; the lock keeps setHandle from
			// changing the handle between the check and the call.
			if ( ret != 0 )
			{
				synchronized (this) 
				{
					if ( m_handle != 0 )
					{
						nativeOnError( m_handle );	
					}
				}
			}
		}
	}
	
	/**
	 * Same start logic as playLive, but without user, bitrate or extra info.
	 */
	public void playVOD(String url)
	{
		m_url		= url;
		
		initPlayer();
			
		if ( !m_player.isPlaying() )
		{
			int ret = m_player.StartPlay(url);
			if ( ret != 0 )
			{
				synchronized (this) 
				{
					if ( m_handle != 0 )
					{
						nativeOnError( m_handle );	
					}
				}
			}
		}
	}
	
	/**
	 * Only src and urs are kept, for the next playLive.
	 */
	public void login(String src, String urs, String password) 
	{
		m_src		= src;
		m_urs		= urs;
	}
	
	public void setUserInfo(int game_uid, String device_id)
	{
		m_game_uid		= game_uid;
		m_device_id		= device_id;
	}
	
	public void setExtraInfo(String extra_info)
	{
		if ( extra_info == null )
		{
			m_extra_info = "";
		}
		else
		{
			m_extra_info = extra_info;
		}
	}
	
	public void stop() 
	{
		if ( m_player != null ) 
		{
			// Listeners are detached before stop and release, so the shutting-down player cannot
			// call back into this object; the next play builds a fresh player.
			m_player.setOnGetVbrListListener(null);
			m_player.setOnErrorListener(null);
			m_player.setOnReUpdateTextureListener(null);
			m_player.setOnCompletionListener(null);
			m_player.setOnReportStatics(null);
			m_player.setOnSeekCompleteListener(null);
			
			m_player.stop();
			m_player.release();
			m_player	= null;
		}
	}

	public void setVolume(float volume)
	{
		if ( m_player != null )
		{
			m_player.setVolume(volume, volume);
		}	
	}
	
	public void setVbr(String vbr) 
	{
		// Trace: with list ["a","b"] and current "a", setVbr("b") releases the player and, if it
		// was playing, replays m_url with "b". setVbr("a") or setVbr("c") does nothing, and null
		// or "" returns at once.
		if ( vbr == null || vbr.isEmpty() )
		{
			return;
		}
		
		boolean replay	= false;
		boolean cleanp	= false;
		if ( m_vbrList == null )
		{
			m_curVbr	= vbr;
			cleanp		= true;
			// replay must be read before the release below, which nulls m_player.
			replay		= (m_player != null) && m_player.isPlaying();
		}
		else
		{
			if ( !m_curVbr.equals(vbr) )
			{
				if ( m_vbrList.contains(vbr) )
				{
					m_curVbr	= vbr;
					cleanp		= true;
					replay 		= (m_player != null) && m_player.isPlaying();
				}
			}
		}

		// Released even when not playing, so the next play method builds a player that uses the
		// new m_curVbr.
		if ( cleanp && m_player != null )
		{
			//release the player.
			m_player.release();
			m_player = null;
		}
		if ( replay )
		{
			// playLive creates a new player, because m_player is null at this point.
			playLive( m_url );
		}
	}
	
	public int getWidth()
	{
		return m_width;
	}
	
	public int getHeight()
	{
		return m_height;
	}
	
	/**
	 * Does nothing unless the player asked for an update since the last call.
	 */
	public void updateExternal()
	{
		synchronized (this) 
		{
			if ( m_update_texture && m_player != null )
			{
				m_update_texture	= false;
				m_player.updateTextureContent();
			}	
		}
	}
	
	/**
	 * A callback that checks the handle after this returns sees the new value, so after
	 * setHandle(0) no new native call starts.
	 */
	public void setHandle(long handle)
	{
		synchronized (this) 
		{
			m_handle = handle;
		}
	}
	
	/**
	 * Returns 0 when no player exists; the same holds for getCurrentPosition.
	 */
	public long getDuration()
	{
		if ( m_player != null )
		{
			return m_player.getDuration();
		}
		return 0;
	}
	
	public long getCurrentPosition()
	{
		if ( m_player != null )
		{
			return m_player.getCurrentPosition();
		}
		return 0;
	}
	
	public void pause()
	{
		if ( m_player != null )
		{
			// An IllegalStateException is printed and reported to native code as an error instead
			// of propagating; resume and seekTo do the same.
			try 
			{
				m_player.pause();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				synchronized (this) 
				{
					if ( m_handle != 0 )
					{
						nativeOnError( m_handle );	
					}
				}
			}
		}
	}
	
	public void resume()
	{
		if ( m_player != null )
		{
			try 
			{
				m_player.start();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				synchronized (this) 
				{
					if ( m_handle != 0 )
					{
						nativeOnError( m_handle );	
					}
				}
			}
		}
	}
	
	public void seekTo(long msec)
	{
		if ( m_player != null )
		{
			try 
			{
				m_player.seekTo(msec);
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				synchronized (this) 
				{
					if ( m_handle != 0 )
					{
						nativeOnError( m_handle );	
					}
				}
			}
		}
	}
	
	/**
	 * Only display and mute are toggled; playback itself keeps running. setMuted(0) unmutes and
	 * onPause passes 1 to mute.
	 */
	public void onResume() 
	{
		if ( m_player != null )
		{
			m_player.resumeVideoDisplay();
			m_player.setMuted(0);	
		}
	}

	public void onPause() 
	{
		if ( m_player != null )
		{
			m_player.pauseVideoDisplay();
			m_player.setMuted(1);
		}
	}

	/**
	 * Same steps as destroy.
	 */
	public void onDestroy() 
	{
		setHandle(0);
		if ( m_player != null )
		{
			m_player.release();
			m_player = null;
		}
	}

	@Override
	public void setVbrList(List<String> vbrList)
	{
		// The player's current bitrate replaces m_curVbr, so later setVbr comparisons use what is
		// actually playing. Native code gets it together with the list as an array.
		m_vbrList	= vbrList;
		if ( m_player != null )
		{
			m_curVbr = m_player.getCurrentPlayVbr();
		
			synchronized (this) 
			{
				if ( m_handle != 0 )
				{
					String[] msgs = new String[vbrList.size()];
					nativeOnGetVbrList( m_handle, m_curVbr, vbrList.toArray( msgs ));	
				}
			}
		}
	}

	@Override
	public boolean onError(IMediaPlayer mp, int framework_err, int impl_err)
	{
		Log.e("NeoXCCPlayer", "Error: " + framework_err + "," + impl_err);
		
		synchronized (this) 
		{
			if ( m_handle != 0 )
			{
				nativeOnError( m_handle );	
			}
		}
		return true;
	}
	
	/**
	 * The first frame seen while a handle is set fires nativeOnVideoReady; if the handle is 0
	 * then, a later frame fires it instead.
	 */
	@Override
	public void onRequestUpdateTexture()
	{
		synchronized (this) 
		{
			IjkMediaPlayer player = m_player;
			if ( player != null )
			{
				m_width 	= player.getVideoWidth();
				m_height 	= player.getVideoHeight();
			}
			m_update_texture = true;
			
			if ( !m_is_video_ready && m_player != null && m_handle != 0) 
			{
				m_is_video_ready = true;
				nativeOnVideoReady( m_handle );
			}
		}
	}
	
	/**
	 * Every call passes m_handle, so native code can route the event to its own object.
	 */
	static public native void nativeOnVideoReady( long handle );
	static public native void nativeOnVideoComplete( long handle );
	static public native void nativeOnError( long handle );
	static public native void nativeOnGetVbrList( long handle, String curVbr, String[] vbrs );
	static public native void nativeOnReportStat( long handle, String msg );
	static public native void nativeOnSeekComplete( long handle );
	
	
	/**
	 * Also sets m_is_video_ready, so a frame request after completion sends no late ready event.
	 */
	@Override
	public void onCompletion(IMediaPlayer imp) 
	{
		synchronized (this) 
		{
			if ( m_player != null && m_handle != 0 ) 
			{
				m_is_video_ready = true;
				nativeOnVideoComplete( m_handle );
			}
		}
	}

	/**
	 * Forwarded whenever a handle is set, whether or not a player still exists.
	 */
	@Override
	public void reportHttpStatics(String msg) 
	{
		synchronized (this) 
		{
			if (  m_handle != 0 ) 
			{	
				nativeOnReportStat( m_handle, msg );
			}	
		}
	}

	@Override
	public void onSeekComplete(IMediaPlayer mp) 
	{
		synchronized (this) 
		{
			if ( m_player != null && m_handle != 0 ) 
			{	
				nativeOnSeekComplete( m_handle );
			}
		}
	}
}
