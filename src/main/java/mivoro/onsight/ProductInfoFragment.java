/*
 * Shows one product's detail screen from the local database, keyed by the "productId" fragment
 * argument: name, code, price with or without tax, SKU, barcode, on-hand stock, icons, an image
 * grid with a large selected image, custom fields, and lists of variants, pack contents,
 * alternatives and associated products. onCreateView inflates the layout and calls
 * updateDetailView, which fills every section in one pass on the calling thread. variantViewUpdate
 * later swaps the shown data to a chosen variant, falling back to the product shown so far
 * wherever the variant's text is empty. The fields currentProduct, bigImage, bigImagePath,
 * currentSelectedImagePosition and fullScreenCaption are shared between these fill methods and the
 * click listeners, so a click always acts on whatever product was shown last. currentSubscriber is
 * read in onCreate and again in onPause, and it decides price display, the tax label and which
 * feature-gated sections appear.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Icon;
import mivoro.onsight.models.ImageNameDescription;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductAccountGroup;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.models.ProductTimedSetting;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppFeatures;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.TaxCalculator;

/**
 * The host activity must be a BaseFragmentActivity for the progress dialog casts, and the cart
 * buttons cast it to ProductInfoActivity, falling back to ProductCategoryActivity.
 */
public class ProductInfoFragment extends Fragment {

    /**
     * Inflated in onCreateView. Every fill method looks up its views through it, so none of them
     * may run before onCreateView has assigned it.
     */
    View rootView;
    ImageView bigImage;
    ListView customFieldsListView;
    ListView variantlistView;
    ListView packContentsListView;
    /**
     * Grid of the product's images. Clicking a cell loads that image into bigImage at the
     * density-dependent size.
     */
    ExpandableHeightGridView gridView;
    ExpandableHeightGridView iconGrid;
    /**
     * Primary image paths of the product's icons, in the same order as iconImages. Rebuilt on each
     * iconUpdate call that passes the ProductIcons feature check.
     */
    List<String> iconpath;
    /**
     * Product shown now. It is loaded in updateDetailView and replaced by the passed variant
     * partway through variantViewUpdate, after that method's fallbacks have read it.
     */
    private Product currentProduct;
    ProductCustomFieldAdapter customFieldListAdapter;
    ProductImageNameDescriptionAdapter productAdapter;
    ProductVariationsListViewAdapter productVariant;
    ProductVariationsListViewAdapter productPackContents;
    ProductVariationsListViewAdapter productAlternative;
    ProductVariationsListViewAdapter productAssociated;
    ProductImageAdapter iconAdapter;
    Context context;
    Subscriber currentSubscriber;

    /**
     * Read once from the "productId" argument and used only by updateDetailView to load from the
     * database. Variant switches leave it unchanged.
     */
    long currentProductId;
    /**
     * Asset folder, a slash, then the image path of the picture in bigImage. It is set to null
     * when a grid click or variant switch finds no bitmap.
     */
    String bigImagePath;

    ImageButton show;
    ImageButton hide;
    TextView descText;

    /**
     * Set by updateDetailView only when the product has secondary images. End becomes the count of
     * product images, and Start becomes 1 when that count is positive; for example, 3 product
     * images give the range 1 to 3. Only the grid click listener reads them.
     */
    int productImageRangeStart = 0;
    int productImageRangeEnd = 0;
    /**
     * Grid position of the last clicked image, sent to FullScreenImageActivity as
     * "currentPosition". It starts at 0, which is the primary image.
     */
    int currentSelectedImagePosition = 0;
    ListView alternativeListView;
    ListView associatedListView;
    public List<Icon> iconImages;

