/*
 * An ImageView whose only addition is setImageSize, which sets its layout width and height in px.
 */
package ru.dorsanex.drawutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The strip's thumbnail view; setImageSize sizes it to the tile it shows.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A view not yet added to a parent may have no params, so fresh ones are made; existing
        // ones are edited in place and keep their subclass type.
        if (lp == null) lp = new ViewGroup.LayoutParams(width, height);
        lp.width = width;
        lp.height = height;
        // The params are set again so the new size takes effect.
        setLayoutParams(lp);
    }
}
