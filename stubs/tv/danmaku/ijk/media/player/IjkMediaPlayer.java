// Stand-in for the video decoder's player, which decodes into a GL texture in native code. It
// decodes nothing: a stream is described by its URL's query, "size=WIDTHxHEIGHT" (no valid size:
// the stream cannot be decoded and ends in an error), "vbrs=a,b" (its bit rates) and
// "duration=MS" (a VOD's length; none for live). Once started it plays on the main looper as a
// stream would: its bit-rate list, a texture update request every frame (40 ms) while the display
// runs, statistics every second, completion at the end of a VOD, seek completion after a seek.
// getPreferH264Decoder reads the device's decoder name from the system property
// "ijkplayer.h264_decoder" (none by default).
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int FRAME_MS = 40;
    private static final int STAT_FRAMES = 1000 / FRAME_MS;
    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2, COMPLETED = 3;
    private static int sTextures = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private onGetVbrListListener mOnVbrList;
    private OnErrorListener mOnError;
    private OnRequestUpdateTexture mOnUpdateTexture;
    private OnCompletionListener mOnCompletion;
    private onReportStatics mOnStatics;
    private OnSeekCompleteListener mOnSeekComplete;

    private boolean mMediaCodec;
    private int mState = IDLE;
    private Uri mUri;
    private JSONObject mViewer = new JSONObject();
    private List<String> mVbrs = new ArrayList<String>();
    private String mVbr = "";
    private long mDuration, mPosition;
    private int mTicks, mTexture, mWidth, mHeight, mFrames, mMuted;
    private float mVolume = 1f;
    private boolean mDisplay = true;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mTicks == 0 && !open()) {
                return;
            }
            if (mTicks++ % STAT_FRAMES == 0 && mOnStatics != null) {
                mOnStatics.reportHttpStatics(statistics());
            }
            if (mDuration > 0 && mPosition >= mDuration) {
                mState = COMPLETED;
                if (mOnCompletion != null) {
                    mOnCompletion.onCompletion(IjkMediaPlayer.this);
                }
                return;
            }
            if (mDisplay) {
                if (mTexture == 0) {
                    mTexture = ++sTextures;
                }
                if (mOnUpdateTexture != null) {
                    mOnUpdateTexture.onRequestUpdateTexture();
                }
            }
            mPosition += FRAME_MS;
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public static String getPreferH264Decoder() {
        return System.getProperty("ijkplayer.h264_decoder");
    }

    public void setDevMode(boolean devMode) {
        // no debug output in this stand-in
    }

    public void setMediaCodecEnabled(boolean enabled) {
        mMediaCodec = enabled;
    }

    public void setOnGetVbrListListener(onGetVbrListListener l) { mOnVbrList = l; }

    public void setOnErrorListener(OnErrorListener l) { mOnError = l; }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture l) { mOnUpdateTexture = l; }

    public void setOnCompletionListener(OnCompletionListener l) { mOnCompletion = l; }

    public void setOnReportStatics(onReportStatics l) { mOnStatics = l; }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { mOnSeekComplete = l; }

    /** Plays a VOD stream; 0 when it starts, -1 when the URL cannot be played. */
    public int StartPlay(String url) {
        return StartPlay(url, null, null, 0, null, "", null);
    }

    /** Plays a live stream for the viewer, at vbr when the stream has it. */
    public int StartPlay(String url, String src, String urs, int gameUid, String deviceId, String vbr,
            String extraInfo) {
        stop();
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || uri.getHost() == null || uri.getHost().isEmpty()
                || !Arrays.asList("http", "https", "rtmp", "rtsp").contains(uri.getScheme())) {
            return -1;
        }
        mUri = uri;
        mViewer = new JSONObject();
        try {
            mViewer.put("src", src).put("urs", urs).put("uid", gameUid).put("device", deviceId)
                    .put("extra", extraInfo);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String vbrs = uri.getQueryParameter("vbrs");
        mVbrs = vbrs == null || vbrs.isEmpty() ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(vbrs.split(",")));
        mVbr = mVbrs.contains(vbr) ? vbr : mVbrs.isEmpty() ? "" : mVbrs.get(0);
        String duration = uri.getQueryParameter("duration");
        try {
            mDuration = duration == null ? 0 : Long.parseLong(duration);
        } catch (NumberFormatException e) {
            return -1;
        }
        mPosition = mTicks = 0;
        mState = PLAYING;
        mHandler.post(mTick);
        return 0;
    }

    /** The stream's first step: its bit rates, then its video size, or an error without one. */
    private boolean open() {
        if (!mVbrs.isEmpty() && mOnVbrList != null) {
            mOnVbrList.setVbrList(new ArrayList<String>(mVbrs));
        }
        String[] size = String.valueOf(mUri.getQueryParameter("size")).split("x");
        try {
            mWidth = Integer.parseInt(size[0]);
            mHeight = Integer.parseInt(size[1]);
            return true;
        } catch (RuntimeException e) {
            stop();
            if (mOnError != null) {
                mOnError.onError(this, 1, -1010);
            }
            return false;
        }
    }

    private String statistics() {
        try {
            return new JSONObject(mViewer.toString()).put("vbr", mVbr).put("pos", mPosition)
                    .put("frames", mFrames).put("muted", mMuted).put("volume", (double) mVolume)
                    .put("mediacodec", mMediaCodec).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public String getCurrentPlayVbr() {
        return mVbr;
    }

    public void pause() {
        checkStream();
        if (mState == PLAYING) {
            mState = PAUSED;
            mHandler.removeCallbacks(mTick);
        }
    }

    public void start() {
        checkStream();
        if (mState != PLAYING) {
            if (mState == COMPLETED) {
                mPosition = 0;
            }
            mState = PLAYING;
            mHandler.post(mTick);
        }
    }

    public void seekTo(long msec) {
        checkStream();
        mPosition = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekComplete != null) {
                    mOnSeekComplete.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void checkStream() {
        if (mState == IDLE) {
            throw new IllegalStateException("no stream is playing");
        }
    }

    public void stop() {
        mState = IDLE;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        mTexture = mWidth = mHeight = 0;
        mOnVbrList = null;
        mOnError = null;
        mOnUpdateTexture = null;
        mOnCompletion = null;
        mOnStatics = null;
        mOnSeekComplete = null;
    }

    public void setVolume(float left, float right) {
        mVolume = (left + right) / 2;
    }

    public void setMuted(int muted) {
        mMuted = muted;
    }

    public void pauseVideoDisplay() {
        mDisplay = false;
    }

    public void resumeVideoDisplay() {
        mDisplay = true;
    }

    /** Copies the latest decoded frame into the texture; counted in the statistics as "frames". */
    public void updateTextureContent() {
        if (mTexture != 0) {
            mFrames++;
        }
    }

    public int getTextureName() {
        return mTexture;
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        return mPosition;
    }
}
