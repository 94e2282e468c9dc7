package rogo.iot.module.utils.sparse;

import java.util.HashMap;

/**
 * Map from int keys to values, safe to share between threads.
 */
public class SparseArray<E> {
    private final HashMap<Integer, E> map = new HashMap<>();

    public synchronized E get(int key) {
        return map.get(key);
    }

    public synchronized void put(int key, E value) {
        map.put(key, value);
    }

    public synchronized void remove(int key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
