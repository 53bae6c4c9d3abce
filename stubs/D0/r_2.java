// Stand-in: OkHttp's headers builder under the shrunk name the app uses; hands on to okhttp3.
package D0;

import okhttp3.Headers;

public final class r_2 {
    final Headers.Builder builder = new Headers.Builder();

    public void a(String name, String value) {
        builder.add(name, value);
    }
}
