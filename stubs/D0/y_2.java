// Stand-in: OkHttp's client under the shrunk name the app uses; hands on to okhttp3.
package D0;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class y_2 {
    public final OkHttpClient client;

    public y_2(x_2 builder) {
        client = new OkHttpClient.Builder()
                .connectTimeout(builder.r, TimeUnit.MILLISECONDS)
                .readTimeout(builder.s, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.t, TimeUnit.MILLISECONDS)
                .build();
    }
}
