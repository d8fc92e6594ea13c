/*
 * Three-argument counterpart of Consumer that returns nothing and can be implemented by a lambda.
 */
package MIRITO.util;

@FunctionalInterface
public interface TriConsumer<T, U, V> {
    void accept(T t, U u, V v);
}
