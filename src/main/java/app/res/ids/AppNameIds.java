/*
 * Integer identifier constant for the application name resource.
 */
package app.res.ids;

public final class AppNameIds {
    public static final int app_name = 2131689507;
}
