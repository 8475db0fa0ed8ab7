package ly.apps.api.services.modules.cache;

/**
 * Cache manager whose cached values can be saved to the disk
 */

public interface PersistentCacheManager extends CacheManager {

}
