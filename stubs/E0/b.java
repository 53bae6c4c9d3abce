// Stand-in: the shrunk helper that gives the HTTP client's timeout, 30 of the given unit, in ms.
package E0;

import java.util.concurrent.TimeUnit;

public final class b {
    public static int b(TimeUnit unit) {
        return (int) unit.toMillis(30);
    }
}
