// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity: centre-crops the image to the asked ratio, size and shape, and returns the file.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle options = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
        try {
            if (options == null) {
                throw new IllegalArgumentException("No crop options");
            }
            Uri out = crop(options);
            setResult(RESULT_OK, new Intent().setData(out));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    private Uri crop(Bundle o) throws IOException {
        Uri source = o.getParcelable("source");
        Bitmap src;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            src = BitmapFactory.decodeStream(in);
        }
        if (src == null) {
            throw new IOException("Cannot decode " + source);
        }
        int ax = o.getInt("aspectX", 0);
        int ay = o.getInt("aspectY", 0);
        int cw = src.getWidth();
        int ch = src.getHeight();
        if (ax > 0 && ay > 0) {
            if ((long) cw * ay > (long) ch * ax) {
                cw = (int) ((long) ch * ax / ay);
            } else {
                ch = (int) ((long) cw * ay / ax);
            }
        }
        Rect from = new Rect((src.getWidth() - cw) / 2, (src.getHeight() - ch) / 2, 0, 0);
        from.right = from.left + cw;
        from.bottom = from.top + ch;
        int ow = o.getInt("width", 0);
        int oh = o.getInt("height", 0);
        if (ow <= 0 || oh <= 0) {
            ow = cw;
            oh = ch;
        } else {
            float scale = Math.min(1f, Math.min(ow / (float) cw, oh / (float) ch));
            ow = Math.max(1, Math.round(cw * scale));
            oh = Math.max(1, Math.round(ch * scale));
        }
        Bitmap result = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF to = new RectF(0, 0, ow, oh);
        canvas.drawBitmap(src, from, to, paint);
        if (CropImageView.CropShape.OVAL.name().equals(o.getString("shape"))) {
            Path outside = new Path();
            outside.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            outside.addOval(to, Path.Direction.CW);
            Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(outside, clear);
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(o.getString("format", Bitmap.CompressFormat.JPEG.name()));
        String ext = format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        File file = File.createTempFile("cropped", ext, getCacheDir());
        try (OutputStream os = new FileOutputStream(file)) {
            result.compress(format, o.getInt("quality", 90), os);
        }
        return Uri.fromFile(file);
    }
}
