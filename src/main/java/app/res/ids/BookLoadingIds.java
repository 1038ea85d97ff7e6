/*
 * Integer identifier constants for the book loading background, book and page resources.
 */
package app.res.ids;

public final class BookLoadingIds {
    public static final int book_loading_background = 2131034148;
    public static final int book_loading_book = 2131034149;
    public static final int book_loading_page = 2131034150;
}
