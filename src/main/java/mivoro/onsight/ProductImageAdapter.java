/*
 * Each cell is an ImageView created in code, sized by mode, and reused when the grid passes one
 * back. The bitmap comes from AppSession.getImage without a cache, and a placeholder stands in
 * when that returns null.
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

import mivoro.onsight.services.AppSession;

/**
 * Product icons from their image files. Mode 1 is the icon grid of the product screen, mode 2 the
 * smaller icons of a variant row.
 */
public class ProductImageAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> iconFileNames;
    /**
     * Only 2 changes anything: it gives 24dp cells, and every other value gives 48dp.
     */
    private final int mode;

    public ProductImageAdapter(Context context, List<String> iconFileNames, int mode) {
        this.context = context;
        this.iconFileNames = iconFileNames;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return iconFileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return iconFileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // The size is fixed when a view is created, so a reused view keeps its original size.
            // All cells of one adapter share a mode, so they match.
            int size = (int) Utility.convertDpToPx(mode == 2 ? 24 : 48);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        Bitmap icon = AppSession.getImage(iconFileNames.get(position), null, 96, 96);
        if (icon != null) {
            imageView.setImageBitmap(icon);
        } else {
            imageView.setImageResource(R.drawable.placeholder);
        }
        return imageView;
    }
}
