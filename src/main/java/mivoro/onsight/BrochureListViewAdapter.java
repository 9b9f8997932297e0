/*
 * Supplies grid cells for the brochure list, each showing a brochure's cover or a placeholder.
 * Cells are recycled through a ViewHolder kept as the view tag, the cover is fetched through
 * AppSession.getImage on every bind, and positions map straight onto the list passed in.
 */
package mivoro.onsight;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import mivoro.onsight.models.Brochure;
import mivoro.onsight.services.AppSession;

public class BrochureListViewAdapter extends BaseAdapter
{
    static class ViewHolder
    {
        public ImageView primaryImage;
    }

    private Context context;
    private List<Brochure> brochures;

    public BrochureListViewAdapter(final Context context, final List<Brochure> brochures)
    {
        this.context = context;
        this.brochures = brochures;
    }

    @Override
    public int getCount()
    {
        return brochures.size();
    }

    @Override
    public Object getItem(final int position)
    {
        // Always null, and getItemId always 0. BrochureActivity's click handler reads brochures by
        // position from its own list instead.
        return null;
    }

    @Override
    public long getItemId(final int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated only when none is offered for reuse; a reused one already carries
        // its holder as its tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.brochure_list_grid_template, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.primaryImage = (ImageView) convertView.findViewById(R.id.brochure_grid_item_image);
            convertView.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final String brochureImagePath = brochures.get(position).image;
        final Bitmap image = AppSession.getImage(brochureImagePath, null, 250, 250);
        if (image != null)
        {
            holder.primaryImage.setImageBitmap(image);
        }
        else
        {
            // A null bitmap shows the placeholder, so a reused cell never keeps the previous
            // brochure's cover.
            holder.primaryImage.setImageResource(R.drawable.placeholder);
        }
        return convertView;
    }
}
