package nortabex.lifecap.ui.cache;

/**
 * Empty class with no fields or methods.
 */
class Placeholder {
}
