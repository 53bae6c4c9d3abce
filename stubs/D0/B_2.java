// Stand-in: OkHttp's RequestBody under the shrunk name the app uses; hands on to okhttp3.
package D0;

import okhttp3.RequestBody;

public final class B_2 {
    final RequestBody body;

    private B_2(RequestBody body) {
        this.body = body;
    }

    public static B_2 a(String content, w_2 type) {
        return new B_2(RequestBody.create(content, type.mediaType));
    }
}
