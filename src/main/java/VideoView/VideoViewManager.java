/*
 * Exposes an Android VideoView to React Native under the name RNVideoView, creating each view from
 * the themed context and loading whatever address the url prop supplies.
 */
package VideoView;

import android.net.Uri;
import android.widget.VideoView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class VideoViewManager extends SimpleViewManager<VideoView> {

    public static final String REACT_CLASS = "RNVideoView";


    @Override
    protected VideoView createViewInstance(ThemedReactContext reactContext) {
        return new VideoView(reactContext);
    }

    @ReactProp(name = "url")
    public void setVideoPath(VideoView videoView, String url) {
        // Playback is started right after the new source is set, so each change of the url prop
        // switches to the new video and begins playing it.
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
