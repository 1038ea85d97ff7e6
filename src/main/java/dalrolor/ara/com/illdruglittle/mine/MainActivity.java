/*
 * Hosts the app's one screen: a drawer, a bottom navigation bar and a content area (R.id.main)
 * into which search, menu, settings and info fragments are swapped. Requests from the drawer, the
 * bottom bar, back presses and callers of the Navigator interface all end in navigateTo and
 * replaceFragment. Those two share fragmentStack and currentFragment as a manual history of shown
 * fragments. On creation a splash fragment is shown, then a first-launch chain runs: language
 * choice, a warning that must be accepted, then an install dialog. Language is stored in Settings
 * and applied in attachBaseContext, so changing it restarts the process, and purchase state is
 * rechecked on every resume.
 */
package dalrolor.ara.com.illdruglittle.mine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.catalog.AboutFragment;
import app.catalog.AdPaymentHelper;
import app.catalog.BaseFragment;
import app.catalog.BugReportFragment;
import app.catalog.DrugSearchFragment;
import app.catalog.GroupSearchFragment;
import app.catalog.IllSearchFragment;
import app.catalog.LabSearchFragment;
import app.catalog.MainMenuFragment;
import app.catalog.PrivacyFragment;
import app.catalog.SettingsFragment;
import app.catalog.ShareHelper;
import app.catalog.SplashFragment;
import app.navigation.Navigator;
import app.installer.InstallProgressDialog;
import app.share.lib.core.locale.LocaleHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.cylanex.CylanexSys;
import com.cylanex.minealertdialog.MineAlertDialog;
import com.cylanex.minealertdialog.databinding.MineDialogBinding;
import com.cylanex.sharedPreferences.Settings;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import dalrolor.ara.com.illdruglittle.R;

import java.util.ArrayList;

