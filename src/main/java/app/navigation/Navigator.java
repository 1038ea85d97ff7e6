package app.navigation;

import androidx.fragment.app.Fragment;

/**
 * Screen switching contract, implemented by whatever hosts the fragments.
 */
public interface Navigator {
    enum Screen {start, ill_search, ill_determine, drug_search, drug_groups, frompath, about, lab_search, setting, privacy, bug_report};
    enum NavDirection {forward, backward};
    public void navigateTo(Screen screen, NavDirection direction, boolean addToBackStack);
    public void replaceFragment(Fragment frag, NavDirection direction, boolean addToBackStack, boolean animation);
    public void goBack();
    public void goHome();
    public void openMenu();
    public void openLink(String url);
    public void exit();
    public void showMessage(String mess, int duration);
    /**
     * The splash and main menu screens pass -1 as menuButton.
     */
    public void setToolbarMode(int menuButton, Class... classes);
}
