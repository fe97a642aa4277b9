/*
 * Sizes an ImageView so it follows its drawable's intrinsic proportions. Bit flags from XML choose
 * the mode: width drives height, height drives width, or the image is fitted inside the available
 * box. Before scaling, the available content size can be shrunk to a fraction of an enclosing
 * ancestor's size, and that ancestor is found by id up the parent chain. The computed size is
 * passed to ImageView.onMeasure as EXACTLY specs with padding added back. Any case that cannot be
 * computed falls back to the incoming specs.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to keep the drawable's aspect ratio along the axis or axes chosen by aspectRatioMode,
 * optionally capped by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * True when bit 1 of aspectRatioMode is set; height is then derived from the width.
	 */
	private final boolean useWidthRatio;
	/**
	 * True when bit 2 of aspectRatioMode is set; width is then derived from the height.
	 */
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which turns
	 * the cap off.
	 */
	private final int ratioViewId;
	/**
	 * Fraction of the ratio view's width this view may take; the default 1.0 on both ratios also
	 * turns the cap off.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    
        // The TypedArray must be recycled after the last read, which the constructor does once all
        // five attributes are taken.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // aspectRatioMode is a bit mask: 1 = scale by width, 2 = scale by height
        this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        
        // Mode 3 sets both flags; mode 2 gives 2 & 1 = 0, so only the height flag is set.
        this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        
        a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int unscaledSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
		int unscaledSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int wPadding = this.getPaddingLeft() + this.getPaddingRight();
		int hPadding = this.getPaddingTop() + this.getPaddingBottom();
		
		// Content size left inside the parent's spec after padding; the ancestor cap below may
		// lower these values.
		double adjustedSpecWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double adjustedSpecHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
		
		// The ancestor search only runs when an id is given and at least one ratio is not 1.0.
		if (this.ratioViewId != -1
				&& (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View ratioView = null;
			ViewParent curParent = this.getParent();
			// Walks up the parent chain until a view with the matching id is found; the window's
			// root above the top view is no View and ends the walk.
			while(curParent instanceof View) {
				View curContainer = (View) curParent;
				if (curContainer.getId() == this.ratioViewId) {
					ratioView = curContainer;
					break;
				}
				curParent = curContainer.getParent();
			}
			if (ratioView != null) {
				ViewGroup.LayoutParams ratioViewLayoutParams = ratioView.getLayoutParams();
				if (ratioViewLayoutParams != null) {
					// If the ratio view has a fixed width, then use that as the basis of our ratio.
					// If width is set to fill_parent or wrap_content, rely on the measured width.
					double ratioViewWidth = (ratioViewLayoutParams.width > 0) ? ratioViewLayoutParams.width : ratioView.getMeasuredWidth();
					// Example: ratio view width 400, widthRatio 0.5 and 20 px horizontal padding
					// give 180 px of content width.
					double desiredRatioWidth = (ratioViewWidth * this.widthRatio) - wPadding;
					double ratioViewHeight = (ratioViewLayoutParams.height > 0) ? ratioViewLayoutParams.height : ratioView.getMeasuredHeight();
					double desiredRatioHeight = (ratioViewHeight * this.heightRatio) - hPadding;
					
					// The cap only shrinks the spec, never grows it. A non-positive result, such
					// as an ancestor not yet measured (size 0), leaves the spec as it was.
					if (desiredRatioWidth > 0 && adjustedSpecWidth > desiredRatioWidth) {
						adjustedSpecWidth = desiredRatioWidth;
					}
					if (desiredRatioHeight > 0 && adjustedSpecHeight > desiredRatioHeight) {
						adjustedSpecHeight = desiredRatioHeight;
					}
				}
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null)
        {
            // Fit mode takes the smaller of the two scale factors so the whole image fits.
            // Example: content 300x300 and drawable 600x400 give min(0.5, 0.75) = 0.5, so the
            // result is 300x200.
            if (this.useHeightRatio && this.useWidthRatio) {
            	double intrinsicWidth_ = d.getIntrinsicWidth();
            	double intrinsicHeight_ = d.getIntrinsicHeight();
            	
            	// Drawables without an intrinsic size report -1, so they use plain ImageView
            	// measuring.
            	if (intrinsicWidth_ > 0 && intrinsicHeight_ > 0) {
            		double aspectRatio = Math.min(Math.abs((adjustedSpecWidth / intrinsicWidth_)), Math.abs((adjustedSpecHeight / intrinsicHeight_)));
	                // Adding 0.5 before the int cast rounds to the nearest pixel.
	                int adjustedHeight = (int)(intrinsicHeight_ * aspectRatio + 0.5f);
	                int adjustedWidth = (int)(intrinsicWidth_ * aspectRatio + 0.5f);
	            
	                super.onMeasure
	                (
	                    MeasureSpec.makeMeasureSpec(adjustedWidth + wPadding, MeasureSpec.EXACTLY),
	                    MeasureSpec.makeMeasureSpec(adjustedHeight + hPadding, MeasureSpec.EXACTLY)
	                );
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } else if (this.useWidthRatio) {
            	double intrinsicWidth_ = d.getIntrinsicWidth();
            	if (intrinsicWidth_ > 0) {
                	{
                		// The incoming width spec is passed on unchanged, so a capped width only
                		// affects the computed height. Example: width 300 and drawable 600x400
                		// give 0.5 + 300*400/600 = 200.5, which becomes 200, plus vertical
                		// padding.
                		int adjustedHeight = (int)(0.5 + adjustedSpecWidth * d.getIntrinsicHeight() / intrinsicWidth_);
    	                super.onMeasure
    	                (
    	                     widthMeasureSpec,
    	                     MeasureSpec.makeMeasureSpec(adjustedHeight + hPadding, MeasureSpec.EXACTLY)
    	                );
                	}
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            	
                
            } else if (this.useHeightRatio) {
            	double intrinsicHeight_ = d.getIntrinsicHeight();
            	if (intrinsicHeight_ > 0) {
                    // Mirror of the width mode: height 200 and drawable 600x400 give 0.5 +
                    // 200*600/400 = 300.5, which becomes 300 px of content width.
                    int adjustedWidth = (int)(0.5 + adjustedSpecHeight * d.getIntrinsicWidth() / intrinsicHeight_);
                    super.onMeasure
                    (
                         MeasureSpec.makeMeasureSpec(adjustedWidth + wPadding, MeasureSpec.EXACTLY),
                         heightMeasureSpec
                    );
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
                
            } else {
            	// Mode 0 sets neither flag and measures like a plain ImageView.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
		else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

}
