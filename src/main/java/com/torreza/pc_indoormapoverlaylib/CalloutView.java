package com.torreza.pc_indoormapoverlaylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A marker's callout: its title and subtitle drawn into a bitmap.
 */
class CalloutView extends ImageView
{
    /**
     * Sized to the bitmap, so the callout shows at its own pixel size.
     */
    CalloutView(Context context, Bitmap bitmap)
    {
        super(context);
        setImageBitmap(bitmap);
        setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
    }
}
