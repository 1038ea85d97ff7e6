/*
 * Integer identifier constants for the five ball resources, one through five by name.
 */
package app.res.ids;

public final class BallIds {
    public static final int ball_five = 2131230803;
    public static final int ball_four = 2131230804;
    public static final int ball_one = 2131230805;
    public static final int ball_three = 2131230806;
    public static final int ball_two = 2131230807;
}
