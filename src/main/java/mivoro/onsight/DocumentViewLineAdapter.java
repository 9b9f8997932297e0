/*
 * Binds each DocumentLine in the supplied list to a row inflated from doc_view_line_template,
 * filling the image, code, description, notes, money fields, quantity and taxable flag for that
 * line. getView reuses a recycled convertView when one is given and reads its cached ViewHolder
 * from the view tag. When the session's refreshed subscriber reports HidePrices, the price and tax
 * views of the row are set to GONE after they are filled.
 */
package mivoro.onsight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.Product;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;

public class DocumentViewLineAdapter extends BaseAdapter
{
    Context context;
    List<DocumentLine> lineList;
    /**
     * Overwritten on every getView call with that row's product, so it holds the product of the
     * row bound most recently, not of any selected row.
     */
    Product currentProduct;

    public DocumentViewLineAdapter(Context appContext, List<DocumentLine> allLines)
    {
        lineList = allLines;
        context = appContext;
    }

    @Override
    public int getCount() {
        return lineList.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position gives null here and 0 from getItemId, so callers cannot fetch a
        // DocumentLine or a distinct id through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a freshly inflated row gets a ViewHolder, so the cast from the tag below depends on
        // every row having passed through this branch once.
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.doc_view_line_template, null);
            ViewHolder snapShotHolder = new ViewHolder();

            snapShotHolder.primaryImage = (ImageView)rowView.findViewById(R.id.imageView1);
            snapShotHolder.productCode = (TextView) rowView.findViewById(R.id.item_code);
            snapShotHolder.description = (TextView) rowView.findViewById(R.id.description);
            snapShotHolder.notes = (TextView) rowView.findViewById(R.id.lineNotes);
            snapShotHolder.unitCost = (TextView) rowView.findViewById(R.id.unit_cost);
            snapShotHolder.discountPercentage = (TextView) rowView.findViewById(R.id.discount_percentage);
            snapShotHolder.discountUnitCost = (TextView) rowView.findViewById(R.id.discount_cost);
            snapShotHolder.totalTax = (TextView) rowView.findViewById(R.id.total_taxes);
            snapShotHolder.lineTotal = (TextView) rowView.findViewById(R.id.total_cost);
            snapShotHolder.quantity = (TextView) rowView.findViewById(R.id.productCountTextView);
            snapShotHolder.productTaxable = (ImageView) rowView.findViewById(R.id.isProductTaxableImage);
            // Keeps the layout's own taxable drawable so it can be put back when a recycled row
            // that showed non_check_small is bound to a taxable line.
            snapShotHolder.taxableImage = snapShotHolder.productTaxable.getDrawable();
            rowView.setTag(snapShotHolder);
        }


        final ViewHolder holder = (ViewHolder)rowView.getTag();
        final DocumentLine documentLine = lineList.get(position);
        currentProduct = documentLine.getProduct();
        // A null bitmap falls back to the placeholder, which also clears an image left on a
        // recycled row by an earlier line.
        Bitmap image = AppSession.getImage(documentLine.image, null, 140, 140);
        if (image != null) holder.primaryImage.setImageBitmap(image);
        else holder.primaryImage.setImageResource(R.drawable.placeholder);

        holder.productCode.setText(documentLine.productCode);
        holder.description.setText(documentLine.description);
        // The notes view may be absent from the layout, so it is null-checked, unlike the other
        // text views.
        if (holder.notes != null)
            holder.notes.setText(documentLine.notes);

        holder.unitCost.setText(String.format("%.2f", documentLine.unitCost));

        // A negative discount is displayed as "0.00": for example -5 shows "0.00" and 12.5 shows
        // "12.50".
        if (documentLine.discountPercentage < 0)
            holder.discountPercentage.setText("0.00");
        else
            holder.discountPercentage.setText(String.format("%.2f", documentLine.discountPercentage));
        holder.discountUnitCost.setText(String.format("%.2f", documentLine.discountUnitCost));
        holder.totalTax.setText(String.format("%.2f", documentLine.totalTax));
        holder.lineTotal.setText(String.format("%.2f", documentLine.lineTotal));

        //Convert output quantity to int if its possible
        if (DecimalToIntConverter.isWholeNumber(documentLine.quantity))
            holder.quantity.setText(String.format("%.0f", documentLine.quantity));
        else
            holder.quantity.setText(String.format("%.2f", documentLine.quantity));

        if (!documentLine.lineTaxable)
            holder.productTaxable.setImageResource(R.drawable.non_check_small);
        else
            holder.productTaxable.setImageDrawable(holder.taxableImage);
        // The visibility changes made below stay on the row, and this code contains no call that
        // sets these views back to VISIBLE when the row is reused.
        if (AppSession.getInstance().getRefreshedCurrentSubscriber() != null
                && AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()){
            // Each view is looked up again by id and null-checked before it is hidden, rather than
            // being taken from the holder.
            TextView lUnitCost = (TextView)rowView.findViewById(R.id.unit_cost);
            TextView lDiscountPercent = (TextView) rowView.findViewById(R.id.discount_percentage);
            TextView lDiscountUnitCost = (TextView) rowView.findViewById(R.id.discount_cost);
            ImageView lProductTaxable = (ImageView) rowView.findViewById(R.id.isProductTaxableImage);
            TextView lTotalTax = (TextView) rowView.findViewById(R.id.total_taxes);
            TextView lTotalCost = (TextView) rowView.findViewById(R.id.total_cost);
            if (lUnitCost !=null)
                lUnitCost.setVisibility(View.GONE);
            if (lDiscountPercent !=null)
                lDiscountPercent.setVisibility(View.GONE);
            if (lDiscountUnitCost !=null)
                lDiscountUnitCost.setVisibility(View.GONE);
            if (lProductTaxable !=null)
                lProductTaxable.setVisibility(View.GONE);
            if (lTotalTax !=null)
                lTotalTax.setVisibility(View.GONE);
            if (lTotalCost !=null)
                lTotalCost.setVisibility(View.GONE);
        }
        return rowView;
    }

    /**
     * Holds the row's child views, found once at inflation, so that rebinding a recycled row skips
     * the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView primaryImage;
        public TextView productCode;
        public TextView description;
        public TextView notes;
        public TextView unitCost;
        public TextView discountPercentage;
        public TextView discountUnitCost;
        public TextView totalTax;
        public TextView lineTotal;
        public TextView quantity;
        public ImageView productTaxable;
        public Drawable taxableImage;

    }
}
