package app.view;

/**
 * Marks a list adapter that shows search results rather than a folder listing.
 */
public interface SearchResultSource {
}
