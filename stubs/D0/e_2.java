// Stand-in: OkHttp's Callback under the shrunk name the app uses.
package D0;

import java.io.IOException;

public interface e_2 {
    void onFailure(d_2 call, IOException e);

    void onResponse(d_2 call, D_2 response) throws IOException;
}
