/*
 * Steps of the cache screen; CacheFragment.setState maps each one onto the visible controls.
 */
package nortabex.lifecap.ui.cache;

public enum CacheState {
    LISTEN,
    GRAB,
    SAVE,
    NOTHING_SELECTED,
    UNDEFINED,
    EMPTY
}
