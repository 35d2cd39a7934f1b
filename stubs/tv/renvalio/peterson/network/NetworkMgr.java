// Stands in for the maker's separate toolkit class tv.renvalio.peterson.network.NetworkMgr (not in
// this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;

/**
 * Runs API calls off the main thread and hands each response, on the main thread, to every
 * listener registered at that moment. Listeners compare {@link ApiCallResponse#getApi()} with the
 * calls they started.
 */
public class NetworkMgr {

    private static final String TAG = NetworkMgr.class.getName();

    private static NetworkMgr instance;

    public interface OnApiCallFinishedListener {
        void onApiCallFinished(ApiCallResponse<?> response);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor;
    private final List<OnApiCallFinishedListener> listeners =
            new ArrayList<OnApiCallFinishedListener>();

    private NetworkMgr(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "NetworkMgr-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Sets up the manager once per process; later calls keep the first one. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new NetworkMgr(context);
        }
    }

    public static synchronized NetworkMgr getInstance() {
        if (instance == null) {
            throw new IllegalStateException("NetworkMgr.init(Context) has not been called");
        }
        return instance;
    }

    /**
     * Starts the call and returns at once. The call runs on a worker thread; its response (a
     * failed one when the call returns null or throws) reaches the listeners on the main thread.
     */
    public <T> void startSync(final AbsApi<T> api) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ApiCallResponse<T> response;
                try {
                    response = api.call(context);
                } catch (RuntimeException e) {
                    Log.w(TAG, "API call failed: " + api.getClass().getName(), e);
                    response = null;
                }
                if (response == null) {
                    response = new ApiCallResponse<T>(api);
                }
                final ApiCallResponse<T> result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(result);
                    }
                });
            }
        });
    }

    private void dispatch(ApiCallResponse<?> response) {
        List<OnApiCallFinishedListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<OnApiCallFinishedListener>(listeners);
        }
        for (OnApiCallFinishedListener listener : copy) {
            // One removed by an earlier listener during this dispatch hears nothing more.
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    continue;
                }
            }
            listener.onApiCallFinished(response);
        }
    }

    public void addOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
