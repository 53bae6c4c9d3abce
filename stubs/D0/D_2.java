// Stand-in: OkHttp's Response under the shrunk name the app uses; f is the status, i the body,
// close() releases the connection.
package D0;

import okhttp3.Response;

public final class D_2 {
    public final int f;
    public final F_2 i;
    private final Response response;

    public D_2(Response response) {
        this.response = response;
        f = response.code();
        i = new F_2(response.body());
    }

    public void close() {
        response.close();
    }
}
