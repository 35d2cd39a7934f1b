/*
 * Resolves the play URL for one section of a video and reports start, finish and error through an
 * OnLoadListener. The URL comes either from a preset play list or from a cloned play-URL API
 * called on a background thread. loadSection records the requested section and fires the start
 * callback first. The worker thread retries the call and hands the final response to a shared
 * static handler, which checks it against the loader's current section before setting information
 * and sectionCount and firing finish. sectionCount stays 0 until a network load succeeds or
 * setSectionCount is called, so loadNextSection does nothing before then.
 */
package tv.renvalio.android.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import tv.renvalio.android.api.VideoParsePlayUrlApi;
import tv.renvalio.android.data.VideoPlayInformation;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.peterson.api.ApiCallResponse;

public class VideoLoader {

    private static final String BUNDLE_KEY_RESPONSE = "response";
    private static final int INVALID_SECTION = -1;
    private static final int MSG_VIDEO_URL_CALL_FINISHED = 0;
    private static final int MAX_CALL_COUNT = 3;

    public interface OnLoadListener {
        public void onFinishLoading(VideoLoader loader, int section,
                String videoUrl);

        public void onLoadingError(VideoLoader loader);

        public void onStartLoading(VideoLoader loader, int section);
    }

    public interface onUrlsCallBack {
        public void callBack(String[] urls, int sectionPage);

        public void callVarietyBack(String[] urls, String title);
    }

