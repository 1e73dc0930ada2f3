/*
 * Fills classification rows with a rank, user name, points and avatar, and reuses inflated rows
 * through a ViewHolder stored as the view tag. When highlightFirstRow is set, the caller places
 * the current user's row at index 0 and supplies its rank and points through myPosition and
 * myPoints. That row is tinted and the others are painted white.
 */
package com.elvovel.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.R;
import com.elvovel.model.BetClassificationRow;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BetClassificationAdapter extends ArrayAdapter<BetClassificationRow>{
	
	
    private final Context context;
    private final ArrayList<BetClassificationRow> values;
    private static final int resourceID = R.layout.bet_classification_item;
    /**
     * Set by the caller before binding. It changes how ranks are counted and whether row
     * backgrounds are written at all.
     */
    public boolean highlightFirstRow = false;
    public int myPosition;
    public String myPoints;
    
    private static class ViewHolder {
        LinearLayout layoutContainer;
    	TextView textViewPosition;
        TextView textViewUserName;
        TextView textViewPoints;
        RoundedImageView imageViewAvatar;
    }

       
    public BetClassificationAdapter(Context context, ArrayList<BetClassificationRow> values) {
    	super(context, resourceID, values);
    	this.context = context;
    	this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder = null;
        // Only a freshly inflated row looks up its child views; a recycled row gets them back from
        // the tag set here.
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceID, null);
            viewHolder = new ViewHolder();
            viewHolder.layoutContainer = (LinearLayout) convertView.findViewById(R.id.layoutContainer);
            viewHolder.textViewPosition = (TextView) convertView.findViewById(R.id.TextViewPosition);
            viewHolder.textViewUserName = (TextView) convertView.findViewById(R.id.textViewUserName);
            viewHolder.textViewPoints = (TextView) convertView.findViewById(R.id.textViewTotalPoints);
            viewHolder.imageViewAvatar = (RoundedImageView) convertView.findViewById(R.id.imageViewAvatar);
            convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
       
        
        
        
        BetClassificationRow row = values.get(position);

		int realPosition;
		String realPoints;
		// In highlight mode, index 0 shows the user's own rank and the other rows show their index
		// directly, because the user's row takes one slot: index 3 shows 3. Without highlighting,
		// index 3 shows 4. A null myPoints is stored back as a dash.
		if(highlightFirstRow==true){
			if(position == 0){
				realPosition = myPosition;
				if (myPoints == null)
					myPoints = "-";
				realPoints = myPoints;
				
			}else{
				realPosition = position;
				realPoints = row.points;
			}
		}else{
			realPosition = position+1;
			realPoints = row.points;
		}
		
        
		String realPositionString;

		// Only a negative rank prints as a dash, so a myPosition left at its default of 0 prints
		// 0.
		if(realPosition<0){
			realPositionString = "-";    	
		}else{
			realPositionString = Integer.toString(realPosition);
		}
		
		viewHolder.textViewPosition.setText(realPositionString);
		
        viewHolder.textViewUserName.setText(row.user_name);
        viewHolder.textViewPoints.setText(realPoints);
        Picasso.with(context).load(row.user_path_photo).error(R.drawable.user).placeholder(R.drawable.user).into(viewHolder.imageViewAvatar);
        
        // Backgrounds are written only in highlight mode. There every row is set either to the
        // tint or to white, so a recycled tinted row is repainted.
        if(highlightFirstRow == true){
	        if(position == 0){
	        	viewHolder.layoutContainer.setBackgroundColor(0xfffff8d5);
	        	viewHolder.textViewPoints.setBackgroundColor(0xfffff8d5);
	        }else{
	        	viewHolder.layoutContainer.setBackgroundColor(Color.WHITE);
	        	viewHolder.textViewPoints.setBackgroundColor(Color.WHITE);
	        }
        }
        

        return convertView;
    }
    
  
    
}
