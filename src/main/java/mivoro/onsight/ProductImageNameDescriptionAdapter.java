/*
 * A grid adapter whose cells are 80dp square ImageViews, built in code and reused. Each cell shows
 * the image named by the record's source through AppSession.getImage, or a placeholder when that
 * returns null.
 */
package mivoro.onsight;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import mivoro.onsight.models.ImageNameDescription;
import mivoro.onsight.services.AppSession;

/**
 * Thumbnails of a product's images. The cells take no clicks: the grid's item click listener
 * shows the tapped image.
 */
public class ProductImageNameDescriptionAdapter extends BaseAdapter {

    private final Context context;
    private final List<ImageNameDescription> images;

    public ProductImageNameDescriptionAdapter(Context context, List<ImageNameDescription> images, int mode) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the image records, so the item click listener receives the tapped image's
        // id directly.
        return images.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            int size = (int) Utility.convertDpToPx(80);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            // CENTER_CROP fills the square cell and trims the longer side of an oblong image
            // instead of leaving margins.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // No cache object is passed here, unlike the product grid, which passes its LruCache; each
        // thumbnail is requested at 160 by 160.
        Bitmap thumbnail = AppSession.getImage(images.get(position).source, null, 160, 160);
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
        } else {
            imageView.setImageResource(R.drawable.placeholder);
        }
        return imageView;
    }
}
