/*
 * Integer identifier constants for the book_loading and newton_cradle_loading layout resources.
 */
package app.res.ids;

public final class LoadingLayoutIds {
    public static final int book_loading = 2131427359;
    public static final int newton_cradle_loading = 2131427430;
}
