/*
 * Exposes the app's generated view ids as static fields of one class, each field holding the R.id
 * value of the same name.
 */
package app.res.values;

import dalrolor.ara.com.illdruglittle.R;

/**
 * This app's view ids used by PayPromo and Promotion.
 */
public final class Ids {
    /**
     * A layout id that is renamed or removed in resources must change here too, or this class no
     * longer compiles.
     */
    public static final int buy = R.id.buy;
    public static final int txtcofe = R.id.txtcofe;
    public static final int shareapp = R.id.shareapp;
    public static final int txtpromo = R.id.txtpromo;
    public static final int imgicon = R.id.imgicon;
    public static final int iconimg = R.id.iconimg;
    public static final int txt_code = R.id.txt_code;
    public static final int txt_count = R.id.txt_count;
    public static final int txt_explain = R.id.txt_explain;
    public static final int btn_intoduse = R.id.btn_intoduse;
    public static final int checkagain = R.id.checkagain;
    public static final int signup_introducer = R.id.signup_introducer;
    public static final int loading = R.id.loading;
}
