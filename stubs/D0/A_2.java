// Stand-in: OkHttp's request builder under the shrunk name the app uses; hands on to okhttp3.
package D0;

import f.i_2;
import okhttp3.Request;

public final class A_2 {
    public final r_2 c = new r_2();
    private final Request.Builder builder = new Request.Builder();

    public void d(String url) {
        builder.url(url);
    }

    public void c(String method, B_2 body) {
        builder.method(method, body.body);
    }

    public i_2 a() {
        return new i_2(builder.headers(c.builder.build()).build());
    }
}
