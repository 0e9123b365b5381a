/*
 * Action that CacheClearDialog runs once the user confirms clearing the cache.
 */
package nortabex.lifecap.ui.cache;

public interface CacheClearCallback {
    void execute();
}
