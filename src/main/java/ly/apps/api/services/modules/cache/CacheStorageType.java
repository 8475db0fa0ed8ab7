/*
 * Lists the storage kinds a cache configuration can name.
 */
package ly.apps.api.services.modules.cache;

public enum CacheStorageType {
    MEMORY
}
