package transport;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import common.FabLayoutHolder;

/**
 * The registry of transport backends: finds a backend factory by the name that the app's manifest
 * gives it.
 */
public class BackendRegistry {

    public final BackendContext backendContext;
    private final FabLayoutHolder backends;

    public BackendRegistry(Context context, BackendContext backendContext) {
        this.backendContext = backendContext;
        // The holder's cache starts unbuilt, so the first lookup reads the manifest.
        this.backends = new FabLayoutHolder(context, null);
    }

    public CctBackendFactory get(String name) {
        return backends.getBackend(name);
    }
}
