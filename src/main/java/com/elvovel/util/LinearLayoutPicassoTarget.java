/*
 * A LinearLayout that also serves as a Picasso Target. When an image arrives, it resizes itself to
 * the image's aspect ratio at its current width, keeps the height within a band, and shows the
 * bitmap as its background. The chat-header check finds the hosting ProfileActivity by unwrapping
 * the context chain.
 */
package com.elvovel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvovel.ProfileActivity;
import com.elvovel.widget.GetHeaderHeightListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class LinearLayoutPicassoTarget extends LinearLayout implements Target{

	private Context context;
	private GetHeaderHeightListener getHeaderHeightListener;
	
	public LinearLayoutPicassoTarget(Context context) {
		super(context);
		this.context=context;
	}

	public LinearLayoutPicassoTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	@SuppressLint("NewApi")
	public LinearLayoutPicassoTarget(Context context, AttributeSet attrs,int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
		this.context=context;

	}

	@SuppressLint("NewApi")
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		
		// The factor is raised only for images not loaded from the network, and only when the
		// enclosing ProfileActivity reports a chat layout in its header. Any failure in that
		// lookup is printed, and the factor stays 1.
		float heightDiff=1;
		if(!(from == Picasso.LoadedFrom.NETWORK)){
			try{
				getHeaderHeightListener=(ProfileActivity)scanForActivity(context);
				if(getHeaderHeightListener!=null){
					if(getHeaderHeightListener.headerHasChatLayout()){
						heightDiff=1.18113f;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		int oldHeigth=bitmap.getHeight();
		int newHeigth=(int)((float)getHeight()*heightDiff);
		int oldWidth=bitmap.getWidth();
		int newWidth=getWidth();
		float ratio=(float)newWidth/(float)oldWidth;
		
		// The parent must give this view CollapsingToolbarLayout.LayoutParams, or this cast
		// throws.
		CollapsingToolbarLayout.LayoutParams rlp = (CollapsingToolbarLayout.LayoutParams) getLayoutParams();
		
		// The scaled height is clamped between newHeigth and twice that value. Example: a view
		// 1080 wide and 400 high with factor 1 and a 720 by 480 bitmap gives ratio 1.5 and a
		// scaled height of 720, which falls within 400 to 800 and is used. A 720 by 720 bitmap
		// scales to 1080 and is cut to 800.
		if( (ratio)*oldHeigth < newHeigth){
			rlp.height=newHeigth;
		}else if( (ratio)*oldHeigth > (newHeigth*2) )		{
			rlp.height=newHeigth*2;
		}else{
			rlp.height=(int)((ratio)*oldHeigth);
		}
		rlp.width= newWidth;
		setLayoutParams(rlp);
	    // setBackground exists only from Jelly Bean on, so older releases use
	    // setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	    } else {
	        setBackground(new BitmapDrawable(getResources(), bitmap));
	    }
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
	
	
	/**
	 * Walks down through ContextWrapper base contexts until it reaches a ProfileActivity. It
	 * returns null for a null context or when the chain ends on anything else.
	 */
	private static Context scanForActivity(Context cont) {
		  if (cont == null)
		    return null;
		  else if (cont instanceof ProfileActivity)
		    return cont;
		  else if (cont instanceof ContextWrapper)
		    return scanForActivity(((ContextWrapper)cont).getBaseContext());

		  return null;
		}
	
}
