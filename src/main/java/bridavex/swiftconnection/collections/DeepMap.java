/*
 * Builds a tree of nested maps keyed by any object, where each node can hold one value. make adds
 * or reuses a single child level, and find walks a path of keys down from this node.
 */
package bridavex.swiftconnection.collections;

import java.util.HashMap;

public class DeepMap<T>
{
    private HashMap<Object, DeepMap> _map = new HashMap<>();
    private T _value = null;

    public DeepMap make(Object key)
    {
        if(!_map.containsKey(key))
            _map.put(key, new DeepMap<>());

        return _map.get(key);
    }

    /**
     * Returns null as soon as a key is missing; calling it with no keys returns this node.
     */
    public DeepMap find(Object... keys)
    {
        DeepMap map = this;

        for(Object key:keys)
        {
            if(!map._map.containsKey(key))
            {
                return null;
            }

            map = (DeepMap) map._map.get(key);
        }

        return map;
    }

    public void clear()
    {
        // Clears child nodes recursively before dropping them.
        for(DeepMap map: _map.values()) map.clear();
        _map.clear();
        _value = null;
    }

    public T get()
    {
        return _value;
    }

    public void set(T value)
    {
        _value = value;
    }
}
