// Stand-in: OkHttp's ResponseBody under a shrunk name; a() reads the body as text.
package D0;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class F_2 {
    private final ResponseBody body;

    F_2(ResponseBody body) {
        this.body = body;
    }

    public String a() throws IOException {
        return body.string();
    }
}
