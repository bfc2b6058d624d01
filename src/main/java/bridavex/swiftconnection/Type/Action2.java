/*
 * Callback that takes two arguments and returns nothing, usable with lambdas.
 */
package bridavex.swiftconnection.Type;

@FunctionalInterface
public interface Action2<T1, T2> {
    void invoke(T1 p1, T2 p2);
}
