// Stand-in for the video decoder's player interface: only the listener types that the engine's
// player (com.netease.neox.CCPlayer) implements. IjkMediaPlayer beside it calls them.
package tv.danmaku.ijk.media.player;

import java.util.List;

public interface IMediaPlayer {
    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface onReportStatics {
        void reportHttpStatics(String msg);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }
}
