package transport;

/**
 * What the registry's backends are created with.
 */
public interface BackendContext {
}
