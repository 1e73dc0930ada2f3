/*
 * Spinner adapter that shows each Team's teamName in the platform's simple dropdown item layout,
 * reusing the recycled TextView when one is given.
 */
package com.elvovel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvovel.model.Team;

import java.util.ArrayList;

public class TeamSpinnerAdapter extends ArrayAdapter<Team> {

    private Context context;
    private int resource;
    private ArrayList<Team> teams;
    private LayoutInflater inflater;
    private int padding;

    public TeamSpinnerAdapter(Context context, ArrayList<Team> teams) {
        super(context, android.R.layout.simple_spinner_dropdown_item, teams);
        this.context = context;
        this.resource = android.R.layout.simple_spinner_dropdown_item;
        this.teams = teams;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView view;

        if (convertView == null) {
            inflater = LayoutInflater.from(context);
            view = (TextView) inflater.inflate(resource, null);
            // 16dp is converted to pixels with the screen density and applied as 16dp left, 8dp
            // top and 4dp right and bottom. At density 1.5 that is 24, 12, 6 and 6 pixels. It is
            // set only on fresh views, which keep it when recycled.
            padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding / 2, padding / 4, padding / 4);
        } else {
            view = (TextView) convertView;
        }

        Team team = teams.get(position);
        view.setText(team.teamName);

        return view;
    }
}
