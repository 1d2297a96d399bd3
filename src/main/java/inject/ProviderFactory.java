/*
 * Single-method supplier: get takes no arguments and returns an Object.
 */
package inject;

public interface ProviderFactory {
    Object get();
}
