/*
 * Drives a grid of a customer's past order lines grouped under sticky section headers, where each
 * row shows a product's name, image and price and lets the user pick a quantity and add it to the
 * shopping cart. getView looks up the matching Product in the local repository by the history
 * item's id, works out the shown price from the item's price plus any product taxes, and wires up
 * the row's buttons, quantity field and detail link. The adapter-wide product field is rewritten
 * by every getView call and every confirm press, and the quantity watcher and the customer dialog
 * read it later. Adding from a customer other than the active one asks at most once per adapter
 * whether to switch the active customer, since alreadyPrompted is set and never reset here.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.OrderHistory;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.models.TestHeader;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.TaxCalculator;

/**
 * Feeds two parallel structures to the sticky-header grid: the flat list of history rows through
 * getCount and getView, and the header list whose sectionCount values give how many consecutive
 * rows sit under each header, e.g. counts 3 and 2 put rows 0-2 under header 0 and rows 3-4 under
 * header 1.
 */
public class OrderHistoryAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter{

    /**
     * Shared by all rows: holds whichever product getView or a confirm press looked up last, and
     * is read later by the quantity watcher and the customer dialog buttons.
     */
    Product product;
    /**
     * Quantity of the row currently being built in getView, copied from the history item before
     * the quantity field is filled.
     */
    int productCount = 0;
    List<OrderHistory> orderHistoryDisplayList;
    /**
     * One entry per history item, each created as 0 in the constructor.
     */
    List<Integer> checkList;
    /**
     * One entry per header, each created as 0; a 0 entry makes getHeaderView inflate a new header
     * view.
     */
    List<Integer> headerCheck;
    LayoutInflater inflater;
    Context context;
    private List<TestHeader> headerList;
    /**
     * Set true the first time the switch-customer dialog is shown, so later confirm presses on any
     * row add straight to the cart without asking.
     */
    boolean alreadyPrompted = false;
    ImageButton downButton, confirmButton, upButton;
    /**
     * Upper bound for the quantity field; the watcher rewrites larger or unparsable input to this
     * value, written as 9999999.
     */
    Double maxProductQuantity = 9999999.0;


    /**
     * Both lists must be non-null because their sizes fill checkList and headerCheck; they are
     * kept by reference, so the adapter reads whatever the caller's lists hold.
     */
    public OrderHistoryAdapter(Context context,List<OrderHistory> orderHistoryDisplayList,List<TestHeader> headerList) {
        this.context = context;
        this.orderHistoryDisplayList = orderHistoryDisplayList;
        this.headerList = headerList;

        checkList = new ArrayList<Integer>();
        headerCheck = new ArrayList<Integer>();

        for(int i=0;i<orderHistoryDisplayList.size();i++){
            checkList.add(new Integer(0));
        }

        for (int i=0; i<this.headerList.size();i++){
            headerCheck.add(new Integer(0));
        }

        inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return orderHistoryDisplayList.size();
    }

    @Override
    public Object getItem(int i) {

        return orderHistoryDisplayList.get(i);
    }

    @Override
    public long getItemId(int i) {

        return orderHistoryDisplayList.get(i).id;
    }

    @Override
    public int getCountForHeader(int position){

        return headerList.get(position).sectionCount;
    }

