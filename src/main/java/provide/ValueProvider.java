/*
 * Declares one method, get, returning an Object and taking no arguments.
 */
package provide;

public interface ValueProvider {
    Object get();
}
