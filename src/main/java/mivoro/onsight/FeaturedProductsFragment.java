/*
 * Shows the first product from the subscriber's featured list as a large item, with its price and
 * up to four alternate-image thumbnails, and lists the products after it, at most ten, below it.
 * onCreateView inflates the layout and sends clicks on the large-item holder and the "more" text
 * to onClick. onResume reloads the list from OnSightDbRepository on every resume and narrows it to
 * the current customer's account when there is one. It then fills the views and keeps the large
 * product and the trimmed list in fields. The click handlers read those fields, so they rely on
 * onResume having run. The "more" text opens ProductCategoryActivity, and both the large item and
 * the list rows open ProductInfoActivity.
 */
package mivoro.onsight;

import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.TaxCalculator;

public class FeaturedProductsFragment extends ListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    /**
     * After onResume this holds exactly the rows the list adapter shows, with the large product
     * removed and the rest cut to ten, so onItemClick can index it by row position.
     */
    List<Product> featuredProducts;
    /**
     * The product shown large, read later by onFeaturedProductClick; when the list comes back
     * empty onResume returns before this is set, so it keeps its earlier value.
     */
    Product featuredProduct;
    RecentProductsListAdapter listAdapter;
    View theView;
    private LinearLayout altImage01Holder, altImage02Holder, altImage03Holder, altImage04Holder;
    /**
     * These are fields, not locals, because the thumbnail click listeners read them when a click
     * happens, long after onResume has returned.
     */
    private ImageView altImageView01, altImageView02, altImageView03, altImageView04, imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onResume looks up every view through theView, so it depends on this having run first.
        theView = inflater.inflate(R.layout.featured_products_fragment, container, false);
        LinearLayout layout = (LinearLayout)theView.findViewById(R.id.recentProductImageHolder);
        // A click on the holder has no "more" id, so onClick sends it to onFeaturedProductClick.
        layout.setOnClickListener(this);
        TextView textView = (TextView)theView.findViewById(R.id.more);
        textView.setOnClickListener(this);
        return theView;
    }

    @Override
    public void onResume() {
        super.onResume();

        TextView empty = (TextView)theView.findViewById(R.id.empty);
        // The reload on each resume lets changes made in other screens show up when the user
        // returns here.
        featuredProducts = OnSightDbRepository.getInstance().recentProductListFeaturedBySubscriber(AppSession.getInstance().subscriberId);
        empty.setVisibility(View.VISIBLE);
        // With a current customer, only products available to that customer's account remain.
        if(AppSession.getInstance().hasCurrentCustomer()) {
            featuredProducts = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(featuredProducts, AppSession.getInstance().subscriberId,AppSession.getInstance().accountUniqueId);
        }

        // With no products, the large item is hidden and any earlier list is cleared, so the rest
        // of this method never runs.
        if(featuredProducts.size() < 1){
            LinearLayout featuredImageHolder = (LinearLayout)theView.findViewById(R.id.featuredImageHolder);
            featuredImageHolder.setVisibility(View.GONE);
            setListAdapter(null);
            return;
        }else
            featuredProduct = featuredProducts.get(0);

        // price starts empty, and both orientation branches below replace it with DisplayPrice.
        String imageUrl = featuredProduct.primaryImage, productName = featuredProduct.name, price = "";
        List<String> altImages = featuredProduct.getSecondaryImages();

        TextView productTextView;
        // This placeholder is replaced by the layout's price view in both switch branches; the
        // null checks further down guard against the layout lacking that view.
        TextView priceView = new TextView(this.getActivity().getApplicationContext());
        Bitmap image = null;

        imageView = (ImageView)theView.findViewById(R.id.featuredImage);
        productTextView = (TextView)theView.findViewById(R.id.productName);

        // x counts secondary images so each maps to a thumbnail slot: in landscape it starts at 0,
        // so three images get x = 1, 2, 3 and fill slots one to three, and a fifth image gets x =
        // 5, falls to default and is dropped.
        int x = 0;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                altImageView01 = (ImageView)theView.findViewById(R.id.altImage01);
                altImageView02 = (ImageView)theView.findViewById(R.id.altImage02);
                altImageView03 = (ImageView)theView.findViewById(R.id.altImage03);
                altImageView04 = (ImageView)theView.findViewById(R.id.altImage04);

                altImage01Holder = (LinearLayout)theView.findViewById(R.id.altImage01Holder);
                altImage02Holder = (LinearLayout)theView.findViewById(R.id.altImage02Holder);
                altImage03Holder = (LinearLayout)theView.findViewById(R.id.altImage03Holder);
                altImage04Holder = (LinearLayout)theView.findViewById(R.id.altImage04Holder);

                // Every slot starts INVISIBLE, which keeps its space in the layout, and only a
                // slot that receives a loaded bitmap is made visible again.
                altImage01Holder.setVisibility(View.INVISIBLE);
                altImage02Holder.setVisibility(View.INVISIBLE);
                altImage03Holder.setVisibility(View.INVISIBLE);
                altImage04Holder.setVisibility(View.INVISIBLE);

                priceView = (TextView) theView.findViewById(R.id.price);
                price = featuredProduct.DisplayPrice;
                productTextView.setText(productName);
            break;

            default:
                priceView = (TextView) theView.findViewById(R.id.price);
                price = featuredProduct.DisplayPrice;
                productTextView.setText(productName);
                // Outside landscape the alternate image slots are skipped
                x = 10;
            break;
        }

        // If the primary image fails to load, the main view keeps whatever it showed before and no
        // thumbnail is filled, even in landscape.
        image = AppSession.getImage(imageUrl, null, 140, 140);
        if (image != null) {
            imageView.setImageBitmap(image);

            if (!altImages.isEmpty()) {
                for (String aImage : altImages) {
                    // x moves on even when an image fails to load, so that image's slot stays
                    // hidden and the next image goes to the next slot.
                    x++;
                    Bitmap aImageBitmap = AppSession.getImage(aImage, null, 140, 140);
                    switch (x) {
                        case 1:
                            if (aImageBitmap != null) {
                                altImage01Holder.setVisibility(View.VISIBLE);
                                altImageView01.setImageBitmap(aImageBitmap);
                                // Each click swaps the bitmaps of the main view and this
                                // thumbnail, so a second click restores them; both were set
                                // through setImageBitmap, which is why the BitmapDrawable casts
                                // hold.
                                altImageView01.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Swap the main image with the clicked thumbnail
                                        BitmapDrawable bd = (BitmapDrawable) ((ImageView) imageView).getDrawable();
                                        BitmapDrawable thumbDrawable = (BitmapDrawable) ((ImageView) altImageView01).getDrawable();
                                        Bitmap b = bd.getBitmap();
                                        Bitmap bThumb = thumbDrawable.getBitmap();

                                        imageView.setImageBitmap(bThumb);
                                        altImageView01.setImageBitmap(b);

                                    }
                                });
                            }
                            break;

                        // Slots two to four repeat the slot one logic, each with its own holder
                        // and view.
                        case 2:
                            if (aImageBitmap != null) {
                                altImage02Holder.setVisibility(View.VISIBLE);
                                altImageView02.setImageBitmap(aImageBitmap);
                                altImageView02.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BitmapDrawable bd = (BitmapDrawable) ((ImageView) imageView).getDrawable();
                                        BitmapDrawable thumbDrawable = (BitmapDrawable) ((ImageView) altImageView02).getDrawable();
                                        Bitmap b = bd.getBitmap();
                                        Bitmap bThumb = thumbDrawable.getBitmap();

                                        imageView.setImageBitmap(bThumb);
                                        altImageView02.setImageBitmap(b);
                                    }
                                });
                            }
                            break;

                        case 3:
                            if (aImageBitmap != null) {
                                altImage03Holder.setVisibility(View.VISIBLE);
                                altImageView03.setImageBitmap(aImageBitmap);
                                altImageView03.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BitmapDrawable bd = (BitmapDrawable) ((ImageView) imageView).getDrawable();
                                        BitmapDrawable thumbDrawable = (BitmapDrawable) ((ImageView) altImageView03).getDrawable();
                                        Bitmap b = bd.getBitmap();
                                        Bitmap bThumb = thumbDrawable.getBitmap();

                                        imageView.setImageBitmap(bThumb);
                                        altImageView03.setImageBitmap(b);
                                    }
                                });
                            }
                            break;

                        case 4:
                            if (aImageBitmap != null) {
                                altImage04Holder.setVisibility(View.VISIBLE);
                                altImageView04.setImageBitmap(aImageBitmap);
                                altImageView04.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BitmapDrawable bd = (BitmapDrawable) ((ImageView) imageView).getDrawable();
                                        BitmapDrawable thumbDrawable = (BitmapDrawable) ((ImageView) altImageView04).getDrawable();
                                        Bitmap b = bd.getBitmap();
                                        Bitmap bThumb = thumbDrawable.getBitmap();

                                        imageView.setImageBitmap(bThumb);
                                        altImageView04.setImageBitmap(b);
                                    }
                                });
                            }
                            break;

                        default:break;
                    }
                }
            }
        }

        // A display price of "-1.0" is treated as zero before parsing.
        if (price.equals("-1.0"))
            price = "0.00";

        TaxComputeValues tcp = new TaxComputeValues();

        // Any price text that does not parse as a double becomes 0.00 rather than failing the
        // screen.
        try {
            tcp.price = Double.parseDouble(price);
        } catch (NumberFormatException nfe) {
            tcp.price = 0.00;
        }

        // The product's tax settings and credit and fee flags go to TaxCalculator, and the price
        // and totalTaxes it returns decide the amount shown.
        TaxComputeValues ntcp = TaxCalculator.getInstance().Calculate(featuredProduct.getProductTaxes(), tcp, TaxComputeType.Product, featuredProduct.isProductTaxesEnabled(), true, featuredProduct.isCredit(), featuredProduct.isFee());

        Double dPrice = 0.00;
        // The setting is compared as the string "true"; for example, price 10.0 with totalTaxes
        // 0.8 shows 10.8 when it is "true" and 10.0 for any other value.
        if (AppSession.getInstance().getCurrentSubscriber().showPricesWithTaxes.equals("true"))
            dPrice = ntcp.price + ntcp.totalTaxes;
        else
            dPrice = ntcp.price;

        // Double.toString gives "0.0" for a zero amount, so a zero or unparseable price leaves the
        // price text blank in the check below.
        price = dPrice.toString();

        if (!price.equals("null") && !price.equals("0.0") && !price.equals("0.000000") && !price.equals("-1.0")){

            price = AppSession.formatPrice(price);

            if (priceView != null) priceView.setText(price);

        } else {
            if(priceView!=null) priceView.setText("");
        }

        // The head product is already shown large, so the list starts from the second product.
        featuredProducts.remove(0);

        // At most ten products are listed; for example, 15 remaining become the first 10, and
        // subList returns a view of the same list.
        if (featuredProducts.size() > 0) {
            int count = featuredProducts.size();
            if (count > 10) featuredProducts = featuredProducts.subList(0, 10);
            else featuredProducts = featuredProducts.subList(0, count);
        }

        listAdapter = new RecentProductsListAdapter(getActivity(), featuredProducts);
        setListAdapter(listAdapter);
        // onItemClick indexes featuredProducts by row position, which matches because the adapter
        // was built from this same list.
        getListView().setOnItemClickListener(this);

    }

    /**
     * Opens ProductCategoryActivity with categoryId -1, the objectId given to the featured
     * category built here.
     */
    public void moreClickHandler(View view){
        final ProductCategory category = new ProductCategory();
        category.Id = -1;
        category.objectId = -1;
        category.name = getString(R.string.Featured);
        category.imageLocation = "";
        category.primaryImage = "";
        category.subscriberId = AppSession.getInstance().subscriberId;

        Intent myIntent = new Intent(getActivity(), ProductCategoryActivity.class);
        myIntent.putExtra("categoryId", category.objectId);
        startActivity(myIntent);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long productId) {
        // The category is looked up from the product's categoryId so the product screen gets both
        // the product and category object ids.
        Product product = featuredProducts.get(i);

        ProductCategory productCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(product.categoryId);

        Intent myIntent = new Intent(getActivity(), ProductInfoActivity.class);
        myIntent.putExtra("productId",product.objectId);
        myIntent.putExtra("categoryId",productCategory.objectId);
        startActivity(myIntent);
    }

    /**
     * Opens the product shown large at the last onResume.
     */
    public void onFeaturedProductClick(){
        ProductCategory productCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(featuredProduct.categoryId);

        Intent myIntent = new Intent(getActivity(), ProductInfoActivity.class);
        myIntent.putExtra("productId",featuredProduct.objectId);
        myIntent.putExtra("categoryId",productCategory.objectId);
        startActivity(myIntent);
    }

    @Override
    public void onClick(View view) {
        // Any click not from the "more" text is taken as a click on the large item.
        if(view.getId()==R.id.more){
            moreClickHandler(view);
        }else{
            onFeaturedProductClick();
        }
    }
}