    /**
     * Set to the shown product's name on load, on each grid click and on each variant switch.
     */
    private String fullScreenCaption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity already returns the host here, because onCreate runs after the fragment is
        // attached.
        context = getActivity();
        super.onCreate(savedInstanceState);
        // Subscriber settings used by the fill methods for the price and tax rules and for the
        // feature checks (CanAccess).
        currentSubscriber = AppSession.getInstance().getRefreshedCurrentSubscriber();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.product_info_fragment,
                container, false);

        // Bundle.getLong returns 0 when the "productId" key is absent, so the database lookup then
        // asks for objectId 0.
        currentProductId = getArguments().getLong("productId");
        // Fills every section before the show and hide buttons are wired. It shows and hides the
        // host's progress dialog around its database queries.
        updateDetailView();

        descText = (TextView) rootView.findViewById(R.id.productDescription);
        
        show = (ImageButton) rootView.findViewById(R.id.show);
        // Expanding lifts the description's line limit entirely. The listener reads hide when
        // clicked, and hide is assigned just below, before any click can happen.
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.setVisibility(View.GONE);
                hide.setVisibility(View.VISIBLE);
                descText.setMaxLines(Integer.MAX_VALUE);
            }
        });
        
        hide = (ImageButton) rootView.findViewById(R.id.hide);
        // Collapsing clamps the description back to 5 lines and restores the show button.
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide.setVisibility(View.GONE);
                show.setVisibility(View.VISIBLE);
                descText.setMaxLines(5);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fills the whole view from the database for currentProductId. It needs rootView inflated and
     * a BaseFragmentActivity host, whose progress dialog it uses. The dialog is hidden only as the
     * last step, so an exception on the way leaves it showing.
     */
    public void updateDetailView() {
        // Re-read because the method also needs the host for the dialog. The cast throws
        // ClassCastException unless the host is a BaseFragmentActivity.
        context = getActivity();
        ((BaseFragmentActivity) context).showProgressDialog(getString(R.string.Loading), context, true, false);
        currentProduct = OnSightDbRepository.getInstance().getProductByObjectId(currentProductId);
        // With a current customer, the loaded product is replaced by what
        // UpdateProductByProductAccountGroup returns for the session's subscriberId and
        // accountUniqueId. Everything below reads that result.
        if (AppSession.getInstance().hasCurrentCustomer()) {
            currentProduct = OnSightDbRepository.getInstance().UpdateProductByProductAccountGroup(currentProduct, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
        }

        // Without secondary images, the range fields keep whatever values they already held.
        if (currentProduct.getSecondaryImages().size() > 0) {
            productImageRangeEnd = currentProduct.getProductImages().size();
            if (productImageRangeEnd > 0) {
                productImageRangeStart = 1;
            }
        }

        //Product Name
        TextView productName = (TextView) rootView.findViewById(R.id.productName);
        productName.setText(currentProduct.name);
        fullScreenCaption = currentProduct.name;

        //Product Code
        TextView productCode = (TextView) rootView.findViewById(R.id.productCode);
        productCode.setText(currentProduct.productCode);

        TextView productCodeLabel = ((TextView) rootView.findViewById(R.id.productCodeLabel));
        if (productCodeLabel != null) {
            // The code label shows only for a non-null, non-empty code. The label view is looked
            // up with a null check, so a layout without it is skipped.
            boolean isProductCode = currentProduct.productCode != null && 0 != currentProduct.productCode.length();
            productCodeLabel.setVisibility(isProductCode ? View.VISIBLE : View.GONE);
        }

        // Set Item Description for product
        TextView productDescription = (TextView) rootView.findViewById(R.id.productDescription);
        productDescription.setText(currentProduct.description);

        // Set Item Price for product, with or without taxes depending on the
        // subscriber's settings
        TextView productPrice = (TextView) rootView.findViewById(R.id.productPrice);

        // The display price "-1.0" stands for no price and becomes "0.00" before parsing. Any
        // unparsable string ends up as 0 through the catch.
        String displayPrice = currentProduct.DisplayPrice.equals("-1.0") ? "0.00" : currentProduct.DisplayPrice;

        TaxComputeValues data = new TaxComputeValues();

        try
        {
            data.price = Double.parseDouble(displayPrice);
        }
        catch (NumberFormatException ignore)
        {
            data.price = 0d;
        }

        TaxCalculator transformer = TaxCalculator.getInstance();

        // Calculate receives the product's taxes, its tax-enabled flag, the credit and fee flags
        // and the parsed price. It returns the TaxComputeValues whose price and totalTaxes are
        // read below.
        data = transformer.Calculate(
                currentProduct.getProductTaxes(),
                data,
                TaxComputeType.Product,
                currentProduct.isProductTaxesEnabled(),
                true,
                currentProduct.isCredit(),
                currentProduct.isFee()
        );

        String productPriceValue;

        // Tax-inclusive display needs showPricesWithTaxes to be the string "true" and the
        // subscriber not to use customer tax. For example, price 10.0 with totalTaxes 1.5 shows as
        // formatted 11.5 in that case, and as 10.0 otherwise.
        if (currentSubscriber.showPricesWithTaxes.equals("true") && !currentSubscriber.isCustomerTax())
            productPriceValue = String.valueOf(data.price + data.totalTaxes);
        else
            productPriceValue = String.valueOf(data.price);

        // The result is compared as text. String.valueOf(0d) is "0.0", so a zero price leaves the
        // field blank instead of showing a formatted zero.
        if (productPriceValue.equals("null") || productPriceValue.equals("0.0") || productPriceValue.equals("0.000000") || productPriceValue.equals("-1.0")) {
            productPrice.setText("");
        } else {
            productPriceValue = AppSession.formatPrice(productPriceValue);
            productPrice.setText(productPriceValue);
        }

        TextView alternativeLabel = (TextView) rootView.findViewById(R.id.alternativeLabel);
        TextView associatedLabel = (TextView) rootView.findViewById(R.id.associatedLabel);

        //Set sku
        TextView productSku = (TextView) rootView.findViewById(R.id.productSku);
        // The SKU value and its label are hidden together when the SKU is empty. The barcode below
        // follows the same rule.
        productSku.setText(currentProduct.sku);
        ((TextView) rootView.findViewById(R.id.productSkuLabel)).setVisibility(currentProduct.sku.length() == 0 ? View.GONE : View.VISIBLE);

        productSku.setVisibility(currentProduct.sku.length() == 0 ? View.GONE : View.VISIBLE);

        //Set barcode
        TextView productBarcode = (TextView) rootView.findViewById(R.id.productBarcode);
        productBarcode.setText(currentProduct.barcode);
        ((TextView) rootView.findViewById(R.id.productBarcodeLabel)).setVisibility(currentProduct.barcode.length() == 0 ? View.GONE : View.VISIBLE);

        productBarcode.setVisibility(currentProduct.barcode.length() == 0 ? View.GONE : View.VISIBLE);

        // show OnHand Stock and time since it was updated
        showProductOnHandStock(currentProduct);
        
        //Update Product Icons
        iconUpdate(currentProduct);

        //Set BigImage
        bigImage = (ImageView) rootView.findViewById(R.id.selected_product_image);
        // The click listener is attached before the bitmap is loaded. It reads currentProduct when
        // clicked, not now.
        setBigImageClickListener();

        String path = currentProduct.primaryImage;

        Bitmap image;
        // At exactly 320 dpi, the xhigh density, the bitmap is requested at 750 by 750; every
        // other density gets 390 by 390. The same rule appears in the grid click listener and in
        // variantViewUpdate.
        if (context.getResources().getDisplayMetrics().densityDpi == 320) {
            image = AppSession.getImage(path, null, 750, 750);
        } else {
            image = AppSession.getImage(path, null, 390, 390);
        }

        String imagePath = AppConfiguration.getInstance().AssetDestinationPath + "/" + path;

        // On a null bitmap, bigImage keeps the image from the layout and bigImagePath keeps its
        // previous value.
        if(image != null) {
            bigImage.setImageBitmap(image);
            bigImagePath = imagePath;
        }

        //Initialize top scroll view
        final ScrollView parentScrollView;
        // Final so the touch listener below can reach it.
        parentScrollView = (ScrollView) rootView.findViewById(R.id.parentScrollView);

        //initialize inner custom field List
        ListView innerListSV;
        innerListSV = (ListView) rootView.findViewById(R.id.productCustomFieldGrid);
        // While a finger is on the custom-field list, the parent ScrollView is told not to
        // intercept the gesture, so the inner list can scroll. ACTION_UP hands scrolling back to
        // the parent. Returning false lets the ListView still handle each event itself.
        innerListSV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                parentScrollView.requestDisallowInterceptTouchEvent(true);

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    parentScrollView.requestDisallowInterceptTouchEvent(false);
                }

                return false;
            }
        });

        // Product images, each with a name and description, shown in a grid;
        // the primary image comes first.
        List<ImageNameDescription> imageandDesc = currentProduct.getProductImagesNameDescription();

        // Ensures the primary image sits at grid position 0. It is prepended when the first
        // entry's source differs, or added alone to an empty list. This matches the click
        // listener, which treats position 0 as the primary image.
        if(imageandDesc.size()>0)
        {
          if(!imageandDesc.get(0).source.equals(currentProduct.primaryImage)){
              imageandDesc.add(0,ImageNameDescription.imageNameDescriptionFromProduct(currentProduct));
          }
        }
        else{
            imageandDesc.add(ImageNameDescription.imageNameDescriptionFromProduct(currentProduct));
        }

        productAdapter = new ProductImageNameDescriptionAdapter(context, imageandDesc, 0);
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.imagesGridView);
        gridView.setExpanded(true);
        gridView.setAdapter(productAdapter);
        gridView.setOnItemClickListener(getImageClickListener());

        //Tax info
        TextView taxInfo = (TextView) rootView.findViewById(R.id.taxInfoLabel);

        // Hidden prices blank the tax label. Otherwise the label follows the same inclusive rule
        // as the price above.
        if (currentSubscriber.HidePrices())
            taxInfo.setText("");
        else if (currentSubscriber.showPricesWithTaxes.equals("true") && !currentSubscriber.isCustomerTax())
            taxInfo.setText(getResources().getString(R.string.including_tax));
        else
            taxInfo.setText(getResources().getString(R.string.excluding_tax));

        List<Product> variants = currentProduct.getVariants();
        List<Product> packContents = currentProduct.getPackContents();
        List<Product> alternatives = currentProduct.getAlternatives();
        List<Product> associated = currentProduct.getAssociated();

        // A non-pack product with no variants lists itself as its only variant.
        if (variants.size() == 0 && !currentProduct.isPack()) {
            variants.add(currentProduct);
        }

        // With a current customer, all four lists are narrowed to what the session's account can
        // get. Only the variants call also receives the product itself.
        if(AppSession.getInstance().hasCurrentCustomer()){
            variants = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(currentProduct, variants, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
            packContents = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(packContents, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
            alternatives = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(alternatives, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
            associated = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(associated, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
        }

        //PackControls
        Button addPackToCart;
        Button addContentsToCart;
        // Packs relabel the alternative and associated sections and wire both cart buttons. Other
        // products hide the whole pack control row.
        if (currentProduct.isPack()) {
            alternativeLabel.setText(getString(R.string.AlternativePack));
            associatedLabel.setText(getString(R.string.AssociatedPack));

            addPackToCart = (Button) rootView
                    .findViewById(R.id.addPackToCartButton);
            addPackToCart.setOnClickListener(getPackToCartButtonListener(currentProduct));

            addContentsToCart = (Button) rootView.findViewById(R.id.AddContentsToCartButton);
            // Bound to the account-filtered contents captured now. The button is disabled when
            // that list is empty.
            addContentsToCart.setOnClickListener(getPackContentsToCartButtonListener(packContents));
            addContentsToCart.setEnabled(packContents.size() > 0);
        }else
        {
            LinearLayout packControls = (LinearLayout)rootView.findViewById(R.id.packControls);
            packControls.setVisibility(View.GONE);
        }

        //Display Product References
        productVariant = new ProductVariationsListViewAdapter(context, variants, currentProduct.isMasterProduct, true);
        // The variant and pack-content adapters both get the shown product's master flag. Both are
        // set even when their container is hidden below.
        productPackContents = new ProductVariationsListViewAdapter(context, packContents, currentProduct.isMasterProduct, true);
        variantlistView = (ListView) rootView.findViewById(R.id.variantsListView);
        packContentsListView = (ListView) rootView.findViewById(R.id.packContentsListView);

        LinearLayout variationsContainer = (LinearLayout) rootView.findViewById(R.id.variantsContainer);
        LinearLayout alternativeContainer = (LinearLayout)rootView.findViewById(R.id.AlternativeContainer);
        LinearLayout associatedContainer = (LinearLayout)rootView.findViewById(R.id.AssociatedContainer);
        LinearLayout packContentsContainer = (LinearLayout) rootView.findViewById(R.id.PackContentsContainer);

        // Variants are hidden for packs, even though the list still gets an adapter.
        if (currentProduct.isPack())
        {
            variationsContainer.setVisibility(View.GONE);
        }
        // Alternatives and associated products each need a non-empty list and the
        // AssociatedAndAlternativeProducts feature to stay visible.
        if(alternatives.size()==0 || !currentSubscriber.CanAccess(AppFeatures.AssociatedAndAlternativeProducts)){
            alternativeContainer.setVisibility(View.GONE);
        }
        if(associated.size()==0 || !currentSubscriber.CanAccess(AppFeatures.AssociatedAndAlternativeProducts)){
            associatedContainer.setVisibility(View.GONE);
        }

        // Pack contents show only for a pack with at least one content left after filtering.
        if(packContents.size()==0 || !currentProduct.isPack())
        {
            packContentsContainer.setVisibility(View.GONE);
        }


        variantlistView.setAdapter(productVariant);
        packContentsListView.setAdapter(productPackContents);
        // Called after setAdapter, so the utility works on lists that already have their adapters.
        Utility.setListViewHeightBasedOnChildren(variantlistView);
        Utility.setListViewHeightBasedOnChildren(packContentsListView);

        // Without the feature, these two lists get no adapter here, and the fields
        // alternativeListView and associatedListView keep their previous values.
        if (currentSubscriber.CanAccess(AppFeatures.AssociatedAndAlternativeProducts)) {

            productAlternative = new ProductVariationsListViewAdapter(context, alternatives, currentProduct.isMasterProduct, true);
            productAssociated = new ProductVariationsListViewAdapter(context, associated, currentProduct.isMasterProduct, true);

            alternativeListView = (ListView) rootView.findViewById(R.id.alternativeListView);
            associatedListView = (ListView) rootView.findViewById(R.id.associatedListView);

            alternativeListView.setAdapter(productAlternative);
            associatedListView.setAdapter(productAssociated);

            Utility.setListViewHeightBasedOnChildren(alternativeListView);
            Utility.setListViewHeightBasedOnChildren(associatedListView);
        }

        //Display Custom Field
        customFieldsListView = (ListView) rootView.findViewById(R.id.productCustomFieldGrid);
        // Starts from the product's own custom fields. Group prices are prepended below when the
        // subscriber option is the string "true".
        List<ProductCustomField> customFieldList = currentProduct.getCustomFields();
        
        //If option enabled to treat account group price as a custom field for the product,
        // then include it in the list of custom fields for the product.
        if (currentSubscriber.showAllPriceAvailablePerProduct.equals("true"))
            customFieldList = addAvailableGroupPrices(customFieldList, currentProduct);

        customFieldListAdapter = new ProductCustomFieldAdapter(context, customFieldList);
        customFieldsListView.setAdapter(customFieldListAdapter);
        Utility.setListViewHeightBasedOnChildren(customFieldsListView);
        
        // Runs after the adapter is set and picks the visibility of the section from the final
        // list size.
        hasCustomFields(customFieldList);

        ((BaseFragmentActivity) context).hideProgressDialog();

    }

    /**
     * Adds every pack content to the shared cart with that item's own count, then refreshes the
     * host's menu.
     */
    private View.OnClickListener getPackContentsToCartButtonListener(final List<Product> packContents) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCart cart = ShoppingCart.getInstance();
                for(Product item : packContents) {
                    cart.addProduct(item, item.count, 0.0);
                }

                // The host is tried as ProductInfoActivity first. On ClassCastException it is cast
                // to ProductCategoryActivity and its options menu is invalidated instead; any
                // other host type throws from that second cast.
                try {
                    ((ProductInfoActivity) context).reloadMenu();
                } catch (ClassCastException e) {
                    // May be from ProductCategory Activity
                    ((ProductCategoryActivity) context).invalidateOptionsMenu();
                }
            }
        };
    }

    /**
     * Returns click listener that on click, adds the given product to cart
     * @return View.OnClickListener
     */
    private View.OnClickListener getPackToCartButtonListener(final Product product) {
        // Adds one unit of the pack product that was bound when the view was filled.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCart.getInstance().addProduct(product, 1.0, 0.0);
                try {
                    ((ProductInfoActivity) context).reloadMenu();
                } catch(ClassCastException e) {
                    // May be from ProductCategory Activity
                    ((ProductCategoryActivity) context).invalidateOptionsMenu();
                }
            }
        };
    }

    /**
     * Looks up the clicked entry by position in currentProduct's image list, records the position
     * for the full-screen view, and loads that image into bigImage. A missing bitmap shows the
     * placeholder and clears bigImagePath.
     */
    private AdapterView.OnItemClickListener getImageClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String path = currentProduct.getProductImagesNameDescription().get(position).source;
                // Kept so the full-screen screen opens at the image the user picked last.
                currentSelectedImagePosition = position;
                // Every branch sets the caption to the product name.
                if ( position == 0) {
                    fullScreenCaption = currentProduct.name;
                }
                else {
                    if (productImageRangeStart > 0 && position >= productImageRangeStart && position <= productImageRangeEnd) {
                        fullScreenCaption = currentProduct.name;
                    } else {
                        fullScreenCaption = currentProduct.name;
                    }
                }

                Bitmap image;
                if (getResources().getDisplayMetrics().densityDpi == 320) {
                    image = AppSession.getImage(path, null, 750, 750);
                } else {
                    image = AppSession.getImage(path, null, 390, 390);
                }
                // The clicked image's path is appended to this folder prefix when a bitmap is
                // found.
                String imagePath = AppConfiguration.getInstance().AssetDestinationPath + "/";

                if(image != null) {
                    bigImage.setImageBitmap(image);
                    bigImagePath = imagePath + path;
                }
                else {
                    bigImage.setImageResource(R.drawable.placeholder);
                    bigImagePath = null;
                }
            }
        };
    }

    /**
     *
     * @param customFieldList    <List> Custom field
     * @param product            The current product
     * @return                   Updated custom field with group price.
     */
    public List<ProductCustomField> addAvailableGroupPrices(List<ProductCustomField> customFieldList, Product product){
        // For each available account group, builds a custom field named "Price - " plus the group
        // name. Its value is Price minus the group's percentage discount, formatted, then "
        // (Discount N%)"; for example, Price "200" with 15 gives 200 - 30 = 170.0, formatted,
        // followed by " (Discount 15%)". A negative percentage makes the text contain "Discount
        // -", and that field is dropped. Each kept field is inserted at index 0, so the last
        // matching group comes first. The passed list itself is changed and then returned.
        List<ProductAccountGroup> prodGroups = product.getAccountGroups();
        
        for(ProductAccountGroup prodGroup: prodGroups) {
            if(prodGroup.available) {
                ProductCustomField customField = new ProductCustomField();
                customField.setDummyData();
                customField.name = "Price - " + prodGroup.getGroupName();
                
                // Unlike the display price, Price is parsed here with no fallback, so a
                // non-numeric Price throws NumberFormatException out of this method.
                double originalPrice = Double.parseDouble(product.Price);
                double discount = originalPrice * (prodGroup.discountPercentage / 100.0);
                
                String price = AppSession.formatPrice(String.valueOf(originalPrice - discount)) + " (Discount " + prodGroup.discountPercentage + "%)";
                customField.value = price;


                // The field is bolded when any group of the session's current account has the same
                // objectId as the product's group. The current account must be set for this call.
                List<SubscriberAccountGroup> currentValidGroups = AppSession.getInstance().getCurrentAccount().getGroups();

                if (currentValidGroups != null)
                for (SubscriberAccountGroup groupId : currentValidGroups){
                    if (groupId.objectId == prodGroup.groupId)
                        customField.shouldBold = true;
                }
                
                // dont show available group price(s) having discount -
                if(!customField.value.toString().contains("Discount -"))
                    customFieldList.add(0, customField);

            }
        }
        return customFieldList;
    }

    /**
     * Decides whether the customField for the product should be shown or not
     * customFieldList    <List> list of custom field list
     */
    public void hasCustomFields(List<ProductCustomField> customFieldList){
        // Zero fields hide the label, the gradient container and the list. Exactly one field shows
        // them with the container set to match_parent width and 200 pixels height. More than one
        // field shows them and leaves the container's layout params as they are.
        View customFieldlabel = rootView.findViewById(R.id.hasCustomFields);
        LinearLayout customFieldGradientView = (LinearLayout)rootView.findViewById(R.id.productCustomFieldGridLayout);
        if(customFieldList.size() == 0){
            customFieldGradientView.setVisibility(View.GONE);
            customFieldsListView.setVisibility(View.GONE);
            customFieldlabel.setVisibility(View.GONE);
        }else if(customFieldList.size() == 1){
            customFieldlabel.setVisibility(View.VISIBLE);
            customFieldGradientView.setVisibility(View.VISIBLE);
            customFieldGradientView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
            customFieldsListView.setVisibility(View.VISIBLE);
        }else{
            customFieldlabel.setVisibility(View.VISIBLE);
            customFieldGradientView.setVisibility(View.VISIBLE);
            customFieldsListView.setVisibility(View.VISIBLE);
        }
        // Recomputed on every call, whatever the branch.
        Utility.setListViewHeightBasedOnChildren(customFieldsListView);
    }


    public void iconUpdate(Product currentProduct){
        // Only runs with the ProductIcons feature. Without it, iconImages, iconpath and the icon
        // grid keep whatever the previous call left.
        if(currentSubscriber.CanAccess(AppFeatures.ProductIcons)) {
            iconImages = currentProduct.getProductIcons();
            iconpath = new ArrayList<String>();

            for (int i = 0; i < iconImages.size(); i++) {
                iconpath.add(iconImages.get(i).primaryImage);
            }

            iconAdapter = new ProductImageAdapter(context, iconpath, 1);

            iconGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.iconsGridView);
            iconGrid.setExpanded(true);
            iconGrid.setAdapter(iconAdapter);
        }
    }

    /**
     * Rebuilds the image grid for the given product, using the same primary-first ordering as
     * updateDetailView. It binds a fresh click listener.
     */
    public void imagesUpdate(Product currentProduct){

        String path = currentProduct.primaryImage;

        // Product images, each with a name and description, shown in a grid;
        // the primary image comes first.
        List<ImageNameDescription> imageandDesc = currentProduct.getProductImagesNameDescription();

        if(imageandDesc.size()>0)
        {
            if(!imageandDesc.get(0).source.equals(currentProduct.primaryImage)){
                imageandDesc.add(0,ImageNameDescription.imageNameDescriptionFromProduct(currentProduct));
            }
        }
        else{
            imageandDesc.add(ImageNameDescription.imageNameDescriptionFromProduct(currentProduct));
        }

        productAdapter = new ProductImageNameDescriptionAdapter(context, imageandDesc, 0);
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.imagesGridView);
        gridView.setExpanded(true);
        gridView.setAdapter(productAdapter);
        gridView.setOnItemClickListener(getImageClickListener());

    }

    /**
     * Shows passedProduct in place of the product shown so far. Its empty name, code, description
     * and SKU fall back to the earlier currentProduct, and a zero price falls back to the earlier
     * product's price. The barcode takes the variant's value with no fallback.
     */
    public void variantViewUpdate(Product passedProduct) {
        Bitmap image;
        iconUpdate(passedProduct);

        String path = passedProduct.primaryImage;

        // The bitmap is loaded before imagesUpdate but only applied after it, so the grid and the
        // big image change together.
        if(context.getResources().getDisplayMetrics().densityDpi == 320)
        {
            image = AppSession.getImage(path, null, 750, 750);
        }
        else
        {
            image = AppSession.getImage(path, null, 390, 390);
        }

        String imagePath = AppConfiguration.getInstance().AssetDestinationPath + "/";

        imagesUpdate(passedProduct);
        if (image != null) {
            bigImage.setImageBitmap(image);
            bigImagePath = imagePath + passedProduct.primaryImage;
        }
        else {
            bigImage.setImageResource(R.drawable.placeholder);
            bigImagePath = null;
        }

        //Set Product name
        TextView productName = (TextView) rootView.findViewById(R.id.productName);
        String currentProductName = passedProduct.name;
        // An empty variant name shows the earlier product's name instead. Code, description and
        // SKU follow the same pattern below.
        if (currentProductName.length() == 0) {
            currentProductName = currentProduct.name;
        }

        productName.setText(currentProductName);

        //Set Product Code
        TextView productCode = (TextView) rootView.findViewById(R.id.productCode);
        String currentProductCode = passedProduct.productCode;
        if (currentProductCode.length() == 0) {
            currentProductCode = currentProduct.productCode;
        }

        productCode.setText(currentProductCode);

        TextView productCodeLabel = ((TextView) rootView.findViewById(R.id.productCodeLabel));
        // The label follows the code after fallback, so it is hidden only when both the variant
        // and the earlier product have no code.
        productCodeLabel.setVisibility(currentProductCode.length() == 0 ? View.GONE : View.VISIBLE);

        // Set Item Description for product
        TextView productDescription = (TextView) rootView.findViewById(R.id.productDescription);
        String currentDescription = passedProduct.description;
        // Set from the earlier product, before currentProduct is replaced below.
        fullScreenCaption = currentProduct.name;

        if (currentDescription.length() == 0) {
            currentDescription = currentProduct.description;
        }
        productDescription.setText(currentDescription);

        TextView productPrice = (TextView) rootView.findViewById(R.id.productPrice);

        String currentProductPrice;

        // Same "-1.0" and parse rules as the display price in updateDetailView, but this reads
        // Price instead of DisplayPrice.
        if (passedProduct.Price.equals("-1.0")) {
            currentProductPrice = "0.00";
        }

        else {
            currentProductPrice = passedProduct.Price;
        }

        TaxComputeValues data = new TaxComputeValues();

        try
        {
            data.price = Double.parseDouble(currentProductPrice);
        }
        catch (NumberFormatException e)
        {
            data.price = 0d;
        }

        TaxCalculator transformer = TaxCalculator.getInstance();

        data = transformer.Calculate(
                passedProduct.getProductTaxes(),
                data,
                TaxComputeType.Product,
                passedProduct.isProductTaxesEnabled(),
                true,
                passedProduct.isCredit(),
                passedProduct.isFee()
        );

        String productPriceValue;

        if (currentSubscriber.showPricesWithTaxes.equals("true") && !currentSubscriber.isCustomerTax())
            productPriceValue = String.valueOf(data.price + data.totalTaxes);
        else
            productPriceValue = String.valueOf(data.price);


        // Hidden prices leave an empty string. Otherwise a zero or "-1.0" result for the variant
        // is replaced by the earlier product's price, recomputed with its own taxes and the same
        // inclusive rule. For example, a variant with Price "-1.0" parses as 0.0 and shows the
        // earlier product's price. A non-zero variant price is simply formatted.
        if(currentSubscriber.HidePrices())
        {
            productPriceValue  = "";
            productPrice.setText(productPriceValue);
        }
        else if (productPriceValue.equals("null") || productPriceValue.equals("0.0") || productPriceValue.equals("0.000000") || productPriceValue.equals("-1.0")) {
            // currentProduct is still the earlier product at this point, so this branch prices
            // that product.
            if(currentProduct.Price.equals("-1.0"))
            {
                currentProductPrice = "0.00";
            }
            else
            {
                currentProductPrice  = currentProduct.Price;

            }

            TaxComputeValues dataProduct = new TaxComputeValues();

            try
            {
                dataProduct.price = Double.parseDouble(currentProductPrice);
            }
            catch (NumberFormatException e)
            {
                dataProduct.price = 0d;
            }

            TaxCalculator newTransformer = TaxCalculator.getInstance();

            dataProduct = newTransformer.Calculate(
                    currentProduct.getProductTaxes(),
                    dataProduct,
                    TaxComputeType.Product,
                    currentProduct.isProductTaxesEnabled(),
                    true,
                    currentProduct.isCredit(),
                    currentProduct.isFee()
            );

            String productPriceValueDummy;

            if (currentSubscriber.showPricesWithTaxes.equals("true") && !currentSubscriber.isCustomerTax())
                productPriceValueDummy = String.valueOf(dataProduct.price + dataProduct.totalTaxes);
            else
                productPriceValueDummy = String.valueOf(dataProduct.price);
            productPriceValue = AppSession.formatPrice(productPriceValueDummy);
            productPrice.setText(productPriceValue);
        }
        else {
            productPriceValue = AppSession.formatPrice(productPriceValue);
        }
        // The text set inside the fallback branch is overwritten here with the same value. The
        // empty string for hidden prices passes through unchanged.
        productPrice.setText(productPriceValue);
        // A formatted result that still equals one of the zero or no-price strings is replaced by
        // a single space.
        if (productPriceValue.equals("null") || productPriceValue.equals("0.0") || productPriceValue.equals("0.000000") || productPriceValue.equals("-1.0")) {
            productPrice.setText(" ");
        }

        //Set sku
        TextView productSku = (TextView) rootView.findViewById(R.id.productSku);
        // The SKU falls back like the name. The label and value hide only when both products lack
        // a SKU.
        String currentSku = passedProduct.sku;
        if (currentSku.length() == 0) {
            currentSku = currentProduct.sku;
        }
        productSku.setText(currentSku);
        ((TextView) rootView.findViewById(R.id.productSkuLabel)).setVisibility(currentSku.length() == 0 ? View.GONE : View.VISIBLE);

        productSku.setVisibility(currentSku.length() == 0 ? View.GONE : View.VISIBLE);

        //Set barcode
        TextView productBarcode = (TextView) rootView.findViewById(R.id.productBarcode);
        // The barcode takes the variant's value alone, so an empty variant barcode hides it even
        // when the earlier product had one.
        String currentBarcode = passedProduct.barcode;
        productBarcode.setText(currentBarcode);
        ((TextView) rootView.findViewById(R.id.productBarcodeLabel)).setVisibility(currentBarcode.length() == 0 ? View.GONE : View.VISIBLE);

        productBarcode.setVisibility(currentBarcode.length() == 0 ? View.GONE : View.VISIBLE);

        // Reassigned after the fallbacks above, which read the product shown so far, and before
        // any click, so the grid listener and the full-screen launch use the variant's images and
        // objectId.
        currentProduct = passedProduct;

        // show OnHand Stock and time since it was updated
        showProductOnHandStock(currentProduct);
        
        //Display Custom Field
        customFieldsListView = (ListView) rootView.findViewById(R.id.productCustomFieldGrid);
        // Group prices are prepended when the option is "true" and the list is empty or its first
        // field's id is not -1. A list whose first field has id -1 is left as it is.
        List<ProductCustomField> customFieldList = passedProduct.getCustomFields();
        
        //If option enabled to treat account group price as a custom field for the product,
        // then include it in the list of custom fields for the product.
        if (currentSubscriber.showAllPriceAvailablePerProduct.equals("true") && (customFieldList == null ||
                customFieldList.size() == 0 || (customFieldList != null && customFieldList.get(0).id != -1)))
            customFieldList = addAvailableGroupPrices(customFieldList, passedProduct);

        // Called before the adapter is replaced, then the height is recomputed again once the new
        // adapter is set.
        hasCustomFields(customFieldList);
        customFieldListAdapter = new ProductCustomFieldAdapter(context, customFieldList);
        customFieldsListView.setAdapter(customFieldListAdapter);
        Utility.setListViewHeightBasedOnChildren(customFieldsListView);
    }

    /**
     * Find product On Hand stock and display Stock and When it was synchronized before. Hides view if stock is not found.
     * @param currentProduct the product whose stock is shown
     */
    public void showProductOnHandStock(Product currentProduct)
    {
        // The stock record is looked up by the product's objectId. For a variant, this is the
        // variant's own stock.
        ProductTimedSetting productStockTimedSetting = OnSightDbRepository.getInstance().getProductTimedSettingByProductObjectId(currentProduct.objectId);
        // An objectId of 0 means no stock record was found. The container is then hidden.
        if(productStockTimedSetting.objectId != 0l) // product stock was found
        {
            LinearLayout layoutStock = (LinearLayout) rootView.findViewById(R.id.productStockContainer);
            layoutStock.setVisibility(View.VISIBLE);
            TextView onhand = (TextView) rootView.findViewById(R.id.productStock);

            try {
                // The stored value is parsed as a double and floored to a whole number; for
                // example, "12.7" shows as " 12". Any parse failure hides the stock container.
                onhand.setText(" "+Integer.toString((int) Math.floor(Double.parseDouble(productStockTimedSetting.value))));
            }catch(Exception eOnhand){
                layoutStock.setVisibility(View.GONE);
            }

            // get when it was last synchronized

            Date lastUpdated = OnSightDbRepository.getInstance().getProductTimedSettingLastUpdated();
            // A null sync time leaves the "updated" text as the layout or an earlier call left it.
            if (null != lastUpdated ) {
                try {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(lastUpdated);
                    Calendar cal = Calendar.getInstance();

                    // The age is split into whole days, hours mod 24, minutes mod 60 and seconds
                    // mod 60, and only the largest non-zero unit is shown. For example, 90061
                    // seconds is 1 day, 1 hour, 1 minute and 1 second, giving "1 day ago)". Values
                    // of 1 or less use the singular, so a zero age gives "0 second ago)".
                    long diff = cal.getTimeInMillis() - cal1.getTimeInMillis();
                    long secDiff = TimeUnit.MILLISECONDS.toSeconds(diff);
                    long seconds =(long) (secDiff % 60);
                    long minutes = (long) ((secDiff / 60) % 60);
                    long hours = (long) ((secDiff/60)/60 % 24);
                    long days = (long) (((secDiff/60)/60)/24);

                    StringBuilder builder = new StringBuilder();
                    //Show days if we are far into the past
                    if (days != 0) builder.append( days+((days <= 1)?" day":" days"));
                    else if (hours != 0) builder.append( hours+((hours <= 1)?" hour":" hours"));
                    else if (minutes != 0) builder.append( minutes+((minutes <= 1)?" minute":" minutes"));
                    else builder.append( seconds+((seconds <= 1)?" second":" seconds"));
                    builder.append(" ago)");

                    TextView updated = (TextView) rootView.findViewById(R.id.productStockUpdated);
                    updated.setText(builder.toString());
                } catch (Exception ex) {
                    // Any failure while building the text is only logged, and the previous text
                    // stays.
                    Log.e("DateFormatter", "Error converting date to standard format");
                }

            }

        }
        else
        {
            // No stock record hides the whole stock section.
            rootView.findViewById(R.id.productStockContainer).setVisibility(View.GONE);
        }
    }
    
    /**
     * Returns the name of the product shown now, which is the variant's name after
     * variantViewUpdate.
     */
    public String currentProductName(){

        return currentProduct.name;

    }

    /**
     * Opens FullScreenImageActivity with the shown product's objectId and the last clicked grid
     * position, both read when the image is clicked.
     */
    public void setBigImageClickListener() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // The guard always passes for bigImage, which is the only view given this listener
             // here.
             if (v instanceof ImageView) {
                    Intent intent = new Intent(context, FullScreenImageActivity.class);
                    intent.putExtra("currentProductId", currentProduct.objectId);
                    intent.putExtra("currentPosition", currentSelectedImagePosition);
                    startActivity(intent);
                }
            }
        };
        bigImage.setOnClickListener(listener);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Refreshed so a later fill reads current settings. Views already filled are not redrawn
        // by this.
        currentSubscriber = AppSession.getInstance().getRefreshedCurrentSubscriber();
    }
}
