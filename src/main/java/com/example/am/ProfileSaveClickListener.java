package com.example.am;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Holds the five profile edit fields and the spinner. Saving reads their contents only when the
 * click happens.
 */
public final class ProfileSaveClickListener implements View.OnClickListener {
    public final Am am;
    public final EditText firstText;
    public final EditText secondText;
    public final EditText thirdText;
    public final EditText fourthText;
    public final EditText fifthText;
    public final Spinner spinner;

    public ProfileSaveClickListener(Am am, EditText firstText, EditText secondText, EditText thirdText, EditText fourthText, EditText fifthText, Spinner spinner) {
        this.am = am;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View view) {
        // Argument order must match onProfileSaveClick, with the clicked view last.
        am.onProfileSaveClick(firstText,  secondText,  thirdText,  fourthText,  fifthText,  spinner,  view);
    }
}
