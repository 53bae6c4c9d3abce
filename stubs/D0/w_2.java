// Stand-in: OkHttp's MediaType under the shrunk name the app uses; hands on to okhttp3.
package D0;

import okhttp3.MediaType;

public final class w_2 {
    final MediaType mediaType;

    w_2(MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
