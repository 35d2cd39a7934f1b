// Stands in for the maker's separate toolkit class tv.renvalio.peterson.api.ApiCallResponse (not
// in this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.api;

import java.io.Serializable;

/**
 * The outcome of one {@link AbsApi} call: the api object itself (callers compare it by identity
 * with the one they started), whether it succeeded, and its data (null when it failed).
 */
public class ApiCallResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AbsApi<T> api;
    private final boolean succeeded;
    private final T data;

    public ApiCallResponse(AbsApi<T> api, boolean succeeded, T data) {
        this.api = api;
        this.succeeded = succeeded;
        this.data = data;
    }

    /** A failed call: no data. */
    public ApiCallResponse(AbsApi<T> api) {
        this(api, false, null);
    }

    public AbsApi<T> getApi() {
        return api;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public T getData() {
        return data;
    }
}
