/*
 * Binds a list of products into rows of a variant list. Each row shows a name, a formatted price,
 * an image, an optional icon grid, and a quantity editor with up, down and confirm buttons.
 * getView builds each row and wires listeners that read and write the count field of that row's
 * Product, which is the state shared by the quantity text, the buttons and the cart. The confirm
 * listener adds the product with its count to the ShoppingCart singleton and then refreshes the
 * host activity's menu. Several view fields are overwritten on every getView call, so they refer
 * to the most recently built row.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import mivoro.onsight.models.Icon;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppFeatures;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.TaxCalculator;

public class ProductVariationsListViewAdapter extends BaseAdapter {
    private Context context;
    private List<Product> brandProducts;
    /**
     * Reassigned on every getView; the confirm listener uses it only to get a Context for its
     * toast.
     */
    View myView;
    boolean hasVariants;
    boolean isAlt;
    /**
     * The constructor fills it with one zero per product.
     */
    List<Integer>checkList;
    Button upButton;
    Button downButton;
    Button confirmButton;
    TranslateAnimation moveLeftToRight;
    /**
     * Holds the quantity field of the last row built by getView, which is the only field
     * startStopEditing changes.
     */
    EditText productQuantity;
    private int fractionLimit = 2;
    /**
     * Upper bound for a row's quantity, and also for that quantity plus what the cart already
     * holds; when clamped it is shown as "9999999".
     */
    Double maxProductQuantity = 9999999.0;
    ExpandableHeightGridView iconGrid;
    ProductImageAdapter iconAdapter;


    public ProductVariationsListViewAdapter(Context context,List<Product> products,boolean hasVar,boolean isAlterProd){
        this.context = context;
        brandProducts = products;
        hasVariants = hasVar;
        isAlt = isAlterProd;
        checkList = new ArrayList<Integer>();
        if(products.size()>0){
            for (int i = 0; i < products.size(); i++) {
                checkList.add(0);
            }
        }
    }

    @Override
    public int getCount() {
        return brandProducts.size();
    }

    /**
     * Listeners look products up by position in brandProducts directly, so getItem returns null
     * and getItemId returns 0 for every position.
     */
    @Override
    public Object getItem(int position) {
        return null;
   }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own listeners closed over its own position and product.
        View itemView = inflater.inflate (R.layout.product_variation_list_view_template, null);
        myView = itemView;
        final Product product = brandProducts.get(position);

        // The icon grid is filled only when the subscriber can access ProductIcons and either
        // hasVariants or isAlt is set; otherwise the grid keeps its layout default.
        if(AppSession.getInstance().getCurrentSubscriber().CanAccess(AppFeatures.ProductIcons)) {
            if (hasVariants || isAlt) {
                List<String> imgList = new ArrayList<String>();
                List<Icon> icon_list = product.getProductIcons();
                for (int i = 0; i < icon_list.size(); i++) {
                    imgList.add(icon_list.get(i).primaryImage);
                }
                iconAdapter = new ProductImageAdapter(context, imgList, 2);
                iconGrid = (ExpandableHeightGridView) itemView.findViewById(R.id.iconsGridView2);
                iconGrid.setExpanded(false);
                iconGrid.setAdapter(iconAdapter);
            }
        }
        TextView brandName = (TextView) itemView.findViewById(R.id.textView1);
        TextView brandPrice = (TextView)  itemView.findViewById(R.id.textView2);
        ImageView productImg = (ImageView) itemView.findViewById(R.id.imageView1);

        LinearLayout section4 = (LinearLayout) itemView.findViewById(R.id.section4);
        // A master product with at most one variant hides section4 but keeps its space, so the row
        // layout does not shift.
        if(product.isMasterProduct && product.getVariants().size() <= 1 ) {
            section4.setVisibility(View.INVISIBLE);
        }

        String imageFileName = product.primaryImage;
        String name = product.name;
        String price = product.Price;
        brandName.setText(name);
        brandPrice.setText(getPrice(product,price));
        // The image is requested at 140x140; if getImage returns null, the layout's default image
        // stays.
        Bitmap myBitmap = AppSession.getImage(imageFileName, null,140, 140);
        if (myBitmap != null) {
            productImg.setImageBitmap(myBitmap);
        }
        LinearLayout container = (LinearLayout) itemView.findViewById(R.id.section1);
        boolean isprodinfo = true;
        // The host decides click handling. Only a ProductInfoActivity host gets the section click
        // handlers that call showVariant.
        try{ ProductInfoActivity pinfo = (ProductInfoActivity) this.context; }catch(ClassCastException e ){ isprodinfo = false;}
        if(isprodinfo) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ProductInfoActivity) context).showVariant(product);
                }
            });
        }

        LinearLayout container2 = (LinearLayout) itemView.findViewById(R.id.section2);
        if(container2 != null && isprodinfo) {
            container2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ProductInfoActivity) context).showVariant(product);
                }
            });
        }
        LinearLayout container3 = (LinearLayout) itemView.findViewById(R.id.section3);
        if(container3 != null && isprodinfo) {
            container3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ProductInfoActivity) context).showVariant(product);
                }
            });
        }

        upButton = (Button)itemView.findViewById(R.id.upButton);
        upButton.setOnClickListener(getUpButtonListener(position));
        downButton = (Button)itemView.findViewById(R.id.downButton);
        downButton.setOnClickListener(getDownButtonListener(product));

        moveLeftToRight = new TranslateAnimation(0, 200, 0, 0);
        moveLeftToRight.setDuration(1000);
        moveLeftToRight.setFillAfter(true);

        confirmButton = (Button) itemView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(getConfirmButtonListener(position,product));
        productQuantity = (EditText) itemView.findViewById(R.id.productCountTextView);
        // The watcher is attached before the initial setText, so setting the text below also runs
        // it and writes product.count from the shown text. For a count of 2.5, the field shows
        // "2.50" and the watcher parses 2.5 back.
        productQuantity.addTextChangedListener(getQuantityTextWatcher(productQuantity,position,product));
        // Counts of 1 or less, including a 0 left by an earlier down press, reset to 1 whenever
        // the row is rebuilt.
        if(product.count > 1) {
            if(DecimalToIntConverter.isWholeNumber(product.count)){ productQuantity.setText(String.format("%.0f",product.count)); }
            else { productQuantity.setText(String.format("%.2f",product.count)); }
        }
        else{
            productQuantity.setText(Integer.toString(1));
            product.count = 1d;
        }
        return itemView;
    }

    /**
     * Returns an empty string when the raw price is one of the listed placeholder strings or the
     * subscriber hides prices. Otherwise the price string is parsed, falling back to 0.0 on a
     * parse error. With a three-letter currency code, price plus totalTaxes is formatted as
     * currency in the default locale. With a code of any other length, the sum is printed with
     * Double.toString, such as "12.5", with no currency symbol.
     */
    private String getPrice(Product p,String price){
        String output = "";
        if(!price.equals("null") && !price.equals("0.0") && !price.equals("0.000000")&& !price.equals("-1.0") && !AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()) {
            TaxComputeValues computed = new TaxComputeValues();
            try{ computed.price = Double.parseDouble(price); }catch(NumberFormatException e ){ computed.price = 0.0;}
            String currencyCode = AppSession.getInstance().getCurrentSubscriber().currencyCode;
            if(currencyCode.length()==3){
                // The price is recomputed when the product has taxes, prices are shown with taxes,
                // and the subscriber does not use customer tax. In that case it is based on
                // DisplayPrice instead of Price, with "-1.0" treated as 0.00, and the calculator's
                // price and totalTaxes replace the parsed values.
                if(p.getProductTaxes().size() > 0 && AppSession.getInstance().getCurrentSubscriber().showPricesWithTaxes.equals("true") && !AppSession.getInstance().getCurrentSubscriber().isCustomerTax()  ) {
                    String displayPrice = p.DisplayPrice.equals("-1.0")?"0.00":p.DisplayPrice;
                    TaxComputeValues computeInput = new TaxComputeValues();
                    try{ computeInput.price = Double.parseDouble(displayPrice); }catch(NumberFormatException e ){ computeInput.price = 0.0;}
                    computed = TaxCalculator.getInstance().Calculate(p.getProductTaxes(),computeInput, TaxComputeType.Product,p.isProductTaxesEnabled(), true, p.isCredit(), p.isFee());
                }
                // Currency.getInstance throws IllegalArgumentException for a three-letter code
                // that is not an ISO 4217 code.
                Currency prodPriceCurrEnum = Currency.getInstance(currencyCode);
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                nf.setCurrency(prodPriceCurrEnum);
                output = nf.format(computed.price + computed.totalTaxes);
            }
            else{
                output = Double.toString(computed.price + computed.totalTaxes);
            }
        }
        return output;
    }

    /**
     * Adds the row's product to the cart, using the number currently in that row's quantity field.
     */
    private View.OnClickListener getConfirmButtonListener(final int currentPos,final Product product) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShoppingCart cart = ShoppingCart.getInstance();
                Product prod = brandProducts.get(currentPos);
                EditText ec;
                // The row's own field is found by walking up the parents from the button to the
                // layout with id variant_origin, because productQuantity points at whichever row
                // was built last. Every ancestor up to that layout must be a LinearLayout, or the
                // cast fails.
                LinearLayout organizer = (LinearLayout)v.getParent();
                while(organizer.getId() != R.id.variant_origin){
                    organizer = (LinearLayout)organizer.getParent();
                }
                ec = (EditText)organizer.findViewById(R.id.productCountTextView);
                // The product is added only when its count is positive, the field is non-empty,
                // and count plus the amount already in the cart stays within maxProductQuantity.
                // For example, 9999990 typed with 20 already in the cart gives 10000010, so the
                // limit toast is shown instead.
                if( product.count >0 && ec.getText().toString().length() > 0 && ((product.count + cart.getProductCount(product)) <= maxProductQuantity)) {
                    if(ec.getText().toString().length() > 0){
                        // The comma is replaced by a dot, so "2,5" parses as 2.5.
                        Double count = Double.parseDouble(ec.getText().toString().replace(",","."));
                        if(count!= prod.count){
                            prod.count = count;
                        }
                    }
                    cart.addProduct(prod,prod.count,0.0);
                    // The menu is refreshed according to the host type; any other host activity
                    // refreshes its own menu.
                    try{ ((ProductInfoActivity)context).reloadMenu(); }
                    catch(ClassCastException cc ){
                        try{
                            ((ProductCategoryActivity)context).invalidateOptionsMenu();
                        }catch(ClassCastException e){
                            ((Activity)context).invalidateOptionsMenu();
                        }
                    }
                }
                else{
                    // A count of exactly zero, as left by the down button or an empty field, is
                    // rejected silently with no toast.
                    if(product.count !=0) {
                        Toast.makeText(myView.getContext(), myView.getContext().getString(R.string.ProductAmountExceedsLimit), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Keeps product.count in step with the field on every edit and clamps the text to the range
     * the cart accepts.
     */
    private TextWatcher getQuantityTextWatcher(final EditText productQuantity,final int position,final Product product){
        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // More than ten characters are replaced by the maximum; setText re-enters this
                // watcher, which runs the checks again on the new text.
                if(productQuantity.length() > 10){
                    productQuantity.setText(String.format("%.0f",maxProductQuantity));
                }
                if(s.length() > 0){
                    Double productCount;
                    try{
                        productCount = Double.parseDouble(s.toString().replace(",","."));
                        // Double.compare splits the cases: above the maximum clamps the text,
                        // exactly the maximum flags an error but keeps the value, and a negative
                        // value resets to 1. For example, "12345678" becomes "9999999", and the
                        // nested watcher run on that text then sets the error.
                        int limitVal = Double.compare(productCount,maxProductQuantity);
                        if(limitVal > 0) {
                            productCount = maxProductQuantity;
                            productQuantity.setText(String.format("%.0f",maxProductQuantity));
                        }
                        else if(limitVal == 0){
                            productQuantity.setError(context.getString(R.string.errorMaximumQuantity));
                        }
                        else if(productCount < 0) {
                                productCount = 1.0;
                                productQuantity.setText(Integer.toString(1));
                                productQuantity.setError(null);
                        }
                        else{
                            productQuantity.setError(null);
                        }
                    }
                    catch(NumberFormatException e){
                        // Text that does not parse as a number, such as "." or "abc", is replaced
                        // by the maximum.
                        productCount = maxProductQuantity;
                        productQuantity.setText(String.format("%.0f",maxProductQuantity));
                    }
                    product.count = productCount;
                }
                else{
                    // An empty field sets the count to 0, which the confirm button then refuses.
                    product.count = 0.0;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };


    }

    /**
     * Decreases the count in whole steps. Above 1 it subtracts one and shows the result with 0 or
     * 2 decimals, so 2.5 becomes "1.50". Exactly 1 drops to 0, and any count below 1 is left as
     * is. Setting the text also runs the row's watcher.
     */
    private View.OnClickListener getDownButtonListener(final Product product){
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText ec;
                LinearLayout organizer = (LinearLayout)v.getParent();
                while(organizer.getId() != R.id.variant_origin){
                    organizer = (LinearLayout)organizer.getParent();
                }
                ec = (EditText)organizer.findViewById(R.id.productCountTextView);
                if(product.count > 1) {
                    product.count -= 1;
                    if(DecimalToIntConverter.isWholeNumber(product.count)){ ec.setText(String.format("%.0f",product.count)); }
                    else { ec.setText(String.format("%.2f",product.count)); }
                }else if(product.count == 1){
                    product.count -= 1;
                    ec.setText("0");
                }
            }
        };
    }

    /**
     * Takes the row's field text rather than product.count as the base, so typed but unconfirmed
     * text counts; "2,5" becomes 3.5 and is shown as "3.50". An empty field falls back to count
     * plus one, and the watcher has already set that count to 0, so the result is 1.
     */
    private View.OnClickListener getUpButtonListener(final int currentPos){
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Product prod = brandProducts.get(currentPos);
                EditText ec;
                LinearLayout organizer = (LinearLayout)v.getParent();
                while(organizer.getId() != R.id.variant_origin){
                    organizer = (LinearLayout)organizer.getParent();
                }
                ec = (EditText)organizer.findViewById(R.id.productCountTextView);
                String text = ec.getText().toString();
                text = text.replace(",",".");
                if(text.length() > 0){
                    prod.count = Double.valueOf(Double.parseDouble(text)) + 1;
                }else{
                    prod.count += 1;
                }
                if(DecimalToIntConverter.isWholeNumber(prod.count)){ ec.setText(String.format("%.0f",prod.count)); }
                else { ec.setText(String.format("%.2f",prod.count)); }
            }
        };
    }

    /**
     * Acts only on productQuantity, the field of the last row built. With start true, the filter
     * discards every insertion by returning "" and answers each deletion (empty source) with the
     * text being deleted, which puts that text back, so the field cannot change. With start false,
     * the filter returns null, which accepts every edit unchanged.
     */
    public void startStopEditing(boolean start){
        if(start){
            productQuantity.setFilters(new InputFilter[] {
                    new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                         return dest.subSequence(dstart, dend);
                    }
                    else{
                         return "";
                    }
                }
        }
        });
        }else{
            productQuantity.setFilters(new InputFilter[] {
                    new InputFilter() {
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                return null;
                        }
                    }
            });
        }

    }
}
