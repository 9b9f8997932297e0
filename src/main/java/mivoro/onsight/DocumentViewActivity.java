/*
 * Shows one saved order or quote, found in the local repository by the "documentUniqueId" intent
 * extra, with its lines, customer, contact, dates, totals and signature, and offers copy-to-cart,
 * resubmit, approve, modify and cancel actions. onCreate binds views and button handlers.
 * onResumeFragments loads the document lines once and then calls updateView, which fills the
 * fields and then either hides prices or calls updateTotalCount to sum quantities and write the
 * totals. The current document, its lines and the progress dialog are fields shared by these steps
 * and by the worker threads behind the copy-to-cart and resubmit buttons, which post UI work back
 * through runOnUiThread. The AppRestart flag documentViewVisible is set true on resume and false
 * on pause.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.ImageRetrieve;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.User;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

public class DocumentViewActivity extends BaseFragmentActivity {
    ShoppingCart cartData;
    /**
     * Reassigned for each line visited by the copy-to-cart worker thread, so it holds the last
     * line's product rather than any particular selection.
     */
    Product product;
    /**
     * Null until onResumeFragments or updateTotalCount loads it. Both assign it only while it is
     * null, so once loaded the same list is reused on later resumes.
     */
    List<DocumentLine> docLines;
    Document newDoc;
    DocumentViewLineAdapter adapter;
    ListView shoppingCartList;
    Document currentDocument;
    ProductVariationsListViewAdapter productVariant;
    Dialog variantsDialog;
    Button cartButton;
    Button resubmitButton;
    Button approveButton;
    Button modifyButton;
    Button cancel;
    Subscriber currentSubscriber;
    SubscriberAccount subscriberAccount;
    /**
     * Sampled once in onCreate. The approve, modify and resubmit visibility is decided from this
     * snapshot and is not re-evaluated on resume.
     */
    private Boolean isInternetOn = false;
    TextView primaryContactName;
    TextView primaryContactEmail;
    TextView primaryContactPhone;
    private String selectedAccountUniqueId;
    TextView customerTaxable;
    Context currentContext;
    TextView totalDiscountPercentage;
    TextView totalDiscountPercentageLabel;
    TextView adjSubTotalLabel;
    TextView adjSubTotal;
    TextView feeTotalLabel;
    TextView feeTotal;
    /**
     * Created in onCreate and replaced in onResumeFragments whenever lines still need loading.
     * updateTotalCount, onResumeFragments and the resubmit flow all show, update or dismiss
     * whichever instance is current.
     */
    private ProgressDialog progressDialog;
    ImageView signatureImage;
    /**
     * Shared AppRestart singleton whose documentViewVisible flag records whether this screen is in
     * the foreground.
     */
    AppRestart setFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        currentContext = this;
        // The document key comes from the launching intent, and the code below reads
        // currentDocument's fields without a null check.
        String uniqueId = getIntent().getStringExtra("documentUniqueId");

        progressDialog = new ProgressDialog(DocumentViewActivity.this);
        currentDocument = OnSightDbRepository.getInstance().getDocumentByUniqueId(uniqueId);

        isInternetOn = DeviceConnectivityHelper.getInstance().isInternetOn();

        setTitle(getText(R.string.Document));
        newDoc = new Document();
        cartData = ShoppingCart.getInstance();

        // The action bar feature is requested before setContentView because Android only accepts
        // window feature requests before content is added.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.document_view_activity);

        primaryContactName = (TextView) this.findViewById(R.id.primaryContactName);
        primaryContactEmail = (TextView) this.findViewById(R.id.primaryContactEmail);
        primaryContactPhone = (TextView) this.findViewById(R.id.primaryContactPhone);
        selectedAccountUniqueId = currentDocument.accountUniqueId;
        customerTaxable = (TextView) this.findViewById(R.id.customer_tax_lable);
        totalDiscountPercentageLabel = (TextView) this.findViewById(R.id.totalDiscountPercentageLabel);
        totalDiscountPercentage = (TextView) this.findViewById(R.id.total_discount_percentage);
        adjSubTotalLabel = (TextView) this.findViewById(R.id.adjSubTotalLabel);
        adjSubTotal = (TextView) this.findViewById(R.id.adj_sub_total);

        // Fees elements
        feeTotalLabel = (TextView) this.findViewById(R.id.feeTotalLabel);
        feeTotal = (TextView) this.findViewById(R.id.fee_total);

        currentSubscriber = AppSession.getInstance().getCurrentSubscriber();
        subscriberAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(selectedAccountUniqueId);
        // The label is rewritten only for non-taxable customers; otherwise it keeps the layout's
        // text. updateView may still hide it for subscribers who are not early adopters.
        if (!currentDocument.customerTaxable)
            customerTaxable.setText(this.getString(R.string.customer_not_taxable));

        cartButton = (Button) this.findViewById(R.id.copytocart);
        cartButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Repository lookups run on a worker thread so the UI thread is not blocked. Each
                // dialog, cart change and menu refresh is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        // Walks the loaded lines in order, skipping fee products. For each
                        // remaining line it chooses between a variant picker and a direct add.
                        for (DocumentLine documentLine : docLines) {
                            product = documentLine.getProduct();
                            if (product.isFee()) {
                                continue;
                            }
                            final Product data = OnSightDbRepository.getInstance().getDocumentProductByObjectId(documentLine.productId);
                            // Variants are looked up by the document product's objectId. When the
                            // session has a current customer, they are narrowed to those available
                            // to the session's subscriber and account.
                            List<Product> variablesList = OnSightDbRepository.getInstance().getProductVariantsByObjectId(data.objectId);
                            if (AppSession.getInstance().hasCurrentCustomer()) {
                                variablesList = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(variablesList, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
                            }
                            // The list and its size are copied into final locals so the UI-thread
                            // runnable can capture them.
                            final List<Product> variantsFinal = new ArrayList<Product>(variablesList);
                            final int numVariants = variablesList.size();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Example: a line whose product has two available variants
                                    // opens the picker and adds nothing. A line with none adds the
                                    // product with the line's quantity and 0.0 as the last
                                    // argument. Because the loop continues without waiting, a
                                    // document with several variant lines opens one picker per
                                    // line.
                                    if (numVariants > 0) {
                                        showVariantDialog(variantsFinal);
                                    } else {
                                        ShoppingCart.getInstance().addProduct(data, documentLine.quantity, 0.0);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The options menu is invalidated after the add so
                                                // it is rebuilt against the updated cart.
                                                DocumentViewActivity.this.invalidateOptionsMenu();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        resubmitButton = (Button) this.findViewById(R.id.resubmit);
        // The lookup is null-checked, so a layout without this button skips the handler and the
        // visibility rule.
        if (resubmitButton != null) {
            resubmitButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    DocumentViewActivity.this.onResubmitOrder();
                }
            });
            // Hidden when offline or when the document already has a reference number. Only an
            // online device viewing a document with a null reference number shows it.
            if (shouldHideResubmitButton(isInternetOn, currentDocument.referenceNo)) {
                resubmitButton.setVisibility(View.GONE);
            }
        }

        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the ActionBar
        // ---------------------------------------------------------------------------------------------------
        //

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setFlag = AppRestart.getInstance();

        approveButton = (Button) this.findViewById(R.id.approve_quote);
        approveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // The document type reaches DocumentCreateActivity through a static field set
                    // before startActivity, alongside the uniqueId and local id extras. A failure
                    // while launching is only logged.
                    DocumentCreateActivity.documentType = "ApproveOrder";
                    Intent intent = new Intent(currentContext,DocumentCreateActivity.class);
                    intent.putExtra("documentUniqueId",currentDocument.uniqueId);
                    intent.putExtra("id",currentDocument.id);

                    startActivity(intent);
                }catch(Exception ex)
                {   Log.v("Exception", ex.toString());

                }
            }
        });

        // Approval needs connectivity. updateView also hides this button for any document whose
        // type is not "Quote".
        if (isInternetOn == false) {
            approveButton.setVisibility(View.GONE);
        }

        modifyButton = (Button) this.findViewById(R.id.modify_quote);
        modifyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // Same launch path as approve, but with "ModifyQuote" as the static document
                    // type.
                    DocumentCreateActivity.documentType = "ModifyQuote";
                    Intent intent = new Intent(currentContext,DocumentCreateActivity.class);
                    intent.putExtra("documentUniqueId",currentDocument.uniqueId);
                    intent.putExtra("id",currentDocument.id);
                    startActivity(intent);
                }catch(Exception ex) {
                    Log.v("Exception", ex.toString());
                }
            }
        });

        // Modify is also hidden whenever the device was offline at onCreate.
        if (isInternetOn == false) {
            modifyButton.setVisibility(View.GONE);
        }

        cancel = (Button) this.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DocumentViewActivity.this.finish();
            }
        });
    }

    /**
     * Builds a cancelable dialog from product_variants_dialog and lists the given variants through
     * ProductVariationsListViewAdapter, with the two false flags passed as given. Each call
     * replaces variantsDialog and productVariant, so only the latest picker stays referenced. It
     * touches views, so callers post it to the UI thread.
     */
    private void showVariantDialog(List<Product> variables) {
        variantsDialog = new Dialog(DocumentViewActivity.this, R.style.CustomDialog);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.product_variants_dialog, null, false);
        variantsDialog.setContentView(view);
        variantsDialog.setCancelable(true);
        variantsDialog.setCanceledOnTouchOutside(true);
        ListView variantsList = (ListView) variantsDialog.findViewById(R.id.dialogListView);
        productVariant = new ProductVariationsListViewAdapter(DocumentViewActivity.this, variables, false, false);
        variantsList.setAdapter(productVariant);
        variantsDialog.show();
    }

    /**
     * Called from onResumeFragments after the lines are loaded. It rebuilds the list adapter from
     * docLines on every call and fills the header, contact, date, notes, payment and signature
     * fields. It then either hides prices or writes totals, and finally hides the early-adopter
     * fields.
     */
    public void updateView() {
        this.adapter = new DocumentViewLineAdapter(this, docLines);
        shoppingCartList = (ListView) this.findViewById(R.id.document_view_shopping_list);
        shoppingCartList.setAdapter(this.adapter);
        // Inside order_scroll_view the list is sized to fit all its children, so every row shows
        // within the outer scroll.
        boolean parentScrollView = this.findViewById(R.id.order_scroll_view) != null;
        if (parentScrollView)
            Utility.setListViewHeightBasedOnChildren(shoppingCartList);
        signatureImage = (ImageView) this.findViewById(R.id.signature_image);

        signatureImage.setVisibility(View.VISIBLE);
        // The account is looked up again here from the document's account id, and its name and
        // shipping address are read directly.
        SubscriberAccount account = OnSightDbRepository.getInstance().getCustomerByUniqueId(currentDocument.accountUniqueId);

        TextView customerName = (TextView) this.findViewById(R.id.account_name);
        setTextData(customerName, account.getName());
        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the order number.
        // ---------------------------------------------------------------------------------------------------
        //
        TextView orderNo = (TextView) this.findViewById(R.id.order_no);
        // setTextData turns a null or blank reference number into "N/A", and the next check
        // replaces that with the pending-save text. For example, a document not yet given a
        // reference number reads as pending.
        setTextData(orderNo, currentDocument.referenceNo);

        if (orderNo.getText() != null && orderNo.getText().equals("N/A"))
            orderNo.setText(this.getString(R.string.PendingSave));

        TextView repName = (TextView) this.findViewById(R.id.rep_name);
        // The rep is the user who created the document; "N/A" is shown when no user matches
        // createdById.
        User user = OnSightDbRepository.getInstance().getUserByObjectId(currentDocument.createdById);
        if (user != null)
            repName.setText(user.getName());
        else
            repName.setText("N/A");
        TextView customerShippingAddress = (TextView) this.findViewById(R.id.deliver_to);
        customerShippingAddress.setText(account.getFormattedShippingAddress());

        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the primary contact.
        // ---------------------------------------------------------------------------------------------------
        //

        if (currentDocument.hasContact()) {
            // A contact id that no longer resolves shows the no-contacts text with empty email and
            // phone instead of failing.
            Contact contact = OnSightDbRepository.getInstance().getContactByUniqueId(currentDocument.contactUniqueId);
            primaryContactName.setText(contact == null ? DocumentViewActivity.this.getString(R.string.NoContactsLoaded) : contact.getName());
            primaryContactEmail.setText(contact == null ? "" : contact.email);
            primaryContactPhone.setText(contact == null ? "" : contact.telephone);
        } else {
            primaryContactName.setText(this.getString(R.string.NoContactSelected));
            primaryContactEmail.setText("");
            primaryContactPhone.setText("");
        }

        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the preferred delivery date to visually indicate the
        // specific date that the order will be delivered.
        // ---------------------------------------------------------------------------------------------------
        //
        TextView required = (TextView) this.findViewById(R.id.deliver_to_date);
        // updateDate reformats requiredAt from the preferred long format to the short format and
        // blanks the field when parsing fails.
        updateDate(required, currentDocument.requiredAt);

        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the order reference number.
        // ---------------------------------------------------------------------------------------------------
        //
        TextView orderRef = (TextView) this.findViewById(R.id.orderRefNo);

        setTextData(orderRef, currentDocument.accountRefNo);

        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the order notes
        // ---------------------------------------------------------------------------------------------------
        TextView notes = (TextView) this.findViewById(R.id.view_notes);
        // The scrolling movement method lets long notes scroll inside the text view.
        notes.setMovementMethod(new ScrollingMovementMethod());
        setTextData(notes, currentDocument.notes);

        //
        // ---------------------------------------------------------------------------------------------------
        // Configure the payment method.
        // ---------------------------------------------------------------------------------------------------
        //
        TextView paymentMethod = (TextView) this.findViewById(R.id.payment_method_display);
        setTextData(paymentMethod, currentDocument.paymentMethod);

        //
        // ---------------------------------------------------------------------------------------------------
        // Adapt for Quote if this is a quote.
        // ---------------------------------------------------------------------------------------------------
        //
        if (currentDocument.type.equals("Quote")) {
            // For quotes the heading and the reference and number labels are switched to quote
            // wording, and the payment method label and value are hidden.
            TextView accountName = (TextView) this.findViewById(R.id.account_name_doc_create);
            if (accountName != null)
                accountName.setText(this.getString(R.string.ViewQuote)); 
            TextView orderLabel = (TextView) this.findViewById(R.id.order_ref_label);
            orderLabel.setText(this.getString(R.string.QuoteRef));
            TextView orderNoLabel = (TextView) this.findViewById(R.id.order_no_label);
            orderNoLabel.setText(this.getString(R.string.QuoteNo));
            TextView paymentMethodLabel = (TextView) this.findViewById(R.id.payment_method_label);
            paymentMethodLabel.setVisibility(View.GONE);
            paymentMethod.setVisibility(View.GONE);
        } else {
            // For every other document type the approve button is hidden, whatever the
            // connectivity.
            Button test = (Button) this.findViewById(R.id.approve_quote);
            test.setVisibility(View.GONE);
        }

        // The signature file name is appended to the configured asset path and decoded through
        // ImageRetrieve with the numeric arguments as given. When decoding yields null, the image
        // view is hidden, so a document without a signature shows no empty frame.
        String path = AppConfiguration.getInstance().AssetDestinationPath + "/" + currentDocument.signatureFile;
        ImageRetrieve retrieve = new ImageRetrieve();
        Bitmap wholeImage = retrieve.decodeSampledBitmapFromfile(path, 390, 390, 0);
        if (wholeImage != null) {
            signatureImage.setImageBitmap(wholeImage);
        } else {
            signatureImage.setVisibility(View.GONE);
        }

        // The refreshed subscriber decides whether prices show. When they are hidden,
        // updateTotalCount is not called here, so the unit count and totals stay unwritten and its
        // progress dismissal does not run from this path.
        if (AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()) {
            hideAllPrices();
        } else {
            updateTotalCount();
        }

        // Hide early adopter fields
        if (!currentSubscriber.isEarlyAdopter()) {
            // Subscribers who are not early adopters do not see the fee total, the taxable label,
            // the discount percentage or the adjusted subtotal.
            if (feeTotalLabel != null) {
                feeTotalLabel.setVisibility(View.GONE);
            }
            feeTotal.setVisibility(View.GONE);
            customerTaxable.setVisibility(View.GONE);
            // These locals shadow the fields of the same names and resolve the same view ids that
            // onCreate bound.
            TextView totalDiscountPercentage = (TextView) this.findViewById(R.id.total_discount_percentage);
            TextView adjSubTotal = (TextView) this.findViewById(R.id.adj_sub_total);
            if (totalDiscountPercentage != null) {
                totalDiscountPercentage.setVisibility(View.GONE);
            }
            if (adjSubTotal != null) {
                adjSubTotal.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Hides the price column headers, the totals fields and the fee layout. Each lookup is
     * null-checked, so ids missing from the inflated layout are skipped.
     */
    private void hideAllPrices() {
        TextView normalSellingPrice = (TextView) findViewById(R.id.normalSellingPriceHeader);
        TextView volumeDiscount = (TextView) findViewById(R.id.discountHeader);
        TextView finalSellingPrice = (TextView) findViewById(R.id.finalSellingPriceHeader);
        TextView taxesHeader = (TextView) findViewById(R.id.taxesHeader);
        TextView taxableHeader = (TextView) findViewById(R.id.taxableHeader);
        TextView total = (TextView) findViewById(R.id.totalHeader);

        TextView totalDiscountPercentage = (TextView) findViewById(R.id.total_discount_percentage);
        TextView adjSubTotal = (TextView) findViewById(R.id.adj_sub_total);
        TextView taxableTotal = (TextView) findViewById(R.id.taxable_total);
        TextView totalTaxes = (TextView) findViewById(R.id.doctotal_taxes);
        TextView finalTotal = (TextView) findViewById(R.id.final_total);
        LinearLayout feeLayout = (LinearLayout) findViewById(R.id.fee);

        if (normalSellingPrice != null) {
            normalSellingPrice.setVisibility(View.GONE);
        }
        if (volumeDiscount != null) {
            volumeDiscount.setVisibility(View.GONE);
        }
        if (finalSellingPrice != null) {
            finalSellingPrice.setVisibility(View.GONE);
        }
        if (taxableHeader != null) {
            taxableHeader.setVisibility(View.GONE);
        }
        if (taxesHeader != null) {
            taxesHeader.setVisibility(View.GONE);
        }
        if (total != null) {
            total.setVisibility(View.GONE);
        }
        if (totalDiscountPercentage != null) {
            totalDiscountPercentage.setVisibility(View.GONE);
        }
        if (adjSubTotal != null) {
            adjSubTotal.setVisibility(View.GONE);
        }
        if (taxableTotal != null) {
            taxableTotal.setVisibility(View.GONE);
        }
        if (totalTaxes != null) {
            totalTaxes.setVisibility(View.GONE);
        }
        if (finalTotal != null) {
            finalTotal.setVisibility(View.GONE);
        }
        if (feeLayout != null) {
            feeLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void onCartTotalsChanged() {
        // Base-class callback for cart total changes; it simply reruns the unit and totals
        // display.
        updateTotalCount();
    }

    /**
     * Makes sure the lines are loaded, writes the summed unit count, writes the stored document
     * totals and then dismisses the current progress dialog.
     */
    public void updateTotalCount() {
        TextView currentCartTotalUnitsLabel = (TextView) this.findViewById(R.id.total_units);
        if (docLines == null) {
            // Ensure we have the document lines in place...
            docLines = this.currentDocument.resetDocLines();
            for (DocumentLine docLine : docLines) {
                // The image and code are refilled from the repository when either is null or the
                // image is an empty string. A line with a non-empty image and a non-null code
                // keeps its stored values.
                if (docLine.image == null || docLine.productCode == null) {
                    Product product = OnSightDbRepository.getInstance().getDocumentProductByObjectId(docLine.productId);
                    docLine.image = product.primaryImage;
                    docLine.productCode = product.productCode;
                } else if (docLine.image.length() == 0) {
                    Product product = OnSightDbRepository.getInstance().getDocumentProductByObjectId(docLine.productId);
                    docLine.image = product.primaryImage;
                    docLine.productCode = product.productCode;
                }
            }
        }
        // Quantities may be fractional. For example, 2 + 1.5 = 3.5 shows "3.50", while 2 + 1 = 3.0
        // is a whole number and shows "3".
        double currentCartTotalUnits = 0;
        for (DocumentLine docLine : docLines)
            currentCartTotalUnits += docLine.quantity;
        if(DecimalToIntConverter.isWholeNumber(currentCartTotalUnits) ) {
            currentCartTotalUnitsLabel.setText(String.format("%.0f", currentCartTotalUnits));
        } else {
            currentCartTotalUnitsLabel.setText(String.format("%.2f", currentCartTotalUnits));
        }
        // Totals come from the document's stored fields, not from a sum over the lines.
        updateTextViews(currentDocument);
        progressDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and set again in onResumeFragments, so the flag is true only while this
        // screen is resumed.
        setFlag.documentViewVisible = false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // If currentDocument is null on resume, it is looked up again from the intent extra before
        // anything reads it.
        if (currentDocument == null) {
            String uniqueId = getIntent().getStringExtra("documentUniqueId");
            currentDocument = OnSightDbRepository.getInstance().getDocumentByUniqueId(uniqueId);
        }
        // Logs an "orders.view" event keyed by the document's server objectId.
        XAppTrackLogger.getInstance().logEvent("orders.view", String.valueOf(currentDocument.objectId));
        setFlag.documentViewVisible = true;

        // Lines are loaded only while docLines is null, normally on the first resume. Later
        // resumes reuse them and only rebuild the view.
        if (docLines == null) {
            progressDialog = new ProgressDialog(DocumentViewActivity.this);
            progressDialog.setMessage(this.getString(R.string.retrieving_data));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            try {
                // An objectId of -1 marks a document saved only on the device, so its lines are
                // read by the local id; otherwise they are read by the server objectId.
                if (currentDocument.objectId == -1) {
                    // Assume this is a locally saved order.
                    docLines = OnSightDbRepository.getInstance().documentLinesByDocumentId(currentDocument.id);
                } else {
                    docLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(currentDocument.objectId);
                }
                for (DocumentLine docLine : docLines) {
                    if (docLine.image == null || docLine.productCode == null) {
                        Product product = OnSightDbRepository.getInstance().getDocumentProductByObjectId(docLine.productId);
                        docLine.image = product.primaryImage;
                        docLine.productCode = product.productCode;
                    } else if (docLine.image.length() == 0) {
                        Product product = OnSightDbRepository.getInstance().getDocumentProductByObjectId(docLine.productId);
                        docLine.image = product.primaryImage;
                        docLine.productCode = product.productCode;
                    }
                }
            } catch (Exception ex) {
                // Any failure while loading or backfilling is logged with the objectId. The view
                // is still built below with whatever docLines holds.
                Log.d("DocumentView", String.format("Error loading document lines for document with id %d with error %s", currentDocument.objectId, ex.toString()));
            }

            }

        // updateView runs on every resume. The dialog is dismissed afterwards even when
        // updateTotalCount has already dismissed it.
        updateView();
        progressDialog.dismiss();
    }

    /**
     * Shows the text, or "N/A" when it is null or only whitespace. For example, "  " trims to
     * length 0 and shows "N/A", while " 12 " is shown untrimmed.
     */
    public void setTextData(TextView field, String text) {
        if (text != null) {
            field.setText(text);
            if (text.trim().length() == 0) {
                field.setText("N/A");
            }
        } else {
            field.setText("N/A");
        }
    }

    public void updateDate(TextView field, String text) {
        try {
            // Every 'Z' is removed and every 'T' becomes a space, so an ISO-style timestamp with a
            // T separator and trailing Z can match PreferredDateFormat.
            String newText = text.replace("Z", "").replace("T", " ");
            SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
            Calendar caldate = Calendar.getInstance();
            caldate.setTime(dateFormat.parse(newText));
            SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);
            field.setText(sdf.format(caldate.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            field.setText("");
        }
    }

    /**
     * Shows the progress dialog and attempts the upload on a worker thread. A session whose
     * subscriberId equals DemoSubscriberId skips the upload and only reaches the delayed dismissal
     * at the end.
     */
    public void onResubmitOrder() {
        try {
            progressDialog.setMessage(this.getString(R.string.AttemptingResubmitOrder));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            Thread t = new Thread(new Runnable() {

                public void run() {
                    if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                        boolean isOnline = DeviceConnectivityHelper.getInstance().isInternetOn();
                        if (isOnline) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The status text is updated from the UI thread because views
                                    // cannot be changed from this worker thread.
                                    progressDialog.setMessage(DocumentViewActivity.this.getString(R.string.UploadingOrder));
                                }
                            });
                            // A fresh copy of the document is read by its local primary key, and
                            // its lines are attached before the upload call.
                            final Document data = OnSightDbRepository.getInstance().getDocumentByPrimaryKey(currentDocument.id);
                            data.docLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(data.id);
                            // publishNewOrder receives the local id, the two flags as given, the
                            // application context and the number of lines attached above.
                            WebApiCallResult uploadResult = WebApiSynchronizationService.getInstance().publishNewOrder(currentDocument.id, true, false, getApplicationContext(), data.docLines.size());
                            // The session result is validated first. A null SessionStatus shows
                            // error code 2, and an invalid session stops silently. Both returns
                            // also skip the timed dismissal at the end of run.
                            ValidateSession(uploadResult.SessionStatus);
                            if (uploadResult.SessionStatus == null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.setMessage(DocumentViewActivity.this.getString(R.string.ErrorUnableToResubmitOrderCode2));
                                    }
                                });
                                return;
                            }
                            if (!uploadResult.SessionStatus.IsValid) {
                                return;
                            }
                            if (uploadResult.isSuccess()) {
                                if (uploadResult.SubscriptionStatus != null) {
                                    ValidateSubscription(uploadResult.SubscriptionStatus);
                                    // When the subscription status does not allow continuing, the
                                    // dialog is dismissed and the method stops without navigating.
                                    if (uploadResult.SubscriptionStatus.AllowContinue == false) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                        return;

                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        // A "SalesOrder" opens the order list, and any other type
                                        // opens the quote list, each with true as given. This
                                        // screen is then finished.
                                        if (currentDocument.type.equals("SalesOrder")) {
                                            startOrderListActivity(true);
                                        } else {
                                            startQuoteListActivity(true);
                                        }
                                        DocumentViewActivity.this.finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A failed upload leaves error code 1 in the dialog, and
                                        // the run then falls through to the timed dismissal.
                                        progressDialog.setMessage(DocumentViewActivity.this.getString(R.string.ErrorUnableToResubmitOrderCode1));
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Offline, the dialog shows error code 2 until the timed
                                    // dismissal closes it.
                                    progressDialog.setMessage(DocumentViewActivity.this.getString(R.string.ErrorUnableToResubmitOrderCode2));
                                }
                            });
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The successful, failed-upload, offline and demo paths all end here.
                            // A one-shot Timer dismisses the dialog after 3000 ms and cancels
                            // itself so its thread ends.
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                public void run() {
                                    progressDialog.dismiss();
                                    t.cancel();
                                }
                            }, 3000);
                        }
                    });
                }
            });

            t.start();
        } catch (Exception ex) {
            // This catch covers only the dialog setup and thread start; exceptions inside the
            // worker's run are not caught here.
            progressDialog.setMessage(String.format(this.getString(R.string.ErrorUnableToResubmitOrderCode3), ex.getMessage()));
        }
    }

    public boolean shouldHideResubmitButton(Boolean isInternetOn, String referenceNo) {
        // && binds tighter than ||, so the result is true when offline, true when online with a
        // non-null reference number, and false only when online with a null reference number.
        return !isInternetOn || isInternetOn && referenceNo != null;
    }

    /**
     * Writes the document's stored totals with two decimals, for example a feeTotal of 5 shows
     * "5.00". One local variable is reused for each view, and String.format follows the device's
     * default locale for the decimal separator.
     */
    private void updateTextViews(Document doc) {
        TextView subTotal = (TextView) this.findViewById(R.id.doctotal_taxes);
        subTotal.setText(String.format("%.2f", doc.totalTaxes));
        subTotal = (TextView) this.findViewById(R.id.total_discount_percentage);
        subTotal.setText(String.format("%.2f", doc.discountPercentage));
        subTotal = (TextView) this.findViewById(R.id.adj_sub_total);
        subTotal.setText(String.format("%.2f", doc.discountedSellingPrice));
        subTotal = (TextView) this.findViewById(R.id.fee_total);
        subTotal.setText(String.format("%.2f", doc.feeTotal));
        subTotal = (TextView) this.findViewById(R.id.taxable_total);
        subTotal.setText(String.format("%.2f", doc.taxableTotal));
        subTotal = (TextView) this.findViewById(R.id.final_total);
        subTotal.setText(String.format("%.2f", doc.total));
        subTotal = (TextView) this.findViewById(R.id.discount_total);
        subTotal.setText(String.format("%.2f",doc.discountValue));
    }
}
