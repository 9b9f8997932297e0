/*
 * Builds an order or a quote from the shared ShoppingCart singleton, then stores it in the local
 * repository and publishes it to the server. The document can be new, a stored draft, or an
 * existing quote or order being modified or approved. onCreate strips empty cart rows and loads or
 * creates the Document. It restores state from the saved bundle or the stored record, then
 * resolves the customer on a background thread through setSelectedAccount, which redraws the list
 * with updateView. Totals flow from DocShoppingCartAdapter through updateTotalCount and the
 * setOrderValues overloads into the order fields that onSaveDocument copies onto the Document
 * before a worker thread writes the document and its lines. The static documentType is compared
 * with equals in onCreate and almost every later branch, so it has to be assigned before the
 * activity starts.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.AdjustSellPriceToolValues;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.ImageRetrieve;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.SellPriceToolValueType;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.TaxComputeType;
import mivoro.onsight.models.TaxComputeValues;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DecimalToIntConverter;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.MarginTool;
import mivoro.onsight.services.TaxCalculator;
import mivoro.onsight.services.ToastMessage;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

public class DocumentCreateActivity extends BaseFragmentActivity {

    /**
     * Shows the payment method picked in paymentMethodTypeSpinner; the spinner's selection
     * listener copies the item text here, and tapping this view opens the spinner.
     */
    TextView display;
    ImageView signatureButtonImage, signatureImage;
    Button signatureButton;
    View view;
    // Define a few variables for holding order values.
    private double orderDiscountAmount = 0.0d;
    /**
     * Subtotal after the order-level discount. Either setOrderValues overload sets it, and
     * onSaveDocument saves it as discountedSellingPrice and uses it to derive discountValue.
     */
    private double orderAdjustedTotal = 0.0d;
    /**
     * Amount that tax is computed on: the adjusted total, minus the not-taxable product part
     * (discounted by the same percentage), plus taxable fees.
     */
    private double orderTaxableTotal = 0.0d;
    /**
     * Order-wide discount percentage. loadDraftItems seeds it from a stored document and the
     * margin tool overwrites it; the TaxComputeValues overload of setOrderValues reads it to
     * derive orderAdjustedTotal.
     */
    private double orderDiscountPercentage = 0.0d;
    /**
     * Undiscounted product total, taken from the price field of whichever value set was last
     * applied.
     */
    private double orderSubTotal = 0.0d;
    /**
     * Grand total of adjusted products, fees and taxes, recomputed at the end of both
     * setOrderValues overloads.
     */
    private double orderTotal = 0.0d;
    /**
     * Tax amount for the order; it mirrors totals.totalTaxes after each setOrderValues call.
     */
    private double orderTotalTaxes = 0.0d;
    /**
     * Fee total. Only the TaxComputeValues overload writes it, so applying the margin tool keeps
     * the fee total from the last cart recalculation.
     */
    private double orderFeeTotal = 0.0d;
    /**
     * Becomes true once an admin password is accepted in showAdminApprovalDialog. From then on the
     * margin tool's Apply button checks against the override limits below instead of the user's
     * own limits, for as long as the activity lives.
     */
    public boolean adminOverride = false;
    /**
     * Maximum discount percentage approved by the admin, copied from tmpOverrideMaxDiscPerc when
     * the password is accepted.
     */
    public double overrideMaxDiscPerc = 0.0d;
    /**
     * Discount percentage and adjusted price read from the margin tool when its approve button is
     * pressed; they become the override values only after the password check passes.
     */
    public double tmpOverrideMaxDiscPerc = 0.0d;
    public double overrideAdjSellPrice = 0.0d;
    public double tmpOverrideAdjSellPrice = 0.0d;
    /**
     * Chosen delivery date. onSaveDocument and onSaveInstanceState both read it, so
     * updateSelectedDate must have stored a value during onCreate.
     */
    Calendar selectedDate;
    TextView dateLabel;
    TextView feeTotal;
    Button cancel;
    ListView shoppingCartList;
    ImageButton contactButton = null;
    ImageButton addProduct;
    ContactSelectorViewAdapter contactSelect;
    ProductSearchDialogListViewAdapter productSearchAdapter;
    /**
     * Log tag for this activity.
     */
    public static final String TAG = "Order/Quote Creation";
    private Button saveDocumentButton;
    private Spinner paymentMethodTypeSpinner;
    SubscriberAccount selectedAccount;
    Subscriber currentSubscriber;
    long currentSubscriberId;
    /**
     * Products of the cart, index-aligned with cartQuantities and with the cart's notes and
     * discount lists; removals here are mirrored on those lists at the same index.
     */
    List<Product> cartProducts;
    List<Product> autoAddFees;
    /**
     * Quantity for the product at the same index in cartProducts.
     */
    List<Double> cartQuantities;
    ShoppingCart cartData;
    Dialog contactsDialog;
    Dialog signatureDialog, addProductDialog;
    Document currentDocument;
    /**
     * Mode of the screen, set by the caller. "Quote" and "ModifyQuote" on a quote produce quotes,
     * "ModifyQuote" and "ApproveOrder" cancel the stored record and save a new one, and any other
     * value produces a new sales order.
     */
    public static String documentType;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static String key_account_id = "account_id",
            key_contact = "contact_id",
            key_payment_method = "payment_method", key_delivery_date = "delivery_date",
            key_note = "key_note",
            key_reference_number = "reference_number",
            key_signature_image = "signature_image", key_signature_image_path = "signature_image_path";
    /**
     * documentUniqueId comes from the intent and is null for a brand-new document.
     * updatedSignatureFile is set by saveSignature, and once it is set updateView shows it in
     * preference to signatureFile.
     */
    private String documentUniqueId, updatedSignatureFile;
    DocShoppingCartAdapter adapter;
    /**
     * Last totals returned by the adapter. setInitialValues and adjustSellingPrice read
     * totals.price, so the margin tool relies on updateTotalCount having completed at least once.
     */
    TaxComputeValues totals;
    private TextView dialogTextCount;
    Context context;
    List<Contact> contacts;
    Contact selectedContact;
    TextView primaryContactName;
    TextView primaryContactEmail;
    TextView primaryContactPhone;
    /**
     * Thread that runs setSelectedAccount for the customer resolved in onCreate.
     */
    Thread backThread;
    TextView customerTaxable;
    TextView totalDiscountPercentage;
    /**
     * Shared flag holder; documentCreateVisible is set in onResumeFragments and cleared in
     * onPause.
     */
    AppRestart setFlag;
    /**
     * True when onCreate restored from a bundle with a non-empty account id. It makes
     * setSelectedAccount prefer the saved contact, and makes the delivery date come from the
     * bundle.
     */
    private boolean storedData = false;
    /**
     * Signature file name and folder taken from the bundle or the stored document; empty strings
     * mean there is no signature to show.
     */
    private String signatureFile = "", signatureFilePath = "";
    /**
     * Contact object id restored from the bundle or document, matched against the account's
     * contacts in setSelectedAccount.
     */
    private long contactId = 0;
    private String paymentMethod = "";
    TextView adjSubTotalLabel;
    TextView adjSubTotal;
    TextView feeTotalLabel;
    /**
     * Delivery date in epoch milliseconds restored from the bundle; it is applied only when
     * storedData is true.
     */
    private long deliveryDate = 0;
    /**
     * Reference number and note restored from the bundle or document; updateView copies them into
     * the edit fields only while those fields are empty.
     */
    private String referenceNumber = "";
    private String note = "";
    ToastMessage toastMessage;
    private ProgressDialog progressDialog;
    MarginTool marginTool;
    /**
     * Catalogue of the subscriber's non-master products plus packs, loaded once in onCreate and
     * filtered by customer availability for the product search and for cart checks.
     */
    private List<Product> allProducts;
    /**
     * The add-product dialog gets its content view only once; after that the button just shows it
     * again.
     */
    boolean isAddProductsDialogContentViewSet = false;
    ImageButton totalAdjustSellingPriceButton;
    Button addFeeButton;
    /**
     * Quantity used when an auto-add fee is put in the cart: the fee's minAllowedQuantity, or 1
     * when that is -1.
     */
    private double autoAddFeeMinAmnt;
    /**
     * Number of auto-add fees priced "0.0"; a non-zero count triggers an extra toast in
     * autoFeeCheck.
     */
    private int zeroFees = 0;
    LinearLayout complete;
    /**
     * Set when the note-recommendation dialog has been shown, so a second save attempt goes
     * through; updateView clears it again.
     */
    private boolean isNoteRecommendListShown = false;
    /**
     * Sticky flag set by isProductActive when any line's product is inactive; the check thread in
     * onCreate shows a toast if it is set.
     */
    private boolean hasDocumentLineDeletedProducts = false;
    private boolean documentReset = false;
    /**
     * Unit count written by the thread in updateTotalCount and read inside the UI runnable it
     * posts.
     */
    double totalUnits = 0;

    /**
     * Makes the given customer current. It drops cart products the customer cannot buy, chooses
     * the contact, wires the contact picker, reconfigures the cart when needed, and then refreshes
     * the screen. It runs on the background thread started in onCreate and, from the
     * change-customer dialog, on the UI thread, which is why every view update goes through
     * runOnUiThread. A null account throws a NullPointerException at getPrimaryContact.
     */
    public void setSelectedAccount(SubscriberAccount selectedAccount) {
        this.selectedAccount = selectedAccount;

        // Runs before the contacts are read; if it removes products it posts its own toast and
        // updateView to the UI thread.
        checkProductAvailabilityForCustomer();

        // Starts from the account's primary contact; the stored-data branch below may swap it for
        // the contact saved earlier, found by matching objectId.
        selectedContact = this.selectedAccount.getPrimaryContact();
        contacts = this.selectedAccount
                .getContacts();

        // If there is stored data available, see if the primary contact has changed. If it has, set it to the old contact.
        if (storedData) {
            if (selectedContact != null) {
                if (selectedContact.objectId != contactId) {
                    for (Contact c : contacts) {
                        if (c.objectId == contactId) {
                            selectedContact = c;
                            break;
                        }
                    }
                }
            }
        }

        // With two or more contacts the button opens the picker; with one or none it is hidden,
        // because there is nothing to choose.
        if (contacts.size() > 1) {
            this.contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactSelectDialog();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // There is only one contact. Disable the click event.
                    contactButton.setVisibility(View.GONE);
                }
            });
        }

        //we need to reconfigure whenever:
        //1.) we are creating a new document
        //2.) we are changing customers while creating a document and the parent activity signals this
        //3.) when resetDocument is true
        if (documentUniqueId == null || currentDocument.resetDocument) {
            ShoppingCart.getInstance().reconfigureForCurrentCustomer(selectedAccount);
        }

        // The labels are filled on the UI thread. hideProgressDialog closes the dialog that
        // onCreate opened before starting the background thread, and updateView rebuilds the list
        // for the new customer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set the primary contact fields.
                primaryContactName.setText(selectedContact == null ? getString(R.string.NoContactsLoaded) : selectedContact.getName());
                primaryContactEmail.setText(selectedContact == null ? "" : selectedContact.email);
                primaryContactPhone.setText(selectedContact == null ? "" : selectedContact.telephone);
                //show message if customer is taxable or not
                if (selectedAccount.isCustomerTaxEnabled()) {
                    customerTaxable.setText(getString(R.string.customer_taxable));
                } else {
                    customerTaxable.setText(getString(R.string.customer_not_taxable));
                }
                updateView();
                hideProgressDialog();
            }
        });
    }

    /**
     * Builds the screen in a fixed order: prepare the cart, load or create the Document, add auto
     * fees on a fresh start, take state from the bundle, the stored document or the intent, set
     * labels by documentType, wire the buttons, choose the delivery date, then resolve the
     * customer off the UI thread. Because the customer is set asynchronously, selectedAccount can
     * still be null when the later parts of this method run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to sensor landscape here; onSaveDocument later replaces this with the orientation
        // in effect at save time.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Subscriber id used for the product queries, the demo check and the admin password check.
        currentSubscriberId = AppSession.getInstance().subscriberId;

        context = this;
        marginTool = new MarginTool();
        toastMessage = new ToastMessage();
        setFlag = AppRestart.getInstance();

        setContentView(R.layout.document_create_activity);

        //for screen rendering fix
        complete = (LinearLayout) findViewById(R.id.whole_layout);
        complete.setVisibility(View.VISIBLE);
        if (complete != null) {
            complete.setMinimumHeight(getResources().getDisplayMetrics().heightPixels);
        }

        setTheme(R.style.DocumentTheme);

        cartData = ShoppingCart.getInstance();

        // This activity has no actionbar so the title won't be displayed. Hide it.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        actionBar.hide();

        // Pull in the cart product and quantities.
        cartProducts = cartData.getProducts();
        cartQuantities = cartData.getProductQuantities();
        //remove all products with a quantity of 0.
        for (int i = 0; i < cartQuantities.size(); i++) {
            // Anything under 0.01 counts as zero, so 0.005 is dropped too. After a removal, i--
            // makes the next pass re-examine the same index, which now holds the following row:
            // quantities [2, 0, 0, 3] end as [2, 3]. The four parallel cart lists are trimmed at
            // the same index so they stay aligned.
            if (cartQuantities.get(i) < 0.01) {
                cartProducts.remove(i);
                cartQuantities.remove(i);
                cartData.getProductNotes().remove(i);
                cartData.getProductDiscountPercentages().remove(i);
                i--;
            }
        }

        saveDocumentButton = (Button) findViewById(R.id.save_document);
        contactButton = (ImageButton) findViewById(R.id.contact_select);
        paymentMethodTypeSpinner = (Spinner) findViewById(R.id.spinnerPaymentMethod);
        primaryContactName = (TextView) findViewById(R.id.primaryContactName);
        primaryContactEmail = (TextView) findViewById(R.id.primaryContactEmail);
        primaryContactPhone = (TextView) findViewById(R.id.primaryContactPhone);
        customerTaxable = (TextView) findViewById(R.id.customer_tax_lable);
        totalDiscountPercentage = (TextView) findViewById(R.id.total_discount_percentage);
        adjSubTotalLabel = (TextView) findViewById(R.id.adjSubTotalLabel);
        adjSubTotal = (TextView) findViewById(R.id.adj_sub_total);
        feeTotalLabel = (TextView) findViewById(R.id.feeTotalLabel);
        feeTotal = (TextView) findViewById(R.id.fee_total);
        addProduct = (ImageButton) findViewById(R.id.doc_addProduct);

        display = (TextView) findViewById(R.id.payment_method_display);
        TextView payMethodLabel = (TextView) findViewById(R.id.payment_method_label);
        // A local of the same name shadows the field. Both refer to the same spinner view, and the
        // quote branch below hides it through each.
        Spinner paymentMethodTypeSpinner = (Spinner) findViewById(R.id.spinnerPaymentMethod);

        // Placeholder Document; it is replaced just below, either by the stored document or by
        // another new one.
        currentDocument = new Document();
        currentSubscriber = AppSession.getInstance().getCurrentSubscriber();

        documentUniqueId = getIntent().getStringExtra("documentUniqueId");
        documentReset = getIntent().getBooleanExtra("resetDocument", false);

        // Created up front so the add-product button can reuse it; showProductSearchDialog fills
        // it on the first press.
        addProductDialog = new Dialog(context, R.style.CustomDialog);
        //if we are modifying an existing document, we load its information; otherwise we create a new document.
        if (documentUniqueId != null) {
            // Existing document path: the stored record, its status and its lines drive the rest
            // of onCreate.
            currentDocument = OnSightDbRepository.getInstance().getDocumentByUniqueId(documentUniqueId);
        } else {
            currentDocument = new Document();
            // A new Document takes the resetDocument flag from the intent only when its own flag
            // is false, so a true value is never cleared here.
            if (!currentDocument.resetDocument) {
                currentDocument.resetDocument = documentReset;
            }

            Button deleteDraft = (Button) findViewById(R.id.delete_draft);
            if (deleteDraft != null) {
                deleteDraft.setVisibility(View.GONE);
            }
        }

        // Auto fees are added only on a fresh start. A recreated activity (savedInstanceState
        // present) keeps the cart it already had, so fees are not added twice.
        if (savedInstanceState == null) {
            autoFeeCheck();
        }

        //This section sets up parameters for already saved information on a document.
        String accountId = null;
        // Bundle data wins over the stored document, and is used only when the account id saved by
        // onSaveInstanceState is non-empty; getString without a default returns null if the key is
        // absent.
        if (savedInstanceState != null && !savedInstanceState.getString(key_account_id).equals("")) {
            storedData = true;
            accountId = savedInstanceState.getString(key_account_id, "");
            signatureFile = savedInstanceState.getString(key_signature_image, "");
            signatureFilePath = savedInstanceState.getString(key_signature_image_path, "");

            contactId = savedInstanceState.getLong(key_contact, 0);
            paymentMethod = savedInstanceState.getString(key_payment_method, "");
            deliveryDate = savedInstanceState.getLong(key_delivery_date, 0);
            note = savedInstanceState.getString(key_note, "");
            referenceNumber = savedInstanceState.getString(key_reference_number, "");
        } else if (currentDocument.isDraft() || currentDocument.isQuote() || currentDocument.isSalesOrder()) {
            // Stored draft, quote or order: account, signature, contact, payment method, notes and
            // reference come from the record. The delivery date is parsed later from requiredAt.
            accountId = currentDocument.accountUniqueId;
            signatureFile = currentDocument.signatureFile;
            signatureFilePath = currentDocument.signatureLocation;
            contactId = currentDocument.contactId;
            paymentMethod = currentDocument.paymentMethod;
            note = currentDocument.notes;
            referenceNumber = currentDocument.accountRefNo;

            //If the document is a draft order or sales order, we load the existing information from the SQLite DB.
            view = findViewById(R.id.capture_signature_button);
            // The capture control is an ImageView in some layouts and a Button in others; both
            // kinds open the same signature dialog.
            if (view instanceof ImageView) {
                signatureButtonImage = (ImageView) findViewById(R.id.capture_signature_button);
                signatureButtonImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignatureDialog();
                    }
                });
            } else if (view instanceof Button) {
                signatureButton = (Button) findViewById(R.id.capture_signature_button);
                signatureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignatureDialog();
                    }
                });
            }

            signatureImage = (ImageView) findViewById(R.id.signature_image);
            signatureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignatureDialog();
                }
            });

            // A stored signature is shown as a 120 by 120 thumbnail. The document's location is
            // reset to the current AssetDestinationPath, whatever folder the record held.
            if (signatureFilePath != null && !signatureFilePath.isEmpty() && !signatureFile.isEmpty()) {
                ImageView signatureImage = (ImageView) findViewById(R.id.signature_image);
                signatureImage.setVisibility(View.VISIBLE);

                ImageRetrieve imageRetrieve = new ImageRetrieve();
                Bitmap signatureBitmap = imageRetrieve.decodeSampledBitmapFromfile(
                        AppConfiguration.getInstance().AssetDestinationPath + File.separator + signatureFile, 120, 120, 0);
                // Now we need to set the file name and path.
                currentDocument.signatureLocation = AppConfiguration.getInstance().AssetDestinationPath + File.separator;

                currentDocument.signatureFile = signatureFile;

                if (signatureBitmap != null) {
                    signatureImage.setImageBitmap(signatureBitmap);
                }
            }

            if (currentDocument.isQuote() || currentDocument.isSalesOrder()) {
                //if we are converting a quote to an order, we don't need the shopping cart populated any longer.
                cartData.clearShoppingCart();
            }

            // Adds each stored line to the cart. For quotes and orders this happens after the cart
            // was cleared just above, so the cart then holds only this document's lines.
            loadDraftItems();
        } else {
            // New document: the customer comes from the intent.
            accountId = getIntent().getStringExtra("accountId");
        }

        // Quotes, including quotes opened for modification, get quote labels and no payment
        // method. "ModifyQuote" on a sales order falls through to the order-label branch.
        if (documentType.equals("Quote") || (documentType.equals("ModifyQuote") && currentDocument.isQuote())) {
            TextView accountName = (TextView) findViewById(R.id.account_name_doc_create);
            if (currentDocument.isQuote()) {
                accountName.setText(getText(R.string.ModifyQuote));
            } else {
                accountName.setText(getString(R.string.new_quote));
            }
            ((TextView) findViewById(R.id.order_ref_label)).setText(getString(R.string.QuoteRef));
            ((TextView) findViewById(R.id.order_no_label)).setText(getString(R.string.QuoteNo));
            payMethodLabel.setVisibility(View.GONE);
            this.paymentMethodTypeSpinner.setVisibility(View.GONE);
            paymentMethodTypeSpinner.setVisibility(View.GONE);
        } else if (documentType.equals("ApproveOrder")) {
            TextView accountName = (TextView) findViewById(R.id.account_name_doc_create);
            accountName.setText(getText(R.string.ApproveOrder));
        } else if (currentDocument.isSalesOrder() && documentType.equals("ModifyQuote")) {
            TextView accountName = (TextView) findViewById(R.id.account_name_doc_create);
            accountName.setText(getText(R.string.ModifyOrder));
        }

        // Modify and approve saves always create a replacement record and cancel the old one, so
        // the draft buttons are hidden for them.
        if (documentType.equals("ModifyQuote") || documentType.equals("ApproveOrder")) {
            Button deleteDraft = (Button) findViewById(R.id.delete_draft);
            if (deleteDraft != null) {
                deleteDraft.setVisibility(View.GONE);
            }

            Button save = (Button) findViewById(R.id.save_draft);
            if (save != null) {
                save.setVisibility(View.GONE);
            }
        }

        // Products and packs are combined into one list, which checkProductAvailabilityForCustomer
        // and the product search filter by the selected customer.
        allProducts = OnSightDbRepository.getInstance().productListBySubscriberExludingMasterProducts(currentSubscriberId);
        allProducts.addAll(OnSightDbRepository.getInstance().packListBySubscriber(currentSubscriberId));

        totalAdjustSellingPriceButton = (ImageButton) findViewById(R.id.totalAdjustSellingPriceButton);
        totalAdjustSellingPriceButton.setVisibility(View.GONE);

        totalAdjustSellingPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rights are read from a refreshed subscriber on every click, so a change to the
                // subscription takes effect without reopening the screen.
                boolean hasAdjustPricePackageRights = AppSession.getInstance().getRefreshedCurrentSubscriber().HasAdjustPricePackageRights();
                if (hasAdjustPricePackageRights) {
                    showMarginToolDialog(view);
                } else if (!hasAdjustPricePackageRights) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) view.findViewById(R.id.custom_toast_layout_id));

                    // set a message
                    TextView text = (TextView) layout.findViewById(R.id.toastText);
                    text.setText(getText(R.string.FeatureNotAvailableForSubscription));

                    // Toast...
                    Toast customToast = new Toast(context.getApplicationContext());
                    customToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    customToast.setDuration(Toast.LENGTH_SHORT);
                    customToast.setView(layout);
                    customToast.show();
                }
            }
        });

        addFeeButton = (Button) findViewById(R.id.addFeeButton);
        addFeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current list adapter, which is still null until updateView or
                // updateTotalCount has created one.
                showSelectFeeDialog(adapter);
            }
        });

        // Set the onClickListener for the save button.
        final Button saveDraft = (Button) findViewById(R.id.save_draft);
        saveDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns false while any fee in the cart has not been cleared of the zero-price
                // flag set by autoFeeCheck, which blocks draft saves as well as final saves.
                boolean hasZeroValueCheck = ZeroFeeValidationCheck();

                if (hasZeroValueCheck) {
                    onSaveDocument(true);
                } else {
                    CharSequence text = context.getString(R.string.autoFeeZeroValueNotification);
                    toastMessage.DisplayToast(context,v,text,"");
                }
            }
        });

        // Add the onClickListener for the delete draft button.
        final Button deleteDraft = (Button) findViewById(R.id.delete_draft);
        deleteDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDraft(currentDocument);
            }
        });


        if (paymentMethodTypeSpinner != null) {
            paymentMethodTypeSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            // The item view is expected to be a TextView; if it is not, the cast
                            // fails, the error is logged, and display keeps its previous text.
                            if (display != null) {
                                try {
                                    TextView spinner = (TextView) view;
                                    display.setText(spinner.getText());
                                } catch (ClassCastException e) {
                                    Log.e(TAG, "Unable to cast spinner item to textview");
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }

        // New, non-draft documents get the next working day, or the date saved in the bundle.
        // Drafts and "ModifyQuote" documents take the date from the stored requiredAt.
        if (!currentDocument.isDraft() && !documentType.equals("ModifyQuote")) {
            // We set the selected date to be the next working day.
            // If it is Friday or the weekend, set it to be the Monday following.
            // Otherwise, set it to the next day.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    AppConfiguration.PreferredShortDateFormat);

            Calendar calendar = nextWorkingDay();

            // If we retrieved data from the save instance state, set the calendar to it.
            if (storedData) {
                // The restored milliseconds replace the computed next working day.
                calendar.setTimeInMillis(deliveryDate);
            }

            String temp = dateFormat.format(calendar.getTime());
            dateLabel = (TextView) findViewById(R.id.delivery_date);
            dateLabel.setText(temp);

            updateSelectedDate(calendar);
        } else {
            try {

                // Removing "Z" and turning "T" into a space makes an ISO-style stored timestamp
                // parseable with PreferredDateFormat. On a ParseException the trace is printed and
                // selectedDate keeps whatever value it had.
                currentDocument.requiredAt = currentDocument.requiredAt.replace("Z", "");
                currentDocument.requiredAt = currentDocument.requiredAt.replace("T", " ");
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(
                        AppConfiguration.PreferredDateFormat);
                c.setTime(sdf.parse(currentDocument.requiredAt));

                updateSelectedDate(c);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final String accountIdentifier = accountId;
        // The account is looked up on the UI thread; only setSelectedAccount, with its cart and
        // view work, runs on backThread.
        SubscriberAccount account = OnSightDbRepository.getInstance().getCustomerByUniqueId(accountIdentifier);

        // We create a thread because of the potential for it being time consuming.
        showProgressDialog("Setting Customer and adding products, please be patient as this could take a while in the case of very large carts...", this, true, true);

        final SubscriberAccount subscriberAccount = account;
        backThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setSelectedAccount(subscriberAccount);
            }
        });
        backThread.start();

        // Subscribers who are not early adopters do not see the fee, margin-tool or
        // taxable-customer controls.
        if (!currentSubscriber.isEarlyAdopter()) {
            if (feeTotalLabel != null) {
                feeTotalLabel.setVisibility(View.GONE);
            }
            feeTotal.setVisibility(View.GONE);
            addFeeButton.setVisibility(View.GONE);
            totalAdjustSellingPriceButton.setVisibility(View.GONE);
            customerTaxable.setVisibility(View.GONE); //customer is taxable
        }

        //disable products in the doc that have been disabled in products table
        final Thread inActiveCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                // Flags inactive cart products. The flag may already be set by loadDraftItems,
                // which checks each stored line while loading.
                inActiveProductCheck();

                if (hasDocumentLineDeletedProducts) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastMessage.DisplayToast(context, complete, context.getString(R.string.DocumentItemNotActive), "");
                        }
                    });
                }
            }
        });
        inActiveCheck.start();

        // Set the onClickListener for the cancel button.
        cancel = (Button) findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //No need to move back to this activity once we've canceled.
                    finish();
                }
            });
        }

        // Inflated once and handed to showProductSearchDialog on the first press, so the same
        // search view and its text survive between openings.
        final View addProductDialogView = ((LayoutInflater) context.getSystemService(
                LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.products_selector_dialog, null, false);

        // Set the onClickListener for the add product button.
        addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First press builds the dialog content; later presses only show it again.
                if (!isAddProductsDialogContentViewSet) {
                    showProductSearchDialog(addProductDialogView);
                } else {
                    addProductDialog.show();
                }
            }
        });

        // Set the onClickListener for the paymentMethod spinner.
        display.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMethodTypeSpinner.performClick();
            }
        });

        // Set the onClickListener for the saveDocument button to create Document record and retrieve the created record's ID
        // so it can be used in creating DocumentLine records that have the created Document record's ID as a foreign key
        saveDocumentButton = (Button) findViewById(R.id.save_document);
        saveDocumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a double tap cannot start two saves. It is re-enabled on the
                // paths that leave the user on this screen to retry, such as failed validation or
                // a failed upload.
                saveDocumentButton.setEnabled(false);
                boolean hasZeroValueCheck = ZeroFeeValidationCheck();

                if (hasZeroValueCheck) {
                    onSaveDocument(false);
                } else {
                    CharSequence text = context.getString(R.string.autoFeeZeroValueNotification);
                    toastMessage.DisplayToast(context,v,text,"");
                    saveDocumentButton.setEnabled(true);
                }
            }
        });

        //set up full screen edit text views for some specific edit texts
        EditText note = (EditText) findViewById(R.id.edit_notes);
        // The limits are 4000 characters for notes and 300 for the reference number, enforced
        // inside the full-screen editor dialog.
        EditText refNo = (EditText) findViewById(R.id.editRefNo);
        setAsFullscreenEditText(note, 4000);
        setAsFullscreenEditText(refNo, 300);

        // Shows the recommended-notes dialog immediately if any cart product has notePrompt set.
        showPromptForRecommendedNotes();

        // Does something only if backThread has already set selectedAccount; otherwise the same
        // check runs inside setSelectedAccount.
        checkProductAvailabilityForCustomer();
    }

    /**
     * Checks whether the products in the cart/store are available
     * to the selected Customer and removes the ones that are not.
     */
    private void checkProductAvailabilityForCustomer() {

        if (selectedAccount != null) {

            boolean removedProducts = false;

            // Availability is checked against the catalogue loaded in onCreate, filtered for this
            // customer's unique id.
            List<Product> availableProducts = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(allProducts, currentSubscriberId, selectedAccount.uniqueId);

            for (Product p : cartData.getProducts()) {

                // Fees are not sold per customer, so they are left in the cart.
                if (!p.isFee() && !availableProducts.contains(p)) {
                    // Removes the whole quantity of the product, not one unit, by passing the
                    // cart's count for it.
                    cartData.removeProduct(p, cartData.getProductCount(p));
                    removedProducts = true;
                }
            }

            if (removedProducts) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastMessage.DisplayToast(context, complete, context.getString(R.string.InvalidProductInDocumentDetected), "");
                        updateView();
                    }
                });
            }
        }
    }

    /**
     * Gives addProductDialog its content and opens it. The list holds the catalogue filtered for
     * the customer selected at the time of the first call; later presses reuse this adapter, and
     * typing in the search box filters it.
     */
    public void showProductSearchDialog(View productDialogView) {
        addProductDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addProductDialog.setCancelable(true);
        addProductDialog.setCanceledOnTouchOutside(true);
        addProductDialog.setContentView(productDialogView);

        isAddProductsDialogContentViewSet = true;

        ListView list = (ListView) addProductDialog.findViewById(R.id.productSelectListView);

        //empty list unless a customer is selected
        List<Product> filteredProducts = new ArrayList<Product>();

        if (selectedAccount != null) {
            filteredProducts = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(allProducts, currentSubscriberId, selectedAccount.uniqueId);
        }
        productSearchAdapter = new ProductSearchDialogListViewAdapter(context, filteredProducts);

        list.setAdapter(productSearchAdapter);
        addProductDialog.show();

        EditText textbox = (EditText) addProductDialog.findViewById(R.id.doc_searchProduct);
        textbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's Filter runs on each keystroke, narrowing the list to the current
                // search text.
                productSearchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    /**
     * Validates, then copies screen state and computed totals onto currentDocument, and hands
     * storage and upload to a worker thread. isDraft selects the "Draft" status over
     * "PendingApproval". Preconditions: selectedAccount and selectedDate are set, and for sales
     * orders the spinner has a selection.
     */
    public void onSaveDocument(boolean isDraft) {

        // Offline saves are refused only for "ModifyQuote" and "ApproveOrder"; every other type
        // can be saved locally without a connection.
        if (!canSaveExistingDocument()) {
            toastMessage.DisplayToast(context, complete, context.getString(R.string.internet), "");

            saveDocumentButton.setEnabled(true);
            return;
        }

        // isNotesValid shows its own dialog when it fails; here the button is just re-enabled.
        if (!isNotesValid()) {
            saveDocumentButton.setEnabled(true);
            return;
        }

        // Lines of a stored draft whose product is no longer in the cart are deleted before
        // re-saving, matched with Product.equals, and leave docLines. Lines whose product is still
        // present are kept for reuse by position.
        if (currentDocument.documentStatus != null) {
            if (currentDocument.documentStatus.equals("Draft")) {
                //compare products
                cartProducts = ShoppingCart.getInstance().getProducts();
                if (currentDocument.docLines != null) {
                    // A copy is iterated so lines can be removed from docLines inside the loop.
                    for (DocumentLine line : new ArrayList<DocumentLine>(currentDocument.docLines)) {

                        boolean foundProduct = false;

                        for (Product p : cartProducts) {
                            if (line.getProduct().equals(p)) {
                                foundProduct = true;
                                break;
                            }
                        }

                        if (!foundProduct) {
                            OnSightDbRepository.getInstance().deleteDraftItem(line);
                            currentDocument.docLines.remove(line);
                        }
                    }
                }
            }
        }

        //We set the document data, first.
        SimpleDateFormat recordDateFormat = new SimpleDateFormat(
                AppConfiguration.PreferredRecordDateFormat);
        // Record timestamps are formatted in UTC, while requiredAt below uses the device time zone
        // with PreferredDateFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                AppConfiguration.PreferredDateFormat);
        recordDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date now = new Date();
        Spinner spinner = (Spinner) findViewById(R.id.spinnerPaymentMethod);

        currentDocument.modifiedAt = recordDateFormat.format(now);
          /*
         * If this is a brand new document or an existing draft of a quote, we initialize the created_at field
         * This is done because it is possible for a draft of an existing quote to be modified through the quotes list
         */
        if (!isDraft || (documentUniqueId == null || !documentType.equals("ModifyQuote"))) {
            // createdAt is kept only when a draft is saved for an existing document under
            // "ModifyQuote". A final save, a new document or any other type gets a fresh
            // timestamp: isDraft=true with "Quote" still resets it, because the type is not
            // "ModifyQuote".
            currentDocument.createdAt = recordDateFormat.format(now);
        }
        currentDocument.status = "Active";
        // A final save enters as "PendingApproval"; the modify and approve paths in the worker
        // replace this status.
        currentDocument.documentStatus = (!isDraft) ? "PendingApproval" : "Draft";

        //check if we are creating a quote. If we are, then set the type as a quote and set the paymentMethod to an empty string.
        //otherwise, set the type to be a sales order and retrieve the payment method info.
        if (documentType.equals("Quote") || (documentType
                .equals("ModifyQuote") && currentDocument.isQuote())) {
            currentDocument.type = "Quote";
            currentDocument.paymentMethod = "";
        } else {
            currentDocument.type = "SalesOrder";
            // Sales orders store the spinner's selected item text as the payment method; the label
            // below is updated to match.
            currentDocument.paymentMethod = spinner.getSelectedItem().toString();
        }

        TextView paymentType = (TextView) findViewById(R.id.payment_method_display);
        paymentType.setText(currentDocument.paymentMethod);

        currentDocument.year = 1;
        currentDocument.month = 2;
        currentDocument.day = 5;
        currentDocument.accountId = selectedAccount.objectId;
        currentDocument.accountUniqueId = selectedAccount.uniqueId;

        // Without a selected contact, the contact id and unique id keep their earlier values,
        // while the name and email below are cleared.
        if (selectedContact != null) {
            currentDocument.contactId = selectedContact.objectId;
            currentDocument.contactUniqueId = selectedContact.uniqueId;
        }

        EditText usersReferenceNumber = (EditText) findViewById(R.id.editRefNo);
        currentDocument.accountRefNo = usersReferenceNumber.getText().toString();

        EditText notes = (EditText) findViewById(R.id.edit_notes);
        currentDocument.notes = notes.getText().toString();

        Calendar date = selectedDate;
        // The delivery date is written with PreferredDateFormat; onCreate later strips "T" and "Z"
        // and parses it with the same format.
        currentDocument.requiredAt = dateFormat.format(date.getTime());
        currentDocument.deliveredAt = "";
        currentDocument.complete = "";
        currentDocument.printed = "";
        currentDocument.paid = "";
        currentDocument.emailed = "";

        currentDocument.discountPercentage = 0.0;
        currentDocument.discountValue = 0.0;

        // The stored totals come from the order fields only once a list adapter exists. Example:
        // subtotal 200 and adjusted 180 give discountValue 20. Without an adapter, both discount
        // fields stay 0 and the other totals keep whatever the document held.
        if (adapter != null) {
            currentDocument.discountValue = orderSubTotal - orderAdjustedTotal;

            currentDocument.discountPercentage = orderDiscountPercentage;

            currentDocument.subTotal = orderSubTotal;
            currentDocument.feeTotal = orderFeeTotal;
            currentDocument.totalTaxes = orderTotalTaxes;
            currentDocument.total = orderTotal;
            currentDocument.taxableTotal = orderTaxableTotal;
            currentDocument.discountedSellingPrice = orderAdjustedTotal;
        }

        //set customer tax enabled on the document
        currentDocument.customerTaxable = selectedAccount.isCustomerTaxEnabled();

        // Modify and approve keep objectId so the worker can write it into documentId; every other
        // save marks the record with -1.
        if (documentType.equals("ModifyQuote") || documentType.equals("ApproveOrder")) {
            //we keep objectId
        } else {
            currentDocument.objectId = -1;
        }

        if (selectedAccount.name != null) {
            currentDocument.accountName = "";
            currentDocument.accountName = selectedAccount.name;

            if (selectedAccount.email != null) {
                currentDocument.accountEmail = selectedAccount.email;
            } else {
                currentDocument.accountEmail = "";
            }
        } else {
            currentDocument.accountName = "";
            currentDocument.accountEmail = "";
        }

        if (selectedContact != null) {
            currentDocument.contactName = "";
            currentDocument.contactName = selectedContact.getName() != null ? selectedContact.getName() : "";

            if (selectedContact.email != null) {
                currentDocument.contactEmail = selectedContact.email;
            } else {
                currentDocument.contactEmail = "";
            }
        } else {
            currentDocument.contactName = "";
            currentDocument.contactEmail = "";
        }

        // Ids are narrowed to int for the Document fields.
        currentDocument.subscriberId = (int) currentSubscriberId;

        currentDocument.createdById = (int) AppSession.getInstance().userId;

        // Opened on the UI thread before the worker starts; the worker closes it on each of its
        // exits except an invalid session, which also hides it.
        showProgressDialog(getString(R.string.storing_doc), this, true, false);

        // Fixes the current rotation so the screen does not rotate while the worker runs, since
        // the worker reads list rows and fields of this activity.
        setRequestedOrientation(getScreenOrientation());

        // Shows the invalid quantity dialog on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            // Each message posted by the worker shows the invalid-quantity alert; its OK button
            // closes the progress dialog and re-enables saving.
            @Override
            public void handleMessage(Message msg) {
                new AlertDialog.Builder(DocumentCreateActivity.this.context)
                        .setTitle(getString(R.string.InvalidQuantity))
                        .setMessage(getText(R.string.Quantity0NotAllowed))
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(
                                            android.content.DialogInterface dialog,
                                            int which) {
                                        hideProgressDialog();
                                        saveDocumentButton.setEnabled(true);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };

        // Worker that performs the save. It validates quantities, writes the document and its
        // lines, checks for duplicates and totals, uploads when it can, and then finishes. Each
        // exit that changes the UI posts back to the main thread.
        final Thread run = new Thread(new Runnable() {
            public void run() {
                // Unique id for a newly created document.
                UUID uuid = UUID.randomUUID();

                // Validate the quantity entered on each cart row.
                for (int i = 0; i < cartProducts.size(); i++) {

                    // getChildAt indexes the row views currently attached to the list, so cart
                    // position i is read from child i minus the first visible position; rows that
                    // are not laid out are checked against the cart quantity instead. The path
                    // child 1, then 0, then 2, then 1 follows the row layout
                    // produced by the adapter set in updateView; a change to that layout changes
                    // which view is read here. Empty or non-numeric text makes parseDouble throw,
                    // which ends in the uncaught-exception handler below.
                    LinearLayout shoppingCartItem = (LinearLayout) shoppingCartList.getChildAt(i - shoppingCartList.getFirstVisiblePosition());
                    if (shoppingCartItem == null) {
                        double cartQuantity = cartQuantities.get(i);
                        // Off-screen rows are checked against the cart quantity with the same rule
                        // as visible rows.
                        if (cartQuantity <= 0 || cartProducts.get(i).minAllowedQuantity > cartQuantity) {
                            handler.obtainMessage().sendToTarget();
                            return;
                        }
                        continue;
                    }
                    LinearLayout rightSide2 = (LinearLayout) shoppingCartItem.getChildAt(1);
                    LinearLayout rightSide3 = (LinearLayout) rightSide2.getChildAt(0);
                    LinearLayout rightSide4 = (LinearLayout) rightSide3.getChildAt(2);
                    final EditText priceField = (EditText) rightSide4.getChildAt(1);
                    double quantity = Double.parseDouble(priceField.getText().toString());

                    //if quantity is not valid,
                    if (quantity <= 0 || cartProducts.get(i).minAllowedQuantity > quantity) {
                        // A quantity of zero or less, or one below the product's
                        // minAllowedQuantity, fails: with a minimum of 5, an entry of 3 turns the
                        // field red and stops the save. A valid entry is set back to black.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                priceField.setTextColor(Color.RED);
                            }
                        });

                        handler.obtainMessage().sendToTarget();
                        return;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                priceField.setTextColor(Color.BLACK);
                            }
                        });
                    }
                }

                long id = 0;

                // New documents: an existing draft is written over its own row with its stored id,
                // while a brand-new one gets a random UUID and the row id returned by
                // createDocument.
                if (!documentType.equals("ModifyQuote") && !documentType.equals("ApproveOrder")) {
                    if (documentUniqueId != null) {
                        OnSightDbRepository.getInstance().insertOrUpdateDocument(currentDocument.modifiedAt, currentDocument.createdAt,
                                currentDocument.type, currentDocument.status, currentDocument.documentStatus,
                                currentDocument.paymentMethod, currentDocument.referenceNo, currentDocument.year,
                                currentDocument.month, currentDocument.day, currentDocument.accountId,
                                currentDocument.accountName, currentDocument.accountEmail, currentDocument.contactId,
                                currentDocument.contactName, currentDocument.contactEmail, currentDocument.accountRefNo,
                                currentDocument.notes, currentDocument.requiredAt, currentDocument.deliveredAt,
                                currentDocument.documentId, currentDocument.complete, currentDocument.printed,
                                currentDocument.paid, currentDocument.emailed, currentDocument.discountPercentage,
                                currentDocument.discountValue, currentDocument.signatureLocation,
                                currentDocument.signatureFile, currentDocument.subscriberId, currentDocument.createdById,
                                currentDocument.objectId, currentDocument.uniqueId, currentDocument.accountUniqueId,
                                currentDocument.contactUniqueId, currentDocument.customerTaxable, currentDocument.subTotal,
                                currentDocument.feeTotal, currentDocument.taxableTotal, currentDocument.totalTaxes,
                                currentDocument.total, currentDocument.discountedSellingPrice);

                        id = currentDocument.id;
                    } else {
                        currentDocument.objectId = -1;
                        currentDocument.uniqueId = String.valueOf(uuid);
                        id = OnSightDbRepository.getInstance().createDocument(currentDocument.modifiedAt, currentDocument.createdAt,
                                currentDocument.type, currentDocument.status, currentDocument.documentStatus,
                                currentDocument.paymentMethod, currentDocument.referenceNo, currentDocument.year,
                                currentDocument.month, currentDocument.day, currentDocument.accountId,
                                currentDocument.accountName, currentDocument.accountEmail, currentDocument.contactId,
                                currentDocument.contactName, currentDocument.contactEmail, currentDocument.accountRefNo,
                                currentDocument.notes, currentDocument.requiredAt, currentDocument.deliveredAt,
                                currentDocument.documentId, currentDocument.complete, currentDocument.printed,
                                currentDocument.paid, currentDocument.emailed, currentDocument.discountPercentage,
                                currentDocument.discountValue, currentDocument.signatureLocation,
                                currentDocument.signatureFile, currentDocument.subscriberId, currentDocument.createdById,
                                currentDocument.objectId, currentDocument.uniqueId, currentDocument.accountUniqueId,
                                currentDocument.contactUniqueId, currentDocument.customerTaxable, currentDocument.subTotal,
                                currentDocument.feeTotal, currentDocument.taxableTotal, currentDocument.totalTaxes,
                                currentDocument.total, currentDocument.discountedSellingPrice, 1);

                    }
                } else {
                    // Modify and approve never overwrite the stored values. The stored record is
                    // written with status "Canceled", then a second record with the edited values
                    // is created with a new UUID and the old object id as its documentId.
                    currentDocument.documentStatus = "Canceled"; //change status of the Approved order to Canceled
                    OnSightDbRepository.getInstance().insertOrUpdateDocument(currentDocument.modifiedAt, currentDocument.createdAt,
                            currentDocument.type, currentDocument.status, currentDocument.documentStatus,
                            currentDocument.paymentMethod, currentDocument.referenceNo, currentDocument.year,
                            currentDocument.month, currentDocument.day, currentDocument.accountId,
                            currentDocument.accountName, currentDocument.accountEmail, currentDocument.contactId,
                            currentDocument.contactName, currentDocument.contactEmail, currentDocument.accountRefNo,
                            currentDocument.notes, currentDocument.requiredAt, currentDocument.deliveredAt,
                            currentDocument.documentId, currentDocument.complete, currentDocument.printed,
                            currentDocument.paid, currentDocument.emailed, currentDocument.discountPercentage,
                            currentDocument.discountValue, currentDocument.signatureLocation,
                            currentDocument.signatureFile, currentDocument.subscriberId, currentDocument.createdById,
                            currentDocument.objectId, currentDocument.uniqueId, currentDocument.accountUniqueId,
                            currentDocument.contactUniqueId, currentDocument.customerTaxable, currentDocument.subTotal,
                            currentDocument.feeTotal, currentDocument.taxableTotal, currentDocument.totalTaxes,
                            currentDocument.total, currentDocument.discountedSellingPrice);

                    currentDocument.documentStatus = documentType.equals("ModifyQuote") ? "PendingApproval" : "OrderSubmitted"; //update status of order and quote to sent
                    currentDocument.documentId = currentDocument.objectId; //retain the document object id of the updated document
                    currentDocument.objectId = -1; //make the updated order and quote as temporary by making the object_id a -1
                    currentDocument.uniqueId = String.valueOf(uuid);

                    id = OnSightDbRepository.getInstance().createDocument(currentDocument.modifiedAt, currentDocument.createdAt,
                            currentDocument.type, currentDocument.status, currentDocument.documentStatus,
                            currentDocument.paymentMethod, currentDocument.referenceNo, currentDocument.year,
                            currentDocument.month, currentDocument.day, currentDocument.accountId,
                            currentDocument.accountName, currentDocument.accountEmail, currentDocument.contactId,
                            currentDocument.contactName, currentDocument.contactEmail, currentDocument.accountRefNo,
                            currentDocument.notes, currentDocument.requiredAt, currentDocument.deliveredAt,
                            currentDocument.documentId, currentDocument.complete, currentDocument.printed,
                            currentDocument.paid, currentDocument.emailed, currentDocument.discountPercentage,
                            currentDocument.discountValue, currentDocument.signatureLocation,
                            currentDocument.signatureFile, currentDocument.subscriberId, currentDocument.createdById,
                            currentDocument.objectId, currentDocument.uniqueId, currentDocument.accountUniqueId,
                            currentDocument.contactUniqueId, currentDocument.customerTaxable, currentDocument.subTotal,
                            currentDocument.feeTotal, currentDocument.taxableTotal, currentDocument.totalTaxes,
                            currentDocument.total, currentDocument.discountedSellingPrice, 1);
                }

                // The row id becomes currentDocument.id, which the duplicate and totals checks
                // below use to read the lines back.
                currentDocument.id = (int) id;

                ShoppingCart cart = ShoppingCart.getInstance();
                List<Product> products = cart.getProducts();
                List<Double> quantities = cart.getProductQuantities();
                List<String> notes = cart.getProductNotes();
                // The adapter's values are index-aligned with the cart products; each line takes
                // its prices and taxes from the entry at its own position.
                List<TaxComputeValues> valueList = adapter.getValueList();

                //here, we call the method that detects duplicate products.
                if (finalDocumentLineCheck(products)) {
                    // Runs only when finalDocumentLineCheck reports that two products compare
                    // equal; each product found more than once is removed from the list.
                    for (Product p : products) {
                        int count = 0;
                        for (Product q : products) {
                            if (p.equals(q)) {
                                count++;
                            }
                        }
                        //if there are duplicates.
                        if (count > 1) {
                            products.remove(p);
                        }
                    }
                }

                Product p;
                DocumentLine lineItem;
                for (int i = 0; i < products.size(); i++) {
                    p = products.get(i);

                    // Rows with a quantity of zero or less are not written at all.
                    if (quantities.get(i) > 0) {

                        boolean newLineItem = false;

                        // For a stored document, the line at the same position in docLines is
                        // reused and newLineItem ends true. If docLines is null or shorter, the
                        // exception path makes a new line with newLineItem false. A brand-new
                        // document always makes new lines and sets the flag true, but only the
                        // reuse case takes the update branch below.
                        if (documentUniqueId != null) {
                            try {
                                lineItem = currentDocument.docLines.get(i);
                                newLineItem = true;
                            } catch (Exception e) {
                                lineItem = new DocumentLine();
                            }
                        } else {
                            lineItem = new DocumentLine();
                            newLineItem = true;
                        }

                        lineItem.modifiedAt = currentDocument.modifiedAt;
                        lineItem.createdAt = currentDocument.createdAt;
                        lineItem.quantity = quantities.get(i);
                        // A positive invoice quantity parsed from tmpTradeInInvoiceQuantity wins;
                        // "0.0" falls back to the cart quantity.
                        lineItem.invoicedQuantity = Double.valueOf(p.tmpTradeInInvoiceQuantity).doubleValue() > 0 ? Double.parseDouble(p.tmpTradeInInvoiceQuantity) : quantities.get(i);

                        TaxComputeValues totals = valueList.get(i);

                        lineItem.unitCost = totals.price;
                        lineItem.lineItemUnitCost = totals.price;
                        lineItem.discountPercentage = totals.discountPercentage;
                        lineItem.discountUnitCost = totals.discountedUnitCost;
                        // Per-unit discounted price plus per-unit tax, times the quantity. If
                        // GetDebitOrCreditValue returns 10 and 1.5, quantity 3 gives (10 + 1.5) ×
                        // 3 = 34.5; totalTax below is 1.5 × 3 = 4.5.
                        lineItem.lineTotal = BigDecimal.valueOf((totals.GetDebitOrCreditValue(totals.discountedUnitCost) + totals.GetDebitOrCreditValue(totals.totalTaxes)) * quantities.get(i)).doubleValue();
                        lineItem.totalTax = BigDecimal.valueOf((totals.GetDebitOrCreditValue(totals.totalTaxes)) * quantities.get(i)).doubleValue();
                        lineItem.description = p.name;

                        lineItem.productId = p.objectId;
                        lineItem.documentId = id;
                        lineItem.subscriberId = p.subscriberId;
                        // Lines get objectId -1, the same marker used for new document records.
                        lineItem.objectId = -1;

                        lineItem.position = i;
                        // An empty notes list gives an empty note; otherwise the note at the same
                        // index is used.
                        lineItem.notes = notes.size() < 1 ? "" : notes.get(i);
                        lineItem.lineTaxable = p.isProductTaxesEnabled();

                        // A reused stored line is updated by its own id; everything else is
                        // inserted as a new line for document id.
                        if (documentUniqueId != null && newLineItem) {
                            OnSightDbRepository.getInstance().updateDocumentLine(lineItem.id, lineItem.modifiedAt, lineItem.createdAt, lineItem.quantity, lineItem.invoicedQuantity, lineItem.unitCost,
                                    lineItem.lineItemUnitCost, lineItem.discountPercentage, lineItem.discountUnitCost,
                                    lineItem.lineTotal, lineItem.totalTax, lineItem.description,
                                    lineItem.productId, lineItem.documentId, lineItem.subscriberId, lineItem.objectId, lineItem.position, lineItem.notes, lineItem.lineTaxable);
                        } else {
                            OnSightDbRepository.getInstance().createDocumentLine(lineItem.modifiedAt, lineItem.createdAt, lineItem.quantity, lineItem.invoicedQuantity, lineItem.unitCost,
                                    lineItem.lineItemUnitCost, lineItem.discountPercentage, lineItem.discountUnitCost,
                                    lineItem.lineTotal, lineItem.totalTax, lineItem.description,
                                    lineItem.productId, lineItem.documentId, lineItem.subscriberId, lineItem.objectId, lineItem.position, lineItem.notes, lineItem.lineTaxable);
                        }
                    }
                }

                boolean publishFailure = false;

                //if duplicated document lines are detected, notify the user and stop processing.
                boolean hasDups = false;
                // Reads the lines back from the database, so a duplicate written by any path is
                // caught; the alert re-enables saving and the worker stops before any upload.
                hasDups = docLinesHasDuplicates(currentDocument.id);
                if (hasDups) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            saveDocumentButton.setEnabled(true);
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getString(R.string.duplicateDocumentLinesDetectedHeading));
                            builder.setMessage(getString(R.string.duplicateDocumentLinesDetectedMessage));
                            builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                    return;
                }
                //END of condition to check for duplicated document lines.

                //log a mismatch between the line totals and the document total.
                int docId = currentDocument.id;
                // Only logs an event when the summed line totals and the document total differ by
                // at least a cent; the save continues.
                isTotalsAccurate(docId);

                //upload the document unless this is the demo subscriber.
                if (currentSubscriberId != AppConfiguration.DemoSubscriberId && id != 0)//if current subscriber is a non-demo subscriber
                {
                    // Drafts never upload. An offline save of a final document sets
                    // publishFailure, which leads to queueing below.
                    if (DeviceConnectivityHelper.getInstance().isInternetOn() && !currentDocument.isDraft())//if there is an internet connection.
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentDocument.type.equals("Quote")) {
                                    showProgressDialog(getString(R.string.uploading_quote), context, true, false);
                                } else {
                                    showProgressDialog(getString(R.string.uploading_order), context, true, false);
                                }
                            }
                        });

                        WebApiCallResult publishResult = WebApiSynchronizationService.getInstance().publishNewOrder(id, true, false, getApplicationContext(), products.size());
                        // A result without a session status ends the save here. The button is
                        // re-enabled and the progress closed, a new final document is queued for
                        // upload, the cart is cleared and the matching list screen opens.
                        if (publishResult.SessionStatus == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveDocumentButton.setEnabled(true);
                                    hideProgressDialog();

                                    //So if the document is a draft or the subscriber has unsynced data then we still want to make
                                    //sure that the document gets stored on the server which in this case we simply add it to the upload-queue
                                    if (!(currentDocument.isDraft() || documentType.equals("ModifyQuote") || documentType.equals("ApproveOrder"))) {
                                        currentDocument.createDocumentUploadSyncQueueItem();
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cartData.clearShoppingCart();
                                            hideProgressDialog();

                                            if (documentType.equals("Quote") || (documentType.equals("ModifyQuote") && currentDocument.isQuote())) {
                                                startQuoteListActivity(true);
                                            } else {
                                                startOrderListActivity(true);
                                            }

                                            finish();
                                        }
                                    });
                                }
                            });
                            return;
                        }

                        ValidateSession(publishResult.SessionStatus);

                        // With an invalid session, only the progress dialog is closed; the worker
                        // stops without clearing the cart or leaving this screen.
                        if (!publishResult.SessionStatus.IsValid) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            });
                            return;
                        }

                        if (publishResult.isSuccess()) {
                            //After the order is placed, we post the signature file, if it exists.
                            if (currentDocument.hasSignature()) {
                                // The signature is sent only after the document upload succeeds;
                                // if sending it fails, a signature upload item is queued instead.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgressDialog(getString(R.string.uploading_signature), context, true, false);
                                    }
                                });

                                if (!WebApiSynchronizationService.getInstance().publishOrderSignature(id, false, false)) {
                                    currentDocument.createSignatureUploadSyncQueueItem();
                                }
                            }

                            ValidateSubscription(publishResult.SubscriptionStatus);

                            // When the subscription does not allow continuing, the worker stops
                            // with only the progress dialog closed.
                            if (!publishResult.SubscriptionStatus.AllowContinue) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                    }
                                });
                                return;
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveDocumentButton.setEnabled(true);
                                }
                            });
                            // A failed upload re-enables the button, then falls through to the
                            // queueing and navigation below.
                            publishFailure = true;
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveDocumentButton.setEnabled(true);
                            }
                        });
                        publishFailure = true;
                    }
                }

                //So if the document is a draft or the subscriber has unsynced data then we still want to make
                //sure that the document gets stored on the server which in this case we simply add it to the upload-queue
                if (publishFailure && !(currentDocument.isDraft() || documentType.equals("ModifyQuote") || documentType.equals("ApproveOrder"))) {
                    // Only new sales orders and quotes are queued; drafts and modify or approve
                    // saves are not retried from here.
                    currentDocument.createDocumentUploadSyncQueueItem();
                }

                // Normal end of the save: empty the cart, close the progress, open the quote or
                // order list, and finish this activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cartData.clearShoppingCart();
                        hideProgressDialog();

                        if (documentType.equals("Quote") || (documentType.equals("ModifyQuote") && currentDocument.isQuote())) {
                            startQuoteListActivity(true);
                        } else {
                            startOrderListActivity(true);
                        }

                        finish();
                    }
                });
            }
        });

        // Any exception on the worker, such as a NumberFormatException from empty or non-numeric
        // quantity text, closes the progress, shows a generic error, finishes the activity and
        // logs the thread name. The cart is not cleared on this path.
        run.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        Toast.makeText(DocumentCreateActivity.this.context,
                                getString(R.string.errorGeneric),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

                Log.e("Exception in thread",
                        th.getName() + ex.getMessage(), ex);
            }
        });

        run.start();
    }

    /**
     * This method represents the definitive check for duplicate document line entries.
     */
    private boolean docLinesHasDuplicates(int docId) {
        OnSightDbRepository repo = OnSightDbRepository.getInstance();
        List<DocumentLine> dLines = repo.documentLinesByDocumentId(docId);

        List<Product> products = new ArrayList<Product>();

        for (DocumentLine dl : dLines) {
            Product p = dl.getProduct();
            // Lines whose product cannot be resolved are left out, so they are never counted as
            // duplicates.
            if (dl.getProduct() != null) {
                products.add(p);
            }
        }

        boolean duplicatesDetected = finalDocumentLineCheck(products);
        return duplicatesDetected;
    }

    /**
     * Reports whether the list contains products that compare equal under Product's equals and
     * hashCode, by comparing the list size with the size of a HashSet built from it. [A, B, A]
     * gives a set of 2 against a list of 3, so the result is true; an empty list gives false.
     */
    private boolean finalDocumentLineCheck(List<Product> unFiltredProducts) {
        Set<Product> setProduct = new HashSet<Product>();
        List<Product> temp = new ArrayList<Product>();

        for (Product p : unFiltredProducts) {
            temp.add(p);
        }
        setProduct.addAll(unFiltredProducts);
        temp.clear();
        temp.addAll(setProduct);

        boolean duplicatesDetected = (temp.size() != unFiltredProducts.size());
        return duplicatesDetected;

    }

    /**
     * Makes tapping a field open a full-screen editor dialog built anew on each tap. The character
     * limit applies only inside that dialog; confirming copies the text back to the field,
     * refreshes the view and hides the keyboard. A maxLength of 0 or less means no limit and no
     * counter.
     */
    private void setAsFullscreenEditText(final EditText editTextIn, final int maxLength) {
        editTextIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog referenceEditDialog = showDialog(R.style.CustomDialog, R.layout.edit_area_dialog, true, false);

                Button button = (Button) referenceEditDialog.findViewById(R.id.confirmText);
                final EditText editTextArea = (EditText) referenceEditDialog.findViewById(R.id.dialogText);

                //display the value currently set by the edittext
                editTextArea.setText(editTextIn.getText());

                if (maxLength > 0) {
                    dialogTextCount = (TextView) referenceEditDialog.findViewById(R.id.dialogTextCountIndicator);
                    // The counter shows characters left: with a limit of 300 and 120 characters
                    // present, it shows 180, and it is updated on every change.
                    dialogTextCount.setText(maxLength - editTextIn.getText().toString().length() + "");

                    //set max input length
                    InputFilter[] maxLen = new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
                    editTextArea.setFilters(maxLen);

                    editTextArea.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            dialogTextCount.setText(maxLength - editTextArea.getText().toString().length() + "");
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    });
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editTextIn.setText(editTextArea.getText().toString());
                        updateView();
                        editTextArea.clearFocus();

                        // let's hide the keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextArea.getWindowToken(), 0);
                        referenceEditDialog.dismiss();
                    }
                });

                referenceEditDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                referenceEditDialog.show();
            }
        });
    }

    /**
     * Returns false as soon as any fee in the cart still has zeroFeeNotified false, a state
     * autoFeeCheck gives to fees priced "0.0"; both save buttons then refuse to save.
     */
    public boolean ZeroFeeValidationCheck() {
        boolean testCheck = true;

        for (int i = 0; i < cartProducts.size(); i++) {
            if (!cartProducts.get(i).zeroFeeNotified && cartProducts.get(i).isFee()) {
                testCheck = false;
                break;
            }
        }

        return testCheck;
    }

    /**
     * Opens the date picker with the next working day's day of month and the next_working_day
     * flag; only the day is passed, not the month or the year.
     */
    public void showDatePickerDialog(View view) {
        final Calendar nextWorkingDay = nextWorkingDay();
        final int nextDay = nextWorkingDay.get(Calendar.DAY_OF_MONTH);

        DatePickerFragment fragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("next_working_day", true);
        bundle.putInt("day", nextDay);
        fragment.setArguments(bundle);
        fragment.show(getFragmentManager(), "datePicker");

    }

    public void updateSelectedDate(Calendar date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                AppConfiguration.PreferredShortDateFormat);

        // Stores the Calendar object itself, not a copy, and shows it in the short date format.
        this.selectedDate = date;
        final String dateString = dateFormat.format(date.getTime());

        TextView dateView = (TextView) findViewById(R.id.delivery_date);
        dateLabel = dateView;
        dateView.setText(dateString);

    }

    /**
     * Rebuilds the cart list and the header fields from the current state. It closes the activity
     * when a non-draft document has no rows left. Each call creates a new DocShoppingCartAdapter
     * over the cart lists and then, unless prices are hidden, starts a total recalculation. It
     * reads selectedAccount, so it must run after a customer is set.
     */
    public void updateView() {
        //If no cart items remain for a non-draft document, close the activity.
        if (cartQuantities.size() == 0 && !currentDocument.isDraft()) {

            // An empty non-draft document cannot be saved, so the user is told no valid products
            // remain for the customer and the activity closes.
            CharSequence text = getString(R.string.InvalidProductsForSelectedCustomer);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
            finish();
        } else {
            shoppingCartList = (ListView) findViewById(R.id.document_create_shopping_list);

            adapter = new DocShoppingCartAdapter(selectedAccount, this, cartProducts, cartQuantities, currentDocument);

            shoppingCartList.setAdapter(adapter);
            //check the layout
            if(findViewById(R.id.order_scroll_view) != null){
                // Only layouts that contain order_scroll_view resize the list to fit all its rows.
                Utility.setListViewHeightBasedOnChildren(shoppingCartList);
            }

            View view = findViewById(R.id.capture_signature_button);
            if (view instanceof ImageView) {
                signatureButtonImage = (ImageView) findViewById(R.id.capture_signature_button);

                signatureButtonImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignatureDialog();
                    }
                });
            } else if (view instanceof Button) {
                signatureButton = (Button) findViewById(R.id.capture_signature_button);
                signatureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignatureDialog();
                    }
                });
            }

            signatureImage = (ImageView) findViewById(R.id.signature_image);
            signatureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignatureDialog();
                }
            });

            if (signatureFilePath != null && !signatureFilePath.isEmpty()) {
                if (!signatureFile.isEmpty()) {
                    //To remove the signature box picture
                    if (signatureButtonImage != null) {
                        signatureButtonImage.setVisibility(View.GONE);
                    }

                    ImageView signatureImage = (ImageView) findViewById(R.id.signature_image);
                    signatureImage.setVisibility(View.VISIBLE);

                    ImageRetrieve imageRetrieve = new ImageRetrieve();
                    Bitmap signatureBitmap;
                    // A signature captured on this screen replaces the one that was loaded, and
                    // the document's signature fields are pointed at whichever file is shown.
                    if (updatedSignatureFile == null) {
                        signatureBitmap = imageRetrieve.decodeSampledBitmapFromfile(
                                AppConfiguration.getInstance().AssetDestinationPath + File.separator + signatureFile, 120, 120, 0);
                        // Now we need to set the file name and path.
                        currentDocument.signatureLocation = AppConfiguration.getInstance().AssetDestinationPath + File.separator;

                        currentDocument.signatureFile = signatureFile;
                    } else {
                        signatureBitmap = imageRetrieve.decodeSampledBitmapFromfile(
                                AppConfiguration.getInstance().AssetDestinationPath + File.separator + updatedSignatureFile, 120, 120, 0);
                        // Now we need to set the file name and path.
                        currentDocument.signatureLocation = AppConfiguration.getInstance().AssetDestinationPath + File.separator;

                        currentDocument.signatureFile = updatedSignatureFile;
                    }

                    if (signatureBitmap != null) {
                        signatureImage.setImageBitmap(signatureBitmap);
                    }
                }
            }

            //Get the text view and set its text to user selected account.
            TextView quoteNo = (TextView) findViewById(R.id.account_name);
            quoteNo.setText(selectedAccount.name);

            //The order number stays pending until the document is saved.
            TextView orderNo = (TextView) findViewById(R.id.order_no);
            // The document number stays as the "pending save" text until the document is saved.
            orderNo.setText(getString(R.string.PendingSave));

            //We set the rep name.
            TextView repName = (TextView) findViewById(R.id.rep_name);
            repName.setText(AppSession.getInstance().getCurrentUser().getName());

            //We set the delivered to info using the shipping address.
            TextView deliveredTo = (TextView) findViewById(R.id.deliver_to);
            deliveredTo.setText(selectedAccount.getFormattedShippingAddress());

            final Button changeCustomer = (Button) findViewById(R.id.change_customer_button);

            if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
                changeCustomer.setVisibility(View.INVISIBLE);
            }

            //if we are modifying a quote, do not display the button to change customer
            if (currentDocument.uniqueId != null) {
                // Documents that already carry a unique id keep their customer; otherwise the
                // change-customer button is shown.
                changeCustomer.setVisibility(View.INVISIBLE);
            } else {
                changeCustomer.setVisibility(View.VISIBLE);
            }
            
            changeCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccountSelectDialog(new OnCustomerSelectedListener() {
                        @Override
                        public void OnCustomerSelected(SubscriberAccount selectedCustomer) {
                            // With the configuration switch on, the session's current customer
                            // also follows the choice.
                            if (AppConfiguration.ResetCustomerModeOnNewCustomerSelection) {
                                AppSession.getInstance().setCurrentCustomer(selectedCustomer);
                            }
                            // Forces setSelectedAccount to reconfigure the cart for the newly
                            // chosen customer.
                            currentDocument.resetDocument = true;
                            setSelectedAccount(selectedCustomer);
                        }
                    });
                }
            });

            EditText editRefNo  = (EditText) findViewById(R.id.editRefNo);
            // Restored text is filled in only while a field is empty, so text typed by the user is
            // not overwritten on every refresh.
            if (editRefNo.length() < 1) {
                editRefNo.setText(referenceNumber);
            }

            EditText editNotes  = (EditText) findViewById(R.id.edit_notes);
            if (editNotes.length() < 1) {
                editNotes.setText(note);
            }

            //if the user has price hiding permissions, hide everything
            if (AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()) {
                hideAllPrices();
            } else {
                //update the fields and calculated totals.
                updateTotalCount();
            }
        }

        // Clearing the flag means the next save attempt shows the note-recommendation dialog
        // again.
        isNoteRecommendListShown = false;
    }

    /**
     * Hides every price header, total field, the margin-tool button and the fee row. Each view is
     * null-checked because not every layout variant contains all of them.
     */
    private void hideAllPrices() {

        TextView tvNormalSellingPriceHeader = (TextView) findViewById(R.id.normalSellingPriceHeader);
        TextView tvDiscountHeader = (TextView) findViewById(R.id.discountHeader);
        TextView tvFinalSellingPriceHeader = (TextView) findViewById(R.id.finalSellingPriceHeader);
        TextView tvTaxesHeader = (TextView) findViewById(R.id.taxesHeader);
        TextView tvTaxableHeader = (TextView) findViewById(R.id.taxableHeader);
        TextView tvTotalHeader = (TextView) findViewById(R.id.totalHeader);

        TextView tvTotalDiscountPercentage = (TextView) findViewById(R.id.total_discount_percentage);
        TextView tvAdjSubTotal = (TextView) findViewById(R.id.adj_sub_total);
        TextView tvTaxableTotal = (TextView) findViewById(R.id.taxable_total);
        TextView tvDoctotalTaxes = (TextView) findViewById(R.id.doctotal_taxes);
        TextView tvFinalTotal = (TextView) findViewById(R.id.final_total);
        ImageButton tvTotalAdjustSellingPriceButton = (ImageButton) findViewById(R.id.totalAdjustSellingPriceButton);
        LinearLayout feelayout = (LinearLayout)findViewById(R.id.fee);

        if (tvNormalSellingPriceHeader != null) {
            tvNormalSellingPriceHeader.setVisibility(View.GONE);
        }

        if (tvDiscountHeader != null) {
            tvDiscountHeader.setVisibility(View.GONE);
        }

        if (tvFinalSellingPriceHeader != null) {
            tvFinalSellingPriceHeader.setVisibility(View.GONE);
        }

        if (tvTaxableHeader != null) {
            tvTaxableHeader.setVisibility(View.GONE);
        }

        if (tvTaxesHeader != null) {
            tvTaxesHeader.setVisibility(View.GONE);
        }

        if (tvTotalHeader != null) {
            tvTotalHeader.setVisibility(View.GONE);
        }

        if (tvTotalDiscountPercentage != null) {
            tvTotalDiscountPercentage.setVisibility(View.GONE);
        }

        if (tvAdjSubTotal != null) {
            tvAdjSubTotal.setVisibility(View.GONE);
        }

        if (tvTaxableTotal != null) {
            tvTaxableTotal.setVisibility(View.GONE);
        }

        if (tvDoctotalTaxes != null) {
            tvDoctotalTaxes.setVisibility(View.GONE);
        }

        if (tvFinalTotal != null) {
            tvFinalTotal.setVisibility(View.GONE);
        }

        if (tvTotalAdjustSellingPriceButton != null) {
            tvTotalAdjustSellingPriceButton.setVisibility(View.GONE);
        }

        if (feelayout != null) {
            feelayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the cart reports that its totals changed; it recalculates units and money
     * totals.
     */
    @Override
    public void onCartTotalsChanged() {
        updateTotalCount();
    }

    /**
     * Recomputes the unit count on a new thread and applies the money totals on the UI thread. A
     * line above adapter.maxProductQuantity counts as that maximum: with a maximum of 100,
     * quantities [150, 2.5] give 102.5, shown as "102.50", while a whole result such as 5 is shown
     * as "5". If a pass throws, it is logged and the pass repeats.
     */
    public void updateTotalCount() {
        if (adapter == null) {
            //This is required because when adding/removing fees, no listview has yet been created
            adapter = new DocShoppingCartAdapter(selectedAccount, DocumentCreateActivity.this, cartProducts, cartQuantities, currentDocument);
        }

        final Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean t = true;
                while (t) {
                    totalUnits = 0;
                    try {
                        for (int i = 0; i < adapter.productQuantities.size(); i++) {
                            //The code below allows for the max qty available in the system to be the only value calculated in total units
                            if (adapter.productQuantities.get(i) > adapter.maxProductQuantity) {
                                totalUnits = totalUnits + adapter.maxProductQuantity;
                            } else {
                                totalUnits += adapter.productQuantities.get(i);
                            }
                        }

                        final boolean isInt = DecimalToIntConverter.isWholeNumber(totalUnits);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView units = (TextView) findViewById(R.id.total_units);
                                if (isInt) {
                                    units.setText(String.format("%.0f", totalUnits));
                                } else {
                                    units.setText(String.format("%.2f", totalUnits));
                                }

                                if (adapter != null) {
                                    // setOrderValues(TaxComputeValues) derives the adjusted total
                                    // again from orderDiscountPercentage, so after any cart change
                                    // an adjusted price set directly in the margin tool is
                                    // replaced by the percentage-based value.
                                    totals = adapter.getTotalValues(currentSubscriber, selectedAccount);
                                    setOrderValues(totals);
                                    updateTextViews();
                                }
                            }
                        });

                        //Potential that some quantity hasn't been tagged yet.
                        t = false;
                    } catch (Exception e) {
                        Log.d("Exception: ", "An error has occurred.");
                    }
                }
            }
        });

        updateThread.start();
    }

    /**
     * Asks for confirmation, then deletes the draft record and each of its lines, clears the cart
     * and opens the quote list for "Quote" or the order list otherwise.
     */
    private void deleteDraft(final Document document) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.DeleteDraft));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                OnSightDbRepository.getInstance().deleteDraft(document);
                for (DocumentLine line : document.docLines) {
                    OnSightDbRepository.getInstance().deleteDraftItem(line);
                }

                cartData.clearShoppingCart();

                if (documentType.equals("Quote")) {
                    startQuoteListActivity(true);
                } else {
                    startOrderListActivity(true);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void loadDraftItems() {
        // Lines are fetched only if the document does not already have them: by the local id when
        // objectId is -1, otherwise by the server object id. Any failure during loading is logged
        // and skipped.
        if (currentDocument.docLines == null) {
            showProgressDialog(getString(R.string.retrieving_data), this, true, false);

            try {
                if (currentDocument.objectId == -1) { //get document lines based on document id
                    currentDocument.docLines = OnSightDbRepository.getInstance().documentLinesByDocumentId(currentDocument.id);
                } else { //get document lines based on object id of the document
                    currentDocument.docLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(currentDocument.objectId);
                }

                Product prod;
                for (DocumentLine line : currentDocument.docLines) {
                    prod = new Product();
                    // A line missing its image or product code, or with an empty image, is
                    // completed from its product record, and that product's active flag is
                    // recorded with isProductActive.
                    if (line.image == null || line.productCode == null) {
                        prod = OnSightDbRepository.getInstance().getDocumentProductByObjectId(line.productId);
                        line.image = prod.primaryImage;
                        line.productCode = prod.productCode;
                    } else if (line.image != null && line.productCode != null) {
                        if (line.image.length() == 0) {
                            prod = OnSightDbRepository.getInstance().getDocumentProductByObjectId(line.productId);
                            line.image = prod.primaryImage;
                            line.productCode = prod.productCode;
                        }
                    }

                    isProductActive(prod.isActive());
                }
            } catch (Exception e) { //unable to load document lines
                Log.d("DocumentView", String.format("Error loading document lines for document with id %d with error %s", currentDocument.objectId, e.toString()));
            }
        }

        // Seeds the order discount from the stored document, so the first total recalculation
        // applies the same percentage.
        orderDiscountPercentage = currentDocument.discountPercentage;

        for (DocumentLine line : currentDocument.docLines) {

            Product product = line.getProduct();
            // The cart price is set from the line's stored unit cost and the invoice quantity from
            // the line, so reopening keeps the saved prices instead of current catalogue prices.
            product.Price = Double.toString(line.lineItemUnitCost);
            product.tmpTradeInInvoiceQuantity = Double.toString(line.invoicedQuantity);

            // Each line is added with its quantity, discount and note, in docLines order.
            cartData.addProduct(product, line.quantity, line.discountPercentage);
            cartData.updateProductNotes(product,line.notes);
        }

        hideProgressDialog();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        XAppTrackLogger.getInstance().logEvent("orders.create", "");
        Subscriber current = AppSession.getInstance().getCurrentSubscriber();

        //setup document payment methods
        List<String> paymentMethodTypes = current.getPaymentMethods();

        // The spinner gets a fresh adapter on every resume, with the subscriber's payment methods.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paymentMethodTypes);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        paymentMethodTypeSpinner.setAdapter(arrayAdapter);

        // For drafts the stored method is selected again, found with ArrayAdapter.getPosition,
        // which compares with equals.
        if (currentDocument.isDraft() && !currentDocument.paymentMethod.equals("")) {
            //set the preselected payment method by checking for position
            int spinnerPosition = arrayAdapter.getPosition(currentDocument.paymentMethod);
            paymentMethodTypeSpinner.setSelection(spinnerPosition);
        }

        setFlag.documentCreateVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        //make sure hideProgressDialog is called when the window is destroyed
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                hideProgressDialog();
            }
        }
        // Cleared together with the progress dialog whenever the screen leaves the foreground.
        setFlag.documentCreateVisible = false;
    }


    /**
     * Builds a new signature dialog on every call. Clear wipes the gesture pad, save writes it to
     * a file through saveSignature before dismissing, and cancel only closes the dialog.
     */
    private void showSignatureDialog() {

        signatureDialog = new Dialog(this, R.style.CustomDialog);

        final View signatureDialogView = ((LayoutInflater) this.getSystemService(
                this.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.signature_capture_layout, null, false);

        signatureDialog.setContentView(signatureDialogView);
        signatureDialog.setCancelable(true);
        signatureDialog.setCanceledOnTouchOutside(true);

        Button cancelButton = (Button) signatureDialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureDialog.dismiss();
            }
        });

        // Set the onClickListener for the clear signature button.
        Button clearSignatureButton = (Button) signatureDialog.findViewById(R.id.clear);
        clearSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GestureOverlayView gestureOverlayView = (GestureOverlayView) signatureDialog.findViewById(R.id.signaturePad);
                gestureOverlayView.clear(false);
            }
        });

        // Set the onClickListener for the save signature button.
        Button saveSignatureButton = (Button) signatureDialog.findViewById(R.id.getsign);
        saveSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
                signatureDialog.dismiss();
            }
        });

        // Layouts that include resizeMarker get a full-width dialog.
        if (signatureDialogView.findViewById(R.id.resizeMarker) != null) {
            // This is a tablet
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(signatureDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            signatureDialog.getWindow().setAttributes(lp);
            signatureDialog.show();
        } else {
            signatureDialog.show();
        }
    }

    /**
     * Opens a searchable list of the account's contacts. Picking one makes it selectedContact,
     * updates the three contact labels and closes the dialog. The search box filters through the
     * adapter's Filter.
     */
    public void showContactSelectDialog() {
        contactsDialog = new Dialog(this, R.style.CustomDialog);

        final View contactsDialogView = ((LayoutInflater) this.getSystemService(
                this.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.contact_select_dialog, null, false);

        contactsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactsDialog.setContentView(contactsDialogView);
        contactsDialog.setCancelable(true);
        contactsDialog.setCanceledOnTouchOutside(true);

        ListView contactSelectAgainstCustomer = (ListView) contactsDialog
                .findViewById(R.id.contactSelectListView);
        contactSelect = new ContactSelectorViewAdapter(this, contacts);

        contactSelectAgainstCustomer.setAdapter(contactSelect);

        contactSelectAgainstCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long id) {
                selectedContact = (Contact) adapter.getItemAtPosition(position);

                // Set the primary contact fields.
                primaryContactName.setText(selectedContact == null ? getString(R.string.NoContactsLoaded) : selectedContact.getName());
                primaryContactEmail.setText(selectedContact == null ? "" : selectedContact.email);
                primaryContactPhone.setText(selectedContact != null ? selectedContact.telephone : "");
                // Close the parent dialog.
                contactsDialog.dismiss();
            }
        });

        EditText textbox = (EditText) contactsDialog
                .findViewById(R.id.searchEditTextView);
        textbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contactSelect.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        contactSelectAgainstCustomer.requestFocus();

        if (contactsDialogView.findViewById(R.id.resizeMarker) != null) {
            // This is a tablet
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(contactsDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // The window attributes are applied after show, unlike the signature dialog, which
            // sets them first.
            contactsDialog.show();
            contactsDialog.getWindow().setAttributes(lp);
        } else {
            contactsDialog.show();
        }
    }

    /**
     * Renders the gesture pad to a bitmap and writes it as a PNG under AssetDestinationPath. The
     * name is built from today's date, the current time and a random number, so each capture gets
     * its own file. Errors while writing are only logged, and the method still records the file
     * name on the document, sets updatedSignatureFile and shows the 120 by 120 thumbnail if it can
     * be decoded.
     */
    public void saveSignature() {
        Bitmap bitmap;
        FileOutputStream fos;
        String filename = "";

        try {
            GestureOverlayView gestureOverlayView = (GestureOverlayView) signatureDialog.findViewById(R.id.signaturePad);

            bitmap = Utility.loadBitmapFromView(gestureOverlayView);
            filename = Utility.getTodaysDate() + "_" + Utility.getCurrentTime() + "_" + Math.random();

            File signatureFile = null;
            signatureFile = new File(AppConfiguration.getInstance().AssetDestinationPath + File.separator + filename + ".png");
            boolean success;
            success = signatureFile.createNewFile();

            Log.d(TAG, "Signature file created successfully " + success);
            fos = new FileOutputStream(signatureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Log.v("Gestures", e.getMessage());
        }
        //To remove the signature box picture
        if (signatureButtonImage != null) {
            signatureButtonImage.setVisibility(View.GONE);
        }

        ImageView signatureImage = (ImageView) findViewById(R.id.signature_image);
        signatureImage.setVisibility(View.VISIBLE);

        Bitmap signatureBitmap;

        ImageRetrieve imageRetrieve = new ImageRetrieve();
        signatureBitmap = imageRetrieve.decodeSampledBitmapFromfile(
                AppConfiguration.getInstance().AssetDestinationPath + File.separator + filename + ".png", 120, 120, 0);

        // Only the folder goes into signatureLocation; the file name is kept separately in
        // signatureFile.
        currentDocument.signatureLocation = AppConfiguration.getInstance().AssetDestinationPath + File.separator;


        currentDocument.signatureFile = filename + ".png";
        updatedSignatureFile = currentDocument.signatureFile;


        if (signatureBitmap != null) {
            signatureImage.setImageBitmap(signatureBitmap);
        }

    }

    /**
     * Monday to Thursday give the next day. For Friday to Sunday the date is moved a week ahead
     * and then set to the Monday of that week, counted from Monday whatever the locale's first day
     * of the week. From a Friday this gives the Monday three days later, from a Sunday the next
     * day.
     */
    private Calendar nextWorkingDay() {
        Calendar c = Calendar.getInstance();

        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DAY_OF_MONTH, 7);
            // With Monday as the first day, setting DAY_OF_WEEK moves within the Monday-to-Sunday
            // week reached after adding seven days. Example: from a Saturday, plus 7 gives the
            // next Saturday, whose Monday is two days after today.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c;
    }

    /**
     * Saves the fields that onCreate restores when storedData is set: account, signature, contact,
     * payment method, delivery date, reference and note. It reads selectedAccount and selectedDate
     * without null checks. No contact key is written when selectedContact is null, so the restored
     * id is 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Spinner spinner = (Spinner) findViewById(R.id.spinnerPaymentMethod);
        if (spinner != null && spinner.getSelectedItem() != null) {
            paymentMethod = spinner.getSelectedItem().toString();
        } else {
            paymentMethod = "";
        }
        SimpleDateFormat recordDateFormat = new SimpleDateFormat(
                AppConfiguration.PreferredRecordDateFormat);
        recordDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


        outState.putString(key_account_id, selectedAccount.uniqueId);
        outState.putString(key_signature_image_path, currentDocument.signatureLocation);
        outState.putString(key_signature_image, currentDocument.signatureFile);

        if (selectedContact != null) {
            outState.putLong(key_contact, selectedContact.objectId);
        }
        outState.putString(key_payment_method, paymentMethod);
        outState.putLong(key_delivery_date, selectedDate.getTimeInMillis());

        EditText usersReferenceNumber = (EditText) findViewById(R.id.editRefNo);
        referenceNumber = usersReferenceNumber.getText().toString();
        outState.putString(key_reference_number, referenceNumber);

        EditText notes = (EditText) findViewById(R.id.edit_notes);
        note = notes.getText().toString();
        outState.putString(key_note, note);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                hideProgressDialog();
            }
        }
    }

    protected void showMarginToolDialog(View view) {
        // The one-element array is a holder the anonymous listeners can replace, so the values
        // last computed by any field are the ones Apply uses.
        final AdjustSellPriceToolValues[] adjustedValues = new AdjustSellPriceToolValues[1];

        final Dialog marginToolDialog = new Dialog(context, R.style.CustomDialog);

        marginToolDialog.setTitle(getText(R.string.AdjustedSellingPrice));

        final View adjustSellPricingLayout = ((LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.adjust_selling_price_dialog, null, false);

        marginToolDialog.setContentView(adjustSellPricingLayout);
        marginToolDialog.setCancelable(true);
        marginToolDialog.setCanceledOnTouchOutside(true);

        // Fills cost, normal price and adjusted price, then derives all the other fields from the
        // adjusted price.
        adjustedValues[0] = setInitialValues(adjustSellPricingLayout);
        final AdjustSellPriceToolValues[] finalSellPriceValues = adjustedValues;

        final EditText marginAmountEditText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.margin_amount);
        // Losing focus with text in the field recomputes every other field from this one. The same
        // pattern repeats below for margin percentage, markup amount, markup percentage, discount
        // amount, discount percentage and adjusted price.
        marginAmountEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String marginAmount = marginAmountEditText
                                    .getText().toString().replace(",", ".");

                            if (marginAmount.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.MarginAmount);
                            }
                        }
                    }
                });

        marginAmountEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        // Done clears focus, which fires the focus listener above and
                        // recalculates, then hides the keyboard. Returning true consumes every
                        // editor action.
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });

        final EditText marginPercentageEditText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.margin_percentage);
        marginPercentageEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String marginPercentage = marginPercentageEditText.getText().toString().replace(",", ".");

                            if (marginPercentage.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.MarginPercentage);
                            }
                        }
                    }
                });

        marginPercentageEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });

        final EditText markupAmountEditText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.markup_amount);
        markupAmountEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String markupAmount = markupAmountEditText.getText().toString().replace(",", ".");

                            if (markupAmount.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.MarkupAmount);

                            }
                        }
                    }
                });

        markupAmountEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });


        final EditText markupPercentageEditText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.markup_percentage);
        markupPercentageEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String markupPercentage = markupPercentageEditText
                                    .getText().toString().replace(",", ".");

                            if (markupPercentage.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.MarkupPercentage);
                            }
                        }
                    }
                });

        markupPercentageEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });

        final EditText discountAmountEditText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.discount_amount);
        discountAmountEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String discountAmount = discountAmountEditText
                                    .getText().toString().replace(",", ".");

                            if (discountAmount.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.DiscountAmount);
                            }
                        }
                    }
                });

        discountAmountEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });

        final EditText discountPercentageText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.discount_percentage);
        discountPercentageText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String discountPercentage = discountPercentageText
                                    .getText().toString().replace(",", ".");

                            if (discountPercentage.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.DiscountPercentage);
                            }
                        }
                    }
                });

        discountPercentageText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });

        final EditText adjustedSellingPriceText = (EditText) adjustSellPricingLayout
                .findViewById(R.id.adjustSellPriceTotal);
        adjustedSellingPriceText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {

                            String discountPercentage = adjustedSellingPriceText
                                    .getText().toString().replace(",", ".");

                            if (discountPercentage.length() > 0) {
                                finalSellPriceValues[0] = adjustSellingPrice(
                                        adjustSellPricingLayout,
                                        SellPriceToolValueType.AdjustedSellingPrice);
                            }
                        }
                    }
                });

        adjustedSellingPriceText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == EditorInfo.IME_ACTION_DONE) {
                            textView.clearFocus();
                            hideKeyboard(textView);
                        }
                        return true;
                    }
                });

        Button cancel = (Button) marginToolDialog
                .findViewById(R.id.cancel_price_adjust);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // nothing changes - return
                marginToolDialog.cancel();
            }

        });

        // Stores the dialog's current discount percentage and adjusted price as candidates, then
        // asks for the admin password; they become the override limits only if the password is
        // accepted.
        final Button approve = (Button) marginToolDialog.findViewById(R.id.approve_price_adjust);
        approve.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tmpOverrideMaxDiscPerc = Double.parseDouble(discountPercentageText.getText().toString().replace(",", "."));
                tmpOverrideAdjSellPrice = Double.parseDouble(adjustedSellingPriceText.getText().toString().replace(",", "."));

                showAdminApprovalDialog();
            }
        });

        Button apply = (Button) marginToolDialog.findViewById(R.id.apply_price_adjust);
        apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*ask for admin password when the user attempts to exceed these perms
                then allow the user to proceed while recording in logs.*/
                double maxDiscount = AppSession.getInstance().getCurrentUser().getMaxDiscPerc();
                // The user's own limits; they apply unless an admin override is active.
                double minMarginPerc = AppSession.getInstance().getCurrentUser().getMinMarginPerc();

                boolean isMarginPercentageValid = marginTool.isMarginPercentageValid(marginPercentageEditText.getText().toString(), minMarginPerc);

                //check if the value entered for the discount percentage exceeds max allowed discount.
                boolean isDiscountPercentageValid = marginTool.isDiscountPercentageValid(discountPercentageText.getText().toString(), adminOverride ? overrideMaxDiscPerc : maxDiscount);

                //check the selling price against the admin approved selling price.
                boolean isAdminSellPriceValid = adminSellPriceValidity(adminOverride, adjustedSellingPriceText.getText().toString(), overrideAdjSellPrice);

                // The discount must be within the allowed maximum, and under an override the price
                // must also pass the approved price. The margin minimum is skipped under an
                // override. Example: a maximum of 10 with 12 entered fails and reveals the approve
                // button; 8 entered with a margin below the minimum shows the minimum in a toast;
                // otherwise the values are applied and the dialog closes.
                if (isDiscountPercentageValid && (!adminOverride || isAdminSellPriceValid)) {
                    if (!isMarginPercentageValid && !adminOverride) {
                        LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.custom_toast,
                                (ViewGroup) v.findViewById(R.id.custom_toast_layout_id));
                        // set a message
                        TextView text = layout.findViewById(R.id.toastText);
                        text.setText(context.getString(R.string.ValidMarginPercentageText) + String.format("%.2f", minMarginPerc) + "%");

                        // Toast...
                        Toast customToast = new Toast(context.getApplicationContext());
                        customToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        customToast.setDuration(Toast.LENGTH_SHORT);
                        customToast.setView(layout);
                        customToast.show();
                    } else {
                        // Applies the margin-tool values to the order totals and shows them;
                        // orderFeeTotal is left as it was.
                        setOrderValues(finalSellPriceValues[0]);
                        updateTextViews();

                        marginToolDialog.dismiss();
                    }
                } else {
                    approve.setVisibility(View.VISIBLE);
                    ToastMessage toastMsg = new ToastMessage();
                    CharSequence approveError = context.getString(R.string.approve_error_text);
                    toastMsg.DisplayToast(context, v, approveError, "");
                }
            }
        });

        if (adjustSellPricingLayout.findViewById(R.id.resizeMarker) != null) {
            // This is a tablet
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(marginToolDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            marginToolDialog.show();
            marginToolDialog.getWindow().setAttributes(lp);
        } else if (adjustSellPricingLayout.findViewById(R.id.resizeMarker600) != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(marginToolDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // Fixed heights in pixels for layouts marked 600 and 720; other layouts keep the
            // dialog's default size.
            lp.height = 500;
            marginToolDialog.show();
            marginToolDialog.getWindow().setAttributes(lp);
        } else if (adjustSellPricingLayout.findViewById(R.id.resizeMarker720) != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(marginToolDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = 700;
            marginToolDialog.show();
            marginToolDialog.getWindow().setAttributes(lp);
        } else {
            marginToolDialog.show();
        }

        XAppTrackLogger.getInstance().logEvent("margin.tool.view", "");
    }


    /**
     * Fills the read-only cost and normal price and the editable adjusted price. The adjusted
     * price is the current orderAdjustedTotal when it is above zero, otherwise the undiscounted
     * totals.price. The method then returns the full value set derived from it. totals must
     * already be set by updateTotalCount.
     */
    protected AdjustSellPriceToolValues setInitialValues(View layout) {

        TextView costPrice = (TextView) layout
                .findViewById(R.id.costPriceTextData);
        TextView normalSellingPrice = (TextView) layout
                .findViewById(R.id.sellPriceTextData);
        EditText adjustedSellingPrice = (EditText) layout
                .findViewById(R.id.adjustSellPriceTotal);

        double cost = getTotalCostPrice();
        double normalPrice = totals.price;
        double adjustedSellPrice = (orderAdjustedTotal > 0) ? orderAdjustedTotal
                : totals.price;

        costPrice.setText(String.format("%.2f", cost));
        normalSellingPrice.setText(String.format("%.2f", normalPrice));
        adjustedSellingPrice.setText(String.format("%.2f", adjustedSellPrice));

        return adjustSellingPrice(layout,
                SellPriceToolValueType.AdjustedSellingPrice);
    }

    /**
     * Reads the field named by valueType and lets AdjustSellPriceToolValues.Calculate derive the
     * other values from cost and normal price. It then writes every value back with two decimals
     * and applies the user's visibility settings. Text that does not parse throws a
     * NumberFormatException.
     */
    protected AdjustSellPriceToolValues adjustSellingPrice(View layout,
                                                           SellPriceToolValueType valueType) {

        AdjustSellPriceToolValues t = new AdjustSellPriceToolValues();

        final EditText adjustSellPriceEditText = (EditText) layout
                .findViewById(R.id.adjustSellPriceTotal);
        final EditText marginAmountEditText = (EditText) layout
                .findViewById(R.id.margin_amount);
        final EditText marginPercentageEditText = (EditText) layout
                .findViewById(R.id.margin_percentage);
        final EditText markupAmountEditText = (EditText) layout
                .findViewById(R.id.markup_amount);
        final EditText markupPercentageEditText = (EditText) layout
                .findViewById(R.id.markup_percentage);
        final EditText discountAmountEditText = (EditText) layout
                .findViewById(R.id.discount_amount);
        final EditText discountPercentageEditText = (EditText) layout
                .findViewById(R.id.discount_percentage);

        t.cost = getTotalCostPrice();
        t.price = totals.price;

        switch (valueType) {
            case MarginAmount:
                // String.format uses the default locale and can write a decimal comma, so every
                // parse first replaces "," with ".". The value then passes through
                // Utility.roundDown2 with 2.
                t.marginAmount = Utility.roundDown2(Double.parseDouble(marginAmountEditText.getText().toString().replace(",", ".")), 2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.MarginAmount);
                break;

            case MarginPercentage:
                t.marginPercentage = Utility.roundDown2(Double.parseDouble(marginPercentageEditText
                        .getText().toString().replace(",", ".")),2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.MarginPercentage);
                break;

            case MarkupAmount:
                t.markupAmount = Utility.roundDown2(Double.parseDouble(markupAmountEditText
                        .getText().toString().replace(",", ".")),2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.MarkupAmount);
                break;

            case MarkupPercentage:
                t.markupPercentage = Utility.roundDown2(Double.parseDouble(markupPercentageEditText
                        .getText().toString().replace(",", ".")),2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.MarkupPercentage);
                break;


            case DiscountAmount:
                t.discountAmount = Utility.roundDown2(Double.parseDouble(discountAmountEditText
                        .getText().toString().replace(",", ".")),2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.DiscountAmount);
                break;

            case DiscountPercentage:
                t.discountPercentage = Utility.roundDown2(Double.parseDouble(discountPercentageEditText
                        .getText().toString().replace(",", ".")),2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.DiscountPercentage);
                break;

            case AdjustedSellingPrice:
                t.adjustedSellingPrice = Utility.roundDown2(Double.parseDouble(adjustSellPriceEditText
                        .getText().toString().replace(",", ".")),2);
                t = AdjustSellPriceToolValues.getInstance().Calculate(t, SellPriceToolValueType.AdjustedSellingPrice);
                break;
            default:
                break;

        }

        // Assign values
        marginAmountEditText.setText(String.format("%.2f", t.marginAmount));
        marginPercentageEditText.setText(String.format("%.2f",
                t.marginPercentage));
        markupAmountEditText.setText(String.format("%.2f", t.markupAmount));
        markupPercentageEditText.setText(String.format("%.2f",
                t.markupPercentage));
        discountAmountEditText.setText(String.format("%.2f", t.discountAmount));
        discountPercentageEditText.setText(String.format("%.2f",
                t.discountPercentage));
        adjustSellPriceEditText.setText(String.format("%.2f",
                t.adjustedSellingPrice));

        // Runs after the values are written, so masked amounts overwrite the numbers just shown.
        AdjustSellPriceShowSettings(layout);

        return t;
    }

    private void hideKeyboard(TextView view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sums cost times quantity over the cart. Example: a normal product with costPrice "4.50" and
     * quantity 2 adds 9.0. A trade-in uses its Price minus tmpTradeInInvoiceQuantity instead:
     * Price "20" with "5" at quantity 1 adds 15. A price or cost of "-1.0" or "null" counts as
     * nothing.
     */
    private double getTotalCostPrice() {
        double costTotal = 0;

        for (int i = 0; i < cartProducts.size(); i++) {

            if (cartProducts.get(i).isTradein()) {
                double tempprice = 0;
                tempprice = ((cartProducts.get(i).Price.equals("-1.0")) || (cartProducts.get(i).Price.equals("null"))) ? 0 : (Double.parseDouble(cartProducts.get(i).Price.replace(",", ".")))
                        - (Double.parseDouble(cartProducts.get(i).tmpTradeInInvoiceQuantity.replace(",", ".")));
                costTotal = ((cartProducts.get(i).Price.equals("-1.0")) || (cartProducts.get(i).Price.equals("null"))) ? costTotal : (costTotal + tempprice * cartQuantities.get(i));
            } else {
                double productCost = Double.parseDouble(((cartProducts.get(i).costPrice.equals("-1.0")) || (cartProducts.get(i).costPrice.equals("null"))) ? "0.00" : cartProducts.get(i).costPrice);
                costTotal += productCost * cartQuantities.get(i);
            }
        }
        return costTotal;
    }

    /**
     * Applies the values chosen in the adjust selling price tool.
     */
    private void setOrderValues(AdjustSellPriceToolValues valueList) {
        orderDiscountAmount = valueList.discountAmount;
        orderAdjustedTotal = valueList.adjustedSellingPrice;
        orderDiscountPercentage = valueList.discountPercentage;

        // Example: adjusted 180, not-taxable products 50 and a 10% discount give 180 - (50 - 5) =
        // 135, plus taxable fees of 5, for a taxable total of 140.
        orderTaxableTotal = orderAdjustedTotal - (orderDiscountPercentage > 0 ? (totals.productNotTaxableTotal - (totals.productNotTaxableTotal * orderDiscountPercentage / 100)) : totals.productNotTaxableTotal) + totals.feeTaxableTotal;
        orderSubTotal = valueList.price;

        // With customer tax on, tax is recomputed on the taxable total with the account's taxes
        // and written back into totals.totalTaxes, which updateTextViews displays; otherwise the
        // adapter's tax figure is kept.
        if (currentSubscriber.isCustomerTax()) {
            TaxComputeValues taxInput = new TaxComputeValues();
            taxInput.price = orderTaxableTotal;

            TaxComputeValues taxResult = TaxCalculator.getInstance().Calculate(selectedAccount.getAccountTaxes(), taxInput, TaxComputeType.Product, true, selectedAccount.isCustomerTaxEnabled(), false, false);

            this.totals.totalTaxes = taxResult.GetDebitOrCreditValue(taxResult.totalTaxes);
            orderTotalTaxes = this.totals.totalTaxes;
        } else {
            orderTotalTaxes = totals.totalTaxes;
        }

        // Grand total is adjusted products plus the fee total left by the last cart recalculation
        // plus taxes.
        orderTotal = orderAdjustedTotal + orderFeeTotal + totals.GetDebitOrCreditValue(totals.totalTaxes);
    }

    /**
     * Applies cart totals with the current order discount. Example: price 200 at 10% gives an
     * adjusted total of 200 - 20 = 180; with fees of 10 and taxes of 12, orderTotal is 202. It is
     * called with this.totals, so the tax written into valueList also updates the displayed tax.
     */
    private void setOrderValues(TaxComputeValues valueList) {
        orderAdjustedTotal = orderDiscountPercentage > 0 ? (valueList.price - (valueList.price * orderDiscountPercentage / 100)) : valueList.price;
        orderTaxableTotal = orderAdjustedTotal - (orderDiscountPercentage > 0 ? (valueList.productNotTaxableTotal - (valueList.productNotTaxableTotal * orderDiscountPercentage / 100)) : valueList.productNotTaxableTotal) + valueList.feeTaxableTotal;
        orderSubTotal = valueList.price;
        orderFeeTotal = valueList.fee;

        if (currentSubscriber.isCustomerTax()) {
            TaxComputeValues taxInput = new TaxComputeValues();
            taxInput.price = orderTaxableTotal;

            TaxComputeValues taxResult = TaxCalculator.getInstance().Calculate(selectedAccount.getAccountTaxes(), taxInput, TaxComputeType.Product, true, selectedAccount.isCustomerTaxEnabled(), false, false);

            valueList.totalTaxes = taxResult.GetDebitOrCreditValue(taxResult.totalTaxes);
            orderTotalTaxes = valueList.totalTaxes;
        } else {
            orderTotalTaxes = valueList.totalTaxes;
        }

        orderTotal = orderAdjustedTotal + orderFeeTotal + valueList.GetDebitOrCreditValue(valueList.totalTaxes);
    }

    private void updateTextViews() {

        TextView doctotalTaxes = (TextView) findViewById(R.id.doctotal_taxes);
        // Shows totals.totalTaxes, which both setOrderValues overloads leave equal to
        // orderTotalTaxes.
        doctotalTaxes.setText(String.format("%.2f", this.totals.totalTaxes));

        TextView totalDiscountPercentage = (TextView) findViewById(R.id.total_discount_percentage);
        totalDiscountPercentage.setText(String.format("%.2f", orderDiscountPercentage));

        TextView adjSubTotal = (TextView) findViewById(R.id.adj_sub_total);
        adjSubTotal.setText(String.format("%.2f", orderAdjustedTotal));

        TextView feeTotal = (TextView) findViewById(R.id.fee_total);
        feeTotal.setText(String.format("%.2f", orderFeeTotal));

        TextView taxableTotal = (TextView) findViewById(R.id.taxable_total);
        taxableTotal.setText(String.format("%.2f", orderTaxableTotal));

        TextView finalTotal = (TextView) findViewById(R.id.final_total);
        finalTotal.setText(String.format("%.2f", orderTotal));
    }

    // This is used to automatically add fees to order/quotes upon creation.
    public void autoFeeCheck() {
        //Remove any fees already in the cart; the auto-add fees are added back below.
        for (int i = 0; i < cartProducts.size(); i++) {
            // Matches fees by the type string "Fee" and removes them from all four parallel cart
            // lists, stepping i back after each removal like the zero-quantity loop in onCreate.
            if (cartProducts.get(i).type.equals("Fee")) {
                cartProducts.remove(i);
                cartQuantities.remove(i);
                cartData.getProductNotes().remove(i);
                cartData.getProductDiscountPercentages().remove(i);
                i--;
            }
        }

        // The auto-add fee list is loaded for the subscriber's object id.
        autoAddFees = OnSightDbRepository.getInstance().feeAutoAddListBySubscriber(currentSubscriber.objectId);

        for (int i = 0; i < autoAddFees.size(); i++) {
            autoAddFeeMinAmnt = (autoAddFees.get(i).minAllowedQuantity == -1) ? 1 : autoAddFees.get(i).minAllowedQuantity;

            //insure there are no fees with 0 value in the cart.
            if (autoAddFees.get(i).Price.equals("0.0")) {
                // A fee priced exactly "0.0" is counted and marked, and ZeroFeeValidationCheck
                // then blocks saving until that mark is cleared.
                zeroFees++;
                autoAddFees.get(i).zeroFeeNotified = false;
            }

            // Drafts get no new fees here; their fee lines come back from loadDraftItems, which
            // onCreate calls afterwards.
            if (!currentDocument.isDraft()) {
                cartData.addProduct(autoAddFees.get(i), autoAddFeeMinAmnt, 0.0);
            }
        }

        // The toast reports how many auto fees exist, with separate wording for quotes.
        if (autoAddFees.size() > 0) {
            CharSequence text;
            if (documentType.equals("Quote")) {
                text = String.format(context.getString(R.string.autoFeeNotificationQuote),Integer.toString(autoAddFees.size()));
                toastMessage.DisplayToast(context,complete,text,"");
            } else {
                text = String.format(context.getString(R.string.autoFeeNotification),Integer.toString(autoAddFees.size()));
                toastMessage.DisplayToast(context,complete,text,"");
            }

            //display notification for fees of zero value.
            if (this.zeroFees > 0) {
                text = context.getString(R.string.autoFeeZeroValueNotification);
                toastMessage.DisplayToast(context, complete, text, "");
            }
        }
    }

    /**
     * Lists by name every cart product with notePrompt set and shows them in a single alert; OK
     * only closes it.
     */
    public void showPromptForRecommendedNotes() {
        List<Product> products = ShoppingCart.getInstance().getProducts();
        List<String> productNames = new ArrayList<String>();

        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            if (p.notePrompt) {
                productNames.add(p.name);
            }
        }

        if (productNames.size() > 0) {
            String temp = "";
            for (String s : productNames) {
                temp = temp + "- " + s + "\n";
            }

            new AlertDialog.Builder(this.context)
                    .setTitle("Notes recommended for certain products")
                    .setMessage("It is recommended that a note be added for the following item(s):\n" + temp)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Two stages. Any product with noteRequired and an empty note blocks the save every time.
     * Products with notePrompt and an empty note block only the first attempt, because the flag
     * set here lets the next attempt through until updateView clears it. Example: one required
     * note missing gives false on every attempt; only a recommended note missing gives false once
     * and true on the retry.
     */
    public boolean isNotesValid() {

        StringBuilder sb = new StringBuilder();
        ShoppingCart cart = ShoppingCart.getInstance();
        List<Product> products = cart.getProducts();
        List<String> notes = cart.getProductNotes();
        List<String> productNames = new ArrayList<String>();

        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            if (p.noteRequired) {
                String s = notes.get(i);
                //if the current note is not filled, then we ensure that we trigger the note required dialog again.
                if ((s.isEmpty() || s == null) && p.noteRequired) {
                    productNames.add(p.name);
                }
            }
        }

        if (productNames.size() > 0) {
            String temp = "";
            for (String s : productNames) {
                temp = temp + "- " + s + "\n";
            }

            new AlertDialog.Builder(this.context)
                    .setTitle(getString(R.string.NotesRequiredDialogHeader))
                    .setMessage(getString(R.string.NotesRequiredDialogMessage) + "\n" + temp)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return false;
        }

        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            if (p.notePrompt && !isNoteRecommendListShown) {
                String s = notes.get(i);
                if (s.isEmpty() || s == null) {
                    sb.append(p.name + "\n");
                }
            }
        }

        if (sb.length() > 0) {

            showNoteRecommendDialog(sb.toString());
            isNoteRecommendListShown = true;
            return false;
        }

        return true;
    }

    /**
     * Records a note for the product in the cart, fetching the cart singleton first if the field
     * is still null.
     */
    public void updateLineNote(Product currentProduct, String note) {
        if (cartData == null) {
            cartData = ShoppingCart.getInstance();
        }

        cartData.updateProductNotes(currentProduct, note);
    }

    /**
     * Only ever sets the flag; an active product leaves it unchanged.
     */
    public void isProductActive(Boolean active) {
        if (!active) {
            hasDocumentLineDeletedProducts = true;
        }
    }

    /**
     * Flags the screen if any cart product is inactive; it runs on the thread started in onCreate.
     */
    public void inActiveProductCheck() {
        for (int i = 0; i < cartProducts.size(); i++) {
            isProductActive(cartProducts.get(i).isActive());
        }
    }

    /**
     * True when online, or for any type other than "ModifyQuote" and "ApproveOrder", which can
     * only be saved with a connection.
     */
    private boolean canSaveExistingDocument() {
        return DeviceConnectivityHelper.getInstance().isInternetOn() || (!documentType.equals("ModifyQuote") && !documentType.equals("ApproveOrder"));
    }

    /**
     * Maps the current rotation to a fixed orientation constant so the screen can be locked where
     * it is. A natural-portrait device at rotation 90 gives LANDSCAPE, while a natural-landscape
     * device at rotation 90 gives REVERSE_PORTRAIT. A square screen takes the landscape table.
     */
    private int getScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Sums the stored line totals and compares them with the document total in whole cents.
     * Example: lines summing to 34.499 round to 3450, the same as a total of 34.50, so nothing is
     * logged. A mismatch only logs an event.
     */
    private void isTotalsAccurate(int documentId) {
        List<DocumentLine> lineList = OnSightDbRepository.getInstance().documentLinesByDocumentId(documentId);
        double checkTotal = 0.0;
        for (DocumentLine line : lineList) {
            checkTotal = checkTotal + line.lineTotal;
        }

        checkTotal = Math.round(checkTotal * 100);
        double currentDocTotal = Math.round(currentDocument.total * 100);

        if (checkTotal / 100 != currentDocTotal / 100) {
            XAppTrackLogger.getInstance().logEvent("orders.debug", String.valueOf(currentDocument.objectId) + " | Totals mismatch");
        }
    }

    //dialog to set maxAllowed discount and minAllowed margin percentage
    protected void showAdminApprovalDialog() {

        // Asks for the admin password. Success turns on adminOverride, copies the candidate
        // discount and price into the override fields, closes the dialog and confirms with a
        // toast. A wrong password only shows a toast and leaves the dialog open.
        final Dialog approvalDialog = new Dialog(context, R.style.CustomDialog);

        final View approveDialogLayout = ((LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.admin_approval_dialog, null, false);

        approvalDialog.setContentView(approveDialogLayout);
        approvalDialog.setCancelable(true);
        approvalDialog.setCanceledOnTouchOutside(true);

        final EditText approvalPassword = approveDialogLayout.findViewById(R.id.adminApprovalPasswordText);

        Button cancel = (Button) approvalDialog
                .findViewById(R.id.adminCancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // nothing changes - return
                approvalDialog.cancel();
            }

        });

        Button approve = (Button) approvalDialog.findViewById(R.id.adminApproveButton);
        approve.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppSession.getInstance().getCurrentUser().hasValidApprovePassword(currentSubscriberId, approvalPassword.getText().toString())) {
                    ToastMessage toastMsg = new ToastMessage();
                    CharSequence invalidPassword = context.getString(R.string.invalid_admin_approve_password);
                    toastMsg.DisplayToast(context, v, invalidPassword, "");
                } else {
                    adminOverride = true;
                    overrideMaxDiscPerc = tmpOverrideMaxDiscPerc;
                    overrideAdjSellPrice = tmpOverrideAdjSellPrice;

                    approvalDialog.dismiss();

                    ToastMessage toastMsg = new ToastMessage();
                    CharSequence validPassword = context.getString(R.string.valid_admin_approval_password);
                    toastMsg.DisplayToast(context, v, validPassword, "");
                }
            }
        });

        approvalDialog.show();
    }

    /**
     * Always true without an override; with one, MarginTool.isSellingPriceValid judges the typed
     * price against the approved price.
     */
    public boolean adminSellPriceValidity(boolean overrideActive, String tmpAdjSellPrice, double overrideAdjustSellPrice) {
        boolean validity = true;

        if (overrideActive) {
            validity = marginTool.isSellingPriceValid(tmpAdjSellPrice, overrideAdjustSellPrice);
        }

        return validity;
    }

    /**
     * Users with showPrices off see masked cost, margin amount and markup amount, and those two
     * amount fields are disabled. The markup, margin and discount sections are hidden by their own
     * user flags.
     */
    private void AdjustSellPriceShowSettings(View layout) {
        TextView costPrice = (TextView) layout.findViewById(R.id.costPriceTextData);

        final EditText marginAmountEditText = (EditText) layout.findViewById(R.id.margin_amount);
        final EditText markupAmountEditText = (EditText) layout.findViewById(R.id.markup_amount);

        LinearLayout markupContainer = (LinearLayout) layout.findViewById(R.id.markupContainer);
        LinearLayout marginContainer = (LinearLayout) layout.findViewById(R.id.marginContainer);
        LinearLayout discountContainer = (LinearLayout) layout.findViewById(R.id.discountContainer);

        if (!AppSession.getInstance().getCurrentUser().showPrices) {
            costPrice.setText(context.getString(R.string.hashed_values));
            marginAmountEditText.setText(context.getString(R.string.hashed_values));
            marginAmountEditText.setEnabled(false);
            markupAmountEditText.setText(context.getString(R.string.hashed_values));
            markupAmountEditText.setEnabled(false);
        }
        if (!AppSession.getInstance().getCurrentUser().showMarkup) {
            markupContainer.setVisibility(View.GONE);
        }
        if (!AppSession.getInstance().getCurrentUser().showMargin) {
            marginContainer.setVisibility(View.GONE);
        }
        if (!AppSession.getInstance().getCurrentUser().showDisc) {
            discountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before leaving. Only the positive answer goes back, and for "ModifyQuote" it first
     * clears the cart so the modified document's items do not stay in the shared cart.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //clear the shopping cart of this activity as it can carry over during modification
                        if (documentType.equals("ModifyQuote")) {
                            cartData.clearShoppingCart();
                        }
                        DocumentCreateActivity.super.onBackPressed();
                        break;
                }
            }
        };

        int type;
        // The question names a quote only for "Quote"; every other type says order.
        if (documentType.equals("Quote")) {
            type = R.string.quote;
        } else {
            type = R.string.order;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(getString(R.string.CancelDialogMessage), getString(type))).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Clears the menu and returns false, so no options menu is shown on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        super.onPrepareOptionsMenu(menu);

        menu.clear();

        return false;
    }
}
