/*
 * Adapter that feeds a Gallery with every file in one folder as an image, sorted by name. The
 * constructor lists and sorts the names once and reads the gallery item background from the theme.
 * getView decodes the file at each position into a bitmap sized to the parent, or to 1000 pixels
 * per side while the parent is not yet measured. The position also serves as the item and its id.
 */
package it.galvenex.MondadoriEDU.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import it.galvenex.MondadoriEDU.R;

import java.io.File;
import java.util.Arrays;

public class PhotoGalleryAdapter extends BaseAdapter {
    private String[] files;
    private Context mContext;
    private String imagesFolder;

    int mGalleryItemBackground;

    public PhotoGalleryAdapter(Context c, String folder) {
        // File.list returns null for a missing or unreadable folder, and Arrays.sort then throws
        // NullPointerException; files added later are not picked up.
        files = new File(folder).list();
        Arrays.sort(files);
        mContext = c;
        imagesFolder = folder;
        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
        // Gives 0 when the theme defines no galleryItemBackground.
        mGalleryItemBackground = attr.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
        attr.recycle();
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(mContext);
        // The file name is appended straight to the folder, so the folder string must end with a
        // separator.
        Uri imgUri = Uri.parse(imagesFolder + files[position]);
        Log.d("MEBOOK", "image:" + imagesFolder + "/" + files[position]);
        // A new view gets full-size layout, centered scaling and 1-pixel padding; a recycled view
        // is reused as it is and the new one is discarded.
        if (convertView == null) {
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setPadding(1, 1, 1, 1);
        } else {
            imageView = (ImageView) convertView;
        }
        // The bitmap is decoded again on every call, on the calling thread.
        imageView.setImageBitmap(MondadoriHelpers.decodeSampledBitmap(imgUri,
                parent.getWidth() > 0 ? parent.getWidth() : 1000,
                parent.getHeight() > 0 ? parent.getHeight() : 1000));
        return imageView;
    }

}
