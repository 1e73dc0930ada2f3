/*
 * Renders each entry of a JSON array as a sub-comment row showing the author, an HTML body and a
 * date, with a gold, bold style for premium entries. Rows are read by position from getArray() of
 * the JSONArrayAdapter base class. The inflater is cached and rebuilt whenever the parent's
 * context changes, while the icon font is loaded only once.
 */
package com.elvovel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.R;

import es.jalremex.android.widget.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubCommentsAdapter extends JSONArrayAdapter {

    private class ViewHolder {
        TextView userTextView;
        TextView bodyTextView;
        TextView datetimeTextView;
        LinearLayout background;
        FrameLayout premiumLayout;
        TextView premiumLaurel;
    }

    /**
     * Context last seen from a parent; it is compared to spot a change and is used to read colors.
     */
    private Context context;
    private LayoutInflater inflater;
    private Typeface font;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is recreated only when the parent's context is a different object from the
        // cached one.
        Context context = parent.getContext();
        if (context != this.context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        // The icon font is loaded once, from the assets of the first context seen.
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
        }

        ViewHolder viewHolder;
        // check if the view already exists
        if (convertView == null) {
            // inflate new layout and setup tags
            convertView = inflater.inflate(R.layout.subcomments_item, null);
            viewHolder = new ViewHolder();
            viewHolder.background = (LinearLayout) convertView.findViewById(R.id.subcoment_header_bakground);
            viewHolder.userTextView = (TextView) convertView.findViewById(R.id.user);
            viewHolder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
            viewHolder.datetimeTextView = (TextView) convertView.findViewById(R.id.datetime);
            viewHolder.premiumLayout = (FrameLayout) convertView.findViewById(R.id.premium_layout_subcomment_item);
            viewHolder.premiumLaurel = (TextView) convertView.findViewById(R.id.premium_laurel_subcomment_item);
            viewHolder.premiumLaurel.setTypeface(font);
            // The laurel glyph is the same for all rows, so it is set only at inflation.
            viewHolder.premiumLaurel.setText("\uE869");
            convertView.setTag(viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        JSONArray array = getArray();
        // optJSONObject returns null when the entry at this position is missing or is not an
        // object.
        JSONObject object = array.optJSONObject(position);

        // Populate the data from the data object via the viewHolder object
        // into the template view.
        String user = object.optString("comment_name_author");
        // optString gives "" for a missing key and the text "null" for a JSON null; only the
        // latter becomes null here.
        if (user.equals("null")) {
            user = null;
        }
        viewHolder.userTextView.setText(user);

        String body = object.optString("comment_body");
        if (body.equals("null")) {
            body = null;
        }
        // The body is parsed as HTML so that markup in the comment shows as styled text.
        viewHolder.bodyTextView.setText(body != null ? Html.fromHtml(body) : null);

        String datetime = object.optString("comment_date");
        if (datetime.equals("null")) {
            datetime = null;
        }
        viewHolder.datetimeTextView.setText(datetime);

        boolean isPremium = false;
        // Only the text "1" marks a premium entry; a missing flag yields "" and any other value,
        // such as "0" or "true", counts as not premium.
        String sFlagPremium = object.optString("is_premium");
        if (sFlagPremium.equalsIgnoreCase("1")) {
            isPremium = true;
        }
        // Both branches set the backgrounds, typeface and laurel visibility, so a recycled row
        // never keeps the previous entry's premium look.
        if (isPremium) {
            viewHolder.bodyTextView.setBackgroundColor(context.getResources().getColor(R.color.gold_premium_background));
            viewHolder.background.setBackgroundColor(context.getResources().getColor(R.color.gold_premium_background));
            viewHolder.bodyTextView.setTypeface(null, Typeface.BOLD);
            viewHolder.premiumLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bodyTextView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
            viewHolder.background.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
            viewHolder.bodyTextView.setTypeface(null, Typeface.NORMAL);
            viewHolder.premiumLayout.setVisibility(View.GONE);
        }

        // return the complete view
        return convertView;
    }
}
