/*
 * Adapter for the product grid. getView binds one cell through a ViewHolder: title, new tag, add
 * button, price, stock and image. It wires clicks to the host activity through instanceof checks,
 * so the same adapter serves screens that can add to the cart and screens that cannot.
 * updateProductIfRequired lets a background image load replace a product and redraw the grid.
 */
package mivoro.onsight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductTimedSetting;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.TaxCalculator;

/**
 * Grid of the products of a category or a search, with price and stock as the catalogue
 * preferences say. A tap on a cell's image or name selects the product when the activity is an
 * OnProductSelectedListener; in other activities the tap reaches the grid's item click. The add
 * button, shown only in a ProductSearchActivityInterface, sends the product to the cart.
 */
public class ProductListViewAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Product> products;
    /**
     * May be null. It is passed to AppSession.getImage and cleared per product when a new image
     * arrives.
     */
    private final LruCache<String, Bitmap> imageCache;
    private final boolean showPrices;
    private final boolean showStock;

    public ProductListViewAdapter(Activity activity, List<Product> products, LruCache<String, Bitmap> imageCache, boolean showPrices, boolean showStock) {
        this.activity = activity;
        this.products = products;
        this.imageCache = imageCache;
        this.showPrices = showPrices;
        this.showStock = showStock;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return products.get(position).objectId;
    }

    /**
     * Called off the UI thread when a product's image has arrived: the cached image is dropped
     * and the grid redrawn.
     */
    public void updateProductIfRequired(Product product) {
        // indexOf uses Product.equals to find the entry to replace; a product not in this grid is
        // ignored.
        int index = products.indexOf(product);
        if (index < 0) {
            return;
        }
        products.set(index, product);
        if (imageCache != null && product.primaryImage != null) {
            // The entry is removed by the incoming product's primaryImage name, so the next bind
            // fetches the image again instead of reusing the old bitmap.
            imageCache.remove(product.primaryImage);
        }
        // notifyDataSetChanged must run on the UI thread, and posting it lets a loader thread call
        // this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    static class ViewHolder {
        TextView productTitle;
        LinearLayout imageLayout;
        ImageView primaryImage;
        Button addProductButton;
        TextView price;
        TextView stock;
        LinearLayout newProductTag;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.product_select_grid_template, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.productTitle = (TextView) view.findViewById(R.id.product_select_label);
            viewHolder.primaryImage = (ImageView) view.findViewById(R.id.product_select_image);
            viewHolder.imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            viewHolder.addProductButton = (Button) view.findViewById(R.id.addProduct);
            viewHolder.price = (TextView) view.findViewById(R.id.productPriceLabel);
            viewHolder.stock = (TextView) view.findViewById(R.id.productStockLabel);
            viewHolder.newProductTag = (LinearLayout) view.findViewById(R.id.new_product_tag_layout);
            view.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        final Product product = products.get(position);

        // Example: a 30-character name shows its first 25 characters plus "...", 28 in all; names
        // of up to 28 characters show in full.
        holder.productTitle.setText((product.name.length() > 28) ? product.name.substring(0, 25) + "..." : product.name);
        holder.newProductTag.setVisibility(product.isNew() ? View.VISIBLE : View.GONE);
        // GONE outside a ProductSearchActivityInterface. INVISIBLE, keeping its space so cells
        // line up, for a master product without variants. VISIBLE otherwise.
        holder.addProductButton.setVisibility(!(activity instanceof ProductSearchActivityInterface) ? View.GONE
                : product.isMasterProduct && product.getVariants().size() < 1 ? View.INVISIBLE : View.VISIBLE);

        // Price and stock are cleared first, so a recycled cell never shows another product's
        // values when the flags are off.
        holder.price.setText("");
        holder.price.setVisibility(View.INVISIBLE);
        if (showPrices) {
            TaxComputeValues taxValues = new TaxComputeValues();
            try {
                // A DisplayPrice of "-1.0" and any unparsable text both count as price 0.
                taxValues.price = Double.parseDouble(product.DisplayPrice.equals("-1.0") ? "0.00" : product.DisplayPrice);
            } catch (NumberFormatException e) {
                taxValues.price = 0.00;
            }
            TaxComputeValues displayPriceValues = TaxCalculator.getInstance().Calculate(product.getProductTaxes(), taxValues, TaxComputeType.Product, product.isProductTaxesEnabled(), true, product.isCredit(), product.isFee());
            // Taxes are added only when the subscriber shows prices with taxes and isCustomerTax
            // is false. Example: price 10 with totalTaxes 2 shows 12 in that case and 10
            // otherwise.
            Double displayPrice = (AppSession.getInstance().getCurrentSubscriber().showPricesWithTaxes.equals("true") && !AppSession.getInstance().getCurrentSubscriber().isCustomerTax())
                    ? displayPriceValues.price.doubleValue() + displayPriceValues.totalTaxes.doubleValue()
                    : displayPriceValues.price.doubleValue();
            // A result of exactly 0.0 prints "-" instead of a zero price.
            holder.price.setText(displayPrice == 0.0 ? "-" : AppSession.formatPrice(displayPrice.toString()));
            holder.price.setVisibility(View.VISIBLE);
        }

        holder.stock.setText("");
        holder.stock.setVisibility(View.GONE);
        if (showStock) {
            ProductTimedSetting stock = OnSightDbRepository.getInstance().getProductTimedSettingByProductObjectId(product.objectId);
            // objectId 0 means no stored setting. A value of "null" in any case is also hidden,
            // and the label stays GONE.
            if ((stock.objectId != 0) && (!stock.value.toLowerCase().equals("null"))) {
                holder.stock.setText("Qty: " + stock.value);
                holder.stock.setVisibility(View.VISIBLE);
            }
        }

        Bitmap image = AppSession.getImage(product.primaryImage, imageCache, 140, 140);
        if (image != null) {
            holder.primaryImage.setImageBitmap(image);
        } else {
            holder.primaryImage.setImageResource(R.drawable.placeholder);
        }

        // Set only for that host. A recycled view's earlier listener is simply replaced, because
        // every cell of one adapter has the same activity.
        if (activity instanceof ProductCategoryFragment.OnProductSelectedListener) {
            holder.imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ProductCategoryFragment.OnProductSelectedListener) activity).onProductSelected(product, position, product.objectId);
                }
            });
        }

        // Set on every bind so that the listener refers to this position's product; the instanceof
        // check repeats the visibility rule.
        holder.addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof ProductSearchActivityInterface) {
                    ((ProductSearchActivityInterface) activity).addProductToShoppingCart(product);
                }
            }
        });

        return view;
    }
}
