/*
 * Lets the user pick English or Persian and, on save, restarts the app in the chosen language when
 * it differs from the stored one. selectedLang starts from the stored setting, defaulting to "en",
 * and then follows the radio group; both buttons leave the screen.
 */
package app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cylanex.sharedPreferences.Settings;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;

public class SettingsFragment extends BaseFragment {

    public String selectedLang;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_save:
                // An unchanged language falls through to the cancel case, which just exits the
                // screen.
                if(!selectedLang.equals(Settings.getSetting(Settings.getMd5Hash("LANG"),"en",getLifecycleActivity()))){
                    MainActivity.restartWithLanguage(selectedLang,getLifecycleActivity(), MainActivity.class);
                    break;
                }
            case R.id.btn_cancle:
                navigator.exit();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read under the key that getMd5Hash returns for "LANG", with "en" when nothing is stored.
        selectedLang=Settings.getSetting(Settings.getMd5Hash("LANG"),"en",getLifecycleActivity());
        final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.setting, container, false);
        view.findViewById(R.id.btn_cancle).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        RadioGroup rb=view.findViewById(R.id.radio_lang);
        rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked button other than the English one selects "fa".
                selectedLang=i==R.id.radio_eng?"en":"fa";
            }
        });
        ((RadioButton)view.findViewById(selectedLang.equals("fa")?R.id.radio_fa:R.id.radio_eng)).setChecked(true);
        return view;
    }
}
