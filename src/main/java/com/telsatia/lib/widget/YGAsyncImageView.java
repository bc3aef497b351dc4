/*
 * Picks a sizing mode once, in the constructors that take attributes, from the raw XML values of
 * scaleType, layout_width and layout_height, and keeps it in customScaleType. onMeasure reads that
 * mode on every pass. In a fill mode it takes the spec size of the filled side and derives the
 * other side from the current drawable's proportions, so the result follows whichever image is set
 * at measure time.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Measures the wrap_content side from the drawable's aspect ratio, but only when the XML sets
 * fitCenter, fitStart or fitEnd and one side is match_parent while the other is wrap_content,
 * and the drawable has a positive intrinsic size. Every other case, such as before the image has
 * loaded, uses the normal ImageView measuring.
 */
public class YGAsyncImageView extends AsyncImageView {

    /**
     * Sizing modes stored in customScaleType. In FILL_HORIZONTAL the width comes from the spec and
     * the height is derived; FILL_VERTICAL is the reverse.
     */
    public static final int CUSTOM_SCALE_DEFAULT = 0;
    public static final int CUSTOM_SCALE_FILL_HORIZONTAL = 1;
    public static final int CUSTOM_SCALE_FILL_VERTICAL = 2;

    private int customScaleType = CUSTOM_SCALE_DEFAULT;

    /**
     * Without an AttributeSet the mode stays CUSTOM_SCALE_DEFAULT, so views built in code measure
     * like a plain ImageView.
     */
    public YGAsyncImageView(Context context) {
        super(context);
    }

    public YGAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomScaleType(attrs);
    }

    public YGAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomScaleType(attrs);
    }

    /**
     * attrs must be non-null, since it is dereferenced at once. The scaleType text is compared
     * with each enum constant's ordinal written in decimal, and the layout sizes with the -1 and
     * -2 strings. A dimension such as a fixed dp size matches neither, so the mode stays default.
     */
    private void setCustomScaleType(AttributeSet attrs) {
        final String SCHEMA = "http://schemas.android.com/apk/res/android";
        String scaleType = attrs.getAttributeValue(SCHEMA, "scaleType");
        String fitCenterStr = ImageView.ScaleType.FIT_CENTER.ordinal() + "";
        String fitStartStr = ImageView.ScaleType.FIT_START.ordinal() + "";
        String fitEndStr = ImageView.ScaleType.FIT_END.ordinal() + "";
        if (scaleType != null
            && (scaleType.equals(fitCenterStr) || scaleType.equals(fitStartStr) || scaleType.equals(fitEndStr))) {
            // only support this 3 case
            String layoutWidth = attrs.getAttributeValue(SCHEMA, "layout_width");
            String layoutHeight = attrs.getAttributeValue(SCHEMA, "layout_height");
            // -1 => match_parent, -2 => wrap_content
            String fillParentStr = "-1";
            String wrapContentStr = "-2";
            boolean isFillParentWidth = false;
            boolean isWrapContentWidth = false;
            boolean isFillParentHeight = false;
            boolean isWrapContentHeight = false;
            if (layoutWidth != null) {
                if (layoutWidth.equals(fillParentStr)) {
                    isFillParentWidth = true;
                } else if (layoutWidth.equals(wrapContentStr)) {
                    isWrapContentWidth = true;
                }
            }
            if (layoutHeight != null) {
                if (layoutHeight.equals(fillParentStr)) {
                    isFillParentHeight = true;
                } else if (layoutHeight.equals(wrapContentStr)) {
                    isWrapContentHeight = true;
                }
            }
            if (isFillParentWidth && isWrapContentHeight) {
                customScaleType = CUSTOM_SCALE_FILL_HORIZONTAL;
            } else if (isFillParentHeight && isWrapContentWidth) {
                customScaleType = CUSTOM_SCALE_FILL_VERTICAL;
            }
        }
    }

    // implement custom scale type
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (customScaleType == CUSTOM_SCALE_DEFAULT || getDrawable() == null
            || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Example: a 1080 px width spec and a 400 x 300 drawable give a height of 1080 * 300 / 400
        // = 810. Multiplying before dividing keeps precision, and the integer division truncates.
        // The derived side ignores its own spec.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (customScaleType == CUSTOM_SCALE_FILL_HORIZONTAL) {
            height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        } else if (customScaleType == CUSTOM_SCALE_FILL_VERTICAL) {
            width = height * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
        }

        setMeasuredDimension(width, height);
    }

}
