// Stands in for the maker's separate toolkit class tv.renvalio.peterson.api.AbsApi (not in this
// repository, served by no registry): a small working replacement with the members the app calls.
package tv.renvalio.peterson.api;

import android.content.Context;

import java.io.Serializable;

/**
 * One call of the portal's API. {@link #call(Context)} runs it on the calling thread and returns
 * its response; {@code NetworkMgr.startSync} runs it on a worker thread instead.
 */
public abstract class AbsApi<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract ApiCallResponse<T> call(Context context);
}
