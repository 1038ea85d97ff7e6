package app.navigation;

import androidx.fragment.app.Fragment;

/**
 * Screen switching contract, implemented by whatever hosts the fragments.
 */
public interface Navigator {
    enum Screen {start, ill_search, ill_determine, drug_search, drug_groups, frompath, about, lab_search, setting, privacy, bug_report};
    enum NavDirection {forward, backward};
    public void navigateTo(Screen screen, NavDirection direction, boolean addToBackStack);
    public void replaceFragment(Fragment frag, NavDirection direction, boolean addToBackStack, boolean clearStack);
    public void refreshPurchaseState();
    public void hideKeyboard();
    public void openMenu();
    public void showError(String message);
    public void exit();
    public void showMessage(String message, int color);
    /**
     * Drops screens from the saved back path; the splash and main menu screens pass -1, the whole path.
     */
    public void trimSavedPath(int count, Class... classes);
}
