// Stand-in for Yandex runtime's ImageProvider: keeps the bitmap, or the resource id and decodes it on request.
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Unlike MapKit's ImageProvider, which apps may subclass by giving getId and getImage, this one
 * has a private constructor and no getId.
 */
public class ImageProvider {
    private final Context context;
    private final int resourceId;
    private Bitmap image;

    private ImageProvider(Context context, int resourceId, Bitmap image) {
        this.context = context;
        this.resourceId = resourceId;
        this.image = image;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(null, 0, bitmap);
    }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider(context, resourceId, null);
    }

    public Bitmap getImage() {
        if (image == null && context != null) {
            image = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (image == null) {
                Drawable drawable = context.getDrawable(resourceId);
                if (drawable != null) {
                    int w = Math.max(1, drawable.getIntrinsicWidth());
                    int h = Math.max(1, drawable.getIntrinsicHeight());
                    image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, w, h);
                    drawable.draw(new Canvas(image));
                }
            }
        }
        return image;
    }
}
