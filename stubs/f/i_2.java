// Stand-in: OkHttp's Request under the shrunk name the app uses; hands on to okhttp3.
package f;

import okhttp3.Request;

public final class i_2 {
    public final Request request;

    public i_2(Request request) {
        this.request = request;
    }
}