    /**
     * One handler is shared by all loaders, and each message carries its loader in obj so the
     * response is applied to the right instance. The listener callbacks therefore run on the
     * handler's thread rather than on the worker thread.
     */
    private static final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof VideoLoader) {
                VideoLoader loader = (VideoLoader) msg.obj;
                switch (msg.what) {
                case MSG_VIDEO_URL_CALL_FINISHED:
                    @SuppressWarnings("unchecked")
                    ApiCallResponse<VideoPlayInformation> response = (ApiCallResponse<VideoPlayInformation>) msg
                            .getData().getSerializable(BUNDLE_KEY_RESPONSE);
                    if (response.isSucceeded()) {
                        loader.information = response.getData();
                        VideoParsePlayUrlApi api = (VideoParsePlayUrlApi) response
                                .getApi();
                        // An error is reported only when the response has no URL list or the list
                        // is too short for the requested number. If the list is long enough but
                        // the number no longer matches the current section, for example after a
                        // newer loadSection call, the response is dropped without a callback.
                        if (loader.information != null
                                && loader.information.getPlayUrls() != null
                                && loader.information.getPlayUrls().size() > api
                                        .getNumber()) {
                            if (api.getNumber() == loader.section
                                    && loader.information.getPlayUrls().size() > loader.section
                                    && loader.information.getPlayUrls()
                                            .get(loader.section).getUrl() != null) {
                                // The section count is the size of the returned URL list, which is
                                // what lets loadNextSection move past section 0.
                                loader.sectionCount = loader.information
                                        .getPlayUrls().size();
                                loader.notifyOnFinishLoading(
                                        loader.section,
                                        loader.information.getPlayUrls()
                                                .get(loader.section).getUrl());
                                Log.i("VideoLoader", loader.information
                                        .getPlayUrls().get(loader.section)
                                        .getUrl());
                            }
                        } else {
                            loader.notifyOnLoadingError();
                        }
                    } else {
                        loader.notifyOnLoadingError();
                    }
                    break;
                }
            }
        }

    };

    private VideoPlayInformation information;

    /**
     * The listener notified of loading events.
     */
    private OnLoadListener onLoadListener;

    /**
     * The current section.
     */
    private int section;

    /**
     * The total section count of the video.
     */
    private int sectionCount;
    
    final Context context;

    final VideoParsePlayUrlApi listAPI;
    
    private int quality;
    
    private String title;

    public VideoLoader(Context context, VideoParsePlayUrlApi listAPI) {
        this.context = context.getApplicationContext();
        this.listAPI = listAPI;
        
        // Starts at -1 so that no section is current until loadSection runs; loadPreviousSection
        // does nothing in this state.
        section = INVALID_SECTION;
        sectionCount = 0;
        quality = listAPI.getQuality();
    }

    /**
     * @return the onLoadListener
     */
    public OnLoadListener getOnLoadListener() {
        return onLoadListener;
    }

    /**
     * Sums the durations of every URL whose section number is below the given one and converts
     * seconds to milliseconds, giving that section's start offset in the whole video. With three
     * 300-second sections, section 2 gives 600000. Returns 0 before any information has been
     * loaded.
     */
    public long getPreviousSectionVideoLength(int section) {
        if (information == null || information.getPlayUrls() == null) {
            return 0;
        }

        long ret = 0;
        for (VideoPlayUrl videoPlayUrl : information.getPlayUrls()) {
            if (videoPlayUrl.getSection() < section) {
                ret += videoPlayUrl.getSeconds() * 1000;
            }
        }

        return ret;
    }

    /**
     * Gets the current section.
     * 
     * @return the current section
     */
    public int getSection() {
        return section;
    }

    /**
     * @return the sectionCount
     */
    public int getSectionCount() {
        return sectionCount;
    }

    /**
     * Loads next section.
     */
    public void loadNextSection() {
        // With sectionCount 5 and section 4 this does nothing, so loading never goes past the last
        // section.
        if (section + 1 < sectionCount) {
            loadSection(section + 1);
        }
    }
    private String[] playList;
    /**
     * Loads previous section.
     */
    public void loadPreviousSection() {
        if (section > 0) {
            loadSection(section - 1);
        }
    }

    public void loadSection(final int section) {
        this.section = section;
        notifyOnStartLoading(section);

        // A preset play list skips the network. An index outside the list gives no finish
        // callback.
        if(playList!=null){
        	if(section<playList.length&&section>=0){
        		notifyOnFinishLoading(section, playList[section]);
        	}
        }else{
            // The section number and quality are set on a copy, so listAPI itself keeps its own
            // values.
            final VideoParsePlayUrlApi newApi = listAPI.clone();
            newApi.setNumber(section);
            newApi.setQuality(quality);
            
        	new Thread(new Runnable() {
				@Override
				public void run() {
					// Calls again every 3 seconds until a call succeeds, at most MAX_CALL_COUNT
					// times. The successful or the last failed response is posted to the handler.
					for (int calls = 1; ; calls++) {
						ApiCallResponse<VideoPlayInformation> response = newApi
								.call(context);
						if (response.isSucceeded() || calls == MAX_CALL_COUNT) {
							Message msg = handler.obtainMessage(
									MSG_VIDEO_URL_CALL_FINISHED, VideoLoader.this);
							Bundle bundle = new Bundle();
							bundle.putSerializable(BUNDLE_KEY_RESPONSE, response);
							msg.setData(bundle);
							handler.sendMessage(msg);
							return;
						}
						try {
							// Interruption is only logged, so the loop goes on to the next call.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
        	}).start();
        }
    }

    /**
     * Calls the loading finished listener if set.
     */
    public void notifyOnFinishLoading(int section, String videoUrl) {
        if (onLoadListener != null) {
            onLoadListener.onFinishLoading(this, section, videoUrl);
        }
    }

    /**
     * Calls the loading error listener.
     */
    private void notifyOnLoadingError() {
        if (onLoadListener != null) {
            onLoadListener.onLoadingError(this);
        }
    }

    /**
     * Calls the start loading listener if set.
     */
    private void notifyOnStartLoading(int section) {
        if (onLoadListener != null) {
            onLoadListener.onStartLoading(this, section);
        }
    }

    /**
     * 重新加载当前第1集
     */
    public void reloadSection(int quality) {
        // The new quality applies to every later network load, not only this one, and loading
        // restarts from section 0 whatever the current section is.
        this.quality = quality;
        loadSection(0);
    }

    /**
     * @param onLoadListener
     *            the onLoadListener to set
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }
    
    /**
     * A non-null list makes loadSection read URLs from it instead of the network. It does not
     * change sectionCount, so setSectionCount is needed for next-section navigation.
     */
    public void setPlayList(String[] playList){
    	this.playList = playList;
    }

    /**
     * @param section the section to set
     */
    public void setSection(int section) {
        // Unlike loadSection, this only changes the stored index and fires no callbacks.
        this.section = section;
    }

    /**
     * @param sectionCount
     *            the sectionCount to set
     */
    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
