// Stand-in: OkHttp's client builder under the shrunk name the app uses; r, s, t are the
// connect, read and write timeouts in ms.
package D0;

public final class x_2 {
    public int r;
    public int s;
    public int t;
}
