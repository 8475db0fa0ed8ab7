package ly.apps.api.services.persistence;

/**
 * Receives the outcome of a PersistenceService call: the answer on success, the error otherwise.
 */
public interface PersistenceCallback<T> {

    public void onResults(T results);

    /**
     * Also called for non-2xx answers, with an IOException naming the status.
     */
    public void onError(Throwable throwable);

}
