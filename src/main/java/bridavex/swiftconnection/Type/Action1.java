/*
 * Callback that takes one argument and returns nothing, usable with lambdas.
 */
package bridavex.swiftconnection.Type;

@FunctionalInterface
public interface Action1<T1> {
    void invoke(T1 p1);
}
