/*
 * Binds a JSONArray of albums to a RecyclerView. setArray and setMode store state and rebind every
 * cell, and onBindViewHolder reads one album object per position into the cell's title, count
 * label and cover. A tap on a cell reaches the listener only if one has been set.
 */
package com.elvovel.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Albums of a photo or video gallery, one cell each with its cover and title, backed by a
 * JSONArray. Album keys: "album_id", "album_title", "thumbnail" (cover URL), "num_items".
 * The mode (PHOTOS by default) chooses how the number of items is labelled. A tap calls the
 * OnAlbumClickListener with the album's position and id.
 */
public class MultimediaAlbumGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public enum Mode { PHOTOS, VIDEOS }

	public interface OnAlbumClickListener {
		void onAlbumClick(int position, String albumId);
	}

	private Mode mode = Mode.PHOTOS;

	/**
	 * This is null until setArray is first called. getItemCount reports 0 until then, so
	 * onBindViewHolder is never reached with a null array.
	 */
	private JSONArray array;

	private OnAlbumClickListener onAlbumClickListener;

	public void setMode(Mode mode) {
		this.mode = mode;
		// Every cell is rebound because each cell's count label depends on the mode.
		notifyDataSetChanged();
	}

	public void setOnAlbumClickListener(OnAlbumClickListener onAlbumClickListener) {
		this.onAlbumClickListener = onAlbumClickListener;
	}

	/**
	 * A null argument is stored as an empty array. Passing the same instance again only notifies,
	 * so albums appended to it in place are shown.
	 */
	public void setArray(JSONArray array) {
		this.array = (array != null) ? array : new JSONArray();
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (array == null) ? 0 : array.length();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.multimedia_album_item, viewGroup, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// A position whose entry is not an object is bound as an empty object. That gives an empty
		// title, a count of 0 and the empty cover.
		JSONObject object = array.optJSONObject(position);
		if (object == null)
			object = new JSONObject();
		final ViewHolder viewHolder = (ViewHolder) holder;
		Context context = viewHolder.itemView.getContext();

		viewHolder.title.setText(text(object, "album_title"));
		int numItems = object.optInt("num_items");
		// The count fills the chosen string resource's format argument, for example 3 with the
		// videos label in VIDEOS mode.
		viewHolder.numItems.setText(context.getString(mode == Mode.VIDEOS
				? R.string.album_num_videos : R.string.album_num_photos, numItems));

		String thumbnail = text(object, "thumbnail");
		if (thumbnail.length() == 0) {
			// Cancelling matters for a recycled cell, because a load still running for its
			// previous album would otherwise put that album's cover over the empty image.
			Picasso.with(context).cancelRequest(viewHolder.cover);
			viewHolder.cover.setImageResource(R.drawable.empty);
		} else {
			Picasso.with(context)
					.load(thumbnail)
					.error(R.drawable.empty)
					.placeholder(R.drawable.empty)
					.into(viewHolder.cover);
		}

		final String albumId = text(object, "album_id");
		// The listener field is read at tap time, so a listener set after binding still receives
		// taps. The position reported is the one captured at bind time.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onAlbumClickListener != null)
					onAlbumClickListener.onAlbumClick(position, albumId);
			}
		});
	}

	/**
	 * The value of a key as text; missing or JSON null gives "".
	 */
	private static String text(JSONObject object, String key) {
		String value = object.optString(key);
		// org.json's optString returns the text "null" for a JSON null such as {"thumbnail":
		// null}, and this check turns it into "". A real string "null", in any letter case,
		// becomes "" too.
		return (value == null || value.equalsIgnoreCase("null")) ? "" : value;
	}

	private class ViewHolder extends RecyclerView.ViewHolder {
		ImageView cover;
		TextView title;
		TextView numItems;

		public ViewHolder(View v) {
			super(v);
			cover = (ImageView) v.findViewById(R.id.album_cover);
			title = (TextView) v.findViewById(R.id.album_title);
			numItems = (TextView) v.findViewById(R.id.album_num_items);
		}
	}
}
