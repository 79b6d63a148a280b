package com.braviria.rycdkh.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera and gallery for the feedback photos.
 */
public class CameraUtils {

    /** Opens the camera writing its photo to dir/fileName (shared through the FileProvider authority). */
    public static void toTakePhoto(int requestCode, Activity activity, File dir, String fileName, String authority) {
        if (!dir.exists()) dir.mkdirs();
        Uri uri = FileProvider.getUriForFile(activity, authority, new File(dir, fileName));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the gallery; the picked image comes back as data.getData(). */
    public static void toTakePicture(int requestCode, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** Writes the bitmap as PNG to path, replacing the file; a null bitmap writes nothing. */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) return;
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Shows the file in the slot, decoded down to about sizeDp (the slot's size). */
    public static void setPic2ImageView(ImageView imageView, File file, int sizeDp) {
        int size = DensityUtil.dp2px(imageView.getContext(), sizeDp);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
    }
}
