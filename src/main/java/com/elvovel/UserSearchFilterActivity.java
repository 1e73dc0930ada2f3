/*
 * Collects user search filters (name, age range, gender, has photo, online) and opens
 * UserSearchActivity with them as string extras. Each filter has a checkbox that is ticked
 * automatically when its control is used: typing a name, picking an age (unless both spinners show
 * "0") or choosing a gender. startSearchActivity is reached from the button or the action bar
 * search item. It reads only the ticked filters and sends an empty string for every unticked one.
 * onCreate gives the radio buttons ids 0 and 1, which startSearchActivity maps to the gender
 * values "1" and "2".
 */
package com.elvovel;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class UserSearchFilterActivity extends FanscupActivity {

    private EditText editText;
    private CheckBox checkBoxUsername;
    private CheckBox checkBoxAge;
    private CheckBox checkBoxGender;

    private Spinner spinnerMin;
    private Spinner spinnerMax;

    private RadioGroup genderRadioGroup;

    private CheckBox checkBoxisPhoto;
    private CheckBox checkBoxisOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_search_filter_layout, true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.users);
        }

        // Fonts are loaded from the app assets on each onCreate and applied to the labelled
        // controls below.
        Typeface fontRobotoCondensedItalic = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Italic.ttf");
        Typeface fontRobotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface fontRobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        TextView textViewSelect = (TextView) findViewById(R.id.selectOptions);
        textViewSelect.setTypeface(fontRobotoCondensedItalic);

        checkBoxUsername = (CheckBox) findViewById(R.id.checkBoxUsername);
        checkBoxUsername.setTypeface(fontRobotoCondensedRegular);

        editText = (EditText) findViewById(R.id.user_name_edit_text);
        editText.setTypeface(fontRobotoCondensedRegular);
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit, including deleting all the text, ticks the name filter. Nothing here
                // ever unticks it.
                checkBoxUsername.setChecked(true);
            }
        });

        checkBoxAge = (CheckBox) findViewById(R.id.checkBoxAge);
        checkBoxAge.setTypeface(fontRobotoCondensedRegular);

        TextView textViewFrom = (TextView) findViewById(R.id.from_textView);
        textViewFrom.setTypeface(fontRobotoCondensedRegular);

        TextView textViewTo = (TextView) findViewById(R.id.to_textView);
        textViewTo.setTypeface(fontRobotoCondensedRegular);

        // Spinner for age
        spinnerMin = (Spinner) findViewById(R.id.spinner_min);
        ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(
                this, R.array.max_min_array, android.R.layout.simple_spinner_item);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMin.setAdapter(adapterSpinner);

        spinnerMax = (Spinner) findViewById(R.id.spinner_max);
        // Both spinners share one adapter over the same resource array, so min and max offer
        // identical entries.
        spinnerMax.setAdapter(adapterSpinner);

        spinnerMin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection in either spinner may tick the age filter; setAgeCheckedTrue
                // decides.
                setAgeCheckedTrue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerMax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setAgeCheckedTrue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Radio group
        checkBoxGender = (CheckBox) findViewById(R.id.checkBoxGender);
        checkBoxGender.setTypeface(fontRobotoCondensedRegular);

        genderRadioGroup = (RadioGroup) findViewById(R.id.gender_radio_group);
        //Male
        RadioButton radioButtonMan = (RadioButton) findViewById(R.id.radio_button_male);
        radioButtonMan.setTypeface(fontRobotoCondensedRegular);
        // Replaces the layout ids with 0 and 1. startSearchActivity compares
        // getCheckedRadioButtonId against these values, so changing them means changing the
        // mapping there too.
        radioButtonMan.setId(0);
        //Female
        RadioButton radioButtonWoman = (RadioButton) findViewById(R.id.radio_button_female);
        radioButtonWoman.setTypeface(fontRobotoCondensedRegular);
        radioButtonWoman.setId(1);

        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Any change of the checked button ticks the gender filter.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                checkBoxGender.setChecked(true);
            }
        });

        checkBoxisPhoto = (CheckBox) findViewById(R.id.isPhotocheckBox);
        checkBoxisPhoto.setTypeface(fontRobotoCondensedRegular);

        checkBoxisOnline = (CheckBox) findViewById(R.id.isOnlinecheckBox);
        checkBoxisOnline.setTypeface(fontRobotoCondensedRegular);

        // setButtonTintList needs API 21, so older devices keep the default control colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One header color from the session tints every radio button and checkbox.
            int teamColor = session.getHeadersColor();
            radioButtonMan.setButtonTintList(ColorStateList.valueOf(teamColor));
            radioButtonWoman.setButtonTintList(ColorStateList.valueOf(teamColor));

            checkBoxUsername.setButtonTintList(ColorStateList.valueOf(teamColor));
            checkBoxAge.setButtonTintList(ColorStateList.valueOf(teamColor));
            checkBoxGender.setButtonTintList(ColorStateList.valueOf(teamColor));
            checkBoxisPhoto.setButtonTintList(ColorStateList.valueOf(teamColor));
            checkBoxisOnline.setButtonTintList(ColorStateList.valueOf(teamColor));
        }

        Button searchBtn = (Button) findViewById(R.id.search);
        searchBtn.setTypeface(fontRobotoCondensedBold);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchActivity();
            }
        });
    }


    /**
     * Ticks the age filter after a spinner change, unless a spinner has no selection or both show
     * the entry "0". Example: min "0" with max "0" leaves the box as it is, while min "0" with any
     * other max ticks it.
     */
    private void setAgeCheckedTrue() {
        String min = null;
        String max = null;
        if (spinnerMin.getSelectedItem() != null) {
            min = spinnerMin.getSelectedItem().toString();
        }
        if (spinnerMax.getSelectedItem() != null) {
            max = spinnerMax.getSelectedItem().toString();
        }
        if ((min == null) || (max == null)) {
            return;
        }
        if (min.equalsIgnoreCase("0") && max.equalsIgnoreCase("0")) {
            return;
        }
        checkBoxAge.setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.team_player_list_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar search item starts the same search as the button.
        if (id == R.id.searchable_action_bar) {
            startSearchActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startSearchActivity() {
        Intent intent = new Intent(UserSearchFilterActivity.this, UserSearchActivity.class);

        // Every extra is always put, with an empty string for an unticked filter. The name is sent
        // exactly as typed.
        String userName = "";
        if (checkBoxUsername.isChecked()) {
            userName = editText.getText().toString();
        }
        intent.putExtra("EXTRA SEARCH USERNAME", userName);

        String minValue = "";
        String maxValue = "";
        // Both ages are the spinners' displayed text and are sent only when the age box is ticked.
        if (checkBoxAge.isChecked()) {
            if (spinnerMin.getSelectedItem() != null) {
                minValue = spinnerMin.getSelectedItem().toString();
            }

            if (spinnerMax.getSelectedItem() != null) {
                maxValue = spinnerMax.getSelectedItem().toString();
            }
        }
        intent.putExtra("EXTRA SEARCH MIN AGE", minValue);
        intent.putExtra("EXTRA SEARCH MAX AGE", maxValue);

        String genderValue = "";
        if (checkBoxGender.isChecked()) {
            // getCheckedRadioButtonId returns -1 when no button is checked. That matches neither
            // branch, so gender stays empty even with its box ticked.
            int radioID = genderRadioGroup.getCheckedRadioButtonId();
            if (radioID == 0) {
                genderValue = "1";
            } else if (radioID == 1) {
                genderValue = "2";
            }
        }
        intent.putExtra("EXTRA SEARCH GENDER", genderValue);

        String isPhotoValue = "";
        if (checkBoxisPhoto.isChecked()) {
            // A ticked box sends "1"; an unticked box sends an empty string rather than "0".
            isPhotoValue = "1";
        }
        intent.putExtra("EXTRA SEARCH IS PHOTO", isPhotoValue);

        String isOnlineValue = "";
        if (checkBoxisOnline.isChecked()) {
            isOnlineValue = "1";
        }
        intent.putExtra("EXTRA SEARCH IS ONLINE", isOnlineValue);

        // Uses the REQUEST_LOGOUT request code, the same one the feed screen uses when it opens
        // its team wizard.
        startActivityForResult(intent, REQUEST_LOGOUT);
    }
}
