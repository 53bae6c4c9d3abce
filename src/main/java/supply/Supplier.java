/*
 * Declares one method, get, returning an Object and taking no arguments.
 */
package supply;

public interface Supplier {
    Object get();
}