    /**
     * While the header's headerCheck entry is 0 a new header view is inflated and labelled with
     * headerChar, ignoring the recycled view; otherwise the passed-in view is returned unchanged.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {

        if(headerCheck.get(position) == 0){

            view = inflater.inflate(R.layout.grid_head, null);
            TextView headerText = (TextView) view.findViewById(R.id.GridHeadLabel);
            headerText.setText(headerList.get(position).headerChar);

        }


        return view;
    }

    @Override
    public int getNumHeaders() {

        return headerList.size();
    }

    static class RowDataViewHolder {
        public TextView name;
        public TextView price;
        public EditText quantity;
        public ImageView image;
    }

    @Override
    public View getView(final int myPosition, View view, ViewGroup viewGroup) {

        //For Taxes
        OrderHistory historyItem;
        // The history item's id keys the product lookup; that product's stored Price seeds
        // taxComputeValues, which the tax calculation further down uses as its input.
        historyItem = orderHistoryDisplayList.get(myPosition);
        product = OnSightDbRepository.getInstance().getProductForOrderHistory(historyItem.id);

        String priceConverted;
        priceConverted = product.Price;

        //Account for Product set to -1
        if(priceConverted.equals("-1.0"))
        {priceConverted = "0.00";}

        // A product price of "-1.0" becomes 0.00 and an unparsable price becomes 0.0, so the tax
        // input is always a number.
        TaxComputeValues taxComputeValues = new TaxComputeValues();

        try{

            taxComputeValues.price = Double.parseDouble(priceConverted);

        }catch (NumberFormatException e){

            taxComputeValues.price = 0.00;
        }
        //End of For Taxes Product Setup

        if (view == null) {

            // The holder is built only for a freshly inflated row; a recycled row already carries
            // one as its tag, which spares the findViewById calls.
            view =  inflater.inflate(R.layout.account_view_order_history_fragment, null);

            final RowDataViewHolder holder = new RowDataViewHolder();
            holder.name = (TextView) view.findViewById(R.id.textName);
            holder.price = (TextView) view.findViewById(R.id.textPrice);
            holder.image = (ImageView) view.findViewById(R.id.imageView1);
            holder.quantity = (EditText)view.findViewById(R.id.productCountTextView);

            view.setTag(holder);
        }

        RowDataViewHolder tmpHolder = (RowDataViewHolder) view.getTag();

        if(orderHistoryDisplayList == null) {
            tmpHolder.name.setText(context.getString(R.string.CustomerHasNoHistory));
            return view;
        }

        final OrderHistory tempItem;
        tempItem = orderHistoryDisplayList.get(myPosition);

        // On product add from order history hold the count of the product.
        productCount = tempItem.quantity;

        String imageNamedString = tempItem.primaryImage;
        String nameString = tempItem.name;
        String priceString = tempItem.Price;

        //Truncate Product Names to prevent overflow
        if (nameString.length() > 28)
        {
            // Names over 28 characters are cut to 25 plus "...", keeping the result at 28: a
            // 30-character name shows its first 25 characters and the ellipsis, while a
            // 28-character name is left whole.
            nameString =  nameString.substring(0,25) + "...";
        }


        tmpHolder.name.setText(nameString);

        // Price text stays empty for "null", "0.0", "0.000000" and "-1.0", and whenever the
        // refreshed subscriber hides prices; only other values reach the tax and formatting code.
        if (priceString.equals("null") || priceString.equals("0.0") || priceString.equals("0.000000"))
        {tmpHolder.price.setText("");}
        else{

            if(priceString.equals("-1.0")|| AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices())
            {tmpHolder.price.setText("");} //Account for price of -1 to hide the price
            else{

                //For Taxes
                TaxComputeValues taxComputeValues1;
                // The shown value starts as the history item's own price and is replaced by the
                // calculator's result only when the product has taxes, the subscriber has taxes
                // enabled and taxes are not per customer.
                taxComputeValues1 = new TaxComputeValues();

                try{

                    taxComputeValues1.price = Double.parseDouble(priceString);

                }catch (NumberFormatException e){

                    taxComputeValues1.price = 0.00;
                }
                //For Taxes end

                if(AppSession.getInstance().getCurrentSubscriber() != null) {

                    String currencyCode2 =  AppSession.getInstance().getCurrentSubscriber().currencyCode;

                    // A three-letter code is treated as an ISO 4217 currency code and formatted in
                    // the device locale's currency style; any other length falls back to a plain
                    // Double.toString of the same sum.
                    if(currencyCode2.length() == 3){

                        //Taxes
                        if (product.getProductTaxes().size() > 0 ) {
                            if(AppSession.getInstance().getCurrentSubscriber().taxesEnabled()){
                                if (!AppSession.getInstance().getCurrentSubscriber().isCustomerTax()){

                                    // The calculator receives taxComputeValues, built from the
                                    // product's current price rather than the history item's
                                    // price, so when taxes apply the row shows the product's price
                                    // plus its taxes.
                                    taxComputeValues1 = TaxCalculator.getInstance().Calculate(
                                                            product.getProductTaxes(), taxComputeValues, TaxComputeType.Product,
                                                            product.isProductTaxesEnabled(), true, product.isCredit(), product.isFee());

                                }
                            }

                        }

                        // end Of Taxes

                        Currency currency2 = Currency.getInstance(currencyCode2);

                        NumberFormat formatExporter2 = NumberFormat.getCurrencyInstance();
                        formatExporter2.setCurrency(currency2);
                        // Price and taxes are summed before formatting: a price of 10.0 with
                        // totalTaxes 1.5 gives 11.5, shown for example as $11.50 with a USD code
                        // on a US-English device.
                        priceString = formatExporter2.format(taxComputeValues1.price + taxComputeValues1.totalTaxes);
                        tmpHolder.price.setText(priceString);

                    }else{

                        //Taxes
                        if (product.getProductTaxes().size() > 0 ) {
                            // Same tax rule as the currency branch, but the sum is printed
                            // unformatted, so 10.0 plus 1.5 shows as 11.5 with no symbol or fixed
                            // decimals.
                            if(AppSession.getInstance().getCurrentSubscriber().taxesEnabled()){
                                if (!AppSession.getInstance().getCurrentSubscriber().isCustomerTax()){

                                    taxComputeValues1 = TaxCalculator.getInstance().Calculate(
                                                        product.getProductTaxes(), taxComputeValues, TaxComputeType.Product,
                                                        product.isProductTaxesEnabled(), true, product.isCredit(), product.isFee());

                                }
                            }
                        }
                        // end of Taxes


                        tmpHolder.price.setText(Double.toString(taxComputeValues1.price + taxComputeValues1.totalTaxes));
                    }

                }else{

                    //Taxes
                    if (product.getProductTaxes().size() > 0 ) {
                        if(AppSession.getInstance().getCurrentSubscriber().taxesEnabled()){
                            if (!AppSession.getInstance().getCurrentSubscriber().isCustomerTax()){

                                taxComputeValues1 = TaxCalculator.getInstance().Calculate(
                                        product.getProductTaxes(), taxComputeValues, TaxComputeType.Product,
                                        product.isProductTaxesEnabled(), true, product.isCredit(), product.isFee());
                            }
                        }
                    }
                    // end of Taxes

                    tmpHolder.price.setText(Double.toString(taxComputeValues1.price + taxComputeValues1.totalTaxes));

                }

            }

        }

        // Image decoded at 140x140. When it is null, the placeholder is shown.
        Bitmap loadedImage = AppSession.getImage(imageNamedString, null, 140, 140);

        // Falls back to the bundled placeholder so a recycled row does not keep the previous row's
        // image.
        if(loadedImage != null)
        {
            tmpHolder.image.setImageBitmap(loadedImage);
        }
        else
        {
            tmpHolder.image.setImageResource(R.drawable.placeholder);
        }

        // Each button is fetched and given a new listener on every getView call, so on a recycled
        // row the listener refers to the current position.
        upButton = (ImageButton) view.findViewById(R.id.upButton);
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                OrderHistory orderHistory3;
                orderHistory3 = orderHistoryDisplayList.get(myPosition);

                EditText editText;
                LinearLayout linearLayout;
                // The quantity field is found through the button's parent layout, so the button
                // and the field must share the same LinearLayout parent in the row layout.
                linearLayout = (LinearLayout)view.getParent();
                editText = (EditText)linearLayout.findViewById(R.id.productCountTextView);

                // Typed text wins over the stored count: "2,5" is read as 2.5, cut to 2 and
                // becomes 3, while an empty field just increments orderHistory3.count.
                String stringCount = editText.getText().toString();
                if(stringCount.length() > 0)
                {orderHistory3.count = (int) Double.parseDouble(stringCount.replace(",", ".")) + 1;}
                else
                {orderHistory3.count++;}


                editText.setText(new Integer(orderHistory3.count).toString());

            }
        }); // closing the listener interface

        downButton = (ImageButton) view.findViewById(R.id.downButton);
        downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                OrderHistory orderHistory1;
                orderHistory1 = orderHistoryDisplayList.get(myPosition);

                EditText editText;
                LinearLayout linearLayout;
                linearLayout = (LinearLayout)view.getParent();
                editText = (EditText)linearLayout.findViewById(R.id.productCountTextView);

                String stringCount = editText.getText().toString();
                if(stringCount.length() > 0)
                {
                    // Counts go down only to 0: "3" becomes 2, "1" becomes 0, and 0, a negative
                    // value or an empty field leave both the text and the stored count untouched.
                    int count = (int) Double.parseDouble(stringCount.replace(",", "."));
                    if (count > 1) {
                        orderHistory1.count = count-1;

                        editText.setText(new Integer(orderHistory1.count).toString());
                    }
                    else if(count == 1) {
                        orderHistory1.count = 0;

                        editText.setText("0");
                    }

                }

            }
        }); // closing the listener interface

        confirmButton = (ImageButton) view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                OrderHistory orderHistory2;

                orderHistory2 = orderHistoryDisplayList.get(myPosition);
                // The product is read again at press time so its active flag is current; an
                // inactive product shows a toast and nothing is added.
                product = OnSightDbRepository.getInstance().getProductForOrderHistory(orderHistory2.id);

                if (!product.isActive())
                {
                    Toast.makeText(context, context.getString(R.string.ProductInactiveMessage), Toast.LENGTH_SHORT).show();
                    return;
                }

                EditText editText;
                LinearLayout linearLayout;
                linearLayout = (LinearLayout)view.getParent();
                editText = (EditText)linearLayout.findViewById(R.id.productCountTextView);

                if(editText.getText().toString().length() > 0) {
                    // A comma is accepted as decimal separator, so "1,5" adds 1.5 units; zero, a
                    // negative value or an empty field adds nothing.
                    final Double quantity = Double.parseDouble(editText.getText().toString().replace(",", "."));

                    if (quantity > 0) {
                        // The adapter's context must be an AccountActivity; its currentAccount is
                        // the customer whose history this is.
                        final SubscriberAccount customer = ((AccountActivity) context).currentAccount;

                        // The dialog appears only when some other customer is active and this
                        // adapter has not prompted yet; otherwise the product goes straight to the
                        // cart.
                        if (AppSession.getInstance().hasCurrentCustomer() && !AppSession.getInstance().isCurrentCustomer(customer) && alreadyPrompted == false) {
                            //Get permission to update the active customer
                            alreadyPrompted = true;

                            final Dialog customerModeDialog = new Dialog(context, R.style.CustomDialog);
                            LayoutInflater factoryModeCustomer = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View modeCustomerAlertDialog = factoryModeCustomer.inflate(R.layout.check_customer_mode, null, false);
                            customerModeDialog.setContentView(modeCustomerAlertDialog);
                            customerModeDialog.setCancelable(true);
                            customerModeDialog.setCanceledOnTouchOutside(true);

                            TextView customerDiffMessage = (TextView) customerModeDialog.findViewById(R.id.customerDiffMessage);
                            Button btn_UseCurrent = (Button) customerModeDialog.findViewById(R.id.useSelectedCustomer);
                            Button btn_NewCurrent = (Button) customerModeDialog.findViewById(R.id.chooseNewCustomer);
                            Button btn_Reject = (Button) customerModeDialog.findViewById(R.id.removeDialog);

                            // The active customer's name comes from AppSession's currentAccount
                            // and the history owner's from customer; they fill the three %s slots
                            // in that order, the owner's name twice.
                            String activeCustomerName = AppSession.getInstance().currentAccount.getName();
                            String productCustomerName = customer.getName();
                            String message = String.format("Your active customer is currently set to %s but you are attempting to add products from the order history of customer %s.\n\n" +
                                    "Do you wish to make customer %s your active customer ?", activeCustomerName, productCustomerName, productCustomerName);

                            customerDiffMessage.setText(message);

                            final SubscriberAccount finalCustomer = customer;
                            // Switches the active customer first, then adds the product and
                            // reconfigures the cart for that same customer.
                            btn_UseCurrent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppSession.getInstance().setCurrentCustomer(finalCustomer);
                                    ShoppingCart.getInstance().addProduct(product, quantity, 0.0);
                                    ((AccountActivity) context).invalidateOptionsMenu();

                                    ShoppingCart.getInstance().reconfigureForCurrentCustomer(finalCustomer);

                                    customerModeDialog.dismiss();
                                }
                            });

                            // Keeps the active customer: the product is still added, and the cart
                            // is reconfigured for AppSession's current account instead of the
                            // history owner.
                            btn_NewCurrent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ShoppingCart.getInstance().addProduct(product, quantity, 0.0);
                                    ((AccountActivity) context).invalidateOptionsMenu();

                                    ShoppingCart.getInstance().reconfigureForCurrentCustomer(AppSession.getInstance().getCurrentAccount());

                                    customerModeDialog.dismiss();
                                }
                            });

                            // Rejecting only closes the dialog; nothing is added, and
                            // alreadyPrompted stays true.
                            btn_Reject.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    customerModeDialog.dismiss();
                                }
                            });

                            //Resize for Specific Images
                            if(modeCustomerAlertDialog.findViewById(R.id.resizeMarker) != null){

                                // Layouts holding a resizeMarker view get a wrap-content window;
                                // the attributes are copied from the dialog's window so its other
                                // settings are kept, and applied once the dialog is showing.
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(customerModeDialog.getWindow().getAttributes());
                                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                customerModeDialog.show();
                                customerModeDialog.getWindow().setAttributes(lp);
                            }
                            else{ customerModeDialog.show();}

                        } else {
                            // Reached when no customer is active, the active customer is this
                            // history's owner, or the prompt was already shown; invalidating the
                            // options menu lets the activity redraw its menu after the cart
                            // changes.
                            ShoppingCart.getInstance().addProduct(product, quantity, 0.0);
                            ((AccountActivity) context).invalidateOptionsMenu();

                        }
                    }
                }
            }
        }); // closing the listener interface

        // The field starts centred and shows productCount, the history item's quantity, with whole
        // numbers written without decimals.
        final EditText productText = (EditText) view.findViewById(R.id.productCountTextView);

        productText.setGravity(Gravity.CENTER);//Set Default Gravity to "Center"

        if(DecimalToIntConverter.isWholeNumber(productCount))
        {productText.setText(String.valueOf(productCount));}
        else{productText.setText(String.format("%.2f",productCount));}



        // setText inside onTextChanged fires this watcher again with the new text: typing 12345678
        // exceeds the maximum, is rewritten to 9999999, and the second pass finds it equal to the
        // maximum and shows the Maximum quantity error.
        productText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // More than 10 characters is replaced by the maximum before any parsing.
                if(productText.length() > 10)
                {productText.setText(String.format("%.0f",maxProductQuantity));}

                if(s.length() > 0) {

                    try {
                        Double doubleCount = Double.parseDouble(s.toString().replace(",", "."));

                        // Double.compare sorts the parsed value into above, equal to or below the
                        // maximum; only values below it have their error cleared.
                        int isQuantityMax = Double.compare(doubleCount, maxProductQuantity);

                        if (isQuantityMax > 0)
                        {
                            productText.setText(String.format("%.0f",maxProductQuantity));
                        }
                        else if(isQuantityMax == 0)
                        {productText.setError("Maximum quantity");}
                        else if(doubleCount < 0) {

                            // A negative value is replaced by 1 and any error is cleared.
                            productText.setText(Integer.toString(1));
                            productText.setError(null);
                        }
                        else
                        {productText.setError(null);}

                    } catch (NumberFormatException nfe) {

                        // Text that does not parse as a number, e.g. "1.2.3", is replaced by the
                        // maximum as well.
                        productText.setText(String.format("%.0f",maxProductQuantity));
                    }

                } else {
                    // An empty field sets count to 0.0 on the adapter-wide product field.
                    product.count = 0.0;
                }
            }

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
        });

        // Tapping the row's section1 area opens ProductInfoActivity with the history item's id as
        // the productId extra.
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.section1);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ProductInfoActivity.class);
                i.putExtra("productId", tempItem.id);
                context.startActivity(i);
            }
        });

        return view;
    }

}
