/*
 * Shows a JSONArray of media items as a RecyclerView grid of thumbnails loaded with Picasso.
 * Callers supply data through setArray, which notifies the view, and may register a bounds
 * listener that is told when the first or last cell is bound. A tap does not navigate by itself.
 * It sends a local broadcast, a photo event or a video event according to the type given at
 * construction, carrying the tapped index and the item's page_fanscup_id.
 */
package com.elvovel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvovel.R;
import com.elvovel.util.SquareRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultimediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    /**
     * Compared case-insensitively with "modePhotos" on each tap; any other value selects the video
     * event.
     */
    String type;

    /**
     * Stays null until setArray is called; getCount treats null as empty.
     */
    private JSONArray array;

    private OnRecyclerAdapterBoundsListener onAdapterBoundsListener;

    public MultimediaGridAdapter(Activity activity, String type) {
        // The activity's base context, used for Picasso and the local broadcast manager.
        this.context = activity.getBaseContext();
        this.type = type;
    }

    public void setOnAdapterBoundsListener(OnRecyclerAdapterBoundsListener onAdapterBoundsListener) {
        this.onAdapterBoundsListener = onAdapterBoundsListener;
    }

    /**
     * Method called when a ViewHolder object is created.
     * @param viewGroup the root view.
     * @param viewType the type of the view.
     * @return the ViewHolder object created.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View v;

        v = inflater.inflate(R.layout.multimedia_grid_container, viewGroup, false);


        return new ViewHolder(v);
    }

    /**
     * Method called when a ViewHolder object is bind to the position.
     * @param holder the object used to set the information.
     * @param position the grid item position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Getting the grid item
        final JSONObject object = getArray().optJSONObject(position);

        ViewHolder viewHolder = (ViewHolder)holder;


        // optString returns an empty string for a missing key, and a JSON null comes back as the
        // text "null", so both cases are treated below as having no thumbnail.
        viewHolder.thumbnailURL = object.optString("thumbnail");

        if (viewHolder.thumbnailURL == null || viewHolder.thumbnailURL.equalsIgnoreCase("") || viewHolder.thumbnailURL.equalsIgnoreCase("null")) {
            // Cancels any load still pending for this recycled ImageView so it cannot replace the
            // empty image later.
            Picasso.with(context).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.empty);
        } else {
            Picasso.with(context)
                    .load(viewHolder.thumbnailURL)
                    .error(R.drawable.empty)
                    .placeholder(R.drawable.empty)
                    .into(viewHolder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        // A failed load leaves the empty image in place, as the error drawable
                        // already does.
                        @Override
                        public void onError() {
                            // Setting the default image (empty)
                            viewHolder.imageView.setImageResource(R.drawable.empty);
                        }
                    });
        }


        // With a single item, position 0 is both first and last, but the else-if reports only
        // onFirstItemView.
        if (onAdapterBoundsListener != null) {
            if (position == 0) {
                onAdapterBoundsListener.onFirstItemView(this);
            } else if (position == this.getCount() - 1) {
                onAdapterBoundsListener.onLastItemView(this);
            }
        }

        // The listener captures this bind's position and object, so a cell rebound at another
        // position reports its new index.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String event;
                if (type.equalsIgnoreCase("modePhotos"))
                    event = "gridItemClickEventPhoto";
                else
                    event = "gridItemClickEventVideo";

                Intent intent = new Intent(event);
                intent.putExtra("startAtIndex", position);
                intent.putExtra("page fanscup id extra", object.optString("page_fanscup_id"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

    }

    /**
     * Method called to know the size of the array.
     * @return numbers of items in the array.
     */
    @Override
    public int getItemCount() {
        return getCount();
    }

    public int getCount() {
        return (array == null) ? 0 : array.length();
    }

    public void setArray(JSONArray array) {
        // Passing the current array again returns without notifying, so edits made inside that
        // same array need a separate notify call; null is stored as an empty JSONArray, leaving
        // the grid with no cells.
        if (this.array == array) {
            return;
        }

        if (array != null) {
            this.array = array;
        } else {
            this.array = new JSONArray();
        }

        notifyDataSetChanged();
    }

    public JSONArray getArray() {
        return array;
    }



    /**
     * Class to access to the Layout and its fields.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public SquareRelativeLayout container;

        public ImageView imageView;
        public String thumbnailURL = null;

        public ViewHolder(View v) {
            super(v);
            container = (SquareRelativeLayout)v.findViewById(R.id.square_relative_layout);


            imageView = (ImageView)v.findViewById(R.id.image_grid_item);
        }
    }
}
