// Stand-in: OkHttp's media type and header checks under the shrunk name the app uses; hands on to okhttp3.
package D0;

import okhttp3.Headers;
import okhttp3.MediaType;

public final class p_2 {
    public static w_2 h(String mediaType) {
        return new w_2(MediaType.get(mediaType));
    }

    /** Throws IllegalArgumentException for a header name that HTTP does not allow. */
    public static void c(String name) {
        Headers.of(name, "");
    }

    /** Throws IllegalArgumentException for a header value that HTTP does not allow. */
    public static void d(String value, String name) {
        Headers.of(name, value);
    }
}
