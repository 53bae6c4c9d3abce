// Stand-in: OkHttp's RealCall under the shrunk name the app uses; hands on to okhttp3.
package H0;

import java.io.IOException;

import D0.D_2;
import D0.d_2;
import D0.e_2;
import D0.y_2;
import f.i_2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class j_2 implements d_2 {
    private final Call call;

    public j_2(y_2 client, i_2 request, boolean forWebSocket) {
        call = client.client.newCall(request.request);
    }

    /** Enqueues the call; as in OkHttp, the callback must close the response or read its body. */
    @Override
    public void e(e_2 callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.onFailure(j_2.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                callback.onResponse(j_2.this, new D_2(response));
            }
        });
    }
}
