/*
 * Integer identifier constants for the book border, book padding and page border resources.
 */
package app.res.ids;

public final class BookBorderIds {
    public static final int book_border = 2131099733;
    public static final int book_padding = 2131099734;
    public static final int page_border = 2131100044;
}
