package app.res.values;

import dalrolor.ara.com.illdruglittle.R;

/**
 * This app's layouts used by PayPromo and Promotion.
 */
public final class Layouts {
    public static final int pay_promo = R.layout.pay_promo;
    public static final int promotion = R.layout.promotion;
    public static final int get_code = R.layout.get_code;
}
