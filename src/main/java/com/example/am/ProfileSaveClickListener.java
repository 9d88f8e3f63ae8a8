/*
 * Forwards a profile save click to Am.onProfileSaveClick with the edit fields and gender spinner
 * captured at construction, plus the clicked view.
 */
package com.example.am;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Holds the five profile edit fields and the gender spinner. Saving reads their contents only
 * when the click happens.
 */
public final class ProfileSaveClickListener implements View.OnClickListener {
    public final Am am;
    public final EditText nameEditText;
    public final EditText passwordEditText;
    public final EditText passwordOldEditText;
    public final EditText dateEditText;
    public final EditText cityEditText;
    public final Spinner genderSpinner;

    public ProfileSaveClickListener(Am am, EditText nameEditText, EditText passwordEditText, EditText passwordOldEditText, EditText dateEditText, EditText cityEditText, Spinner genderSpinner) {
        this.am = am;
        this.nameEditText = nameEditText;
        this.passwordEditText = passwordEditText;
        this.passwordOldEditText = passwordOldEditText;
        this.dateEditText = dateEditText;
        this.cityEditText = cityEditText;
        this.genderSpinner = genderSpinner;
    }

    @Override
    public void onClick(View view) {
        // The views themselves are passed, not their text, so Am reads them as they stand at click
        // time; the argument order must match onProfileSaveClick's parameter list.
        am.onProfileSaveClick(nameEditText,  passwordEditText,  passwordOldEditText,  dateEditText,  cityEditText,  genderSpinner,  view);
    }
}
