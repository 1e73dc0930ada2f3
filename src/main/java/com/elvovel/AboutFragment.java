/*
 * Loads a profile's "about" data in the background and shows its birth date and a list of per-team
 * reasons in the fragment's views. onActivityCreated binds the views, reads the profile id from
 * the arguments, and starts a GetAbout request with the session token; GetAboutListener handles
 * the reply. The listener checks that the activity is still alive, sends the user to login on
 * status 1003, and otherwise fills the birth date fields and rebuilds the reason rows from the
 * "about" object.
 */
package com.elvovel;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.GetAbout;
import com.elvovel.model.Why;
import com.elvovel.util.AsyncTaskHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutFragment extends FanscupFragment {

    private TextView birthdateTitle;
    private TextView birthdateValue;
    private LinearLayout whyChildContainer;
    private String profileId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        birthdateTitle = (TextView) getView().findViewById(R.id.textViewBirthdateTitle);
        birthdateValue = (TextView) getView().findViewById(R.id.textViewBirthdateValue);
        this.whyChildContainer = (LinearLayout) getView().findViewById(R.id.why_child_container);

        // getArguments() is null when the fragment was created without arguments, so this line
        // then throws; callers must supply the profile id under this key.
        profileId = getArguments().getString("bundleKeyProfileId");

        Session session = Session.getInstance();

        // The views are bound above before the request starts, so they exist when the listener
        // writes to them.
        GetAbout getAbout = new GetAbout(new GetAboutListener(), session.getToken(getActivity()), profileId);

        AsyncTaskHelper.startMyTask(getAbout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start of the fragment, so it repeats each time the fragment comes back to
        // the foreground.
        performAction(31);
    }


    /*--------------- LISTENERS -----------------------*/
    private class GetAboutListener implements Method.OnMethodResponseListener {
        @Override
        public void onMethodResponse(Method method, JSONObject response) {
            Activity activity = getActivity();
            // The reply can arrive after the activity has closed; skipping it then keeps the
            // listener from touching views and resources of a finishing activity.
            if (activity != null && !activity.isFinishing()) {
                int status = ResponseParser.getStatusCode(response);
                if (status == 1003)
                    // Invalid token: go to login
                    ((FanscupActivity) activity).invalidTokenGoToLogin();
                else {
                    // A null result ends handling, leaving the views as they were.
                    JSONObject responseData = ResponseParser.getJSONObjectDataOrToastError(getActivity(), response);
                    if (responseData != null) {
                        JSONObject aboutJSON = responseData.optJSONObject("about");
                        String birthDate = null;
                        JSONArray whyJSONArray = null;
                        if (aboutJSON != null) {
                            birthDate = aboutJSON.optString("user_born_date");
                            // optString gives "" for a missing key and the text "null" for a JSON
                            // null, so both end up as "" here.
                            if (birthDate == null || birthDate.equalsIgnoreCase("null") || birthDate.equalsIgnoreCase("")) {
                                birthDate = "";
                            }
                            whyJSONArray = aboutJSON.optJSONArray("why");

                            // With no birth date the title and value keep the visibility the
                            // layout gives them.
                            if (birthDate.length() > 0) {
                                SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");

                                try {
                                    // For example "1990-05-17" is parsed as year-month-day and
                                    // shown as "17/05/1990".
                                    String reformattedStr = myFormat.format(fromUser.parse(birthDate));
                                    birthdateValue.setText(reformattedStr);
                                } catch (ParseException e) {
                                    // A date that does not match yyyy-MM-dd is shown as received.
                                    birthdateValue.setText(birthDate);
                                }

                                birthdateTitle.setText(getString(R.string.birthday));
                                birthdateTitle.setVisibility(View.VISIBLE);

                                birthdateValue.setVisibility(View.VISIBLE);
                            }

                            ArrayList<Why> whyArray = Why.whys(whyJSONArray);
                            int whyChildLength = whyArray.size();

                            // Clearing first means a second reply replaces the rows instead of
                            // adding to them.
                            whyChildContainer.removeAllViews();
                            LayoutInflater inflater = LayoutInflater.from(whyChildContainer.getContext());

                            for (int i = 0; i < whyChildLength; i++) {
                                Why whyObject = whyArray.get(i);
                                // attachToRoot is false, so the container's layout params are
                                // applied but the row is only added by the addView call below.
                                View view = inflater.inflate(R.layout.about_why_item, whyChildContainer, false);

                                TextView team = (TextView) view.findViewById(R.id.textViewWhyTeam);
                                TextView reason = (TextView) view.findViewById(R.id.textViewAnswerWhyTeam);

                                // The whole formatted sentence, team name included, is
                                // upper-cased.
                                team.setText(getString(R.string.why_do_you_like, whyObject.team).toUpperCase());
                                // The reason text is rendered as HTML, so its markup shows as
                                // styling.
                                reason.setText(Html.fromHtml(whyObject.reason));

                                whyChildContainer.addView(view);
                            }
                        }
                    }
                }
            }
        }
    }
}
