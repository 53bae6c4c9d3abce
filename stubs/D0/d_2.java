// Stand-in: OkHttp's Call under the shrunk name the app uses.
package D0;

public interface d_2 {
    void e(e_2 callback);
}