import q.rorbin.badgeview.QBadgeView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, Navigator, BottomNavigationView.OnNavigationItemSelectedListener
{

    /**
     * Runs before onCreate and before any resources load, so the saved language (default "en" when
     * none is stored) is applied by wrapping the base context with LocaleHelper before it goes to
     * the superclass. A new language therefore shows only once the activity is created again,
     * which is why restartWithLanguage restarts the process.
     */
    @Override
    public void attachBaseContext(Context newBase)
    {
        String lang = Settings.getSetting(Settings.getMd5Hash("LANG"), "en", newBase);
        Context context = LocaleHelper.wrap(newBase, lang);
        super.attachBaseContext(context);
    }
    
    /**
     * Compares the requested code with the stored one. When they match nothing is saved and false
     * is returned; when they differ, restartWithLanguage stores the new code and ends the process.
     */
    public boolean setLanguage(String language)
    {
        String prev = Settings.getSetting(Settings.getMd5Hash("LANG"), "en", this);
        if(!language.equals(prev))
        {
            // Callers such as the language dialog go on to showWarningIfNeeded. That only happens
            // when the language is unchanged. Otherwise the process exits here, and the next
            // launch skips the language dialog because SELECT_LANG is already 1.
            restartWithLanguage(language, this, MainActivity.class);
            return true;
        }
        return false;
    }
    
    /**
     * Builds a dialog from the resources layout whose three text rows each open a fixed web
     * address in whatever app handles ACTION_VIEW. The OK button has an empty listener, so it only
     * closes the dialog. Reached from the drawer entry that onNavigationItemSelected resolves by
     * name.
     */
    public final void showResourcesDialog()
    {
        View root = View.inflate(this, R.layout.resources, null);
        root.findViewById(R.id.txt_drug).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fa.wikipedia.org/wiki/%D9%81%D9%87%D8%B1%D8%B3%D8%AA_%D8%AF%D8%A7%D8%B1%D9%88%D9%87%D8%A7"));
                startActivity(i);
            }
        });
        root.findViewById(R.id.txt_ill).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fa.wikipedia.org/wiki/%D9%81%D9%87%D8%B1%D8%B3%D8%AA_%D8%A8%DB%8C%D9%85%D8%A7%D8%B1%DB%8C%E2%80%8C%D9%87%D8%A7"));
                startActivity(i);
            }
        });
        root.findViewById(R.id.txt_labtest).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fa.wikipedia.org/wiki/%D8%B1%D8%AF%D9%87:%D8%A2%D8%B2%D9%85%D8%A7%DB%8C%D8%B4%E2%80%8C%D9%87%D8%A7%DB%8C_%D9%BE%D8%B2%D8%B4%DA%A9%DB%8C"));
                startActivity(i);
            }
        });
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                          .setView(root)
                                          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which)
                                              {
                                                  
                                              }
                                          })
                                          .create();
        alertDialog.show();
    }
    
    /**
     * Time in milliseconds of the last back press on the main menu that showed the exit hint;
     * onBackPressed exits when the next press comes within 1000 ms of it.
     */
    public long lastBackPressTime = 0;
    public NavigationView navigationView;
    public BottomNavigationView bottomNavigation;
    /**
     * History of fragments shown before the current one, newest at the end. replaceFragment pushes
     * the outgoing fragment when a path is saved, and clears the list when a screen opens without
     * saving or when the splash or main menu is shown. navigateTo(frompath) pops the last entry to
     * go back.
     */
    public ArrayList<Fragment> fragmentStack = new ArrayList<>();
    /**
     * The fragment last placed in R.id.main; onBackPressed checks whether it is the main menu, and
     * refreshPurchaseState refreshes it.
     */
    public Fragment currentFragment;
    
    /**
     * Processes a deep link only when mayBetrue is false; onCreate passes true when restoring from
     * saved state, so a recreated activity does not replay the link that launched it. Every path
     * returns false, and any exception is printed and swallowed.
     */
    public final boolean handleIntent(Intent intent, boolean showmessageIfFound, boolean mayBetrue)
    {
        try
        {
            // Each guard stops quietly: a non-VIEW action, no data, no scheme or a scheme other
            // than medazmoon means nothing happens.
            if(intent != null && intent.getAction() != null && !mayBetrue)
                if(Intent.ACTION_VIEW.equals(intent.getAction()))
                {
                    Uri data = intent.getData();
                    if(data != null)
                    {
                        String scheme = data.getScheme();
                        if(scheme != null)
                        {
                            if(scheme.equals("medazmoon"))
                            {
                                String url = data.toString();
                                if(url.startsWith("medazmoon://"))
                                {
                                    url = url.replace("medazmoon://", "deeplink.example/");
                                    data = Uri.parse(url);
                                    
                                    String id = data.getQueryParameter("id");
                                    String type = data.getQueryParameter("type");
                                    String hc = data.getQueryParameter("hc");
                                    String hp = data.getQueryParameter("hp");
                                    String message = data.getQueryParameter("message");
                                    if(message != null)
                                    {
                                        showMessage(message);
                                    }
                                    
                                }
                            }
                        }
                    }
                    
                }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Hands ad setup to AdPaymentHelper; onCreate calls it once, after the bottom bar is set up
     * and before the startup dialogs.
     */
    public final void initAds()
    {
        AdPaymentHelper.initAds(this);
    }
    
    /**
     * Maps a Screen to a new fragment and its arguments, then hands it to replaceFragment. The
     * search screens pass a searchtype argument: 0 for plain drug or illness search, and 1 for
     * ill_determine, which reuses IllSearchFragment. Any screen not listed yields null, and the
     * call then does nothing.
     */
    @Override
    public void navigateTo(Screen screen, NavDirection direction, boolean savePath)
    {
        // One Bundle serves whichever branch runs; branches that do not call setArguments give
        // their fragment no arguments.
        Bundle args = new Bundle();
        Fragment toFrag = null;
        boolean clearstack = true;
        switch(screen)
        {
            case drug_search:
                toFrag = new DrugSearchFragment();
                args.putInt("searchtype", 0);
                toFrag.setArguments(args);
                break;
            case ill_search:
                toFrag = new IllSearchFragment();
                args.putInt("searchtype", 0);
                toFrag.setArguments(args);
                break;
            case lab_search:
                toFrag = new LabSearchFragment();
                toFrag.setArguments(args);
                break;
            case ill_determine:
                toFrag = new IllSearchFragment();
                args.putInt("searchtype", 1);
                toFrag.setArguments(args);
                break;
            case setting:
                toFrag = new SettingsFragment();
                break;
            case start:
                toFrag = new MainMenuFragment();
                break;
            case about:
                toFrag = new AboutFragment();
                break;
            case privacy:
                toFrag = new PrivacyFragment();
                break;
            case drug_groups:
                toFrag = new GroupSearchFragment();
                toFrag.setArguments(args);
                break;
            case bug_report:
                toFrag = new BugReportFragment();
                break;
            // Going back pops the newest saved fragment and reuses that instance. The history is
            // not cleared, so older entries stay for further back presses. remove on an empty list
            // throws, so onBackPressed asks for frompath only when the stack has entries.
            case frompath:
                toFrag = fragmentStack.remove(fragmentStack.size() - 1);
                clearstack = false;
                break;
            default:
                toFrag = null;
                break;
        }
        if(toFrag != null)
        {
            // Example: on the main menu, opening privacy with savePath true pushes the main menu,
            // leaving one entry. A back press then pops it with frompath, and replaceFragment
            // clears the stack again because the target is the main menu.
            replaceFragment(toFrag, direction, savePath, clearstack && screen != Screen.frompath);
        }
    }
    
    /**
     * Runs on every resume, so a purchase made while the activity was in the background shows when
     * it returns. Nothing changes unless AdPaymentHelper reports the product purchased. Then
     * banners are removed where supported, the current fragment is refreshed if it is a
     * BaseFragment, and the VIP drawer entry is hidden once the product is owned. Any exception is
     * ignored.
     */
    @Override
    public void refreshPurchaseState()
    {
        try
        {
            if(AdPaymentHelper.isPurchased(this, "illdrug"))
            {
                if(AdPaymentHelper.isSupported())
                    removeBannerViews();
                if(currentFragment != null && currentFragment instanceof BaseFragment)
                    ((BaseFragment)currentFragment).onRefresh();
                
                if(AdPaymentHelper.isProductOwned(this, "illdrug"))
                    navigationView.getMenu().findItem(R.id.nav_enablevip).setVisible(false);
            }
        }
        catch(Throwable e)
        {
        }
    }
    
    /**
     * Closes the soft keyboard using the focused view's window token. When nothing has focus, a
     * new unattached View is created so there is still a view to pass. Failures are ignored.
     */
    @Override
    public void hideKeyboard()
    {
        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if(view == null)
            {
                view = new View(this);
            }
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch(Throwable e)
        {
        }
    
    
    }
    
    /**
     * Goes through onBackPressed, so the same rules apply. An open drawer closes first, the main
     * menu may show the rating dialog or ask for a second press, and other screens step back in
     * history.
     */
    @Override
    public void exit()
    {
        onBackPressed();
    }
    
    /**
     * Toggles the start drawer through the drawerLayout field, which onCreate assigns, so this
     * must not be called before onCreate.
     */
    @Override
    public void openMenu()
    {
        if(!drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.openDrawer(GravityCompat.START);
        else
            drawerLayout.closeDrawer(GravityCompat.START);
    }
    
    /**
     * Shows a long snackbar anchored on the content area with the given text color. The text view
     * is looked up by the Material library id so up to five lines show; if that lookup fails, the
     * snackbar still shows with default lines.
     */
    @Override
    public void showMessage(String message, int color)
    {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).setTextColor(color);
        View sbView = snackbar.getView();
        try
        {
            TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(5);  // show multiple line
        }
        catch(Throwable e)
        {
        }
        snackbar.show();
    }
    
    /**
     * Same layout as showMessage, but it sets the action text color rather than the message color,
     * and the action has a null listener.
     */
    @Override
    public void showError(String message)
    {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).setActionTextColor(0xFF0000);
        
        View sbView = snackbar.getView();
        try
        {
            TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(5);  // show multiple line
            
        }
        catch(Throwable e)
        {
        }
        snackbar.show();
    }
    
    /**
     * Removes entries from fragmentStack, walking down from the newest; position counts how many
     * entries are examined, and -1 means the whole stack. With no classes given, each examined
     * entry is removed, so position 2 on [A, B, C] leaves [A]. With classes, only entries of those
     * exact classes go and the rest are stepped over: on [A, B, C] with B and -1, C is skipped, B
     * removed and A skipped, leaving [A, C].
     */
    @Override
    public void trimSavedPath(int position, Class... removedClasses)
    {
        if(position == -1)
            position = fragmentStack.size();
        int stackPosition = 1;
        for(int i = 0; i < position; i++)
        {
            if(fragmentStack.size() >= stackPosition)
            {
                boolean allowedRemove = removedClasses.length == 0;
                for(Class clazz : removedClasses)
                {
                    // Compares exact runtime classes with equals, so subclasses of a listed class
                    // are kept.
                    if(fragmentStack.get(fragmentStack.size() - stackPosition).getClass().equals(clazz))
                    {
                        allowedRemove = true;
                        break;
                    }
                }
                // After a removal stackPosition stays put, because the next older entry has moved
                // into that offset from the end; only a kept entry moves the offset deeper.
                if(allowedRemove)
                    fragmentStack.remove(fragmentStack.size() - stackPosition);
                else
                    stackPosition++;
            }
        }
    }
    
    /**
     * Swaps the fragment in R.id.main using slide animations chosen by direction, then updates the
     * history and the bottom bar. The outgoing currentFragment is pushed only when addTobackStack
     * is true, and this must happen before currentFragment is reassigned below. Otherwise
     * clearStack empties the history. commitAllowingStateLoss lets the swap run even after the
     * activity state has been saved.
     */
    @Override
    public void replaceFragment(Fragment fragment, NavDirection direction, boolean addTobackStack, boolean clearStack)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.setCustomAnimations(
                direction == NavDirection.forward ? R.anim.abc_slide_in_top : R.anim.abc_slide_in_bottom,
                direction == NavDirection.forward ? R.anim.abc_slide_out_bottom : R.anim.abc_slide_out_top,
                direction == NavDirection.forward ? R.anim.abc_popup_enter : R.anim.abc_popup_exit,
                direction == NavDirection.forward ? R.anim.abc_popup_exit : R.anim.abc_popup_enter
        );
        fragmentTransaction.replace(R.id.main, fragment);
        fragmentTransaction.commitAllowingStateLoss();
        if(addTobackStack)
            fragmentStack.add(currentFragment);
        else if(clearStack)
            fragmentStack.clear();
        // The splash and main menu act as roots: the history is emptied for them even if a push
        // just happened, and the home tab is selected.
        if(fragment instanceof SplashFragment || fragment instanceof MainMenuFragment)
        {
            fragmentStack.clear();
            
            try
            {
                // The listener is detached while the selection is set, because setSelectedItemId
                // would otherwise call onNavigationItemSelected, which calls navigateTo and would
                // replace the fragment again.
                bottomNavigation.setOnNavigationItemSelectedListener(null);
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
                bottomNavigation.setOnNavigationItemSelectedListener(this);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
        }
        currentFragment = fragment;
        
        // Same guard as above, so the tab matching the new fragment is selected without triggering
        // navigation. The bar is visible only on the illness, drug and lab search screens; any
        // other fragment hides it.
        bottomNavigation.setOnNavigationItemSelectedListener(null);
        boolean showNavi = true;
        if(fragment instanceof IllSearchFragment)
        {
            bottomNavigation.setSelectedItemId(R.id.navigation_ill);
        }
        else if(fragment instanceof DrugSearchFragment)
        {
            bottomNavigation.setSelectedItemId(R.id.navigation_drug);
        }
        else if(fragment instanceof LabSearchFragment)
        {
            bottomNavigation.setSelectedItemId(R.id.navigation_labtest);
        }
        else
        {
            showNavi = false;
        }
        bottomNavigation.setVisibility(showNavi ? View.VISIBLE : View.GONE);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
    }
    
    /**
     * Order of priority: close the drawer if it is open. On the main menu, either offer the rating
     * dialog or apply the double-press exit. On any other screen, go back to the last saved
     * fragment, or to the main menu when there is no history.
     */
    @Override
    public void onBackPressed()
    {
        // The drawer is looked up by id here rather than through the drawerLayout field; both
        // refer to R.id.drawer_layout.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            if(currentFragment instanceof MainMenuFragment)
            {
                // -1 means the rating prompt was never answered. The prompt is offered only if
                // google.com was reachable at start or the network is available; otherwise the
                // double-press exit applies.
                if(Settings.getSetting(Settings.getMd5Hash("SHOW_5STAR"), -1, this) == -1 && (internetReachable || BaseFragment.isNetworkAvailable(this)))
                {
                    
                    MineAlertDialog mineAlertDialog = new MineAlertDialog(this);
                    mineAlertDialog.setTitle(R.string.exit)
                            .setSubHeading(R.string.ExitSubHeading)
                            .enableYesButton(-1, R.string.YesIWillDo5star, "5estrellas.json")
                            .setBottomBtn1(R.string.exit)
                            .setBottomBtn2(R.string.back)
                            .enableNoButton(-1, R.string.NoIHateYou, "error-animation.json")
                            .setTitleAnimation("logout.json")
                            .setListener(new MineAlertDialog.MineAlertListener()
                            {
                                @Override
                                public void itemClicked(MineAlertDialog mineAlertDialog, View buttonView)
                                {
                                    // Yes and no both store SHOW_5STAR as 1, so the dialog is not
                                    // offered again and later exits use the double press. The
                                    // first bottom button closes every activity in the task, and
                                    // the second only dismisses.
                                    MineDialogBinding mainView = mineAlertDialog.mainView;
                                    if(buttonView == mainView.yesButton)
                                    {
                                        ShareHelper.openRatingPage(MainActivity.this, ShareHelper.getStoreType());
                                        Settings.setSetting(Settings.getMd5Hash("SHOW_5STAR"), 1, MainActivity.this);
                                    }
                                    else if(buttonView == mainView.noButton)
                                    {
                                        openBugReport();
                                        Settings.setSetting(Settings.getMd5Hash("SHOW_5STAR"), 1, MainActivity.this);
                                    
                                    }
                                    else if(buttonView == mainView.bottomBtn1)
                                    {
                                        MainActivity.this.finishAffinity();
                                    }
                                    else if(buttonView == mainView.bottomBtn2)
                                    {
                                    
                                    }
                                    mineAlertDialog.dismiss();
                                }
                            })
                            .show();
                    
                }
                else
                {
                    // Example: a press at 5000 ms shows the hint and stores 5000. A second press
                    // at 5600 ms is 600 ms later, under 1000, so the default back handling
                    // finishes the activity. A second press at 6200 ms only shows the hint again
                    // and restarts the window.
                    if(System.currentTimeMillis() - lastBackPressTime < 1000)
                    {
                        
                        super.onBackPressed();
                        return;
                    }
                    lastBackPressTime = System.currentTimeMillis();
                    Snackbar.make(findViewById(R.id.main), R.string.exitmessage, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            }
            else
            {
                navigateTo(fragmentStack.size() > 0 ? Screen.frompath : Screen.start, NavDirection.backward, false);
                
            }
        }
        
    }
    
    /**
     * Receives deep links that arrive while this activity already exists; mayBetrue is false, so
     * the link is always processed.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent, true, false);
    }
    
    /**
     * Assigned in onCreate and used by openMenu.
     */
    public DrawerLayout drawerLayout;
    
    /**
     * Empties the banner container if the layout has one; refreshPurchaseState calls it once a
     * purchase is confirmed and supported.
     */
    public void removeBannerViews()
    {
        try
        {
            
            ViewGroup bannerParent = findViewById(R.id.bannerparent);
            if(bannerParent != null)
                bannerParent.removeAllViews();
            
        }
        catch(Throwable e)
        {
        }
    }
    
    /**
     * Opens the bug report screen without saving the path, so navigateTo clears the history and
     * back then returns to the main menu.
     */
    public void openBugReport()
    {
        navigateTo(Screen.bug_report, NavDirection.forward, false);
    }
    
    /**
     * Variant of showMessage with the default text color; handleIntent uses it for deep-link
     * messages.
     */
    public void showMessage(String message)
    {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        View sbView = snackbar.getView();
        try
        {
            TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(5);  // show multiple line
        }
        catch(Throwable e)
        {
        }
        snackbar.show();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        refreshPurchaseState();
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            
        }
        
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The reachability check runs off the main thread because network access is not allowed
        // there. internetReachable stays false until it finishes.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    internetReachable = BaseFragment.isInternetReachable();
                }
                catch(Throwable e)
                {
                }
            }
        }).start();
        // Night mode is forced before setContentView, so the layout is inflated with night
        // resources from the start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_main);
        
        
        CylanexSys.start(getApplicationContext());
        // The toolbar is installed as the action bar and then hidden; it is still passed to the
        // drawer toggle below.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        toolbar.setVisibility(View.GONE);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // syncState aligns the toggle's indicator with the drawer's current open or closed state.
        toggle.syncState();
        
        navigationView = findViewById(R.id.nav_view);
        
        navigationView.setNavigationItemSelectedListener(this);
        // The splash is placed with a direct transaction rather than replaceFragment, because
        // replaceFragment uses bottomNavigation, which is assigned further down.
        if(currentFragment == null)
            currentFragment = new SplashFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main, currentFragment);
        fragmentTransaction.commitAllowingStateLoss();
        
        // A non-null saved state means the activity is being recreated, and handleIntent then
        // skips the link.
        handleIntent(getIntent(), false, savedInstanceState != null);
        // Unchecks every drawer entry so none appears selected at start; onNavigationItemSelected
        // repeats this after each tap.
        if(navigationView != null)
        {
            int size = navigationView.getMenu().size();
            for(int i = 0; i < size; i++)
            {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
        }
        
        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setVisibility(View.GONE);
        // Home is selected before the listener is attached, so this first selection does not
        // trigger navigation. The bar stays hidden until a search screen is shown.
        bottomNavigation.setSelectedItemId(R.id.navigation_home);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        
        // A badge view is bound to the child at index 1 of the bottom bar's menu view; no count is
        // set on it here.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)bottomNavigation.getChildAt(0);
        View v = bottomNavigationMenuView.getChildAt(1);
        QBadgeView badgeView = new QBadgeView(this);
        badgeView.bindTarget(v);
        initAds();
        // Starts the first-run chain: language choice, then the warning, then the install dialog
        // in showInstallDialog.
        showLanguageSelection();
        
        // Drawer entries are hidden for an owned product and when promotion is off;
        // refreshPurchaseState can hide the VIP entry again later.
        if(AdPaymentHelper.isProductOwned(this, "illdrug"))
        {
            navigationView.getMenu().findItem(R.id.nav_enablevip).setVisible(false);
        }
        if(!AdPaymentHelper.isPromotionEnabled(this))
        {
            navigationView.getMenu().findItem(R.id.nav_promotion).setVisible(false);
        }
        setupHeartButton();
        
    }
    
    /**
     * Hides the animated heart for good once HEART_DONE is 1. Otherwise a tap shows a rating
     * request that cannot be cancelled: agreeing stores HEART_DONE, hides the heart and opens the
     * store's rating page. Declining changes nothing, so the heart keeps asking on later launches.
     */
    public final void setupHeartButton()
    {
        LottieAnimationView heart = findViewById(R.id.heart_view);
        if(Settings.getSetting(Settings.getMd5Hash("HEART_DONE"), 0, this) == 1)
        {
            heart.cancelAnimation();
            heart.setVisibility(View.GONE);
        }
        heart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.star5Title);
                builder.setCancelable(false);
                builder.setMessage(R.string.star5message);
                builder.setPositiveButton(R.string.ok_i_will, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Settings.setSetting(Settings.getMd5Hash("HEART_DONE"), 1, MainActivity.this);
                        heart.cancelAnimation();
                        heart.setVisibility(View.GONE);
                        ShareHelper.openRatingPage(MainActivity.this, ShareHelper.getStoreType());
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                
                
                // create and show the alert dialog
                builder.show();
            }
        });
    }
    
    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Saves the language, then starts nextClass in a fresh task; NEW_TASK with CLEAR_TASK drops
     * the existing activities. System.exit(0) then ends the process, so the new process reads the
     * saved language in attachBaseContext. It is static and takes a Context, so it works outside
     * this activity, and nothing after the call in the caller runs.
     */
    public static void restartWithLanguage(String lang, Context context, Class nextClass)
    {
        Settings.setSetting(Settings.getMd5Hash("LANG"), lang, context);
        Intent intent = new Intent(context, nextClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        System.exit(0);
    }
    
    /**
     * Serves both the drawer and the bottom bar, since both listener interfaces declare this
     * method, and the drawer is closed first either way. The return value tells the view whether
     * to mark the tapped item selected. It is true only for privacy and the four bottom tabs;
     * share, rate, dialogs and settings return false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        boolean selectMenu = true;
        if(id == R.id.nav_share)
        {
            // Lite builds use variant 1 and full builds variant 0, for the share text here and for
            // the rating page and developer apps link below.
            String text = (BaseFragment.isLiteVersion() ?
                           ShareHelper.buildShareText(this, new String[]{getString(R.string.sharetextintodus)}, 1) :
                           ShareHelper.buildShareText(this, new String[]{getString(R.string.sharetextintodus)}, 0));
            ShareHelper.shareText(text, MainActivity.this);
            selectMenu = false;
        }
        else if(id == R.id.nav_promotion)
        {
            AdPaymentHelper.setPromotionState(MainActivity.this, true);
            selectMenu = false;
        }
        else if(id == R.id.nav_privacy)
        {
            // Privacy is the only drawer screen opened with savePath true, so back returns to the
            // previous screen; settings and the bottom tabs clear the history.
            navigateTo(Navigator.Screen.privacy, NavDirection.forward, true);
        }
        else if(id == R.id.nav_enablevip)
        {
            BaseFragment.showPaymentDialog(this, false);
            selectMenu = false;
        }
        
        else if(id == R.id.nav_settings)
        {
            navigateTo(Navigator.Screen.setting, NavDirection.forward, false);
            selectMenu = false;
        }
        
        else if(id == getResources().getIdentifier("nav_resources", "id", getPackageName()))
        {
            showResourcesDialog();
            selectMenu = false;
        }
        
        else if(id == R.id.navigation_home)
        {
            navigateTo(Screen.start, NavDirection.backward, false);
        }
        else if(id == R.id.navigation_ill)
        {
            navigateTo(Screen.ill_search, NavDirection.backward, false);
        }
        else if(id == R.id.navigation_labtest)
        {
            navigateTo(Screen.lab_search, NavDirection.backward, false);
        }
        else if(id == R.id.navigation_drug)
        {
            navigateTo(Screen.drug_search, NavDirection.backward, false);
        }
        else if(id == R.id.nav_otherapps)
        {
            if(BaseFragment.isLiteVersion())
                ShareHelper.openDeveloperApps(this, 1, "DEVELOPER_ID_PLACEHOLDER");
            else
                ShareHelper.openDeveloperApps(this, 0, "DEVELOPER_NAME_PLACEHOLDER");
            selectMenu = false;
        }
        else if(id == R.id.nav_warnings)
        {
            
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setCancelable(false);
            builder.setMessage(R.string.ill_drug_alert);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Settings.setSetting(Settings.getMd5Hash("WarningAcepted"), 1, MainActivity.this);
                    InstallProgressDialog d = new InstallProgressDialog(MainActivity.this);
                    d.show();
                }
            });
            
            
            // create and show the alert dialog
            builder.show();
            selectMenu = false;
        }
        else if(id == R.id.nav_openion)
        {
            if(BaseFragment.isLiteVersion())
                ShareHelper.openRatingPage(MainActivity.this, 1);
            else
                ShareHelper.openRatingPage(MainActivity.this, 0);
            selectMenu = false;
        }
        else
        {
            selectMenu = false;
        }
        // Every drawer item is unchecked after each tap, so the drawer never shows a lasting
        // selection even when true is returned.
        if(navigationView != null)
        {
            int size = navigationView.getMenu().size();
            for(int i = 0; i < size; i++)
            {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
        }
        
        
        return selectMenu;
    }
    
    /**
     * Set by the background check started in onCreate and read by onBackPressed; it stays false
     * until that check finishes, or if the check throws.
     */
    public boolean internetReachable = false;
    
    
    /**
     * First step of the startup chain. While SELECT_LANG is 0, a dialog that cannot be cancelled
     * offers "fa" or "en", and either choice continues to the warning. Once the flag is 1, the
     * chain moves straight to the warning.
     */
    public final void showLanguageSelection()
    {
        if(Settings.getSetting(Settings.getMd5Hash("SELECT_LANG"), 0, this) == 0)
        {
            
            
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wlecome);
            builder.setCancelable(false);
            builder.setMessage(R.string.select_lang);
            builder.setPositiveButton(R.string.fa, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The flag is stored before setLanguage, because setLanguage ends the process
                    // when the choice differs from the stored language, and nothing after it would
                    // run.
                    Settings.setSetting(Settings.getMd5Hash("SELECT_LANG"), 1, MainActivity.this);
                    setLanguage("fa");
                    showWarningIfNeeded();
                }
            });
            builder.setNegativeButton(R.string.en, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Settings.setSetting(Settings.getMd5Hash("SELECT_LANG"), 1, MainActivity.this);
                    setLanguage("en");
                    showWarningIfNeeded();
                    
                }
            });
            
            
            // create and show the alert dialog
            builder.show();
            return;
        }
        else
            showWarningIfNeeded();
    }
    
    /**
     * Second step. Until WarningAcepted is 1, a warning that cannot be cancelled is shown. Yes
     * stores the acceptance and moves on to the install dialog; no finishes the activity, so the
     * warning returns on the next launch.
     */
    public final void showWarningIfNeeded()
    {
        if(Settings.getSetting(Settings.getMd5Hash("WarningAcepted"), 0, this) == 0)
        {
            
            
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setCancelable(false);
            builder.setMessage(R.string.ill_drug_alert);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Settings.setSetting(Settings.getMd5Hash("WarningAcepted"), 1, MainActivity.this);
                    showInstallDialog();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            
            
            // create and show the alert dialog
            builder.show();
            return;
        }
        
        //  if reached here so ill drug warning already agreed
        showInstallDialog();
    }
    
    /**
     * Last step, reached on every launch once the warning is accepted. When the install dialog is
     * dismissed, the promotion state is set to false; the drawer's promotion entry sets it back to
     * true.
     */
    public final void showInstallDialog()
    {
        InstallProgressDialog d = new InstallProgressDialog(MainActivity.this);
        d.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                AdPaymentHelper.setPromotionState(MainActivity.this, false);
            }
        });
        d.show();
    }
}
