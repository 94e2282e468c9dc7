package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * The model item handler
 */
public interface BaseItemHandler<T> {
    /**
     * Query the collection item from device Collection
     *
     * @param id the collection item id.
     */
    T get(String id);


    /**
     * Query the collection is retrieved
     */
    Collection<T> getAll();

    /**
     * Delete a collection item with id global
     *
     * @param id       the collection id.
     * @param callback the callback have result delete
     */
    void delete(String id, RequestCallback<Boolean> callback);
}
