/*
 * Hosts FragmentContacts in picker mode inside fragment_container, with RESULT_CANCELED as this
 * activity's result until something sets another.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cyridor.app.R;
import com.cyridor.app.fx.FragmentContacts;

public class ContactPickerActivity extends BaseActivity
{
    public static final String KeyTitle = "KeyTitle";

    public static final String KeyName = "KeyName";
    public static final String KeyAvatarUrl = "KeyAvatarUrl";
    public static final String KeyPeopleID = "KeyPeopleID";

    private FragmentContacts   fragmentContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
        this.setResult(Activity.RESULT_CANCELED);

        // After recreation the fragment manager already holds the restored fragment, so it is
        // reused rather than added again, which would put a second copy in the container; picker
        // mode is set on it in both cases.
        fragmentContacts = (FragmentContacts) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean restored = fragmentContacts != null;
        if (!restored)
            fragmentContacts = new FragmentContacts();
        fragmentContacts.enablePicker(true);

        if (!restored)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentContacts).commit();
    }
}
