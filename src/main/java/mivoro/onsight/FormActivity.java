/*
 * Lets a user fill in one form response screen by screen and save or upload it. When the intent's
 * mode extra is 2 it instead shows a stored response read-only. onCreate restores the session id,
 * screen, contact and camera state and wires the save buttons; onResumeFragments loads the form on
 * a background thread, and updateViews fills the screen and contact spinners and has renderScreen
 * inflate one template per question, prefilled from the stored question responses. Every input
 * gets a view id from generatedId and a PlaceHolder tag, and group tags record first ids and
 * counts, so validateFormScreen and readScreen can find the same views again by question position
 * and consecutive ids. saveFormScreen validates and stores the visible screen; saveForm does that,
 * then uploads or queues the response and returns to the caller. Photo and signature capture
 * record their target view in fields before the camera or dialog opens, and onActivityResult or
 * saveSignature write the result into that view's tags.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;
import org.joda.time.DateTime;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;
import java.io.FileOutputStream;
import mivoro.onsight.models.ImageRetrieve;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import java.util.Iterator;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.utils.NonFocusingScrollView;
import static android.graphics.Typeface.BOLD;
import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import java.util.GregorianCalendar;
import mivoro.onsight.models.SubscriberFormQuestionRow;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import java.text.ParseException;

/**
 * The fields below are shared between the UI thread and the plain threads started by
 * onResumeFragments and saveForm. Those threads change what is shown only through runOnUiThread,
 * while validateFormScreen and readScreen read view contents directly on whichever thread calls
 * them.
 */
public class FormActivity extends BaseFragmentActivity {

   /**
    * Question layout of the Draw question whose signature dialog was opened last. saveSignature
    * looks inside its child 1 for the button and the image to update, so a Draw question's click
    * handler has to set it before the dialog's sign button is pressed.
    */
   public LinearLayout dynamicDrawLayout;
   /**
    * Layout of the Photo question whose camera button was pressed last. onActivityResult inflates
    * the new photo entry into it for request 1337, and adds nothing while it is still null; it is
    * not written to the saved state, so a recreated activity starts with it null.
    */
   public LinearLayout dynamicPhotoLayout;
   Context context;
   /**
    * Form being filled in. onResumeFragments loads it only while it is null, and onNewIntent
    * replaces it; the render, read and save paths use it after that load has run.
    */
   public SubscriberForm currentForm;
   /**
    * Next view id to hand out. Each input created while rendering takes the current value and
    * increments it, and groups store their first id in a tag, so readers can find the group's
    * views by counting up from that id; updateViews resets it to 0 before a screen is built.
    */
   public int generatedId;
   /**
    * Account unique id from the intent's accountId extra. It gives selectedAccountId and, for
    * forms that require a customer, the account whose contacts fill the contact spinner.
    */
   public String selectedAccountUniqueId;
   /**
    * Database id of the chosen account, 0 when the intent names none; it is passed into a newly
    * created form response.
    */
   public long selectedAccountId = 0;
   /**
    * Id of the contact chosen in the contact spinner; 0 stands for the placeholder entry at
    * position 0. getFormResponse copies it into the response on every call.
    */
   public long selectedContactId = 0;
   /**
    * Spinner position of the chosen contact. It survives recreation through
    * SELECTED_CONTACT_POSITION; 0 lets updateViews fall back to the account's primary contact.
    */
   private int selectedContactPosition;
   /**
    * Scheduled activity instance key from the intent; a non-empty key marks the form as opened
    * from the scheduled activity screen and is copied into the response.
    */
   public String selectedInstanceKey = "";
   /**
    * True when the intent carried a non-empty instance key. saveForm then updates the scheduled
    * activity instance and returns FormCompleted to the caller instead of opening the forms list.
    */
   public boolean fromScheduledActivityScreen = false;
   /**
    * Copied from the form in updateViews; it shows the contact picker in capture mode and makes
    * onSaveInstanceState keep the contact position.
    */
   public boolean requiresCustomer = false;

   /**
    * Set as soon as saveForm starts. onDestroy only considers discarding the draft response while
    * it is still false.
    */
   private boolean formSaved = false;
   /**
    * View id of the image button that started a 1338 picture request; onActivityResult finds the
    * button again with it.
    */
   public int currentImageButtonId;

   /**
    * One progress dialog reused for saving screens, saving the form and paging product tables;
    * each step changes its message.
    */
   private ProgressDialog progressDialog;
   /**
    * Full-screen dialog created by showTransparentDialog(true); showTransparentDialog(false)
    * dismisses the one created last, so a show has to come first.
    */
   private Dialog transparentDialog;
   private static final String[] EMPTY_STRING = new String[0];

   private LinearLayout contactContainer;
   private Spinner contactSpinner;
   private TextView formNameTextView;

   private Button screenFormButton;

   /**
    * Cached response for uniqueSessionId. Several steps set it to null so that the next
    * getFormResponse call loads it again from the database, including the question responses
    * written meanwhile.
    */
   private SubscriberFormResponse formResponse;

   /**
    * Row height in pixels for every table and product table row, computed once from 50 dp in
    * onCreate.
    */
   private int tableRowHeight;

   /**
    * Key under which the response is stored in the database. It is static, so every instance of
    * this activity shares one value; onCreate sets it from the saved state, a new UUID or, in view
    * mode, the formResponseUniqueId extra.
    */
   private static String uniqueSessionId;
   /**
    * Bundle keys for the pending camera state: the photo file URI, the index of the question it
    * belongs to and whether the camera was open.
    */
   private static final String IMAGE_URI = "IMAGE_URI";
   private static final String SELECTED_PHOTO = "SELECTED_PHOTO";
   private static final String CAMERA_STARTED = "camera_started";
   /**
    * Value of the mode extra for read-only viewing: the save buttons are hidden, inputs are
    * disabled, and onSaveInstanceState and onDestroy store or delete nothing.
    */
   private static final int VIEW_FORM_MODE = 2;

   private TextView screenName;
   private Spinner screenSpinner;
   private Button saveScreenButton;
   /**
    * Position of the screen to show within currentForm.getScreens(). onCreate restores it from
    * SELECTED_SCREEN_ID or starts at 0, and updateViews selects it in the screen spinner.
    */
   private int selectedScreenId;

   /**
    * Request code for a picture added to a Photo question; onActivityResult appends the result to
    * dynamicPhotoLayout.
    */
   public final static int PictureForPhotoQuestionRequestCode = 1337;
   /**
    * Request code for a picture shown on a table or product cell's image button, found again
    * through currentImageButtonId.
    */
   public final static int PictureForPhotoQuestionOptionRequestCode = 1338;

   /**
    * Index of the question renderScreen is building; it is raised after every question, so it
    * equals that question's child index in the questions container and can be compared with
    * selectedPhoto.
    */
   int photoCounter = 0;

   /**
    * Child index in the questions container of the Photo question whose camera was opened; saved
    * with the camera state so a recreated screen knows where the new photo goes.
    */
   int selectedPhoto = 0;
   /**
    * True from openPictureChooserIntent until onActivityResult. It is saved under CAMERA_STARTED,
    * and onDestroy stores the visible screen while it is true.
    */
   private boolean cameraStarted = false;
   /**
    * Restored from CAMERA_STARTED in onCreate. When true, renderScreen adds the photo at
    * outputFileUri to the question at index selectedPhoto and clears the flag, so the photo is
    * added once.
    */
   private boolean destroyed = false;
   /**
    * File URI the camera is asked to write to; the camera branch of onActivityResult takes the
    * picture's path from it.
    */
   private Uri outputFileUri;

   /**
    * Dialog created anew by every showSignatureDialog call; saveSignature reads the gesture pad
    * from whichever dialog is current.
    */
   Dialog signatureDialog;
   /**
    * Image view of the Draw question rendered last; renderScreen reassigns it for each Draw
    * question and attaches the dialog-opening click handler.
    */
   ImageView signatureImage;

   /**
    * Value of the intent's mode extra; 2 (VIEW_FORM_MODE) means read-only viewing, and any other
    * value means capture.
    */
   private int mode = 0;
   /**
    * True only when the activity was opened in view mode.
    */
   public boolean IsFormResponse = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.d("FormActivity", "onCreate");
      // The theme is applied before super.onCreate and setContentView so the views inflated below
      // take FormsTheme.
      setTheme(R.style.FormsTheme);
      // Null is passed, so the superclass restores nothing; this method reads its own keys from
      // savedInstanceState below.
      super.onCreate(null);
      context = this;
      progressDialog = new ProgressDialog(this);
      tableRowHeight = dipToPx(50);

      // Orientation is locked to portrait, so rotating the device does not recreate the activity.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // Recreation keeps the same session id, so getFormResponse finds the draft response already
      // stored under it; a fresh start gets a new random UUID and therefore a new response.
      if (savedInstanceState != null && !savedInstanceState.getString("FORM_UNIQUE_KEY", "").equals("")) {
         uniqueSessionId = savedInstanceState.getString("FORM_UNIQUE_KEY");
      } else {
         uniqueSessionId = UUID.randomUUID().toString();
      }

      // IMAGE_URI is saved only while outputFileUri exists, that is after a capture was started.
      // The camera flag is restored into destroyed, which renderScreen checks to attach the photo
      // at outputFileUri to the question at index selectedPhoto.
      if (savedInstanceState != null && !savedInstanceState.getString(IMAGE_URI, "").equals("")) {
         outputFileUri = Uri.parse(savedInstanceState.getString(IMAGE_URI));
         selectedPhoto = savedInstanceState.getInt(SELECTED_PHOTO);
         destroyed = savedInstanceState.getBoolean(CAMERA_STARTED);
      }

      // The -1 default tells a missing key apart from a saved position 0; the key is written only
      // for forms with more than one screen.
      if (savedInstanceState != null && savedInstanceState.getInt("SELECTED_SCREEN_ID", -1) != -1) {
         selectedScreenId = savedInstanceState.getInt("SELECTED_SCREEN_ID");
      } else {
         selectedScreenId = 0;
      }

      // Present only when requiresCustomer was true at save time; a value above 0 later overrides
      // the primary-contact default in updateViews.
      if (savedInstanceState != null && savedInstanceState.getInt("SELECTED_CONTACT_POSITION", -1) != -1) {
         selectedContactPosition = savedInstanceState.getInt("SELECTED_CONTACT_POSITION");
      } else {
         selectedContactPosition = 0;
      }

      // Window features have to be requested before setContentView, so this call stays above it.
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

      setContentView(R.layout.activity_form);
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      formNameTextView = (TextView) findViewById(R.id.formName);
      screenName = (TextView) findViewById(R.id.screenName);
      screenSpinner = (Spinner) findViewById(R.id.screenSpinner);
      saveScreenButton = (Button) findViewById(R.id.saveFormScreenButton);

      contactContainer = (LinearLayout) findViewById(R.id.formContactContainer);
      contactSpinner = (Spinner) findViewById(R.id.formContactSpinner);

      screenFormButton = (Button) findViewById(R.id.saveFormButton);

      Bundle extras = getIntent().getExtras();
      // The launching intent must carry extras; mode picks capture (any value but 2) or read-only
      // viewing (2).
      mode = extras.getInt("mode");

      // In capture mode the two buttons save the visible screen or the whole form; both go through
      // validateFormScreen first.
      if (mode != VIEW_FORM_MODE) {
         saveScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // Runs saveFormScreen on the UI thread, where its runOnUiThread calls run straight
               // away.
               saveFormScreen();
            }
         });

         screenFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               saveForm();
            }
         });
      } else {
         // View mode replaces the session id chosen above with the stored response's id, so every
         // later getFormResponse call loads that response.
         uniqueSessionId = extras.getString("formResponseUniqueId");

         formResponse = getFormResponse();

         // With both buttons hidden, saveFormScreen and saveForm cannot be reached in view mode.
         saveScreenButton.setVisibility(View.GONE);
         screenFormButton.setVisibility(View.GONE);

         IsFormResponse = true;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The session id is always saved, so a recreated activity reuses the stored draft response
      // instead of starting another.
      outState.putString("FORM_UNIQUE_KEY", uniqueSessionId);

      // The screen spinner only has an adapter for multi-screen forms; its selected position is
      // saved as the screen index updateViews reopens.
      if (currentForm.getScreens().size() > 1) {
         outState.putInt("SELECTED_SCREEN_ID", screenSpinner.getSelectedItemPosition());
      }

      // Camera state is saved only after a capture was started; the camera flag goes under
      // CAMERA_STARTED and comes back in onCreate as destroyed.
      if (outputFileUri != null) {
         outState.putString(IMAGE_URI, outputFileUri.toString());
         outState.putInt(SELECTED_PHOTO, selectedPhoto);
         outState.putBoolean(CAMERA_STARTED, cameraStarted);
      }

      // The contact position is kept only for forms that show the contact picker.
      if(requiresCustomer) {
         outState.putInt("SELECTED_CONTACT_POSITION", selectedContactPosition);
      }

      // A viewed response is read only, so only a response being captured is saved.
      if (mode != VIEW_FORM_MODE) {
         SaveCurrentScreen();
      }
   }

   /**
    * Returns the cached response, loading it by uniqueSessionId when the cache is empty or in view
    * mode, where it is reloaded on every call. When nothing is stored yet it builds a new response
    * from the session, the current selections, the form id and the GPS coordinates and stores it.
    * Every call then overwrites contactId and the instance key with the current selections, so the
    * returned object reflects them whether or not they have been written to the database.
    */
   public SubscriberFormResponse getFormResponse() {
      if (formResponse == null || mode == VIEW_FORM_MODE) {
         formResponse = OnSightDbRepository.getInstance().getFormResponseByUniqueSessionId(uniqueSessionId);
         if (formResponse == null) {
            // A new response needs currentForm, so this branch assumes the form has already been
            // loaded.
            formResponse = new SubscriberFormResponse(
                  AppSession.getInstance().subscriberId,
                  AppSession.getInstance().userId,
                  selectedAccountId,
                  selectedContactId,
                  currentForm.objectId,
                  XAppTrackLogger.getInstance().getGpsCoordinates(),
                  selectedInstanceKey
            );
            // The unique id is set before storing, so later lookups by uniqueSessionId find this
            // response.
            formResponse.uniqueId = uniqueSessionId;
            // The object returned by createFormResponse replaces the local one, so callers get
            // what the repository handed back.
            formResponse = OnSightDbRepository.getInstance().createFormResponse(formResponse);
         }
      }
      formResponse.contactId = selectedContactId;
      formResponse.scheduledActivityInstanceKey = selectedInstanceKey;

      if (mode == VIEW_FORM_MODE) {
         // Called for its effect on the response's question list before it is returned; the list
         // it returns is not kept here.
         formResponse.getFormQuestionResponses();
      }
      return formResponse;
   }

   /**
    * Runs on a background thread: it validates and stores the visible screen, then, for every
    * subscriber except the demo one, uploads the response and its photos when online or queues the
    * response for sync. Afterwards it stamps a virtual scheduled activity instance and finishes,
    * returning to the caller or the forms list.
    */
   private void saveForm() {
      // Set before the thread starts, so an onDestroy that runs during the upload does not delete
      // the draft response.
      formSaved = true;
      new Thread(
            new Runnable() {
               @Override
               public void run() {
                  // Returns false when validation fails; the method then only dismisses the
                  // progress dialog below and the activity stays open for corrections.
                  boolean screenSaved = saveFormScreen();

                  if (screenSaved) {
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           progressDialog.setMessage(getString(R.string.saving_form));
                           progressDialog.setIndeterminate(true);
                           progressDialog.show();
                           showTransparentDialog(true);
                        }
                     });
                     // Clearing the cache makes the next getFormResponse call reload the response
                     // together with the question responses readScreen just wrote.
                     formResponse = null;
                     boolean isUploaded = false;
                     // The demo subscriber is never uploaded or queued; the flow continues
                     // directly with the scheduled activity step.
                     if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                        // Offline devices skip the upload attempt, leaving isUploaded false so the
                        // response is queued below.
                        boolean isOnline = DeviceConnectivityHelper.getInstance().isInternetOn();
                        if (isOnline) {
                           runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 progressDialog.setMessage(getString(R.string.uploading_captured_form));
                              }
                           });
                           // Uploads the freshly loaded response; isSuccess decides whether photos
                           // are sent now or the whole response goes to the sync queue.
                           boolean formUploaded = WebApiSynchronizationService.getInstance().publishNewFormResponse(getFormResponse(), true, false).isSuccess();
                           if (formUploaded) {
                              isUploaded = true;
                              // After the response itself is uploaded, picture answers are sent
                              // one by one: Photo and Draw questions, plus any answer whose option
                              // type is Photo, as in table cells.
                              List<SubscriberFormQuestionResponse> formQuestionResponses = getFormResponse().getFormQuestionResponses();
                              for (SubscriberFormQuestionResponse questionResponse : formQuestionResponses) {
                                 if (questionResponse.getFormQuestion().questionType.equals("Photo") || questionResponse.getFormQuestion().questionType.equals("Draw")
                                       || questionResponse.getFormQuestionOption().questionOptionType.equals("Photo")) {
                                    // Only responses whose value passes isValidPhotoUrl are sent;
                                    // a failed photo upload gets its own photo sync queue item
                                    // while the response stays counted as uploaded.
                                    if (questionResponse.isValidPhotoUrl()) {
                                       runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                             progressDialog.setMessage(getString(R.string.uploading_photos));
                                          }
                                       });
                                       boolean imageUploaded = WebApiSynchronizationService.getInstance().publishFormPhoto(questionResponse.id);
                                       if (!imageUploaded) {
                                          getFormResponse().createPhotoUploadSyncQueueItem(questionResponse);
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        // Reached when the device is offline or the upload failed; the response is
                        // queued with status New and the same timestamp for creation and
                        // modification.
                        if (!isUploaded) {
                           // Timestamp text in the record date format, shared by both date fields
                           // of the queue row.
                           String created = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
                           OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(
                                 getFormResponse().id,
                                 "New",
                                 0,
                                 SyncRecordType.FormResponse.getValue(),
                                 created,
                                 created
                           );
                        }
                     }
                     // Only forms opened from a scheduled activity touch the instance; any
                     // exception is printed, and finishing still goes ahead.
                     if (fromScheduledActivityScreen) {
                        try {
                           ScheduledActivityInstance scheduledActivityInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(selectedInstanceKey);

                           // A virtual instance gets started, created and modified times of now
                           // and is then stored through saveOrUpdateScheduledActivityInstance.
                           if (scheduledActivityInstance.getIsVirtual()) {
                              scheduledActivityInstance.startedAt = DateTime.now().toString();
                              scheduledActivityInstance.createdAt = DateTime.now().toString();
                              scheduledActivityInstance.modifiedAt = DateTime.now().toString();
                              OnSightDbRepository.getInstance().saveOrUpdateScheduledActivityInstance(scheduledActivityInstance);
                           }
                        } catch (Exception ex) {
                           ex.printStackTrace();
                        }
                     }
                     // Closing and navigation run on the UI thread because they touch dialogs and
                     // start activities.
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           if (progressDialog != null && progressDialog.isShowing()) {
                              progressDialog.dismiss();
                              showTransparentDialog(false);
                           }

                           if (fromScheduledActivityScreen) {
                              Intent intent = new Intent();
                              intent.putExtra("formId", currentForm.objectId);
                              intent.putExtra("scheduledActivityInstanceKey", selectedInstanceKey);
                              // When this activity runs inside a parent activity the result goes
                              // to the parent, otherwise to this activity's caller; either way the
                              // caller gets FormCompleted with the form id and the instance key.
                              if (getParent() == null) {
                                 setResult(ActivityListActivity.FormCompleted, intent);
                              } else {
                                 getParent().setResult(ActivityListActivity.FormCompleted, intent);
                              }
                              finish();
                           } else {
                              // Forms not opened from a schedule return to the forms list, and
                              // formVisible is cleared before finishing.
                              startFormsActivity();
                              AppRestart.getInstance().formVisible = false;
                              finish();
                           }

                        }
                     });
                  }

                  // Posted after both outcomes; dismissal happens only while the progress dialog
                  // is still showing, and the transparent dialog is dismissed along with it.
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                           progressDialog.dismiss();
                           showTransparentDialog(false);
                        }
                     }
                  });
               }
            }
      ).start();
   }

   /**
    * Called both from the save-screen button on the UI thread and from saveForm's background
    * thread; posting the dialog calls with runOnUiThread covers both. It returns true only when
    * the screen passed validation and its answers were written.
    */
   private boolean saveFormScreen() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            progressDialog.setMessage(getString(R.string.saving_form_screen));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
         }
      });

      // Without a loaded form nothing is validated or written and the method returns false.
      if (currentForm != null) {
         SubscriberFormScreen currentScreen = null;

         // The screen spinner only has items for multi-screen forms; a single-screen form always
         // uses its first screen.
         if (screenSpinner.getCount() > 0) {
            currentScreen = (SubscriberFormScreen) screenSpinner.getSelectedItem();
         } else {
            currentScreen = currentForm.getScreens().get(0);
         }

         // The same container renderScreen fills, so both methods agree on which child belongs to
         // which question.
         LinearLayout questionsContainer = (LinearLayout) findViewById(R.id.questionsContainer);
         boolean isValid = validateFormScreen(currentScreen, questionsContainer);

         if (isValid) {
            // Passes getFormResponse() as the target, so new question responses are linked to the
            // stored response, and shows the screen-saved toast.
            readScreen(currentScreen, getFormResponse(), questionsContainer, true);
            // The cache is dropped so later reads see the rows just written.
            formResponse = null;
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  progressDialog.dismiss();
               }
            });
            return true;
         }
      }

      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            progressDialog.dismiss();
         }
      });

      return false;
   }

   @Override
   protected void onResumeFragments() {
      Log.d("Resumption", "Form activity resumed.");
      super.onResumeFragments();

      if (currentForm == null) {
         final long currentFormId = getIntent().getLongExtra("formId", 0);
         // An empty or missing account extra leaves selectedAccountId at 0.
         selectedAccountUniqueId = getIntent().getStringExtra("accountId");
         if (selectedAccountUniqueId != null && !selectedAccountUniqueId.isEmpty()) {
            // The account is looked up by unique id and only its object id is kept here.
            selectedAccountId = OnSightDbRepository.getInstance().getCustomerByUniqueId(selectedAccountUniqueId).objectId;
         } else {
            selectedAccountId = 0;
         }
         selectedInstanceKey = getIntent().getStringExtra("scheduledActivityInstanceKey");
         // A non-empty instance key means the form was opened from the scheduled activity screen.
         fromScheduledActivityScreen = (selectedInstanceKey != null && !selectedInstanceKey.isEmpty()) ? true : false;

         final ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(getString(R.string.retrieving_data));
         progress.setIndeterminate(true);


         new Thread(new Runnable() {
            @Override
            public void run() {
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                  }
               });
               // Loaded on the background thread; updateViews then builds the screen from it and
               // posts its view changes to the UI thread.
               currentForm = OnSightDbRepository.getInstance().getSubscriberFormByObjectId(currentFormId);
               updateViews();
               // The view event carries the form's object id.
               XAppTrackLogger.getInstance().logEvent("form_response.view", String.valueOf(currentForm.objectId));

               // Marks the form as visible only after loading; onPause and saveForm clear the flag
               // again.
               AppRestart.getInstance().formVisible = true;
            }
         }).start();
      }
   }

   @Override
   public void onNewIntent(Intent intent) {
      Log.d("FormActivity", "onNewIntent");
      super.onNewIntent(intent);
      // A missing formId extra gives 0.
      long formSourceId = intent.getLongExtra("formId", 0);

      // Only currentForm is replaced here; the views built for the previous form stay until
      // something calls updateViews.
      currentForm = OnSightDbRepository.getInstance().getSubscriberFormByObjectId(formSourceId);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Cleared on every pause and set again only when onResumeFragments loads a form.
      AppRestart.getInstance().formVisible = false;
   }

   private void updateViews() {
      // Nothing is built without a form; the early return leaves the views as they were.
      if (currentForm == null) {
         Log.e("FormActivity", "Unable to Update Views, currentForm is null");
         return;
      }
      Log.d("FormActivity", "Updating Views");
      // Ids restart at 0 for every build, so the ids stored in group tags refer to the views of
      // the current build.
      generatedId = 0;
      final long screenCount = currentForm.getScreens().size();
      // Copied before the posted work below reads it.
      requiresCustomer = currentForm.requiresCustomer;

      SubscriberFormScreen currentScreen;

      if (screenCount > 0) {
         // Uses the restored screen position, which has to be within the screen list.
         currentScreen = currentForm.getScreens().get(selectedScreenId);
      } else {
         currentScreen = null;
      }

      // A final copy so the posted runnable can read the chosen screen.
      final SubscriberFormScreen finalCurrentScreen = currentScreen;

      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            formNameTextView.setText(currentForm.name);
            // Multi-screen forms show the screen spinner and save-screen button; a single-screen
            // form shows the screen name instead.
            screenSpinner.setVisibility(screenCount > 1 ? View.VISIBLE : View.GONE);
            saveScreenButton.setVisibility(screenCount > 1 ? View.VISIBLE : View.GONE);
            screenName.setVisibility(screenCount > 1 ? View.GONE : View.VISIBLE);
            // The screen name and its id tag are filled only for forms with at most one screen;
            // otherwise the label is emptied.
            if (finalCurrentScreen != null && screenCount <= 1) {
               screenName.setText(finalCurrentScreen.name);
               screenName.setTag(finalCurrentScreen.id);
            } else {
               screenName.setText("");
            }
            // The contact picker appears only for forms that require a customer, and never in view
            // mode.
            contactContainer.setVisibility(requiresCustomer && mode != VIEW_FORM_MODE ? View.VISIBLE : View.GONE);
         }
      });
      // With more than one screen the spinner's selection renders the screen; otherwise the only
      // screen is rendered directly.
      if (screenCount > 1) {
         final ArrayAdapter<SubscriberFormScreen> spinnerArrayAdapter = new ArrayAdapter<SubscriberFormScreen>(this, R.layout.form_spinner_template, currentForm.getScreens());

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               screenSpinner.setAdapter(spinnerArrayAdapter);
               // Selecting the restored position makes the spinner report it to the listener
               // below, which renders that screen.
               screenSpinner.setSelection(selectedScreenId);
               screenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                  @Override
                  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                     // The spinner's shown item is resized to 15 sp each time the selection
                     // changes.
                     if (adapterView.getChildCount() > 0) {
                        ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                     }
                     SubscriberFormScreen screen = (SubscriberFormScreen) adapterView.getItemAtPosition(i);

                     // Every selection rebuilds the whole questions container for the chosen
                     // screen; answers on the previous screen that were not saved are not kept by
                     // this call.
                     renderScreen(screen);
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> adapterView) {

                  }
               });

            }
         });
      } else {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Guards against a form with no screens, in which case no questions are rendered.
               if(currentForm != null && currentForm.getScreens() != null && !currentForm.getScreens().isEmpty()) {
                  renderScreen(currentForm.getScreens().get(0));
               }
            }
         });
      }

      if (requiresCustomer) {
         // Uses the account unique id from the intent, so a form that requires a customer needs
         // that extra.
         SubscriberAccount currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(selectedAccountUniqueId);

         Contact primaryContact = null;
         List<Contact> contacts = currentAccount.getContacts();
         // The primary contact is only looked up when the account has contacts.
         if (contacts.size() > 0) {
            primaryContact = currentAccount.getPrimaryContact();
         }
         // A placeholder entry with id 0 is inserted at index 0 of the list getContacts returned,
         // so position 0 means no contact and yields selectedContactId 0.
         contacts.add(0, new Contact("Select", "Contact", 0));

         final ArrayAdapter<Contact> contactSpinnerArrayAdapter = new ArrayAdapter<Contact>(this, R.layout.form_spinner_template, contacts);
         final Contact finalPrimaryContact = primaryContact;

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                     if (adapterView.getChildCount() > 0) {
                        ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                     }
                     // The chosen contact's position and id are stored for getFormResponse and
                     // onSaveInstanceState.
                     Contact selected = (Contact) adapterView.getItemAtPosition(position);
                     selectedContactPosition = position;
                     selectedContactId = selected.objectId;
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> adapterView) {

                  }
               });
               // The listener is already attached when the adapter and selection are set, so the
               // selection applied below is reported to it and fills selectedContactId.
               contactSpinner.setAdapter(contactSpinnerArrayAdapter);
               // A restored position above 0 wins; otherwise the primary contact's position is
               // used, or 0 when there is none. For example, a restored 3 stays 3, while 0 with a
               // primary contact at adapter index 2 becomes 2.
               selectedContactPosition = selectedContactPosition > 0
                     ? selectedContactPosition
                     : finalPrimaryContact == null
                        ? 0
                        : contactSpinnerArrayAdapter.getPosition(finalPrimaryContact);
               contactSpinner.setSelection(selectedContactPosition);
            }
         });
      }
   }

    /**
     * Clears the questions container and inflates one template per question in list order, so
     * child i belongs to the question at index i. validateFormScreen and readScreen find a
     * question's child at position - 1, which relies on positions running 1, 2, 3 in that order.
     * Each input takes an id from generatedId and a PlaceHolder tag naming its option, and stored
     * answers are found by indexOf with a probe response, so SubscriberFormQuestionResponse.equals
     * decides what matches.
     */
    private void renderScreen(SubscriberFormScreen screen) {


        // The container is looked up on every call; renderScreen runs on the UI thread from the
        // spinner listener or the posted runnable.
        LinearLayout questContainer = (LinearLayout) findViewById(R.id.questionsContainer);

        // controls are enabled unless mode is 2
        boolean enabled = this.mode !=2;

        // Removing all previous question views means ids handed out before now belong to views
        // that no longer exist.
        questContainer.removeAllViews();


        // Counts questions as they are built so the pending camera photo can be matched to its
        // question by index.
        photoCounter = 0;

        // loop through the questions on the form and load each question by type
        List<SubscriberFormQuestion> questions = screen.getFormQuestions();


        for (final SubscriberFormQuestion quest : questions) {

            Log.d("FormActivity", "FormActivity renderScreen questionType: " + quest.questionType);


            String questionType = quest.questionType;
            // Question types not listed below add no child to the container; the position - 1
            // lookups elsewhere then point at a different question's view.
            switch (questionType) {
                // Product questions share one pattern: the template's child 1 holds the category
                // rows, and the product area the render methods fill follows it.
                case "ProductNumberBoxes": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_number_boxes_layout, questContainer, true);
                    // inflate with attachToRoot true returns the container itself, so its last
                    // child is the template just added.
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        // The title reads "position. text", for example "3. Shelf count" for a
                        // question at position 3.
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);

                        // by default remove all layouts in the category layout
                        catLayout.removeAllViews();

                        // A lowest category of 0 starts with a top-level category spinner and
                        // renders products only once a category is chosen; any other value shows
                        // that category's fixed path and renders its products straight away.
                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }

                        // Disabling the outer layout does not disable the child views built inside
                        // it.
                        questLayout.setEnabled(enabled);
                    }

                    break;
                }

                case "ProductDropDown": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_dropdown_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);

                        // by default remove all layouts in the category layout
                        catLayout.removeAllViews();

                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }

                        questLayout.setEnabled(enabled);
                    }

                    break;
                }

                case "ProductSelectList": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_selectlist_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // Get layout for category
                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);

                        // by default remove all layouts in the category layout
                        catLayout.removeAllViews();

                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }

                        //set layout enabled property
                        questLayout.setEnabled(enabled);
                    }


                    break;
                }


                // Table questions list the question's own rows instead of products;
                // showTableRowsHierarchy builds both tables.
                case "Table": {


                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_table_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        showTableRowsHierarchy(quest, questLayout);

                        questLayout.setEnabled(enabled);
                    }

                    break;
                }

                // Category rows are cleared before the title is set; the table itself is rebuilt
                // by renderProductTable on the chosen category.
                case "ProductTable": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_table_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);
                        catLayout.removeAllViews();

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }
                    }

                    //set layout enabled property
                    questLayout.setEnabled(enabled);

                    break;
                }

                case "NumberBoxes": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_number_boxes_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // Get layout for category
                        LinearLayout catLayout = (LinearLayout) ((LinearLayout) questLayout.getChildAt(1)).getChildAt(0);
                        LinearLayout numBoxLayout = (LinearLayout) ((LinearLayout) questLayout.getChildAt(1)).getChildAt(1);

                        // The number column's tag holds the first input id; validateFormScreen and
                        // readScreen count up from it, one id per option in option order. For
                        // example, with a tag of 12 and three options the inputs get ids 12, 13
                        // and 14.
                        numBoxLayout.setTag(generatedId);

                        for (SubscriberFormQuestionOption option : quest.getOptions()) {

                            // Probe used only for the indexOf lookup of this option's stored
                            // answer.
                            SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                            qRes.formQuestionId = quest.objectId;

                            qRes.formQuestionOptionId = option.objectId;
                            qRes.subscriberId = AppSession.getInstance().subscriberId;
                            String responseValue = "";
                            int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);
                            if (index >= 0) {
                                responseValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                            }


                            TextView optionNameTextView = new TextView(this);

                            // Sizes and margins are plain pixel values, not dp.
                            LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50);
                            qParams.setMargins(10, 10, 10, 10);
                            optionNameTextView.setHeight(50);
                            optionNameTextView.setGravity(Gravity.START);
                            optionNameTextView.setTypeface(null, Typeface.BOLD);
                            optionNameTextView.setText(option.name);
                            optionNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            optionNameTextView.setLayoutParams(qParams);

                            catLayout.addView(optionNameTextView);

                            final EditText editText = new EditText(this);

                            LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams(100, 50);
                            eParams.setMargins(10, 10, 10, 10);
                            editText.setWidth(100);
                            editText.setHeight(50);
                            editText.setText(responseValue);
                            editText.setTextColor(Color.BLACK);

                            // The PlaceHolder records the id and option, which readScreen uses to
                            // build a new response when none is stored.
                            editText.setTag(new PlaceHolder(generatedId, option));
                            editText.setId(generatedId++);

                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                            editText.setGravity(Gravity.START);
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            editText.setLayoutParams(eParams);

                            numBoxLayout.addView(editText);

                            numBoxLayout.setEnabled(enabled);


                        }
                    }

                    break;
                }


                case "Date": {


                    // Date questions use their first option, so at least one option has to exist.
                    SubscriberFormQuestionOption optionDate = (SubscriberFormQuestionOption) quest.getOptions().get(0);
                    SubscriberFormQuestionResponse qRespDate = new SubscriberFormQuestionResponse();
                    qRespDate.formQuestionId = quest.objectId;
                    qRespDate.formQuestionOptionId = optionDate.objectId;
                    qRespDate.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse sfqRes = null;
                    String optionDateValue = "";
                    // A stored answer fills both the button text and the calendar tag below.
                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRespDate);

                    if (index >= 0) {
                        sfqRes = getFormResponse().getFormQuestionResponses().get(index);
                        // Only the part before a "T" is shown, so a stored date-time value
                        // displays just its date.
                        optionDateValue = sfqRes.optionValue.split("T")[0];
                    }
                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_date_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // The date button is the template's child 1; validation and reading look
                        // there.
                        Button dateSelect = ((Button) questLayout.getChildAt(1));

                        // The placeholder goes under a key of its own because the chosen date
                        // lives in the selectedDateLocation tag of the same button.
                        dateSelect.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, optionDate));
                        dateSelect.setId(generatedId++);

                        final Button finalDateSelect = dateSelect;
                        dateSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DatePickerFragment newFragment = new DatePickerFragment();
                                // The picker receives this button; validation and reading look for
                                // the chosen date in its selectedDateLocation tag.
                                newFragment.show(getFragmentManager(), "datePicker", finalDateSelect, false);
                            }
                        });

                        // The button text falls back to the select-date prompt when nothing is
                        // stored.
                        CharSequence defaultText = getText(R.string.select_date);

                        if (sfqRes != null && !optionDateValue.equals("")) {
                            defaultText = optionDateValue;
                        }
                        dateSelect.setText(defaultText);
                        dateSelect.setEnabled(this.mode != VIEW_FORM_MODE);


                        if (sfqRes != null && !optionDateValue.equals("")) {
                            // The calendar tag is set only when a saved date exists. It is made
                            // from the whole stored value, which is in the record format.
                            Calendar cldr = createCalendarWithDate(sfqRes.optionValue);
                            dateSelect.setTag(R.id.selectedDateLocation, cldr);

                        }
                        dateSelect.setEnabled(enabled);

                    }
                    break;
                }


                case "Number": {

                    // Number questions also read their first option, and readScreen looks up the
                    // same option.
                    SubscriberFormQuestionOption option = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                    SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                    qRes.formQuestionId = quest.objectId;
                    qRes.formQuestionOptionId = option.objectId;
                    qRes.subscriberId = AppSession.getInstance().subscriberId;
                    String responseValue = "";
                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);
                    if (index >= 0) {
                        responseValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                    }

                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_number_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);
                        TextView textView = ((TextView) questLayout.getChildAt(1));
                        // The input's plain tag is the PlaceHolder, which readScreen reads back
                        // with getTag().
                        textView.setTag(new PlaceHolder(generatedId, option));
                        textView.setId(generatedId++);
                        textView.setText((responseValue));

                        textView.setEnabled(enabled);

                    }
                    break;
                }

                case "Photo": {

                    // An empty option stands in when the question has no options, so the probe
                    // below still has an option id to use.
                    SubscriberFormQuestionOption defaultOption = (SubscriberFormQuestionOption) new SubscriberFormQuestionOption();
                    if (quest.getOptions().size() > 0) {
                        defaultOption = (SubscriberFormQuestionOption) quest.getOptions().get(0);
                    } else {
                        Log.e("Question Option", String.format("Could not find Default option for form question with id %s and text %s", quest.objectId, quest.questionText));


                    }

                    SubscriberFormQuestionResponse sfqr = new SubscriberFormQuestionResponse();
                    sfqr.formQuestionId = quest.objectId;
                    sfqr.formQuestionOptionId = defaultOption.objectId;
                    sfqr.subscriberId = AppSession.getInstance().subscriberId;

                    // Every stored response matching this question and option comes back, one per
                    // saved photo, each rendered as its own entry below.
                    List<SubscriberFormQuestionResponse> originalQuestionResponses = getFormResponse().getMatchingFormQuestionResponses(sfqr);

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_layout, questContainer, true);
                    // Any return in this block ends renderScreen, so later questions on the screen
                    // are not built.
                    if (coreLayout == null) {
                        Log.e("Null Error", String.format("Variable 'coreLayout' is null"));
                        return;
                    }

                    final LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView formQuestionTextView = (TextView) questLayout.getChildAt(0);
                        if (formQuestionTextView == null) {
                            Log.e("Null Error", String.format("Variable 'formQuestionTextView' is null"));
                            return;
                        }

                        formQuestionTextView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // The photo button is the template's child 1; validation, reading and the
                        // delete handlers all look for it there.
                        Button photoButton = (Button) questLayout.getChildAt(1);

                        if (photoButton == null) {
                            Log.e("Null Error", String.format("Variable 'photoButton' is null"));
                            return;
                        }
                        // The placeholder sits under placeHolderLocation because the button's
                        // photoUrl and photoDescriptionIds tags hold the photo list.
                        photoButton.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, defaultOption));
                        photoButton.setId(generatedId++);
                        //set layout enabled property
                        photoButton.setEnabled(enabled);
                        // A final copy so the click handler can tell which question started the
                        // camera.
                        final LinearLayout photoLayout = questLayout;
                        photoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dynamicPhotoLayout = photoLayout;
                                // The camera starts first, then the loop records this question's
                                // child index in selectedPhoto, which is saved if the activity is
                                // recreated while the camera is open.
                                openPictureChooserIntent(PictureForPhotoQuestionRequestCode);
                                // remember which question the photo is taken for
                                for (int i = 0; i < questContainer.getChildCount(); i++) {
                                    LinearLayout ll = (LinearLayout) questContainer.getChildAt(i);

                                    if (photoLayout.equals(ll)) {
                                        selectedPhoto = i;
                                    }
                                }
                            }
                        });

                        // In view mode the button is hidden so no new photo can be added.
                        if (!enabled)
                            photoButton.setVisibility(View.GONE);

                        // Saved photos go into the photo button's url and description id tags,
                        // as a photo taken now does, so that they are validated, read and deleted.
                        String photoUrls = "";
                        String photoUrlsDescriptionIds = "";

                        // Each stored photo gets an entry with its picture and description; the
                        // url and description id lists are built in the same order so index x in
                        // one matches index x in the other.
                        for (SubscriberFormQuestionResponse sfqr_ : originalQuestionResponses) {

                            // Only the last path segment is kept, for example "img.jpg" from
                            // "/dir/img.jpg"; the picture is loaded from the asset folder by that
                            // name.
                            String[] components = sfqr_.optionValue.split("/");
                            String fileName = components[components.length - 1];
                            photoUrls = photoUrls + fileName + "|";

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true; // inPurgeable is used to free up memory while required
                            options.inInputShareable = true;

                            // Inflating into questLayout with attachToRoot true returns
                            // questLayout, so its last child is the entry just added.
                            LinearLayout cLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, questLayout, true);
                            if (cLayout == null) {
                                Log.e("Null Error", String.format("Variable 'cLayout' is null"));
                                return;
                            }

                            LinearLayout pLayout = (LinearLayout) cLayout.getChildAt(cLayout.getChildCount() - 1);
                            if (pLayout == null) {
                                Log.e("Null Error", String.format("Variable 'pLayout' is null"));
                                return;
                            }

                            // Child 2 of the entry is its delete button.
                            final Button deletePhotoButton = (Button) pLayout.getChildAt(2);

                            if (deletePhotoButton == null) {
                                Log.e("Null Error", String.format("Variable 'deletePhotoButton' is null"));
                                return;
                            }
                            // The delete button remembers its file name so its entry can be taken
                            // out of the photo button's lists.
                            deletePhotoButton.setTag(R.id.photoUrl, fileName);
                            //set layout enabled property
                            deletePhotoButton.setEnabled(enabled);

                            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The entry's parent is the question layout; after the entry
                                    // is removed, child 1 of that layout is still the photo
                                    // button.
                                    ViewGroup questFragment = (ViewGroup) v.getParent();
                                    if (questFragment == null) {
                                        Log.e("Null Error", String.format("Variable 'questionFragment' is null"));
                                        return;
                                    }

                                    ViewGroup coreParent = (ViewGroup) questFragment.getParent();
                                    if (coreParent == null) {
                                        Log.e("Null Error", String.format("Variable 'coreParent' is null"));
                                        return;
                                    }

                                    coreParent.removeView(questFragment);

                                    Button photoButton = (Button) coreParent.getChildAt(1);
                                    if (photoButton != null) {
                                        //get string value from button tag, split and remove
                                        //and return the list back to the new tag
                                        String urlTag = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                        String tagValue = (String) photoButton.getTag(R.id.photoUrl);
                                        String[] arr = new String[0];
                                        if (tagValue != null)
                                            arr = tagValue.split("\\|");

                                        String tagValueIds = (String) photoButton.getTag(R.id.photoDescriptionIds);
                                        String[] arrIds = new String[0];
                                        if (tagValueIds != null)
                                            arrIds = tagValueIds.split("\\|");
                                        String pString = "";
                                        String pStringIds = "";
                                        // Rebuilds both lists without the deleted photo, keeping
                                        // urls and ids paired by index. For example, urls
                                        // "a.jpg|b.jpg" and ids "7|9" become "a.jpg" and "7" after
                                        // deleting b.jpg.
                                        for (int x = 0; x < arr.length; x++) {

                                            if (arr[x].equals(urlTag) == false) {
                                                pString = pString + arr[x] + "|";
                                                pStringIds = pStringIds + arrIds[x] + "|";
                                            }
                                        }

                                        // Removing the last photo sets both tags to null, which
                                        // validateFormScreen reports as a missing image on a
                                        // required question.
                                        if (pString.length() > 0) {
                                            photoButton.setTag(R.id.photoUrl, pString.substring(0, pString.length() - 1));
                                            photoButton.setTag(R.id.photoDescriptionIds, pStringIds.substring(0, pStringIds.length() - 1));
                                        } else {
                                            photoButton.setTag(R.id.photoUrl, null);
                                            photoButton.setTag(R.id.photoDescriptionIds, null);
                                        }
                                    } else {
                                        Log.e("Null Error", String.format("Variable 'photoButton' is null"));

                                    }
                                }
                            });

                            // Child 1 of the entry holds the picture at index 0 and the
                            // description input at index 1.
                            LinearLayout linearLayout = (LinearLayout) pLayout.getChildAt(1);
                            ImageView imageView = (ImageView) linearLayout.getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + fileName, options);
                            if (bitmap != null && imageView != null) {
                                // The preview is scaled to 250 by 250 pixels, ignoring the aspect
                                // ratio.
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaled);
                                imageView.setImageDrawable(bitmapDrawable);
                            } else {
                                // A picture that cannot be decoded hides its image view; the entry
                                // and its description stay.
                                if (imageView != null)
                                    imageView.setVisibility(View.GONE);
                            }
                            EditText editText = (EditText) linearLayout.getChildAt(1);
                            if (editText == null) {
                                Log.e("Null Error", String.format("Variable 'editText' is null"));
                                return;
                            }
                            // The description id is appended before the increment, so it equals
                            // the id the description input receives below.
                            photoUrlsDescriptionIds = photoUrlsDescriptionIds + generatedId + "|";
                            editText.setId(generatedId++);


                            // The stored optionData is the description typed for this photo.
                            editText.setText(sfqr_.optionData);
                            editText.setTextColor(Color.BLACK);
                            editText.setEnabled(enabled);

                        }

                        // The trailing separator is cut off before both lists become the photo
                        // button's tags.
                        if (photoUrls.length() > 0) {
                            photoButton.setTag(R.id.photoUrl, photoUrls.substring(0, photoUrls.length() - 1));
                            photoButton.setTag(R.id.photoDescriptionIds, photoUrlsDescriptionIds.substring(0, photoUrlsDescriptionIds.length() - 1));
                        }

                        // add the photo that was just taken for this question, if any
                        if (destroyed && photoCounter == selectedPhoto) {
                            // The flag is cleared first, so the photo is added to only one
                            // question and only once.
                            destroyed = false;
                            // The pending photo's absolute path is kept, so readScreen later hands
                            // it to Utility.CopyImageToLocalPath because it starts with "/".
                            String path = outputFileUri.getPath();

                            LinearLayout cLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, questLayout, true);
                            if (cLayout == null) {
                                Log.e("Null Error", String.format("Variable 'cLayout' is null"));
                                return;
                            }

                            LinearLayout pLayout = (LinearLayout) cLayout.getChildAt(cLayout.getChildCount() - 1);
                            if (pLayout == null) {
                                Log.e("Null Error", String.format("Variable 'pLayout' is null"));
                                return;
                            }

                            Button deletePhotoButton = (Button) pLayout.getChildAt(2);

                            if (deletePhotoButton == null) {
                                Log.e("Null Error", String.format("Variable 'deletePhotoButton' is null"));
                                return;
                            }
                            // The delete button holds the full path here, matching the full path
                            // added to the photo button's list below.
                            deletePhotoButton.setTag(R.id.photoUrl, path);
                            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ViewGroup questFragment = (ViewGroup) v.getParent();
                                    if (questFragment == null) {
                                        Log.e("Null Error", String.format("Variable 'questionFragment' is null"));
                                        return;
                                    }

                                    ViewGroup coreParent = (ViewGroup) questFragment.getParent();
                                    if (coreParent == null) {
                                        Log.e("Null Error", String.format("Variable 'coreParent' is null"));
                                        return;
                                    }

                                    coreParent.removeView(questFragment);

                                    Button photoButton = (Button) coreParent.getChildAt(1);
                                    if (photoButton != null) {
                                        //get string value from button tag, split and remove
                                        //and return the list back to the new tag
                                        String urlTag = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                        String tagValue = (String) photoButton.getTag(R.id.photoUrl);
                                        String[] arr = new String[0];
                                        if (tagValue != null)
                                            arr = tagValue.split("\\|");

                                        String tagValueIds = (String) photoButton.getTag(R.id.photoDescriptionIds);
                                        String[] arrIds = new String[0];
                                        if (tagValueIds != null)
                                            arrIds = tagValueIds.split("\\|");
                                        String pString = "";
                                        String pStringIds = "";
                                        for (int x = 0; x < arr.length; x++) {

                                            if (arr[x].equals(urlTag) == false) {
                                                pString = pString + arr[x] + "|";
                                                pStringIds = pStringIds + arrIds[x] + "|";
                                            }
                                        }

                                        if (pString.length() > 0) {
                                            photoButton.setTag(R.id.photoUrl, pString.substring(0, pString.length() - 1));
                                            photoButton.setTag(R.id.photoDescriptionIds, pStringIds.substring(0, pStringIds.length() - 1));
                                        } else {
                                            photoButton.setTag(R.id.photoUrl, null);
                                            photoButton.setTag(R.id.photoDescriptionIds, null);
                                        }
                                    } else {
                                        Log.e("Null Error", String.format("Variable 'photoButton' is null"));

                                    }
                                }
                            });

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true; // inPurgeable is used to free up memory while required
                            options.inInputShareable = true;

                            // Decoded from the camera's file path, not from the asset folder.
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                            if (bitmap != null) {
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaled);
                                ImageView imageView = (ImageView) ((LinearLayout) pLayout.getChildAt(1)).getChildAt(0);
                                if (imageView != null)
                                    imageView.setImageDrawable(bitmapDrawable);
                            }

                            EditText editText = (EditText) ((LinearLayout) pLayout.getChildAt(1)).getChildAt(1);
                            if (editText != null) {
                                // As in onActivityResult, the path and the description's id join
                                // the photo button's tags.
                                photoButton.setTag(R.id.photoUrl, photoButton.getTag(R.id.photoUrl) == null ? path : photoButton.getTag(R.id.photoUrl) + "|" + path);
                                photoButton.setTag(R.id.photoDescriptionIds, photoButton.getTag(R.id.photoDescriptionIds) == null ? String.valueOf(generatedId) : photoButton.getTag(R.id.photoDescriptionIds) + "|" + generatedId);
                                editText.setId(generatedId++);
                                editText.setTextColor(Color.BLACK);

                            }

                            // The buttons follow the screen's enabled state like the rest of the
                            // question.
                            deletePhotoButton.setEnabled(enabled);
                            photoButton.setEnabled(enabled);


                        }
                    }
                    break;
                }

                // The spinner lists the options behind a "Select Option" entry, so position 0
                // means no answer.
                case "DropDown": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_dropdown_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        // Stored answers are kept under the first option's id, whichever option
                        // was picked.
                        final SubscriberFormQuestionOption option = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                        SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                        qRes.formQuestionId = quest.objectId;
                        qRes.formQuestionOptionId = option.objectId;
                        qRes.subscriberId = AppSession.getInstance().subscriberId;
                        String responseValue = "";
                        String optionData = "";
                        SubscriberFormQuestionResponse sfqRes = null;

                        int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);

                        if (index >= 0) {
                            sfqRes = getFormResponse().getFormQuestionResponses().get(index);
                            responseValue = sfqRes.optionValue;
                            optionData = sfqRes.optionData;
                        }

                        TextView questTitle = ((TextView) questLayout.getChildAt(0));
                        questTitle.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // The spinner is the template's child 1 and carries its PlaceHolder as its
                        // plain tag.
                        Spinner spinner = ((Spinner) questLayout.getChildAt(1));
                        spinner.setTag(new PlaceHolder(generatedId, option));
                        spinner.setId(generatedId++);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // set the text size of the selected item
                                if (parent.getChildCount() > 0) {
                                    TextView itemView = (TextView) parent.getChildAt(0);
                                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                                }
                            }

                            public void onNothingSelected(AdapterView<?> parentView) {

                            }

                        });

                        // A copy of the options list, so inserting the prompt entry leaves the
                        // question's own list unchanged.
                        List<SubscriberFormQuestionOption> optionList = new ArrayList<>(quest.getOptions());
                        // Prompt entry with id 0 at index 0; validation treats position 0 as
                        // unanswered.
                        optionList.add(0, new SubscriberFormQuestionOption("Select Option", 0));

                        ArrayAdapter<SubscriberFormQuestionOption> adapter = new ArrayAdapter<SubscriberFormQuestionOption>(this,
                                R.layout.form_spinner_template, optionList);

                        spinner.setAdapter(adapter);

                        // An empty stored value leaves the spinner on the prompt entry.
                        if (sfqRes != null) {
                            if (responseValue.equals("") == false) {
                                // readScreen stores the selected position as optionData, and the
                                // same prompt entry sits at index 0 in both places, so the number
                                // indexes this adapter directly; for example, "2" reselects the
                                // second real option.
                                int selectedIndex = Integer.parseInt(optionData);
                                SubscriberFormQuestionOption selectedOption = adapter.getItem(selectedIndex);
                                int spinnerPosition = adapter.getPosition(selectedOption);
                                spinner.setSelection(spinnerPosition);
                            }

                        }

                        //set layout enabled property
                        spinner.setEnabled(enabled);

                    }

                    break;
                }


                case "Text": {


                    // Single-line text stores its answer under the first option's id.
                    SubscriberFormQuestionOption optionT = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                    SubscriberFormQuestionResponse qRespT = new SubscriberFormQuestionResponse();
                    qRespT.formQuestionId = quest.objectId;
                    qRespT.formQuestionOptionId = optionT.objectId;
                    qRespT.subscriberId = AppSession.getInstance().subscriberId;
                    String optionTValue = "";

                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRespT);
                    if (index >= 0) {
                        optionTValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                    }

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_single_text_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = (TextView) questLayout.getChildAt(0);
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);


                        // The text input is the template's child 1, where validation and reading
                        // look for it.
                        TextView textBox = ((TextView) questLayout.getChildAt(1));
                        textBox.setTag(new PlaceHolder(generatedId, optionT));
                        textBox.setId(generatedId++);
                        textBox.setText((optionTValue));
                        textBox.setEnabled(enabled);

                    }

                    break;
                }

                case "TextArea": {


                    // Multi-line text follows the same pattern as single-line text, with its own
                    // template.
                    SubscriberFormQuestionOption optionTa = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                    SubscriberFormQuestionResponse qRespTa = new SubscriberFormQuestionResponse();
                    qRespTa.formQuestionId = quest.objectId;
                    qRespTa.formQuestionOptionId = optionTa.objectId;
                    qRespTa.subscriberId = AppSession.getInstance().subscriberId;
                    String optionTaValue = "";
                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRespTa);


                    if (index >= 0) {
                        optionTaValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                    }

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_multi_text_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // The text area is the template's child 1.
                        TextView textArea = ((TextView) questLayout.getChildAt(1));
                        textArea.setTag(new PlaceHolder(generatedId, optionTa));
                        textArea.setId(generatedId++);
                        textArea.setText((optionTaValue));

                        //set layout enabled property
                        textArea.setEnabled(enabled);

                    }

                    break;
                }


                case "MultipleAnswer": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_multiple_answer_layout, questContainer, true);

                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // The option list is emptied first because the template is reused and
                        // check boxes are added in code.
                        LinearLayout optionLayout = (LinearLayout) questLayout.getChildAt(1);
                        optionLayout.removeAllViews();

                        // The container's tag holds the first check box id; readScreen counts up
                        // from it, one id per option in option order.
                        optionLayout.setTag(generatedId);

                        for (SubscriberFormQuestionOption option : quest.getOptions()) {

                            SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                            qRes.formQuestionId = quest.objectId;
                            qRes.formQuestionOptionId = option.objectId;
                            qRes.subscriberId = AppSession.getInstance().subscriberId;
                            String responseDataCheck = "";
                            SubscriberFormQuestionResponse sfqRes = null;
                            // Each option has its own stored answer, found with a probe for that
                            // option.
                            int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);
                            if (index >= 0) {
                                sfqRes = getFormResponse().getFormQuestionResponses().get(index);
                                responseDataCheck = sfqRes.optionData;
                            }


                            CheckBox box = new CheckBox(this);
                            LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            box.setTag(new PlaceHolder(generatedId, option));
                            box.setId(generatedId++);

                            box.setText(option.name);

                            // A box is checked only when its stored optionData is "1", the value
                            // readScreen writes for a checked box.
                            if (sfqRes != null) {
                                box.setChecked(responseDataCheck.equals("1"));
                            }

                            box.setLayoutParams(qParams);
                            optionLayout.addView(box);
                            box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                }
                            });

                            //set layout enabled property
                            optionLayout.setEnabled(enabled);

                        }
                    }

                    break;
                }


                case "Draw": {


                    // Draw questions use the first option, so the question needs at least one.
                    SubscriberFormQuestionOption defaultOption = (SubscriberFormQuestionOption) quest.getOptions().get(0);
                    SubscriberFormQuestionResponse sfqr = new SubscriberFormQuestionResponse();
                    sfqr.formQuestionId = quest.objectId;
                    sfqr.formQuestionOptionId = defaultOption.objectId;
                    sfqr.subscriberId = AppSession.getInstance().subscriberId;

                    // All stored drawings for the question are listed below as entries.
                    List<SubscriberFormQuestionResponse> originalQuestionResponses = getFormResponse().getMatchingFormQuestionResponses(sfqr);

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_draw_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);


                        // Child 1 of the template is a row holding the button at index 0 and the
                        // signature image at index 1, where saveSignature writes.
                        Button photoSelect = ((Button) ((LinearLayout) questLayout.getChildAt(1)).getChildAt(0));
                        photoSelect.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, defaultOption));
                        photoSelect.setId(generatedId++);

                        // The button and the image both open the dialog, first recording this
                        // question's layout for saveSignature.
                        photoSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dynamicDrawLayout = questLayout;
                                showSignatureDialog(quest.questionText);
                            }
                        });
                        // View mode hides the button so no new drawing can be made.
                        if (!enabled)
                            photoSelect.setVisibility(View.GONE);

                        // Looked up within questLayout, so each Draw question gets its own image.
                        signatureImage = (ImageView) questLayout.findViewById(R.id.signature_image);

                        signatureImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dynamicDrawLayout = questLayout;
                                showSignatureDialog(quest.questionText);
                            }
                        });

                        String photoUrls = "";
                        String photoUrlsDescriptionIds = "";


                        // Unlike the Photo case, the url list keeps each stored value whole, while
                        // the entry loads the picture by its last path segment.
                        for (SubscriberFormQuestionResponse sfqr_ : originalQuestionResponses) {
                            photoUrls = photoUrls + sfqr_.optionValue + "|";


                            String[] components = sfqr_.optionValue.split("/");
                            String fileName = components[components.length - 1];

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true; // inPurgeable is used to free up memory while required
                            options.inInputShareable = true;

                            // Inflating into questLayout returns questLayout, so its last child is
                            // the new entry.
                            LinearLayout cLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, questLayout, true);

                            LinearLayout pLayout = (LinearLayout) cLayout.getChildAt(cLayout.getChildCount() - 1);

                            Button deletePhotoButton = (Button) pLayout.getChildAt(2);

                            // The delete button remembers only the file name; the handler compares
                            // it with the last segment of each stored url.
                            deletePhotoButton.setTag(R.id.photoUrl, fileName);
                            if (!enabled)
                                deletePhotoButton.setVisibility(View.GONE);

                            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ViewGroup questFragment = (ViewGroup) v.getParent();
                                    ViewGroup coreParent = (ViewGroup) questFragment.getParent();
                                    coreParent.removeView(questFragment);

                                    // The drawing button sits in the template's row at child 1,
                                    // index 0.
                                    Button photoButton = (Button) ((ViewGroup) coreParent.getChildAt(1)).getChildAt(0);
                                    if (photoButton != null) {
                                        //get string value from button tag, split and remove
                                        //and return the list back to the new tag
                                        String urlTag = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                        // The handler splits the drawUrl and photoDescriptionIds
                                        // tags, which this method sets only when stored drawings
                                        // exist.
                                        String tagValue = (String) photoButton.getTag(R.id.drawUrl);
                                        String[] arr = tagValue.split("\\|");

                                        String tagValueIds = (String) photoButton.getTag(R.id.photoDescriptionIds);
                                        String[] arrIds = tagValueIds.split("\\|");
                                        String pString = "";
                                        String pStringIds = "";
                                        for (int x = 0; x < arr.length; x++) {

                                            // Urls are compared by their last path segment, for
                                            // example "/dir/x.png" matches a delete button holding
                                            // "x.png".
                                            if (arr[x].substring(arr[x].lastIndexOf('/') + 1).equals(urlTag) == false) {
                                                pString = pString + arr[x] + "|";
                                                pStringIds = pStringIds + arrIds[x] + "|";
                                            }
                                        }

                                        // Removing the last drawing sets drawUrl to null, which
                                        // validation reports as a missing signature.
                                        if (pString.length() > 0) {
                                            photoButton.setTag(R.id.drawUrl, pString.substring(0, pString.length() - 1));
                                            photoButton.setTag(R.id.photoDescriptionIds, pStringIds.substring(0, pStringIds.length() - 1));
                                        } else {
                                            photoButton.setTag(R.id.drawUrl, null);
                                            photoButton.setTag(R.id.photoDescriptionIds, null);
                                        }
                                    }
                                }
                            });
                            // The picture is read from the asset folder by file name, like stored
                            // photos.
                            Bitmap bitmap = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + fileName, options);
                            LinearLayout pLayout1 = (LinearLayout) pLayout.getChildAt(1);
                            ImageView imageView = (ImageView) pLayout1.getChildAt(0);
                            if (bitmap != null) {
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaled);

                                imageView.setImageDrawable(bitmapDrawable);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }

                            // The description id is recorded before the increment, so it equals
                            // the input's id.
                            photoUrlsDescriptionIds = photoUrlsDescriptionIds + generatedId + "|";
                            EditText editText = (EditText) pLayout1.getChildAt(1);
                            editText.setId(generatedId++);
                            editText.setTextColor(Color.BLACK);
                            editText.setText(sfqr_.optionData);
                            // In view mode the description input is hidden.
                            if (!enabled)
                                editText.setVisibility(View.GONE);

                        }

                        // Trailing separators are trimmed. Both tags are set only when saved
                        // drawings exist; otherwise they stay unset. The urls go under drawUrl,
                        // where validation and reading look for the drawing.
                        if (originalQuestionResponses.size() > 0) {
                            if (photoUrls.length() > 0)
                                photoUrls = photoUrls.substring(0, photoUrls.length() - 1);
                            if (photoUrlsDescriptionIds.length() > 0)
                                photoUrlsDescriptionIds = photoUrlsDescriptionIds.substring(0, photoUrlsDescriptionIds.length() - 1);

                            photoSelect.setTag(R.id.drawUrl, photoUrls);
                            photoSelect.setTag(R.id.photoDescriptionIds, photoUrlsDescriptionIds);
                        }
                        //set layout enabled property
                        photoSelect.setEnabled(enabled);
                    }

                    break;
                }

            }
            // Raised after every question, including types no case handles, so it stays in step
            // with the question index.
            photoCounter = photoCounter + 1;
        }


    }


	/** Method to construct the signature dialog to be displayed */

	private void showSignatureDialog(String message) {
		// A new dialog per call, kept in signatureDialog so saveSignature can find the pad.
		signatureDialog = new Dialog(this,R.style.CustomDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the dialog becomes the view's container through
		// setContentView.
		View layout=inflater.inflate(R.layout.signature_capture_layout, null, false);
		signatureDialog.setContentView(layout);  
		
		// Back and outside touches close the dialog without saving.
		signatureDialog.setCancelable(true);
		signatureDialog.setCanceledOnTouchOutside(true);
		Button cancel = (Button)signatureDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				signatureDialog.dismiss();
			}
		});

		// The label shows the text of the question being signed.
		Button clear = (Button)signatureDialog.findViewById(R.id.clear);
		TextView textView2 = (TextView)signatureDialog.findViewById(R.id.textView2);
		textView2.setText(message);
		clear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				// Clearing wipes the strokes on the pad and keeps the dialog open.
				GestureOverlayView signaturePad = (GestureOverlayView)(signatureDialog.findViewById(R.id.signaturePad));
		        signaturePad.clear(false);
			}
		});
		
		Button getsign = (Button)signatureDialog.findViewById(R.id.getsign);
		getsign.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				// The signature is saved before dismissing because saveSignature reads the pad
				// through signatureDialog.
				saveSignature();
				signatureDialog.dismiss();
			}
		});

		// Layouts that contain the resize marker make the dialog fill the screen; either way the
		// dialog is shown.
		if (layout.findViewById(R.id.resizeMarker)!=null)
		{
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(signatureDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            signatureDialog.getWindow().setAttributes(params);
            signatureDialog.show();
		}
		else
			signatureDialog.show();
	}

	// Save signature as image to device memory and updates buttonwithimage with image file
	public void saveSignature() {
		// Gets a bitmap of the gesture pad from Utility.loadBitmapFromView and writes it as a PNG
		// in the asset folder, named from Utility's date and time strings plus Math.random(). It
		// then shows the drawing in the Draw question recorded in dynamicDrawLayout and sets the
		// button's drawUrl tag to the file path, which validateFormScreen checks and readScreen
		// stores.
		String path = "";
		String filename = "";
		try {
			// The pad is read from the current dialog, so this runs before the dialog is
			// dismissed.
			GestureOverlayView v = (GestureOverlayView)(signatureDialog.findViewById(R.id.signaturePad));
			Bitmap b = Utility.loadBitmapFromView(v);
			// The random suffix keeps two drawings saved within the same time string apart.
			filename = Utility.getTodaysDate() + "_" + Utility.getCurrentTime() + "_"
					+ Math.random();
			// Full path of the PNG; the same path becomes the button's drawUrl tag below.
			path = AppConfiguration.getInstance().AssetDestinationPath
					+ File.separator + filename + ".png";
			File file = new File(path);
			// createNewFile returns false when the file already exists; the result is only logged
			// and the write goes ahead.
			boolean createfile = file.createNewFile();
			Log.d("Forms","Image file created successfully " + createfile);
			FileOutputStream os = new FileOutputStream(file);
			// PNG output at quality 100.
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e) {
			// A failure is only logged; the layout steps below still run with whatever path and
			// name were set.
			Log.v("Gestures", e.getMessage());
			
		}
		
		// Child 1 of the Draw question is the row holding the button at index 0 and the image at
		// index 1.
		LinearLayout dynamicLayout = (LinearLayout)dynamicDrawLayout.getChildAt(1);
		Button signButton = (Button)dynamicLayout.getChildAt(0);
		LinearLayout dynamicImageLayout = (LinearLayout)dynamicLayout;
		ImageView signImageView = (ImageView)dynamicImageLayout.getChildAt(1);
		signImageView.setVisibility(View.VISIBLE);
		
		int requiredWidth=200;
		int requiredHeight=200;
		ImageRetrieve imageRetrieve = new ImageRetrieve();
		// The saved file is read back, decoded with 200 by 200 as the requested size.
		Bitmap bitmap = imageRetrieve.decodeSampledBitmapFromfile(AppConfiguration.getInstance().AssetDestinationPath +File.separator+filename+".png", requiredWidth, requiredHeight, 0);
		// Setting drawUrl makes the question pass required validation and lets readScreen store
		// the path.
		signButton.setTag(R.id.drawUrl, path);
		if (bitmap!=null)
		signImageView.setImageBitmap(bitmap);

	}

	/**
	 * Checks the required questions of one screen in order and returns false at the first one that
	 * fails, after posting an error message or toast for it; it returns true when none fails. Each
	 * question's view is found at position - 1 in detailsLayout, as renderScreen built it.
	 * ProductTable and Table questions are never checked, and required MultipleAnswer and
	 * ProductSelectList questions pass without a check.
	 */
	private boolean validateFormScreen(SubscriberFormScreen formScreen,LinearLayout detailsLayout) {
		
		for (final SubscriberFormQuestion question : formScreen.getFormQuestions()) {
			
			// Product tables are skipped before any other test, whatever their required flag.
			if (question.questionType.equals("ProductTable")) {
				continue;
			}
			
			if (question.questionType.equals("DropDown")&& question.required) {
				
				// The question is found by position, so positions have to match the order
				// renderScreen added the templates.
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					
					final Spinner dropDownQuestionTypeSpinner = (Spinner) questionContainer.getChildAt(1);
					
					// Position 0 is the "Select Option" prompt that renderScreen puts first.
					if (dropDownQuestionTypeSpinner.getSelectedItemPosition()== 0) {

						// Error display is posted to the UI thread because this method also runs
						// on saveForm's background thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dropDownQuestionTypeSpinner.setFocusable(true);
								Toast.makeText(context, getString(R.string.ChooseOption),Toast.LENGTH_SHORT).show();
							}
							
						});
						
						return false;
					}
				}
			}
			
			else if (question.questionType.equals("MultipleAnswer") && question.required) {
				// Required multiple-answer questions pass without a check.
				continue;
			}
			
			else if (question.questionType.equals("Text") && question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					final TextView singleLineQuestionTypeTextView = (TextView) questionContainer.getChildAt(1);
					
					// An empty text counts as missing; text that is only spaces passes.
					if (singleLineQuestionTypeTextView.getText().toString().equals("")) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								singleLineQuestionTypeTextView.setFocusable(true);
								singleLineQuestionTypeTextView.setError(getString(R.string.errorEnterValue));
							}
						});
						
						return false;
					}
				}
			}
			
			else if (question.questionType.equals("TextArea")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					final TextView multiLineQuestionTypeTextView = (TextView) questionContainer.getChildAt(1);
					
					if (multiLineQuestionTypeTextView.getText().toString().equals("") ) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								multiLineQuestionTypeTextView.setFocusable(true);
								multiLineQuestionTypeTextView.setError(getString(R.string.errorEnterValue));
							}
						});
						
						return false;
					}
				}
			}

			
			else if (question.questionType.equals("Date")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					final Button questionTypeDateButton = (Button)(questionContainer.getChildAt(1));
					
					// A date counts as chosen only when the button carries a calendar in
					// selectedDateLocation, which renderScreen sets for saved dates and the picker
					// is given the button to set.
					if(questionTypeDateButton.getTag(R.id.selectedDateLocation)==null)
					{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								questionTypeDateButton.setFocusable(true);
								questionTypeDateButton.setError(getString(R.string.errorChooseValidDate));
							}
						});
						
						return false;
					}
				}
			}
			

			else if (question.questionType.equals("Number")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					
					// An empty number input counts as missing.
					final TextView numberTypeTextView = (TextView) questionContainer.getChildAt(1);
					
					if (numberTypeTextView.getText().toString().equals("")) {

						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								numberTypeTextView.setFocusable(true);
								numberTypeTextView.setError(getString(R.string.errorEnterValue));
							}
						});
						
						return false;
					}
				}
			}
			
			else if (question.questionType.equals("NumberBoxes")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {
					
					// counter walks the input ids; validData counts empty inputs.
					int counter = 0;
					int validData = 0;
					
					// Same path renderScreen used: child 1 holds the label and input columns, and
					// the input column's tag is the first input id.
					LinearLayout numberLayout = (LinearLayout) questionContainer.getChildAt(1);
					LinearLayout numberLayoutInner = (LinearLayout) numberLayout.getChildAt(1);
					// view id of the first number box
					counter = Integer.parseInt(numberLayoutInner.getTag().toString());
					
					// Go through each question option
					for (final SubscriberFormQuestionOption option : question.getOptions()) {
					
						// Inputs are found by consecutive ids, one per option in option order.
						final EditText numberLayoutEditTextView = (EditText) questionContainer.findViewById(counter);
						numberLayoutEditTextView.setTextColor(Color.BLACK);
						
						if (numberLayoutEditTextView.getText().toString().equals("")) {
							
							// Every empty input gets an error, and only the first gets focus. For
							// example, with inputs 20, 21 and 22 where 21 and 22 are empty, both
							// show errors, focus goes to 21 and the method returns false.
							final int finalValidData = validData;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										numberLayoutEditTextView.setFocusable(true);
									}
									numberLayoutEditTextView.setError(getString(R.string.errorEnterValue));
								}
							});
							
							validData++;
						}
						
						counter++;
					}
					
					if(validData > 0) {
						return false;
					}
				}
			}

			else if (question.questionType.equals("ProductNumberBoxes")&& question.required) {
				
				// The product area is child 2 of the question layout, and its inner layout holds
				// the count and first id tags set by renderProductNumberBoxes.
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				LinearLayout outerProductTableLayout = (LinearLayout) questionContainer.getChildAt(2);
				LinearLayout innerProductTableLayout = (LinearLayout) outerProductTableLayout.getChildAt(1);
				// Every input uses the question's first option, so one option type applies to all
				// products.
				SubscriberFormQuestionOption option = question.getOptions().get(0);
				
				// One input per product, ids counting up from the start id.
				int counter = Integer.parseInt(innerProductTableLayout.getTag(R.id.numberOfProducts).toString()); // indicates number of columns
				int editTextViewId = Integer.parseInt(innerProductTableLayout.getTag(R.id.startDynamicId).toString());
				int validData = 0;
				
				// Since we have to iterate on numbers so we have one number type question but multiple answers against for column based on products selected 
				for (int i = 0; i < counter; i++) {
					
					final View finalProductColumn2 = innerProductTableLayout.findViewById(editTextViewId);
					
					int questionOptionType = -1;
					
					// The option type is mapped to a code: Text 0, Number 1, Date 2, DropDown 3,
					// Photo 4, TextArea 5; other types get -1 and are never reported.
					switch (option.questionOptionType) {
					case "Text":
						questionOptionType = 0;
						break;
					case "Date":
						questionOptionType = 2;
						break;
					case "DropDown":
						questionOptionType = 3;
						break;
					case "Number":
						questionOptionType = 1;
						break;
					case "Photo":
						questionOptionType = 4;
						break;
					case "TextArea":
						questionOptionType = 5;
						break;
					}
					
					// Every failing input is counted, and focus goes only to the first one.
					switch (questionOptionType) {
					
					case 0: // Text
						
						EditText productTextColumn = (EditText)finalProductColumn2;
						
						if(productTextColumn.getText().toString().equals("")) {
							
							productTextColumn.setTextColor(Color.BLACK);
							
							final int finalValidData = validData;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									/*
									 * If more than one errors are there then only one time should set focus on first question
									 */
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((EditText)finalProductColumn2).setError(getString(R.string.errorEnterValue));
								}
							});
							
							validData++;
						}
						
						break;
					case 1: // Number
						
						EditText productNumberColumn = (EditText)finalProductColumn2;
						
						if(productNumberColumn.getText().toString().equals("")) {
							productNumberColumn.setTextColor(Color.BLACK);
							
							final int finalValidData = validData;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((EditText)finalProductColumn2).setError(getString(R.string.errorEnterValue));
								}
							});
							validData++;
						}
						
						break;
					case 2: // Date
						
						// A date passes when the button carries a calendar in
						// selectedDateLocation.
						if(finalProductColumn2.getTag(R.id.selectedDateLocation)!=null) {
							Calendar selectedDate = (Calendar) finalProductColumn2.getTag(R.id.selectedDateLocation);
							
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
							@SuppressWarnings("unused")
							String date = simpleDateFormat.format(selectedDate.getTime()).toString();
						}
						else {
							
							final int finalValidData = validData;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((Button)finalProductColumn2).setError(getString(R.string.errorChooseValidDate));
								}
							});
							validData++;
						}
						
						break;
					case 3: // DropDown
						
						Spinner productDropDownColumn = (Spinner)finalProductColumn2;
						
						// Position 0 is the prompt entry that starts each product's spinner.
						if(productDropDownColumn.getSelectedItemPosition() == 0) {
							
							final int finalValidData = validData;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									Toast.makeText(context,getString(R.string.ChooseOption), Toast.LENGTH_SHORT).show();
								}
							});
							validData++;
						}
						
						break;
					case 4: // PhotoCapture
					{
						// Photo inputs never make the question fail.
						if (finalProductColumn2.getTag(R.id.photoUrl) != null) {
							String imageName = finalProductColumn2.getTag(R.id.photoUrl).toString();
						}
						
						break;
					}
					
					case 5: // Long Text
						
						EditText productTextAreaColumn = (EditText)finalProductColumn2;
						
						if(productTextAreaColumn.getText().toString().equals("")) {
							productTextAreaColumn.setTextColor(Color.BLACK);
							
							final int finalValidData = validData;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									if(finalValidData == 0) {
										finalProductColumn2.setFocusable(true);
									}
									((EditText)finalProductColumn2).setError(getString(R.string.errorEnterValue));
								}
							});
							
							validData++;
						}
						
						break;
					}
					
					editTextViewId++;
				}
				
				if(validData > 0) {
					return false;
				}
				
			}
			
			else if (question.questionType.equals("ProductDropDown")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (questionContainer != null) {

					// The product spinner sits in child 2 of the question layout at index 1;
					// position 0 is the "[Select Product]" entry.
					LinearLayout productSpinnerOuterLayout = (LinearLayout)questionContainer.getChildAt(2);
					final Spinner productSpinner = (Spinner)productSpinnerOuterLayout.getChildAt(1);
					
					if(productSpinner.getSelectedItemPosition() == 0) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								productSpinner.setFocusable(true);
								Toast.makeText(context,getString(R.string.ChooseOption), Toast.LENGTH_SHORT).show();
							}
						});
						
						return false;
					}
					
				}
				
			}
			
			else if (question.questionType.equals("ProductSelectList")&& question.required) {
				continue;
			}
			
			else if (question.questionType.equals("Draw")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (question.required&&questionContainer!=null)
				{						
					// Child 1 holds the drawing button at index 0.
					LinearLayout drawLayout = (LinearLayout)questionContainer.getChildAt(1);
					
					final Button drawButton = (Button)drawLayout.getChildAt(0);
					
					// drawUrl is set by saveSignature or, for stored drawings, by renderScreen.
					if (drawButton.getTag(R.id.drawUrl)==null)
					{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								drawButton.setFocusable(true);
								drawButton.setError(getString(R.string.errorPleaseSign));
							}
						});
						
						return false;						
					}

				}
			}
			
			else if (question.questionType.equals("Photo")&& question.required) {
				
				LinearLayout questionContainer = (LinearLayout) detailsLayout.getChildAt(question.position - 1);
				
				if (question.required&&questionContainer!=null)
				{						
					// The photo button is child 1 of the question layout.
					final Button photoButton = (Button)(questionContainer.getChildAt(1));
					
					// photoUrl becomes null when no photo was ever added or the last one was
					// deleted.
					if (photoButton.getTag(R.id.photoUrl)==null)
					{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								photoButton.setFocusable(true);
								photoButton.setError(getString(R.string.errorPleaseChooseImage));
							}
						});
						
						return false;
					}

				}
			}
			
			else if (question.questionType.equals("Table")) {
				// Table questions always pass.
				continue;
			}
		}
		
		// Reached only when no required question failed.
		return true;
	}

/**
 * Activity that shows form screens, with readScreen copying the answers from the screen's views
 * into stored question responses.
 */
    //region Local Variables
    //endregion

    private void readScreen(SubscriberFormScreen screen, SubscriberFormResponse formResponse, LinearLayout formQuestionContainer, boolean showToast) {
        // For each question on the screen, reads its view at position - 1 and either updates the
        // matching stored response or inserts a new one built from the view's PlaceHolder, then
        // sets reloadRequired on formResponse. Matching goes through getFormResponse(), while new
        // rows and reloadRequired use the formResponse argument; both callers pass
        // getFormResponse() for it. Reading has no validation of its own, so SaveCurrentScreen
        // also stores incomplete answers.
        for (SubscriberFormQuestion formQuestion : screen.getFormQuestions()) {
            Log.d("Form Activity read", "Screen questionType: " + formQuestion.questionType);
            switch (formQuestion.questionType) {
                case "DropDown":


                    // Drop-down answers are stored under the first option's id, as renderScreen
                    // looks them up.
                    SubscriberFormQuestionOption dropDownDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse soughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    soughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    soughtAfterFormQuestionResponse.formQuestionOptionId = dropDownDefaultOptionFormQuestionObject.objectId;
                    soughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingFormQuestionResponseObject = null;

                    // indexOf with the probe decides whether this question already has a stored
                    // answer.
                    int indexOfFormQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(soughtAfterFormQuestionResponse);
                    if (indexOfFormQuestionResponse >= 0) {
                        existingFormQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfFormQuestionResponse);
                    }
                    // A question without a matching child is skipped.
                    LinearLayout dropDownContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (dropDownContainer != null) {

                        Spinner dropDownSpinner = (Spinner) dropDownContainer.getChildAt(1);
                        PlaceHolder placeHolder = (PlaceHolder) dropDownSpinner.getTag();

                        // Without a selection the value is empty and the data "0"; otherwise the
                        // value is the shown text and the data the position, for example "Blue"
                        // and "2".
                        String dropDownValue = "";
                        String dropDownData = "0";
                        if (dropDownSpinner.getSelectedItemPosition() > 0) {
                            dropDownValue = dropDownSpinner.getSelectedItem().toString();
                            dropDownData = String.valueOf(dropDownSpinner.getSelectedItemPosition());
                        }

                        Log.d("DropDown Read", String.format("Field reported value of %s at position %s", dropDownValue, dropDownData));
                        // An existing answer is updated in place, so a cleared selection
                        // overwrites it with the empty values.
                        if (existingFormQuestionResponseObject != null) {
                            existingFormQuestionResponseObject.optionValue = dropDownValue;
                            existingFormQuestionResponseObject.optionData = dropDownData;
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingFormQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            // A new answer takes its question, option and id from the spinner's
                            // PlaceHolder.
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(placeHolder, dropDownValue, dropDownData, formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Number":
                    SubscriberFormQuestionOption numberDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse numberSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    numberSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    numberSoughtAfterFormQuestionResponse.formQuestionOptionId = numberDefaultOptionFormQuestionObject.objectId;
                    numberSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingNumberQuestionResponseObject = null;

                    int indexOfNumberQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(numberSoughtAfterFormQuestionResponse);
                    if (indexOfNumberQuestionResponse >= 0) {
                        existingNumberQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfNumberQuestionResponse);
                    }

                    LinearLayout numberContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (numberContainer != null) {
                        // The number input is the question layout's child 1.
                        TextView numberTextView = (TextView) numberContainer.getChildAt(1);

                        PlaceHolder numberPlaceHolder = (PlaceHolder) numberTextView.getTag();

                        // The text is stored as typed, including an empty string.
                        String numericFieldersAnswer = numberTextView.getText().toString();

                        if (existingNumberQuestionResponseObject != null) {
                            existingNumberQuestionResponseObject.optionValue = numericFieldersAnswer;
                            existingNumberQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingNumberQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse numberQuestionResponse = new SubscriberFormQuestionResponse(numberPlaceHolder, numericFieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(numberQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "MultipleAnswer":
                    LinearLayout multipleAnswerContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (multipleAnswerContainer != null) {
                        LinearLayout checkBoxContainer = (LinearLayout) multipleAnswerContainer.getChildAt(1);
                        // check box ids run consecutively from the id stored in the container's tag
                        int checkBoxId = Integer.parseInt(checkBoxContainer.getTag().toString());

                        // One answer per option, with the check box found by consecutive ids from
                        // the container tag.
                        for (SubscriberFormQuestionOption formQuestionOption : formQuestion.getOptions()) {

                            SubscriberFormQuestionResponse multipleAnswerSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                            multipleAnswerSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                            multipleAnswerSoughtAfterFormQuestionResponse.formQuestionOptionId = formQuestionOption.objectId;
                            multipleAnswerSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                            SubscriberFormQuestionResponse existingMultipleAnswerQuestionResponseObject = null;

                            int indexOfMultipleAnswerQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(multipleAnswerSoughtAfterFormQuestionResponse);
                            if (indexOfMultipleAnswerQuestionResponse >= 0) {
                                existingMultipleAnswerQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfMultipleAnswerQuestionResponse);
                            }

                            CheckBox checkBox = (CheckBox) checkBoxContainer.findViewById(checkBoxId++);
                            PlaceHolder placeHolder = (PlaceHolder) checkBox.getTag();
                            // Check boxes store "true" and "1" when checked, otherwise "false" and
                            // "0"; renderScreen checks a box again only for "1".
                            String checkedValue = checkBox.isChecked() ? "true" : "false";
                            String checkedData = checkBox.isChecked() ? "1" : "0";

                            if (existingMultipleAnswerQuestionResponseObject != null) {
                                existingMultipleAnswerQuestionResponseObject.optionValue = checkedValue;
                                existingMultipleAnswerQuestionResponseObject.optionData = checkedData;
                                OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingMultipleAnswerQuestionResponseObject);
                                formResponse.reloadRequired = true;
                            } else {
                                SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(placeHolder, checkedValue, checkedData, formResponse);
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "Text":
                    SubscriberFormQuestionOption textDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse textSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    textSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    textSoughtAfterFormQuestionResponse.formQuestionOptionId = textDefaultOptionFormQuestionObject.objectId;
                    textSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingTextQuestionResponseObject = null;

                    int indexOfTextQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(textSoughtAfterFormQuestionResponse);
                    if (indexOfTextQuestionResponse >= 0) {
                        existingTextQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfTextQuestionResponse);
                    }

                    // Text answers are read from child 1 and stored with empty optionData.
                    LinearLayout containerTextContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (containerTextContainer != null) {
                        TextView textView = (TextView) containerTextContainer.getChildAt(1);

                        PlaceHolder textPlaceHolder = (PlaceHolder) textView.getTag();

                        String fieldersAnswer = textView.getText().toString();

                        if (existingTextQuestionResponseObject != null) {
                            existingTextQuestionResponseObject.optionValue = fieldersAnswer;
                            existingTextQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingTextQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(textPlaceHolder, fieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Date":
                    SubscriberFormQuestionOption dateDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse dateSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    dateSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    dateSoughtAfterFormQuestionResponse.formQuestionOptionId = dateDefaultOptionFormQuestionObject.objectId;
                    dateSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingDateQuestionResponseObject = null;

                    int indexOfDateQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(dateSoughtAfterFormQuestionResponse);
                    if (indexOfDateQuestionResponse >= 0) {
                        existingDateQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfDateQuestionResponse);
                    }

                    LinearLayout dateTextContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (dateTextContainer != null) {
                        // The date button is child 1 and keeps its PlaceHolder under
                        // placeHolderLocation.
                        Button textView = (Button) dateTextContainer.getChildAt(1);

                        PlaceHolder datePlaceHolder = (PlaceHolder) textView.getTag(R.id.placeHolderLocation);

                        String fieldersAnswer = "";

                        // A chosen date is formatted with the record date format, the one
                        // convertToDate tries first when the screen is rendered again; no date
                        // stores an empty string.
                        if (textView.getTag(R.id.selectedDateLocation) != null) {
                            Calendar date = (Calendar) textView.getTag(R.id.selectedDateLocation);
                            SimpleDateFormat formatter = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                            fieldersAnswer = formatter.format(date.getTime());
                        }


                        // An existing date answer is overwritten, even with an empty string.
                        if (existingDateQuestionResponseObject != null) {
                            existingDateQuestionResponseObject.optionValue = fieldersAnswer;
                            existingDateQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingDateQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(datePlaceHolder, fieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }

                    }
                    break;

                case "TextArea":
                    SubscriberFormQuestionOption textAreaDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse textAreaSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    textAreaSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    textAreaSoughtAfterFormQuestionResponse.formQuestionOptionId = textAreaDefaultOptionFormQuestionObject.objectId;
                    textAreaSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingTextAreaQuestionResponseObject = null;

                    int indexOfTextAreaQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(textAreaSoughtAfterFormQuestionResponse);
                    if (indexOfTextAreaQuestionResponse >= 0) {
                        existingTextAreaQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfTextAreaQuestionResponse);
                    }

                    LinearLayout textAreaContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (textAreaContainer != null) {
                        TextView textAreaTextView = null;
                        textAreaTextView = (TextView) textAreaContainer.getChildAt(1);

                        PlaceHolder textAreaPlaceHolder = (PlaceHolder) textAreaTextView.getTag();

                        String fieldersAnswer = textAreaTextView.getText().toString();

                        if (existingTextAreaQuestionResponseObject != null) {
                            existingTextAreaQuestionResponseObject.optionValue = fieldersAnswer;
                            existingTextAreaQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingTextAreaQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(textAreaPlaceHolder, fieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Photo":
                    // Photo answers are stored one row per photo, with rowId as the photo's index.
                    LinearLayout photoContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (photoContainer != null) {
                        // Falls back to an empty option when the question has none, as
                        // renderScreen does.
                        SubscriberFormQuestionOption photoOptionFormQuestionObject = new SubscriberFormQuestionOption();
                        if (formQuestion.getOptions().size() > 0)
                            photoOptionFormQuestionObject = formQuestion.getOptions().get(0);
                        else {
                            Log.e("Question Option", String.format("Could not find default option for form question with id %s and text %s", formQuestion.objectId, formQuestion.questionText));
                        }

                        // The photo button's tags hold the url list and the matching description
                        // ids.
                        Button photoButton = (Button) photoContainer.getChildAt(1);
                        PlaceHolder photoPlaceHolder = (PlaceHolder) photoButton.getTag(R.id.placeHolderLocation);
                        if (photoButton.getTag(R.id.photoUrl) != null) {
                            // Urls and description ids are split on "|" and paired by index.
                            String[] allPhotos = photoButton.getTag(R.id.photoUrl).toString().split("\\|");
                            //todo: handle leading and trailing pipe


                            String[] allDescriptions = photoButton.getTag(R.id.photoDescriptionIds).toString().split("\\|");
                            // The loop runs over description ids; an index past the url list
                            // leaves photoUrl null, and such a row is only logged.
                            for (int j = 0; j < allDescriptions.length; j++) {
                                String fieldDescriptionId = allDescriptions[j];

                                SubscriberFormQuestionResponse photoSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                                photoSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                                photoSoughtAfterFormQuestionResponse.formQuestionOptionId = photoOptionFormQuestionObject.objectId;
                                photoSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                                // rowId j ties each stored row to the photo at index j, so the
                                // probe finds that photo's stored row.
                                photoSoughtAfterFormQuestionResponse.rowId = j;

                                SubscriberFormQuestionResponse existingPhotoQuestionResponseObject = null;

                                int indexOfPhotoQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(photoSoughtAfterFormQuestionResponse);
                                if (indexOfPhotoQuestionResponse >= 0) {
                                    existingPhotoQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfPhotoQuestionResponse);
                                }

                                String photoUrl = null;

                                if (j < allPhotos.length) {
                                    photoUrl = allPhotos[j];
                                    // Paths starting with "/" are passed to
                                    // Utility.CopyImageToLocalPath with the asset folder, and the
                                    // returned path is stored; bare file names are stored as they
                                    // are.
                                    if (!imagePathIsLocal(photoUrl)) {
                                        photoUrl = Utility.CopyImageToLocalPath(allPhotos[j], AppConfiguration.getInstance().AssetDestinationPath + File.separator);
                                    }
                                }
                                // A row is written only when its description input still exists in
                                // the question layout and a url was found.
                                if (photoContainer.findViewById(Integer.parseInt(fieldDescriptionId)) != null && photoUrl != null) {

                                    EditText textInput = (EditText) photoContainer.findViewById(Integer.parseInt(fieldDescriptionId));
                                    textInput.setTextColor(Color.BLACK);
                                    String photoDescription = textInput.getText().toString();
                                    Log.d("Photo Type Read", String.format("Field reported value of %s with data %s", photoUrl, photoDescription));
                                    if (existingPhotoQuestionResponseObject != null) {
                                        existingPhotoQuestionResponseObject.optionValue = photoUrl;
                                        existingPhotoQuestionResponseObject.optionData = photoDescription;
                                        existingPhotoQuestionResponseObject.rowId = j;
                                        OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingPhotoQuestionResponseObject);
                                        formResponse.reloadRequired = true;
                                    } else {
                                        SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(photoPlaceHolder, photoUrl, photoDescription, formResponse);
                                        formQuestionResponse.rowId = j;
                                        OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                        formResponse.reloadRequired = true;
                                    }
                                } else {
                                    // Photos whose description input is gone are only logged.
                                    Log.d("Photo Type Read", String.format("Potentially deleted photo control with url %s and id %s", photoUrl, fieldDescriptionId));
                                }

                            }
                        }
                        // Stored rows past the photos still on the screen belong to deleted photos.
                        int photoRows = photoButton.getTag(R.id.photoDescriptionIds) == null ? 0 : photoButton.getTag(R.id.photoDescriptionIds).toString().split("\\|").length;
                        // Every stored response of this question with a rowId at or past the
                        // remaining count is deleted from the database.
                        for (SubscriberFormQuestionResponse storedPhotoResponse : getFormResponse().getFormQuestionResponses()) {
                            if (storedPhotoResponse.formQuestionId == formQuestion.objectId && storedPhotoResponse.rowId >= photoRows) {
                                OnSightDbRepository.getInstance().deleteSubscriberFormQuestionResponse(storedPhotoResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "Draw":
                    // Draw answers are one row under the first option's id.
                    LinearLayout drawContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (drawContainer != null) {
                        SubscriberFormQuestionOption drawOptionFormQuestionObject = formQuestion.getOptions().get(0);

                        SubscriberFormQuestionResponse drawSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                        drawSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                        drawSoughtAfterFormQuestionResponse.formQuestionOptionId = drawOptionFormQuestionObject.objectId;
                        drawSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                        SubscriberFormQuestionResponse existingDrawQuestionResponseObject = null;

                        int indexOfDrawQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(drawSoughtAfterFormQuestionResponse);
                        if (indexOfDrawQuestionResponse >= 0) {
                            existingDrawQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfDrawQuestionResponse);
                        }

                        // The layout variable now points at the row holding the drawing button.
                        drawContainer = (LinearLayout) drawContainer.getChildAt(1);
                        Button drawButton = (Button) drawContainer.getChildAt(0);
                        PlaceHolder drawPlaceHolder = (PlaceHolder) drawButton.getTag(R.id.placeHolderLocation);
                        // Nothing is written when no drawing exists.
                        if (drawButton.getTag(R.id.drawUrl) != null) {
                            String drawUrl = drawButton.getTag(R.id.drawUrl).toString();
                            // An absolute path, as saveSignature produces, goes through
                            // Utility.CopyImageToLocalPath, and the returned path is stored.
                            if (!imagePathIsLocal(drawUrl))
                                drawUrl = Utility.CopyImageToLocalPath(drawUrl, AppConfiguration.getInstance().AssetDestinationPath + File.separator);

                            if (existingDrawQuestionResponseObject != null) {
                                existingDrawQuestionResponseObject.optionValue = drawUrl;
                                existingDrawQuestionResponseObject.optionData = "";
                                OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingDrawQuestionResponseObject);
                                formResponse.reloadRequired = true;
                            } else {
                                SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(drawPlaceHolder, drawUrl, "", formResponse);
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                // readProductTable returns both updated stored rows and new ones; each is passed
                // to insertOrUpdateFormQuestionResponse.
                case "ProductTable":
                    LinearLayout productContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    List<SubscriberFormQuestionResponse> formQuestionResponses = readProductTable(formQuestion, productContainer);
                    if (formQuestionResponses.size() > 0) {
                        for (SubscriberFormQuestionResponse response : formQuestionResponses) {
                            // Responses whose formResponseId is still 0 are linked to this form
                            // response; others keep theirs.
                            response.formResponseId = response.formResponseId == 0 ? formResponse.id : response.formResponseId;
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(response);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                // Read through readTable; responses still at formResponseId 0 are linked to this
                // form response.
                case "Table":
                    //same as product table, just without products
                    LinearLayout tableContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    List<SubscriberFormQuestionResponse> response = readTable(formQuestion, tableContainer);
                    if (response.size() > 0) {
                        for (SubscriberFormQuestionResponse r : response) {
                            r.formResponseId = r.formResponseId == 0 ? formResponse.id : r.formResponseId;
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(r);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                // Each product number answer is linked to this form response before it is written.
                case "ProductNumberBoxes":
                    LinearLayout productNumberContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (productNumberContainer != null) {
                        List<SubscriberFormQuestionResponse> formQuestionResponses2 = readProductNumberBoxes(formQuestion, productNumberContainer);
                        if (formQuestionResponses2.size() > 0) {
                            for (SubscriberFormQuestionResponse formQuestionResponse2 : formQuestionResponses2) {
                                formQuestionResponse2.formResponseId = formResponse.id;
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse2);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "NumberBoxes":
                    LinearLayout numberBoxContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (numberBoxContainer != null) {
                        // Child 1 holds two columns; the second is the input column whose tag is
                        // the first input id.
                        LinearLayout innerContainer = (LinearLayout) numberBoxContainer.getChildAt(1);
                        innerContainer = (LinearLayout) innerContainer.getChildAt(1);
                        // Ids count up from here, one per option in option order, as renderScreen
                        // assigned them.
                        int firstEditTextId = Integer.parseInt(innerContainer.getTag().toString());

                        int loopIncrementValue = firstEditTextId;


                        for (SubscriberFormQuestionOption formQuestionOption : formQuestion.getOptions()) {

                            SubscriberFormQuestionResponse numberBoxesSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                            numberBoxesSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                            numberBoxesSoughtAfterFormQuestionResponse.formQuestionOptionId = formQuestionOption.objectId;
                            numberBoxesSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                            SubscriberFormQuestionResponse existingNumberBoxesQuestionResponseObject = null;

                            int indexOfNumberBoxesQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(numberBoxesSoughtAfterFormQuestionResponse);
                            if (indexOfNumberBoxesQuestionResponse >= 0) {
                                existingNumberBoxesQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfNumberBoxesQuestionResponse);
                            }

                            // Each option's input is found by the next consecutive id.
                            EditText editText = (EditText) numberBoxContainer.findViewById(loopIncrementValue++);
                            editText.setTextColor(Color.BLACK);
                            PlaceHolder placeHolder = (PlaceHolder) editText.getTag();
                            String fieldersAnswer = editText.getText().toString();

                            if (existingNumberBoxesQuestionResponseObject != null) {
                                existingNumberBoxesQuestionResponseObject.optionValue = fieldersAnswer;
                                existingNumberBoxesQuestionResponseObject.optionData = "";
                                OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingNumberBoxesQuestionResponseObject);
                                formResponse.reloadRequired = true;
                            } else {
                                SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(placeHolder, fieldersAnswer, "", formResponse);
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                // readProductDropDown returns at most one response, which is linked to this form
                // response.
                case "ProductDropDown":
                    LinearLayout productDropDownContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (productDropDownContainer != null) {
                        List<SubscriberFormQuestionResponse> responses = readProductDropDown(formQuestion, productDropDownContainer);
                        if (responses.size() > 0) {
                            for (SubscriberFormQuestionResponse dropDownResp : responses) {
                                dropDownResp.formResponseId = formResponse.id;
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(dropDownResp);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                // readProductSelectList returns one response per product check box.
                case "ProductSelectList":
                    LinearLayout productSelectListContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (productSelectListContainer != null) {
                        List<SubscriberFormQuestionResponse> responses = readProductSelectList(formQuestion, productSelectListContainer);
                        if (responses.size() > 0) {
                            for (SubscriberFormQuestionResponse dropDownResp : responses) {
                                dropDownResp.formResponseId = formResponse.id;
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(dropDownResp);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                // Types with no case are not read.
                default:
                    break;
            }
        }

        // The toast appears only for explicit screen saves; SaveCurrentScreen passes false.
        if (showToast){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, getString(R.string.FormScreenSaved), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


	/**
	 * Any path not starting with "/" counts as local: "x.jpg" is local, "/dir/x.jpg" is not.
	 * Readers pass non-local paths to Utility.CopyImageToLocalPath.
	 */
	private boolean imagePathIsLocal(String path)
	{
		return !path.startsWith("/");
	}

	/**
	 * Counts the categories one level below the parent, or the subscriber's top-level ones when
	 * the parent is 0; the cursor is closed before returning.
	 */
	private int getCategoryCount(long subscriberId, long parentCategoryId, boolean inactiveProductsIncluded)
	{
		Cursor cur;
		
		if (parentCategoryId == 0)
		{
			cur = OnSightDbRepository.getInstance().getTopLevelProductCategoriesBySubscriberCursor(subscriberId, inactiveProductsIncluded);
		}
		else
		{
			cur = OnSightDbRepository.getInstance().getProductCategoriesByParentCategoryCursor(parentCategoryId);
		}
		
		int categoryCount = cur.getCount();
		cur.close();
		
		return categoryCount;
	}
	
	/**
	 * Fills the spinner with the category cursor, top level for parent 0. The cursor stays open
	 * because the adapter reads from it.
	 */
	private void loadCategorySpinner(long subscriberId, long parentCategoryId, Spinner spinner, boolean inactiveProductsIncluded)
	{
		Cursor categories;
		if (parentCategoryId == 0)
		{
			categories = OnSightDbRepository.getInstance().getTopLevelProductCategoriesBySubscriberCursor(subscriberId, inactiveProductsIncluded);
		}
		else
		{
			categories = OnSightDbRepository.getInstance().getProductCategoriesByParentCategoryCursor(parentCategoryId);
		}
		
		// The "name" column of each row is shown in text1 of the spinner template.
		String[] from = new String[] {"name"};
		int[] to = new int[] {R.id.text1};
		
		// SimpleCursorAdapter needs an _id column, and its value reaches
		// addCategorySelectionControls as the id argument of onItemSelected.
		SimpleCursorAdapter categorySpinnerAdapter = new SimpleCursorAdapter(this.context, R.layout.form_spinner_template, categories, from, to, 0x2);
		spinner.setAdapter(categorySpinnerAdapter);
	}
	
	private void showTableRowsHierarchy(SubscriberFormQuestion question, LinearLayout tableRowHierarchy)
	{
		// The table is built from the question's own rows.
		renderTable(question, question.getRows(), tableRowHierarchy);
	}
	
	/**
	 * Walks from the given category up to the top, builds one label row per level with the top
	 * level first, then loads every product under the category, narrows it to the account when an
	 * account form is selected, and renders it for the question type. For example, a lowest
	 * category Cola under Soda under Drinks yields rows Drinks, Soda and Cola.
	 */
	private void showPreselectedProductCategoryHierarchy(long productCategoryObjectId, LinearLayout categoryListView, SubscriberFormQuestion question, LinearLayout tableView)
	{
		categoryListView.removeAllViews();
		
		ProductCategory selectedCategory = OnSightDbRepository.getInstance().getProductCategoryByObjectId(productCategoryObjectId);
		
		List<String> parentCategories = new ArrayList<String>();
		parentCategories.add(selectedCategory.name);
		ProductCategory category = selectedCategory;
		// Parents are prepended while the parent id is above 0, which puts the top level first.
		while(category.parentCategoryId > 0)
		{
			category = OnSightDbRepository.getInstance().getProductCategoryByObjectId(category.parentCategoryId);
			parentCategories.add(0, category.name);
		}
		
		int iterator = 0;
		for(String categoryName : parentCategories)
		{
			LinearLayout productCategory = new LinearLayout(this);
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			clp.setMargins(10, 10, 10, 10);

			productCategory.setWeightSum(10);
			productCategory.setOrientation(LinearLayout.HORIZONTAL);
			productCategory.setLayoutParams(clp);
			
			TextView label = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
			lp.setMargins(0, 0, 0, 0);
			label.setTypeface(null, Typeface.BOLD);
			// The first row is labelled as a category and every later row as a subcategory.
			label.setText(getText(iterator == 0 ? R.string.CategoryLabel : R.string.SubcategoryLabel));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			label.setLayoutParams(lp);
			
			TextView name = new TextView(this);
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
			lp.setMargins(10, 0, 0, 0);
			name.setTypeface(null, Typeface.BOLD);
			name.setText(categoryName);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			name.setLayoutParams(lp);
			
			productCategory.addView(label);
			productCategory.addView(name);
			// Each row's tag is its 1-based position in the category layout.
			productCategory.setTag(String.valueOf(categoryListView.getChildCount()+1));
			
			categoryListView.addView(productCategory);
			iterator++;
		}
		
		// Products from all categories below the selected one are included.
		List<Product> products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(selectedCategory.objectId, AppSession.getInstance().subscriberId, question.inactiveProductsIncluded);
		
		// When an account form is selected, only products available to that account remain.
		if (AppSession.getInstance().hasSelectedAccountForm()) {
			products = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products, AppSession.getInstance().subscriberId, AppSession.getInstance().accountToFormId);
		}
		
		
		// Question types not listed render no products.
		switch(question.questionType)
		{
		case "ProductTable":
			renderProductTable(question, products, tableView);
			break;
		case "ProductNumberBoxes":
			renderProductNumberBoxes(question, products, tableView);
			break;
		case "ProductDropDown":
			renderProductDropDown(question, products, tableView);
			break;
		case "ProductSelectList":
			renderProductSelectList(question, products, tableView);
			break;
		}
	}

	/**
	 * Scrolls the question's first child, its title, into view after the next layout pass; without
	 * the scroll area nothing happens.
	 */
	private void MoveToSelected(SubscriberFormQuestion question)
	{
		final TextView firstChild = (TextView) question.layout.getChildAt(0);
		final NonFocusingScrollView scrollArea = (NonFocusingScrollView) findViewById(R.id.scrollArea);
		if(scrollArea == null) return;

		scrollArea.post(new Runnable() {
			@Override
			public void run() {
				scrollArea.requestChildFocus(firstChild, firstChild);
			}
		});


	}

	/**
	 * Stores the products, their count and the layout on the question so the paging handlers can
	 * redraw the current page later. Next and previous save the visible screen, move the page,
	 * relabel the pager and rebuild the table.
	 */
	private void renderProductTable(final SubscriberFormQuestion question, final List<Product> products, final LinearLayout tableView)
	{
		question.setProductCount(products.size());
		question.products = products;
		question.layout = tableView;
		LoadProductTableForProducts(question);


		setTablePagerLabels(question);

		// Child 3 of the question layout holds the pager buttons and labels.
		Button next = (Button) tableView.getChildAt(3).findViewById(R.id.loadNext);
		Button prev = (Button) tableView.getChildAt(3).findViewById(R.id.loadPrev);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				runOnUiThread(new Runnable() {

					public void run() {
						progressDialog.setMessage(getString(R.string.loading_table));
						progressDialog.setIndeterminate(true);
						progressDialog.show();
						MoveToSelected(question);
					}
				});


				// The screen is saved before paging because rebuilding replaces the current page's
				// input views.
				SaveCurrentScreen();
				// The question object keeps the page position across redraws.
				question.incrementTablePosition();


				setTablePagerLabels(question);
				LoadProductTableForProducts(question);

				Button next = (Button) question.layout.getChildAt(3).findViewById(R.id.loadNext);
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				runOnUiThread(new Runnable() {

					public void run() {
						progressDialog.setMessage(getString(R.string.loading_table));
						progressDialog.setIndeterminate(true);
						progressDialog.show();
						MoveToSelected(question);
					}
				});

				// Saved first for the same reason as in the next handler.
				SaveCurrentScreen();
				question.decrementTablePosition();


				setTablePagerLabels(question);
				LoadProductTableForProducts(question);


			}
		});
	}

	/**
	 * Rebuilds both tables for the current page: the fixed left table with product names and the
	 * scrolling right table with one header row of option names and one input row per product. The
	 * tags record the whole product count and the first input id, which readProductTable reads
	 * back.
	 */
	private void LoadProductTableForProducts(SubscriberFormQuestion question)
	{
		List<Product> products = question.products;
		LinearLayout tableView = question.layout;
		// Child 2 of the question layout holds the fixed table at index 0 and the scrolling one at
		// index 1.
		HorizontalScrollView productOptionsContainer = (HorizontalScrollView) ((LinearLayout)tableView.getChildAt(2)).getChildAt(1);

		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		lp.setMargins(5, 5, 5, 5);

		TableRow.LayoutParams columnLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		columnLayout.setMargins(5, 5, 5, 5);
		
		TableRow.LayoutParams productColumnLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		productColumnLayout.setMargins(5, 5, 5, 5);

		TableLayout productsTable = (TableLayout) ((LinearLayout)tableView.getChildAt(2)).getChildAt(0);
		TableLayout productOptionsTable = (TableLayout) productOptionsContainer.getChildAt(0);
		// The count is the whole list, not the page; readProductTable skips the indexes outside
		// the page.
		productOptionsTable.setTag(R.id.numberOfProducts, products.size());
		// Ids handed out from here on belong to this page's inputs, in row order and then option
		// order.
		productOptionsTable.setTag(R.id.startDynamicId, generatedId);
		
		productOptionsTable.removeAllViews();
		productsTable.removeAllViews();

		//Add the Product column header
		TableRow row = new TableRow(this);
		TableLayout.LayoutParams trlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
		trlp.setMargins(5, 5, 5, 5);
		row.setLayoutParams(trlp);
		row.setBackgroundColor(getResources().getColor(R.color.DarkGray));
		row.setPadding(2, 2, 2, 2);
		TextView column = new TextView(this);
		column.setTextColor(getResources().getColor(R.color.onSightBlue));
		column.setTypeface(null, Typeface.BOLD);
		column.setText(getString(R.string.Product));
		column.setGravity(Gravity.START);
		column.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		column.setLayoutParams(columnLayout);
		row.addView(column);
		productsTable.addView(row, lp);

		//Add the Multiple response Product column headers
		TableRow optionsRow = new TableRow(this);
		optionsRow.setLayoutParams(lp);
		optionsRow.setPadding(2, 2, 2, 2);
		optionsRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
		for (SubscriberFormQuestionOption opt : question.getOptions())
		{
			column = new TextView(this);
			column.setText(opt.name);
			column.setTag(opt);
			column.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			column.setLayoutParams(columnLayout);
			column.setGravity(Gravity.START);
			column.setTextColor(getResources().getColor(R.color.onSightBlue));
			column.setTypeface(null, Typeface.BOLD);
			column.setMinWidth(250);
			optionsRow.addView(column);
		}
		productOptionsTable.addView(optionsRow,lp);

		boolean enabled = (mode != VIEW_FORM_MODE);
		context.getResources();

		// The page is a sublist from the start index to the end index, end excluded; for example,
		// start 10 and end 20 show products 10 to 19.
		for(Product product : question.products.subList(question.getCurrentTableStartPos(),question.getCurrentTableEndPos())) {

			TableRow mchoiceRow = new TableRow(this);

			TableRow.LayoutParams trowlp = new TableRow.LayoutParams(200);
			mchoiceRow.setLayoutParams(trowlp);
			mchoiceRow.setBackgroundColor(getResources().getColor(R.color.LightGrey));
			mchoiceRow.setPadding(2, 2, 2, 2);

			// The input row comes from addDynamicColumnsToRow, which assigns one id per option.
			productOptionsTable.addView(addDynamicColumnsToRow(question, productOptionsContainer, columnLayout, productColumnLayout, enabled, product, mchoiceRow), lp);


			//Add the Product name
			TableRow singleRow = new TableRow(this);
			singleRow.setGravity(Gravity.START);

			TableLayout.LayoutParams trlp5 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);
			trlp5.setMargins(5, 5, 5, 5);
			row.setLayoutParams(trlp5);

			singleRow.setLayoutParams(lp);

			singleRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
			singleRow.setPadding(2, 2, 2, 2);

			LinearLayout productNameHolder = new LinearLayout(this);
			productNameHolder.setLayoutParams(columnLayout);
			productNameHolder.setOrientation(LinearLayout.VERTICAL);
			productNameHolder.setGravity(Gravity.START);
			productNameHolder.setPadding(0, 0, 0, 0);

			TableRow.LayoutParams tableColumnLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tableRowHeight);

			TextView productName = new TextView(this);
			productName.setTextColor(getResources().getColor(R.color.onSightBlue));
			productName.setTypeface(null, Typeface.BOLD);
			productName.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			productName.setGravity(Gravity.CENTER_VERTICAL);
			productName.setText(product.name);
			productName.setLayoutParams(tableColumnLayout);
			productName.setWidth(dipToPx(600));
			productName.setTag(product);

			productNameHolder.addView(productName);

			singleRow.addView(productNameHolder);
			productsTable.addView(singleRow, lp);
		}
		
		// Closes the dialog that the paging handlers show before rebuilding.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});


	}

	/**
	 * The pager shows a 1-based start, the end index and the total; for example, start 0, end 10
	 * and 25 products read "1", "10" and "25".
	 */
	private void setTablePagerLabels(SubscriberFormQuestion question) {
		
		String start = String.valueOf(question.getCurrentTableStartPos()+1);
		String endPosition = String.valueOf(question.getCurrentTableEndPos());
		String totalNumber = String.valueOf(question.getProductCount());

		LinearLayout table = question.layout;

		TextView currentStart = (TextView) table.getChildAt(3).findViewById(R.id.textViewStart);
		TextView currentEnd  = (TextView) table.getChildAt(3).findViewById(R.id.textViewEnd);
		TextView productCount  = (TextView) table.getChildAt(3).findViewById(R.id.textViewTotal);

		currentStart.setText(start);
		currentEnd.setText(endPosition);
		productCount.setText(totalNumber);

		
	}

	/**
	 * Adds one input cell per option for a product, each taking the next id and a PlaceHolder with
	 * option and product. Stored values come from a scan of the question responses, and the first
	 * response matching subscriber, question, option, product and row id wins.
	 */
	private TableRow addDynamicColumnsToRow(SubscriberFormQuestion question, HorizontalScrollView productOptionsContainer, TableRow.LayoutParams columnLayout, TableRow.LayoutParams productColumnLayout,
			boolean enabled, Product product, TableRow mchoiceRow) {
		for (final SubscriberFormQuestionOption opt : question.getOptions()) {

			final SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
			response.formQuestionId = question.objectId;
			response.productId = product.objectId;
			response.formQuestionOptionId = opt.objectId;
			response.subscriberId = AppSession.getInstance().subscriberId;
			
			final SubscriberFormQuestionResponse savedResponse;
			String savedValue = "";

			Iterator it = getFormResponse().getFormQuestionResponses().iterator();
			SubscriberFormQuestionResponse tempResponse;
			boolean keepIterating = true;
			SubscriberFormQuestionResponse tempFoundResponse = null;
			while(it.hasNext() && keepIterating == true)
			{
				tempResponse = (SubscriberFormQuestionResponse) it.next();
				// The probe's row id is whatever a new response starts with, so only rows stored
				// with that same value match.
				if(tempResponse.subscriberId == response.subscriberId
						&& tempResponse.formQuestionId == response.formQuestionId
						&& tempResponse.formQuestionOptionId == response.formQuestionOptionId
						&& tempResponse.productId == response.productId
						&& tempResponse.rowId == response.rowId)
				{
					savedValue = tempResponse.optionValue;
					keepIterating = false;
					tempFoundResponse = tempResponse;
				}
			}
			
			savedResponse = tempFoundResponse;

			// Option types with no case add no cell and use no id.
			switch (opt.questionOptionType) {
			case "Number": { //Type Number
				View column = new EditText(this);
				column.setFocusable(true);
				// Number cells keep their PlaceHolder as the plain tag, which readProductTable
				// reads with getTag().
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);

				EditText et = (EditText) column;
				et.setText(savedValue);
				et.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				et.setTextColor(Color.BLACK);
				column.setLayoutParams(columnLayout);
				et.setWidth(400);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				et.setSelectAllOnFocus(true);
				et.setInputType(InputType.TYPE_CLASS_NUMBER);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}
			case "DropDown"://String is the text value of the Spinner item
			{
				View column = new Spinner(this);
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);
				column.setFocusable(true);
				column.setFocusableInTouchMode(true);
				column.setLayoutParams(columnLayout);
				column.setPadding(0, 0, 0, 0);
				
				String selectLabel = String.valueOf(this.getText(R.string.SelectOption));
				String rawValue = opt.value;
				String descriptor = selectLabel + "|" + rawValue;
				// The items are the prompt followed by the option's values split on "|"; for
				// example, a value "Yes|No" gives prompt, Yes, No.
				final String[] optionValues = descriptor.split("\\|");

				final Spinner spinner = (Spinner) column;
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						TextView tv = null;
						if(parent.getChildCount() > 0)
						{
							tv = (TextView) parent.getChildAt(0);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
				
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.form_spinner_template, optionValues);
				spinner.setAdapter(spinnerArrayAdapter);

				// The saved text is selected by its position in the items; a stored "No" selects
				// position 2.
				if (savedResponse != null && !savedValue.equals("")) {

					int savedPosition = spinnerArrayAdapter.getPosition(savedValue);
					spinner.setSelection(savedPosition);
					
				}

				column.setEnabled(enabled);
				mchoiceRow.addView(column);

				break;
			}
			case "Date": //Calendar
			{
				View column = new Button(this);
				column.setFocusable(true);
				// Date cells keep the PlaceHolder under placeHolderLocation and the chosen date in
				// selectedDateLocation.
				column.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);
				column.setFocusableInTouchMode(true);
				final Button finalProductColumn = (Button) column;
				finalProductColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				finalProductColumn.setText(savedResponse != null && !savedValue.equals("") ? savedValue : getText(R.string.select_date));

				if (savedResponse != null && !savedValue.equals("")) {

					// The saved text is parsed back into a calendar so validation and reading
					// treat it as chosen.
					Calendar cal = createCalendarWithDate(savedValue);
					column.setTag(R.id.selectedDateLocation, cal);
				}

				column.setLayoutParams(columnLayout);
				column.setOnClickListener(new View.OnClickListener() {


					@Override
					public void onClick(View v) {
						DatePickerFragment picker = new DatePickerFragment();
						picker.show(getFragmentManager(), "datePicker", finalProductColumn, false);


					}
				});

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}
			case "Photo":
			{
				View column = new ImageButton(this);
				// The placeholder is tagged before the id is assigned; the id still comes from the
				// same counter.
				column.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, opt, product));

				if (savedResponse != null && !savedValue.equals(""))
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
					options.inInputShareable = true;

					// Saved pictures are loaded from the asset folder by the stored value.
					String imagePath = AppConfiguration.getInstance().AssetDestinationPath + File.separator + savedValue;
					Bitmap bm = BitmapFactory.decodeFile(imagePath, options);

					if (bm != null)
					{
						Bitmap bitmapOrig = Bitmap.createScaledBitmap(bm, 75, 75, false);

						BitmapDrawable bmd = new BitmapDrawable(getResources(), bitmapOrig);
						((ImageButton) column).setImageDrawable(bmd);
					}
					else
					{
						((ImageButton) column).setImageResource(R.drawable.camera_icon);
					}

					// The photoUrl tag is what readProductTable stores for this cell.
					column.setTag(R.id.photoUrl, savedValue);

				}
				else {

					((ImageButton) column).setImageResource(R.drawable.camera_icon);
				}
				column.setFocusable(true);

				column.setId(generatedId++);
				column.setLayoutParams(productColumnLayout);

				ImageButton ibutton = (ImageButton) column;
				ibutton.setMaxWidth(50);
				column.setMinimumHeight(50);
				ibutton.setMaxHeight(50);
				column.setMinimumHeight(50);

				// The cell's id is captured so the click can record which button the picture
				// belongs to.
				final int finalNextId = column.getId();
				column.setOnClickListener(new View.OnClickListener()
										  {

											  @Override
											  public void onClick(View arg0)
											  {
												  currentImageButtonId = finalNextId;
												  // Request 1338 makes onActivityResult update the
												  // button whose id is in currentImageButtonId.
												  openPictureChooserIntent(PictureForPhotoQuestionOptionRequestCode);

											  }
										  }
				);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}
			case "TextArea":
			{
				View column = new EditText(this);
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setFocusable(true);

				column.setId(generatedId++);
				EditText et = (EditText) column;
				et.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				et.setText(savedValue);
				et.setTextColor(Color.BLACK);
				column.setLayoutParams(columnLayout);
				et.setMaxLines(0);
				et.setWidth(400);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				et.setSelectAllOnFocus(true);
				et.setInputType(InputType.TYPE_CLASS_TEXT);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;	
			}
			case "Text": {//type Text
				View column = new EditText(this);
				column.setTag(new PlaceHolder(generatedId, opt, product));
				column.setId(generatedId++);
				column.setFocusable(true);

				EditText et = (EditText) column;
				et.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				et.setText(savedValue);
				et.setTextColor(Color.BLACK);
				et.setWidth(400);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				et.setSelectAllOnFocus(true);
				column.setLayoutParams(columnLayout);
				et.setInputType(InputType.TYPE_CLASS_TEXT);

				column.setEnabled(enabled);
				mchoiceRow.addView(column);
				break;
			}

			}
		}

		return (mchoiceRow);
	}

/**
 * Activity that draws a form question as a table. Row names sit in a fixed left column, and one
 * scrolling column per option holds an editable cell per row. The activity reads those cells back
 * into responses.
 */
    //region Table Methods
    private void renderTable(final SubscriberFormQuestion question, List<SubscriberFormQuestionRow> products, LinearLayout rootContainer) {
        // Height of the fixed row name cells
        int heightPadding = dipToPx(80);
        // The rows' name cells use the 80 dp height computed above.
        dipToPx(150);

        // Child 2 of the question layout holds the fixed name table at index 0 and a scrolling
        // view at index 1.
        LockedHorizontalScrollView headerScrollView = (LockedHorizontalScrollView) ((LinearLayout) rootContainer.getChildAt(2)).getChildAt(1);
        // Mode 2 renders the table read-only
        boolean enableItems = mode != VIEW_FORM_MODE;

        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, tableRowHeight);
        tableRowParams.setMargins(5, 5, 5, 5);

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, tableRowHeight);
        cellParams.setMargins(5, 5, 5, 5);

        TableRow.LayoutParams footerParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, tableRowHeight);
        footerParams.setMargins(5, 5, 5, 5);

        TableLayout headerTable = (TableLayout) ((LinearLayout) rootContainer.getChildAt(2)).getChildAt(0);

        TableLayout table = (TableLayout) headerScrollView.getChildAt(0);
        // Remember row count and first dynamic id for reading the table back
        table.setTag(R.id.numberOfProducts, products.size());
        // Ids handed out from here belong to the table's cells, in row order and then option
        // order.
        table.setTag(R.id.startDynamicId, generatedId);

        table.removeAllViews();
        headerTable.removeAllViews();


        TableRow topHeaderRow = new TableRow(FormActivity.this);
        TableLayout.LayoutParams headerLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, tableRowHeight);
        headerLayoutParams.setMargins(5, 5, 5, 5);
        topHeaderRow.setLayoutParams(headerLayoutParams);
        topHeaderRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
        topHeaderRow.setPadding(5, 2, 2, 2);
        // Initialize and Add Fixed Top Left Header Cell
        TextView headerCell = new TextView(this);
        headerCell.setTextColor(getResources().getColor(R.color.onSightBlue));
        headerCell.setTypeface(null, BOLD);
        headerCell.setText((getString(R.string.Rows)));
        headerCell.setGravity(Gravity.START);
        headerCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        headerCell.setLayoutParams(cellParams);
        topHeaderRow.addView(headerCell);
        headerTable.addView(topHeaderRow, tableRowParams);
        TableRow headerRow = new TableRow(FormActivity.this);
        headerRow.setLayoutParams(tableRowParams);
        headerRow.setPadding(2, 2, 2, 2);
        headerRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
        // Add Table Head Columns
        for (SubscriberFormQuestionOption option : question.getOptions()) {
            TextView columnHeaderText = new TextView(this);
            columnHeaderText.setText(option.name);
            columnHeaderText.setTag(option);
            columnHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            columnHeaderText.setLayoutParams(cellParams);
            columnHeaderText.setGravity(Gravity.START);
            columnHeaderText.setTextColor(getResources().getColor(R.color.onSightBlue));
            columnHeaderText.setTypeface(null, BOLD);
            headerRow.addView(columnHeaderText);
        }
        table.addView(headerRow, tableRowParams);
        // Each row has one cell per option, and stored answers are found by row id.
        for (SubscriberFormQuestionRow product : products) {
            TableRow row = new TableRow(FormActivity.this);
            row.setLayoutParams(tableRowParams);
            row.setBackgroundColor(getResources().getColor(R.color.LightGrey));
            row.setPadding(2, 2, 2, 2);
            // Render Product Fields
            for (SubscriberFormQuestionOption option : question.getOptions()) {
                SubscriberFormQuestionResponse qResponse = new SubscriberFormQuestionResponse();
                qResponse.formQuestionId = question.objectId;
                // The row's object id identifies the row in stored answers.
                qResponse.rowId = product.objectId;
                qResponse.formQuestionOptionId = option.objectId;
                qResponse.subscriberId = AppSession.getInstance().subscriberId;

                int responseIndex = getFormResponse().getFormQuestionResponses().indexOf(qResponse);

                SubscriberFormQuestionResponse response = null;
                String value = "";

                if (responseIndex >= 0) {
                    response = getFormResponse().getFormQuestionResponses().get(responseIndex);
                    value = response.optionValue;
                }

                // Option types with no case add no cell and use no id.
                switch (option.questionOptionType) {
                    case "Text":
                        EditText packingItemText = new EditText(this);
                        packingItemText.setTag(new PlaceHolder(generatedId, option, product));
                        packingItemText.setId(generatedId++);
                        packingItemText.setFocusable(true);
                        packingItemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        packingItemText.setText(value);
                        packingItemText.setImeOptions(IME_ACTION_DONE);
                        packingItemText.setTextColor(Color.BLACK);
                        packingItemText.setLayoutParams(cellParams);
                        packingItemText.setInputType(InputType.TYPE_CLASS_TEXT);
                        packingItemText.setEnabled(enableItems);
                        row.addView(packingItemText);
                        break;
                    case "Number":
                        EditText packingItemNumber = new EditText(this);
                        packingItemNumber.setFocusable(true);
                        packingItemNumber.setTag(new PlaceHolder(generatedId, option, product));
                        packingItemNumber.setId(generatedId++);
                        packingItemNumber.setText(value);
                        packingItemNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        packingItemNumber.setLayoutParams(cellParams);
                        packingItemNumber.setImeOptions(IME_ACTION_DONE);
                        packingItemNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                        packingItemNumber.setTextColor(Color.BLACK);
                        packingItemNumber.setEnabled(enableItems);
                        row.addView(packingItemNumber);
                        break;
                    case "Date":
                        final Button packingItemDateButton = new Button(this);
                        packingItemDateButton.setFocusable(true);
                        packingItemDateButton.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));
                        packingItemDateButton.setId(generatedId++);
                        packingItemDateButton.setFocusableInTouchMode(true);
                        packingItemDateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        packingItemDateButton.setText(response != null && !value.equals("") ? value : getText(R.string.select_date));
                        // Create Calendar Instance
                        if (response != null && !value.equals(""))
                            packingItemDateButton.setTag(R.id.selectedDateLocation, createCalendarWithDate(value));
                        packingItemDateButton.setLayoutParams(cellParams);
                        packingItemDateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DatePickerFragment dateFragment = new DatePickerFragment();
                                dateFragment.show(getFragmentManager(), "datePicker", packingItemDateButton, false);
                            }
                        });
                        packingItemDateButton.setEnabled(enableItems);
                        row.addView(packingItemDateButton);
                        break;
                    case "DropDown":
                        Spinner dropDown = new Spinner(this);
                        dropDown.setTag(new PlaceHolder(generatedId, option, product));
                        dropDown.setId(generatedId++);
                        dropDown.setFocusable(true);
                        dropDown.setFocusableInTouchMode(true);
                        dropDown.setLayoutParams(cellParams);
                        dropDown.setPadding(0, 0, 0, 0);
                        // The prompt entry at position 0 comes first, followed by the option's
                        // values split on "|".
                        String strValues = "Select Option|" + option.value;
                        final String[] dropDownItems = strValues.split("\\|");
                        dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Change size of first element every time it is selected
                                if (parent.getChildCount() > 0) {
                                    ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<String>(this, R.layout.form_spinner_template, dropDownItems);
                        dropDown.setAdapter(adapter);
                        // A stored value is selected by its text's position in the items.
                        if (response != null && !value.equals(""))
                            dropDown.setSelection(adapter.getPosition(value));
                        dropDown.setEnabled(enableItems);
                        row.addView(dropDown);
                        break;
                    case "Photo":
                        ImageButton cameraImage = new ImageButton(FormActivity.this);
                        cameraImage.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));
                        if (response != null && !value.equals("")) {

                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inPurgeable = true;
                            bmOptions.inInputShareable = true;
                            BitmapDrawable draw;
                            {
                                try {
                                    // Only the file name after the last separator is kept, and the
                                    // picture is loaded from the asset folder by it.
                                    String fileName = value.substring(value.lastIndexOf(File.separator) + 1);
                                    Bitmap bitmap = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + fileName, bmOptions);
                                    // A file that cannot be decoded makes the scaling throw, which
                                    // shows the camera icon instead.
                                    Bitmap preview = Bitmap.createScaledBitmap(bitmap, dipToPx(75), dipToPx(75), false);
                                    draw = new BitmapDrawable(getResources(), preview);
                                    cameraImage.setImageDrawable(draw);
                                } catch (Exception e) {
                                    cameraImage.setImageResource(R.drawable.camera_icon);
                                }
                            }
                            // The stored value stays the cell's photoUrl tag, which readTable
                            // reads back.
                            cameraImage.setTag(R.id.photoUrl, value);
                        } else {
                            cameraImage.setImageResource(R.drawable.camera_icon);
                        }
                        cameraImage.setFocusable(true);
                        cameraImage.setId(generatedId++);
                        cameraImage.setLayoutParams(footerParams);
                        // The cell's id is captured so the click can record which button the
                        // picture belongs to.
                        final int finalNextDynamicId = cameraImage.getId();
                        cameraImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentImageButtonId = finalNextDynamicId;
                                openPictureChooserIntent(PictureForPhotoQuestionOptionRequestCode);
                            }
                        });
                        cameraImage.setEnabled(enableItems);
                        row.addView(cameraImage);
                        break;
                    case "TextArea":
                        EditText remarksText = new EditText(this);
                        remarksText.setTag(new PlaceHolder(generatedId, option, product));
                        remarksText.setFocusable(true);
                        remarksText.setId(generatedId++);
                        remarksText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        remarksText.setText(value);
                        remarksText.setMaxLines(0);
                        remarksText.setImeOptions(IME_ACTION_DONE);
                        remarksText.setInputType(InputType.TYPE_CLASS_TEXT);
                        remarksText.setTextColor(Color.BLACK);
                        remarksText.setLayoutParams(cellParams);
                        remarksText.setEnabled(enableItems);
                        row.addView(remarksText);
                        break;
                }
            }
            table.addView(row, tableRowParams);
            // Put product name in fixed table
            TableRow samplesRow = new TableRow(FormActivity.this);
            samplesRow.setGravity(Gravity.CENTER_VERTICAL);
            TableLayout.LayoutParams samplesRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, heightPadding);
            samplesRowParams.setMargins(5, 5, 5, 5);
            // The top-left header row gets the taller row parameters on each pass.
            topHeaderRow.setLayoutParams(samplesRowParams);
            samplesRow.setLayoutParams(tableRowParams);
            samplesRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
            samplesRow.setPadding(2, 2, 2, 2);
            LinearLayout productNamePanel = new LinearLayout(this);
            productNamePanel.setLayoutParams(cellParams);
            productNamePanel.setOrientation(LinearLayout.VERTICAL);
            productNamePanel.setGravity(Gravity.CENTER_VERTICAL);
            TableRow.LayoutParams productNameParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, heightPadding);
            productNameParams.setMargins(5, 5, 5, 5);
            TextView productNameCell = new TextView(this);
            productNameCell.setTextColor(getResources().getColor(R.color.onSightBlue));
            productNameCell.setTypeface(null, BOLD);
            productNameCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            productNameCell.setGravity(Gravity.CENTER_VERTICAL);
            productNameCell.setText(product.name);
            productNameCell.setLayoutParams(productNameParams);
            productNameCell.setWidth(dipToPx(600));

            productNameCell.setTag(product);
            productNamePanel.addView(productNameCell);
            samplesRow.addView(productNamePanel);
            headerTable.addView(samplesRow, tableRowParams);
        }
    }

    /**
     * Turns a stored date string into a calendar; a string neither date format can parse gives the
     * current time.
     */
    private Calendar createCalendarWithDate(String date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(convertToDate(date));
        return cal;
    }
    /**
     * Reads the current page's cells back into responses. Ids start at the start id tag and follow
     * row order and then option order; indexes before the page start are skipped without using
     * ids, so the page's first product reads from the start id.
     */
    private List<SubscriberFormQuestionResponse> readProductTable(SubscriberFormQuestion question, LinearLayout rootContainer) {
        List<SubscriberFormQuestionResponse> responses = new ArrayList<>();
        // Read every dynamic item inside the scrollable table.
        // Get the scrollable table holding the dynamic values
        HorizontalScrollView scrollView = (HorizontalScrollView) ((LinearLayout) rootContainer.getChildAt(2)).getChildAt(1);

        TableLayout table = (TableLayout) scrollView.getChildAt(0);
        int numberOfProducts = Integer.parseInt(table.getTag(R.id.numberOfProducts).toString());
        int startId = Integer.parseInt(table.getTag(R.id.startDynamicId).toString());
        View field;
        PlaceHolder ph;
        for (int productIndex = 0; productIndex < numberOfProducts; productIndex++) {

            // Products outside the page have no cells in the table.
            if (productIndex < question.getCurrentTableStartPos() || productIndex > question.getCurrentTableEndPos())
                continue;

            for (SubscriberFormQuestionOption option : question.getOptions()) {
                field = table.findViewById(startId++);
                // A missing cell is skipped; its id has already been consumed, keeping later cells
                // aligned.
                if (field == null) {
                    continue;
                }

                String value = "";
                int type = -1;
                // Option type mapped to a code: Text 0, Number 1, Date 2, DropDown 3, Photo 4,
                // TextArea 5.
                switch (option.questionOptionType) {
                    case "Text":

                        type = 0;
                        break;
                    case "Number":

                        type = 1;
                        break;
                    case "Date":

                        type = 2;
                        break;
                    case "DropDown":

                        type = 3;
                        break;
                    case "Photo":

                        type = 4;
                        break;
                    case "TextArea":

                        type = 5;
                        break;
                }

                switch (type) {
                    case 0:
                        ph = (PlaceHolder) field.getTag();
                        value = ((EditText) field).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 1:
                        ph = (PlaceHolder) field.getTag();
                        value = ((EditText) field).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 2:
                        ph = (PlaceHolder) field.getTag(R.id.placeHolderLocation);
                        if (field.getTag(R.id.selectedDateLocation) != null) {
                            try {
                                Calendar calReq = (Calendar) field.getTag(R.id.selectedDateLocation);
                                // Table dates are written in the short date format;
                                // createCalendarWithDate reads them back through convertToDate's
                                // short-format fallback.
                                SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);
                                value = sdf.format(calReq.getTime());
                            } catch (ClassCastException e) {
                                // A date tag holding a String instead of a Calendar is used as it
                                // is.
                                value = (String) field.getTag(R.id.selectedDateLocation);
                            }
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 3:
                        ph = (PlaceHolder) field.getTag();
                        int spinnerPos = ((Spinner) field).getSelectedItemPosition();
                        // Position 0 is the prompt entry, which leaves the value empty.
                        if (spinnerPos > 0)
                            value = ((Spinner) field).getSelectedItem().toString();

                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 5:
                        ph = (PlaceHolder) field.getTag();
                        value = ((EditText) field).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 4:
                        ph = (PlaceHolder) field.getTag(R.id.placeHolderLocation);
                        if (field.getTag(R.id.photoUrl) != null) {
                            value = field.getTag(R.id.photoUrl).toString();
                            // Absolute paths go to Utility.CopyImageToLocalPath, and the returned
                            // path is stored.
                            if (!imagePathIsLocal(value))
                                value = Utility.CopyImageToLocalPath(value, AppConfiguration.getInstance().AssetDestinationPath + File.separator);
                        }

                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    default:
                        ph = null;
                }

                SubscriberFormQuestionResponse qResponse = new SubscriberFormQuestionResponse();
                qResponse.formQuestionId = question.objectId;
                qResponse.productId = ph.product.objectId;
                qResponse.formQuestionOptionId = option.objectId;
                qResponse.subscriberId = AppSession.getInstance().subscriberId;
                // The probe has no row id set, so it matches stored answers by question, option
                // and product.
                int responseIndex = getFormResponse().getFormQuestionResponses().indexOf(qResponse);

                SubscriberFormQuestionResponse response = null;
                if (responseIndex >= 0) {
                    response = getFormResponse().getFormQuestionResponses().get(responseIndex);
                }

                // An existing answer is updated even when the cell is now empty; a new one is
                // created only for a non-empty value.
                if (response != null) {
                    response.optionValue = value;
                    response.optionData = "";
                    responses.add(response);
                } else {
                    if (!value.isEmpty())
                        responses.add(new SubscriberFormQuestionResponse(ph, value, ""));
                }
            }
        }
        return responses;
    }
    //endregion

    private List<SubscriberFormQuestionResponse> readTable(SubscriberFormQuestion question, LinearLayout questionLayout) {

        TableLayout formTable;
        int startDynamicId;
        ArrayList<SubscriberFormQuestionResponse> formResponses = new ArrayList<>();
        // The scrolling view at child 2 index 1 holds the table whose tags renderTable set.
        HorizontalScrollView responseView = (HorizontalScrollView) (((LinearLayout)questionLayout.getChildAt(2)).getChildAt(1));
        formTable = (TableLayout)responseView.getChildAt(0);
        int numberOfRows = Integer.parseInt(formTable.getTag(R.id.numberOfProducts).toString());
        startDynamicId = Integer.parseInt(formTable.getTag(R.id.startDynamicId).toString());

        // Input views carry consecutive ids, one per option per row, starting at startDynamicId
        for (int k = 0; k<numberOfRows;k++)
        {
            // Cells are read one per option per row with consecutive ids, the order renderTable
            // created them in.
            for (SubscriberFormQuestionOption product:question.getOptions()) {
                View userResponseView = formTable.findViewById(startDynamicId++);
                String stringResponse="";
                PlaceHolder placeHolder = null;
                switch (product.questionOptionType) {
                    case "Date":
                        placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                        if (userResponseView.getTag(R.id.selectedDateLocation) != null) {
                            Calendar date = (Calendar) userResponseView.getTag(R.id.selectedDateLocation);

                            // Table dates are written in the short date format; convertToDate
                            // falls back to it when reading them.
                            SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);
                            stringResponse = sdf.format(date.getTime());
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "Text":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        stringResponse = ((EditText)userResponseView).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "DropDown":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        Spinner dropDownResponseView = (Spinner) userResponseView;
                        // Position 0 is the prompt entry, which leaves the answer empty.
                        if (dropDownResponseView.getSelectedItemPosition()>0)
                        {
                            stringResponse =dropDownResponseView.getSelectedItem().toString();
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "Number":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        stringResponse =((EditText)userResponseView).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "Photo":
                        placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                        if (userResponseView.getTag(R.id.photoUrl)!=null) {
                            stringResponse = userResponseView.getTag(R.id.photoUrl).toString();

                            // Absolute paths go to Utility.CopyImageToLocalPath, and the returned
                            // path is stored.
                            if (!this.imagePathIsLocal(stringResponse))
                            {
                                stringResponse = Utility.CopyImageToLocalPath(stringResponse, AppConfiguration.getInstance().AssetDestinationPath + File.separator);
                            }
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "TextArea":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        stringResponse = ((EditText)userResponseView).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                }

                SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
                response.formQuestionId = question.objectId;
                // The row comes from the cell's PlaceHolder, which renderTable created with the
                // row.
                response.rowId = placeHolder.row.objectId;
                response.formQuestionOptionId = product.objectId;
                response.subscriberId = AppSession.getInstance().subscriberId;

                int index = this.getFormResponse().getFormQuestionResponses().indexOf(response);
                SubscriberFormQuestionResponse cachedResponse = null;
                if (index >= 0)
                    cachedResponse = this.getFormResponse().getFormQuestionResponses().get(index);

                // An existing answer is updated even with an empty value; a new one is created
                // only for a non-empty value.
                if (cachedResponse != null)
                {
                    cachedResponse.optionValue = stringResponse;
                    cachedResponse.optionData = "";
                    formResponses.add(cachedResponse);
                }
                else if (!stringResponse.isEmpty())
                    formResponses.add(new SubscriberFormQuestionResponse(placeHolder, stringResponse, ""));
            }
        }

        return formResponses;
    }

    /**
     * Builds one label and one input per product, all of the first option's type, in two parallel
     * columns. The input column's tags record the product count and first id, which validation and
     * readProductNumberBoxes use to walk the inputs.
     */
    private void renderProductNumberBoxes(SubscriberFormQuestion question, List<Product> products, LinearLayout generatedDynamicLayout) {
        LinearLayout productNumberLabelsLayout = (LinearLayout) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(0);
        LinearLayout productNumberLayout = (LinearLayout) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(1);

        SubscriberFormQuestionOption option = question.getOptions().get(0);
        // Both columns are emptied because choosing another category calls this again.
        productNumberLabelsLayout.removeAllViews();
        productNumberLayout.removeAllViews();

        //Set Helper Vars
        productNumberLayout.setTag(R.id.numberOfProducts, products.size());
        // Inputs take consecutive ids from here, one per product in list order.
        productNumberLayout.setTag(R.id.startDynamicId, generatedId);

        for (Product product : products) {
            option = question.getOptions().get(0);

            SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
            response.formQuestionId = question.objectId;
            response.productId = product.objectId;
            response.formQuestionOptionId = option.objectId;
            response.subscriberId = AppSession.getInstance().subscriberId;

            String cachedValue = "";
            SubscriberFormQuestionResponse cachedResponse = null;

            // Each product's stored answer is found with a probe naming the product.
            int foundResponseIndex = this.getFormResponse().getFormQuestionResponses().indexOf(response);
            if (foundResponseIndex >= 0) {
                cachedResponse = this.getFormResponse().getFormQuestionResponses().get(foundResponseIndex);
                cachedValue = cachedResponse.optionValue;
            }

            //Set Product Labels
            TextView productLabelTextView;
            productLabelTextView = new TextView(FormActivity.this);

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,50); //Height
            int left_margin = 10;   int top_margin = 10; int right_margin = 10;  int bottom_margin = 10;
            tvParams.setMargins(left_margin, top_margin, right_margin, bottom_margin);

            productLabelTextView.setHeight(50);
            productLabelTextView.setGravity(Gravity.START);
            productLabelTextView.setTypeface(null, Typeface.BOLD);
            productLabelTextView.setText(product.name);
            productLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            productLabelTextView.setLayoutParams(tvParams);

            productNumberLabelsLayout.addView(productLabelTextView);

            switch (option.questionOptionType) {

                case "TextArea":
                    EditText finalProductNumberAreaView = new EditText(FormActivity.this);
                    // The text area is 300 dp wide by 50 pixels high.
                    LinearLayout.LayoutParams areaParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            300, getResources()
                                    .getDisplayMetrics()), 50); //Height
                    int textAreaLeftMargins = 10;
                    int textAreaTopMargins = 10;

                    areaParams.setMargins(textAreaLeftMargins,textAreaTopMargins,textAreaLeftMargins,textAreaTopMargins);
                    finalProductNumberAreaView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberAreaView.setId(generatedId++);
                    finalProductNumberAreaView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    finalProductNumberAreaView.setText(cachedValue);
                    finalProductNumberAreaView.setLayoutParams(areaParams);
                    finalProductNumberAreaView.setMaxLines(0);
                    finalProductNumberAreaView.setWidth(dipToPx(400));
                    finalProductNumberAreaView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    finalProductNumberAreaView.setSelectAllOnFocus(true);
                    finalProductNumberAreaView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                    productNumberLayout.addView(finalProductNumberAreaView);

                    break;
                case "Text":

                    EditText finalProductNumberEditTextView = new EditText(FormActivity.this);
                    LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(300, 50); //Height
                    int editTextLeftMargins = 10;
                    int editTextTopMargins = 10;

                    etParams.setMargins(editTextLeftMargins,editTextTopMargins,editTextLeftMargins,editTextTopMargins);
                    finalProductNumberEditTextView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberEditTextView.setId(generatedId++);
                    finalProductNumberEditTextView.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                            .getDisplayMetrics()));
                    finalProductNumberEditTextView.setHeight(50);
                    finalProductNumberEditTextView.setText(cachedValue);
                    finalProductNumberEditTextView.setLines(1);
                    finalProductNumberEditTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                    finalProductNumberEditTextView.setGravity(Gravity.CENTER_VERTICAL);
                    finalProductNumberEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    finalProductNumberEditTextView.setLayoutParams(etParams);

                    productNumberLayout.addView(finalProductNumberEditTextView);

                    break;
                case "Number":
                    EditText finalProductNumberEditView = new EditText(FormActivity.this);
                    LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(100, 50); //Height
                    int numberBoxSideMargins = 10;
                    int numberBoxTopMargins = 10;

                    numberParams.setMargins(numberBoxSideMargins,numberBoxTopMargins,numberBoxSideMargins,numberBoxTopMargins);
                    finalProductNumberEditView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberEditView.setId(generatedId++);
                    finalProductNumberEditView.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                            .getDisplayMetrics()));
                    finalProductNumberEditView.setHeight(dipToPx(50));
                    finalProductNumberEditView.setText(cachedValue);
                    finalProductNumberEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    finalProductNumberEditView.setGravity(Gravity.START);
                    finalProductNumberEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    finalProductNumberEditView.setLayoutParams(numberParams);

                    productNumberLayout.addView(finalProductNumberEditView);

                    break;

                case "Date":

                    final Button finalProductNumberLayoutButtonView = new Button(FormActivity.this);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(300, 50); //Height
                    int buttonLeftMargins = 10;
                    int buttonTopMargins = 10;

                    buttonParams.setMargins(buttonLeftMargins,buttonTopMargins,buttonLeftMargins,buttonTopMargins);
                    finalProductNumberLayoutButtonView.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));
                    finalProductNumberLayoutButtonView.setId(generatedId++);
                    finalProductNumberLayoutButtonView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

                    // The button shows the stored date or the prompt when there is none.
                    finalProductNumberLayoutButtonView.setText((cachedResponse == null || cachedValue.equals("")) ? this.getText(R.string.select_date) : cachedValue);
                    // A stored date is parsed back into a calendar so validation counts it as
                    // chosen.
                    if (!(cachedResponse == null || cachedValue.equals("")))
                        finalProductNumberLayoutButtonView.setTag(R.id.selectedDateLocation, this.createCalendarWithDate(cachedValue));

                    finalProductNumberLayoutButtonView.setLayoutParams(buttonParams);
                    // The plain tag holds the option; the placeholder and date live in keyed tags,
                    // which this call leaves alone.
                    finalProductNumberLayoutButtonView.setTag(option);

                    finalProductNumberLayoutButtonView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DatePickerFragment newFragment = new DatePickerFragment();
                            newFragment.show(getFragmentManager(), "datePicker", finalProductNumberLayoutButtonView, false);
                        }
                    });

                    productNumberLayout.addView(finalProductNumberLayoutButtonView);
                    break;
                case "DropDown":
                    Spinner finalProductNumberSpinnerView = new Spinner(FormActivity.this);
                    LinearLayout.LayoutParams dropDownParams = new LinearLayout.LayoutParams(dipToPx(300), dipToPx(50)); //Height
                    int dropDownLeftMargins = 10;
                    int dropDownTopMargins = 10;

                    dropDownParams.setMargins(dropDownLeftMargins,dropDownTopMargins,dropDownLeftMargins,dropDownTopMargins);
                    finalProductNumberSpinnerView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberSpinnerView.setId(generatedId++);

                    finalProductNumberSpinnerView.setLayoutParams(dropDownParams);

                    // The items are a prompt followed by the option's values split on "|".
                    String []options = ("Select Option" + "|" + option.value).split("\\|");

                    finalProductNumberSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                        @Override
                        public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
                            if (p1.getChildCount() > 0) {

                                TextView currentSelectedItem = ((TextView) p1.getChildAt(0));
                                currentSelectedItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            }
                        }
                    });

                    ArrayAdapter<String> dataAdapterSpinner = new ArrayAdapter<>(FormActivity.this, R.layout.form_spinner_template, options);
                    finalProductNumberSpinnerView.setAdapter(dataAdapterSpinner);

                    if (!(cachedResponse == null || cachedValue.equals("")))
                    {
                        // A stored value is selected by its text's position in the items.
                        finalProductNumberSpinnerView.setSelection(dataAdapterSpinner.getPosition(cachedValue));
                    }

                    productNumberLayout.addView(finalProductNumberSpinnerView);

                    break;
                case "Photo":
                    ImageButton finalProductNumberLayoutImageView = new ImageButton(FormActivity.this);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(300, 50); //Height
                    int photoSideMargins = 10;
                    int photoTopMargins = 10;

                    imageParams.setMargins(photoSideMargins,photoTopMargins,photoSideMargins,photoTopMargins);
                    finalProductNumberLayoutImageView.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));

                    if (cachedResponse == null || cachedValue.equals("")) {
                        finalProductNumberLayoutImageView.setImageResource(R.drawable.camera_icon);
                    }
                    else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        // Stored pictures are loaded from the asset folder by the stored value.
                        Bitmap bm = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + cachedValue, opts);
                        if (bm != null) {
                            Bitmap small=Bitmap.createScaledBitmap(bm, dipToPx(75),dipToPx(75), false);
                            BitmapDrawable drawable = new BitmapDrawable(getResources(),small);
                            finalProductNumberLayoutImageView.setImageDrawable(drawable);
                        } else {
                            finalProductNumberLayoutImageView.setImageResource(R.drawable.camera_icon);
                        }

                        // The photoUrl tag is what readProductNumberBoxes stores for this product.
                        finalProductNumberLayoutImageView.setTag(R.id.photoUrl, cachedValue);
                    }

                    // The id is assigned after the tags, still as the next consecutive value.
                    finalProductNumberLayoutImageView.setId(generatedId++);
                    finalProductNumberLayoutImageView.setLayoutParams(imageParams);
                    // The plain tag holds the option; the placeholder and photo stay in keyed
                    // tags.
                    finalProductNumberLayoutImageView.setTag(option);
                    finalProductNumberLayoutImageView.setMaxWidth(dipToPx(250));
                    finalProductNumberLayoutImageView.setMinimumHeight(dipToPx(250));
                    finalProductNumberLayoutImageView.setMaxHeight(dipToPx(250));
                    finalProductNumberLayoutImageView.setMinimumHeight(dipToPx(250));

                    finalProductNumberLayoutImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The picker is started with request code 1338, which identifies its
                            // result when it comes back.
                            currentImageButtonId = v.getId();
                            openPictureChooserIntent(PictureForPhotoQuestionOptionRequestCode);
                        }


                    });
                    productNumberLayout.addView(finalProductNumberLayoutImageView);
                    break;
                default:

                    break;
            }


        }
    }

    /**
     * Reads one answer per product by walking consecutive ids from the input column's start tag.
     * Existing answers are updated even when now empty, and new ones are created only for a
     * non-empty value.
     */
    private List<SubscriberFormQuestionResponse> readProductNumberBoxes(SubscriberFormQuestion question, LinearLayout generatedDynamicLayout) {

        ArrayList<SubscriberFormQuestionResponse> formResponses = new ArrayList<>();

        // layouts
        LinearLayout productNumberLayout = (LinearLayout) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(1);

        SubscriberFormQuestionOption option = question.getOptions().get(0);

        //Set Helper Vars
        int startDynamicId;
        int numberOfProducts;
        // Both helper tags were set by renderProductNumberBoxes.
        numberOfProducts = Integer.parseInt(productNumberLayout.getTag(R.id.numberOfProducts).toString());
        startDynamicId = Integer.parseInt(productNumberLayout.getTag(R.id.startDynamicId).toString());

        for (int k = 0; k<numberOfProducts;++k) {

            View userResponseView = productNumberLayout.findViewById(startDynamicId++);
            String stringResponse="";
            PlaceHolder placeHolder = null;
            switch (option.questionOptionType) {

                case "Date":
                    placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                    if (userResponseView.getTag(R.id.selectedDateLocation) != null) {
                        Calendar date = (Calendar) userResponseView.getTag(R.id.selectedDateLocation);

                        // Product number box dates use the record date format, the one
                        // convertToDate tries first.
                        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                        stringResponse = sdf.format(date.getTime());
                    }
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "Text":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    stringResponse = ((EditText)userResponseView).getText().toString();
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "DropDown":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    Spinner dropDownResponseView = (Spinner) userResponseView;
                    if (dropDownResponseView.getSelectedItemPosition()>0)
                    {
                        stringResponse =dropDownResponseView.getSelectedItem().toString();
                    }
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "Number":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    stringResponse =((EditText)userResponseView).getText().toString();
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "Photo":
                    // The photo value is stored as it is, with no copy into the asset folder.
                    placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                    if (userResponseView.getTag(R.id.photoUrl)!=null) {
                        stringResponse = userResponseView.getTag(R.id.photoUrl).toString();
                    }
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "TextArea":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    stringResponse = ((EditText)userResponseView).getText().toString();
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
            }

            SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
            response.formQuestionId = question.objectId;
            // The product comes from the input's PlaceHolder.
            response.productId = placeHolder.product.objectId;
            response.formQuestionOptionId = option.objectId;
            response.subscriberId = AppSession.getInstance().subscriberId;

            int index = this.getFormResponse().getFormQuestionResponses().indexOf(response);
            SubscriberFormQuestionResponse cachedResponse = null;
            if (index >= 0)
                cachedResponse = this.getFormResponse().getFormQuestionResponses().get(index);

            if (cachedResponse != null) {
                cachedResponse.optionValue = stringResponse;
                cachedResponse.optionData = "";
                formResponses.add(cachedResponse);
            }
            else if (!stringResponse.isEmpty())
                formResponses.add(new SubscriberFormQuestionResponse(placeHolder, stringResponse, ""));

        }

        return formResponses;

    }

    /**
     * Preselects the stored product, whose object id is kept in the answer's optionData, then
     * fills the spinner behind a "[Select Product]" prompt.
     */
    private void renderProductDropDown(SubscriberFormQuestion question, List<Product> products, LinearLayout generatedDynamicLayout) {

        SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
        response.formQuestionId = question.objectId;
        response.formQuestionOptionId = question.getOptions().get(0).objectId;
        response.subscriberId = AppSession.getInstance().subscriberId;

        int foundResponseIndex = this.getFormResponse().getFormQuestionResponses().indexOf(response);
        SubscriberFormQuestionResponse cachedResponse;
        Product selectedProduct = null;
        if (foundResponseIndex >= 0) {
            cachedResponse = this.getFormResponse().getFormQuestionResponses().get(foundResponseIndex);

            // An empty optionData means no product was stored.
            if (!cachedResponse.optionData.isEmpty())
                selectedProduct = OnSightDbRepository.getInstance().getProductByObjectId(Long.parseLong(cachedResponse.optionData));
        }

        Spinner productSpinner = (Spinner) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(1);
        // The spinner's PlaceHolder names the first option, under which readProductDropDown stores
        // the answer.
        productSpinner.setTag(new PlaceHolder(generatedId, question.getOptions().get(0)));
        productSpinner.setId(generatedId++);

        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
                if (p1.getChildCount() > 0) {

                    TextView currentSelectedItem = ((TextView) p1.getChildAt(0));
                    currentSelectedItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            }
        });

        // The prompt entry with id 0 is inserted into the passed list itself, at index 0.
        products.add(0, new Product("[Select Product]", 0));
        ArrayAdapter<Product> dataAdapterSpinner = new ArrayAdapter<>(FormActivity.this, R.layout.form_spinner_template, products);
        productSpinner.setAdapter(dataAdapterSpinner);
        // The stored product is found by its position in the adapter, which depends on how Product
        // compares.
        if (selectedProduct != null)
            productSpinner.setSelection(dataAdapterSpinner.getPosition(selectedProduct));

    }


/**
 * This Activity is called whenever a user filling out a form
 */
    /**
     * Reads the selected product of a product drop down into question responses
     * @param formQuestion the question being read
     * @param parent the question's layout
     * @return the responses for the question
     */
    private List<SubscriberFormQuestionResponse> readProductDropDown(SubscriberFormQuestion formQuestion, LinearLayout parent)
    {
        List<SubscriberFormQuestionResponse> m = new ArrayList<SubscriberFormQuestionResponse>();
        ViewGroup container = (ViewGroup)parent;
        // The spinner sits in child 2 of the question layout at index 1.
        Spinner questionOptionDropDown = (Spinner)((LinearLayout)container.getChildAt(2)).getChildAt(1);
        PlaceHolder placeHolder = (PlaceHolder)questionOptionDropDown.getTag();
        String optionValue = "";
        String optionData = "";
        // Position 0 is the prompt; a real choice stores the product name as value and its object
        // id as data.
        if(questionOptionDropDown.getSelectedItemPosition() > 0) {
            Product product = (Product) questionOptionDropDown.getSelectedItem();
            optionValue = product.name;
            optionData = String.valueOf(product.objectId);
        }
        Log.d("Product Drop Down Read", String.format("Field reported value of %s for objectId of %s", optionValue, optionData));
        SubscriberFormQuestionResponse questionResponse = null;
        List<SubscriberFormQuestionOption> options = formQuestion.getOptions();
        SubscriberFormQuestionResponse queryObject = new SubscriberFormQuestionResponse();
        queryObject.formQuestionId = formQuestion.objectId;
        queryObject.formQuestionOptionId = options.get(0).objectId;
        queryObject.subscriberId = AppSession.getInstance().subscriberId;
        int i = getFormResponse().getFormQuestionResponses().indexOf(queryObject);
        if(i >= 0)
        {
            //reuse existing
            questionResponse = getFormResponse().getFormQuestionResponses().get(i);
        }

        // An existing answer is updated even when nothing is selected; a new one is created only
        // for a selection.
        if(questionResponse != null)
        {
            questionResponse.optionValue = optionValue;
            questionResponse.optionData = optionData;
            m.add(questionResponse);
        }
        else
        {
            if(!optionValue.isEmpty()) {
                questionResponse = new SubscriberFormQuestionResponse(placeHolder, optionValue, optionData);
                m.add(questionResponse);
            }
        }

        return m;
    }

    /**
     * Builds one check box per product, each with the next id and a PlaceHolder naming product and
     * first option. The container's tags record the product count and the first id for
     * readProductSelectList.
     */
    private void renderProductSelectList(SubscriberFormQuestion userSelected, List<Product> products, LinearLayout dynamicPrmptLayout )
    {
        LinearLayout answerContainer = (LinearLayout)dynamicPrmptLayout.getChildAt(2);
        answerContainer.removeAllViews();//clear the previous list when categories are reselected
        // The tags are written before the boxes are added, so the start id matches the first box.
        answerContainer.setTag(R.id.numberOfProducts, products.size());
        answerContainer.setTag(R.id.startDynamicId,this.generatedId);
        for(Product p: products)
        {
            String optionValue = "";
            SubscriberFormQuestionResponse questionResponse = null;
            List<SubscriberFormQuestionOption> options = userSelected.getOptions();
            SubscriberFormQuestionOption option = options.get(0);
            SubscriberFormQuestionResponse queryObject = new SubscriberFormQuestionResponse();
            queryObject.formQuestionId = userSelected.objectId;
            queryObject.productId = p.objectId;
            queryObject.formQuestionOptionId = option.objectId;
            queryObject.subscriberId = AppSession.getInstance().subscriberId;
            // Each product's stored answer is found with a probe naming the product.
            int i = getFormResponse().getFormQuestionResponses().indexOf(queryObject);
            if(i >= 0)
            {
                //reuse existing
                questionResponse = getFormResponse().getFormQuestionResponses().get(i);
                optionValue = questionResponse.optionData;
            }

            CheckBox chk = new CheckBox(this);
            LinearLayout.LayoutParams lprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            chk.setTag(new PlaceHolder(generatedId, option, p));
            chk.setId(generatedId++);
            // A box is checked only when its stored optionData is "1".
            chk.setChecked(questionResponse != null && optionValue.equals("1"));
            chk.setText(p.name);
            chk.setLayoutParams(lprms);

            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                }
            });

            answerContainer.addView(chk);

        }
    }

    /**
     * Reads a product select list
     * @param formQuestion the question being read
     * @param parent the question's layout
     * @return the responses for the question, one per product
     */
    private List<SubscriberFormQuestionResponse> readProductSelectList(SubscriberFormQuestion formQuestion, LinearLayout parent)
    {
        // Reads every product's box by consecutive ids from the start tag.
        List<SubscriberFormQuestionResponse> m = new ArrayList<SubscriberFormQuestionResponse>();

        LinearLayout container = (LinearLayout)parent.getChildAt(2);
        int size = Integer.parseInt(container.getTag(R.id.numberOfProducts).toString());
        int startId =Integer.parseInt(container.getTag(R.id.startDynamicId).toString());

        for(int i = 0; i < size; ++i)
        {

            CheckBox checkBox = (CheckBox)container.findViewById(startId++);
            PlaceHolder placeHolder = (PlaceHolder)checkBox.getTag();
            // The value is never empty, so every product yields a response, checked or not.
            String optionValue =  checkBox.isChecked()  ? "true" : "false";
            String optionData =  checkBox.isChecked()  ? "1" : "0";

            SubscriberFormQuestionResponse questionResponse = null;
            SubscriberFormQuestionResponse queryObject = new SubscriberFormQuestionResponse();
            queryObject.formQuestionId = formQuestion.objectId;
            queryObject.productId = placeHolder.product.objectId;
            queryObject.formQuestionOptionId = formQuestion.getOptions().get(0).objectId;
            queryObject.subscriberId = AppSession.getInstance().subscriberId;
            int index = getFormResponse().getFormQuestionResponses().indexOf(queryObject);
            if(index >= 0)
            {
                //reuse existing
                questionResponse = getFormResponse().getFormQuestionResponses().get(index);
            }

            if(questionResponse != null)
            {
                questionResponse.optionValue = optionValue;
                questionResponse.optionData = optionData;
                m.add(questionResponse);
            }
            else
            {
                if(!optionValue.isEmpty()) {
                    questionResponse = new SubscriberFormQuestionResponse(placeHolder, optionValue, optionData);
                    m.add(questionResponse);
                }
            }
        }

        return m;

    }


    /**
     * This method will create an activity for taking a picture from a device
     * @param requestCode 1337 or 1338, handled in onActivityResult
     */
    private void openPictureChooserIntent(int requestCode)
    {
        // Builds a capture intent asking the camera to write to a new file in the public DCIM
        // folder, named from System.nanoTime(), and starts it with the given request code.
        Log.d("FormActivity", "openImageIntent");

        // Determine Uri of camera image to save.
        cameraStarted = true;
        // Setting cameraStarted first makes onSaveInstanceState keep the file URI and flag if the
        // activity is recreated while the camera runs.
        String fname = "/FormImage_"+ System.nanoTime() + ".jpg";
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        outputFileUri = Uri.fromFile(new File(root, fname));

        Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        // request a result for returning here with the sent requestCode
        startActivityForResult(takePicIntent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, including a cancel.
        cameraStarted = false;
        if(resultCode ==  RESULT_OK) {
            // Request 1337 adds a photo entry to the Photo question recorded in
            // dynamicPhotoLayout.
            if (requestCode == PictureForPhotoQuestionRequestCode) {//adds a photo entry to dynamicPhotoLayout
                final boolean isCamera;
                // A null result is taken as a camera shot written to outputFileUri.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    // A result without an action is treated as a picker result when its data URI
                    // names the image, and otherwise as a camera shot.
                    if (action == null) {
                        isCamera = data.getData() == null;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri = null;
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = data.getData();
                }

                Log.w("image uri: ", selectedImageUri.toString());

                String filePath = null;
                if (isCamera) {
                    filePath = selectedImageUri.getPath();
                } else {
                    // Picker results are resolved to a file path through the DATA column; without
                    // a cursor the URI's own path is used.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } else {
                        filePath = selectedImageUri.getPath();
                    }
                }

                if (this.dynamicPhotoLayout != null) {
                    // Inflating into the question layout with attachToRoot true returns that
                    // layout, so child 1 is the photo button and the last child is the new entry.
                    final LinearLayout targetLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, this.dynamicPhotoLayout, true);
                    final LinearLayout actionLayout = (LinearLayout) targetLayout.getChildAt(targetLayout.getChildCount() - 1);

                    //get a list of the action layout children for event and photo management setup
                    final Button photoButton = (Button) targetLayout.getChildAt(1);
                    final Button deletePhotoButton = (Button) actionLayout.getChildAt(2);
                    // Clears the missing-image error that validation may have set.
                    photoButton.setError(null);
                    deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 //remove entire child based on current position
                                                                 ViewGroup child = (ViewGroup) view.getParent();
                                                                 ViewGroup parent = (ViewGroup) child.getParent();
                                                                 parent.removeView(child);

                                                                 //remove the deleted photo's url and description id from the photo button's tags
                                                                 if (photoButton != null) {
                                                                     String targetPhotoUrl = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                                                     // The delete handler splits both tags, which the
                                                                     // code below sets before any click can happen.
                                                                     String[] photoUrls = ((String) photoButton.getTag(R.id.photoUrl)).split("\\|");
                                                                     String[] descriptionIds = ((String) photoButton.getTag(R.id.photoDescriptionIds)).split("\\|");

                                                                     String finalUrlList = "";
                                                                     String finalIdList = "";

                                                                     for (int i = 0; i < photoUrls.length; ++i) {
                                                                         String url = photoUrls[i];
                                                                         if (!url.equals(targetPhotoUrl)) {
                                                                             finalUrlList += url + "|";
                                                                             finalIdList += descriptionIds[i] + "|";
                                                                         }
                                                                     }

                                                                     if (finalUrlList.length() > 0) {
                                                                         //do substring
                                                                         finalUrlList = finalUrlList.substring(0, finalUrlList.length() - 1);
                                                                         finalIdList = finalIdList.substring(0, finalIdList.length() - 1);

                                                                         //save values
                                                                         photoButton.setTag(R.id.photoUrl, finalUrlList);
                                                                         photoButton.setTag(R.id.photoDescriptionIds, finalIdList);
                                                                     } else {
                                                                         //remove all entries - this is the last one
                                                                         photoButton.setTag(R.id.photoUrl, null);
                                                                         photoButton.setTag(R.id.photoDescriptionIds, null);
                                                                     }
                                                                 }
                                                             }
                                                         }
                    );


                    // The new path and the current generatedId are appended, and the description
                    // input below takes that same id. For example, tags "a.jpg" and "7" with
                    // generatedId 12 become "a.jpg|/dir/b.jpg" and "7|12".
                    if (photoButton.getTag(R.id.photoUrl) != null) {

                        photoButton.setTag(R.id.photoUrl, photoButton.getTag(R.id.photoUrl) + "|" + filePath);
                        photoButton.setTag(R.id.photoDescriptionIds, photoButton.getTag(R.id.photoDescriptionIds) + "|" + Long.toString(this.generatedId));
                        deletePhotoButton.setTag(R.id.photoUrl, filePath);
                        deletePhotoButton.setTag(R.id.photoDescriptionIds, Long.toString(generatedId));
                    } else {
                        photoButton.setTag(R.id.photoUrl, filePath);
                        photoButton.setTag(R.id.photoDescriptionIds, Long.toString(generatedId));
                        //save descriptionId with addition information on the url
                        deletePhotoButton.setTag(R.id.photoUrl, filePath);
                        deletePhotoButton.setTag(R.id.photoDescriptionIds, Long.toString(generatedId));
                    }


                    //scale the image for display and compress the saved file
                    Bitmap bitmap = null;

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // The full-size file is decoded for both the preview and the recompression
                    // below.
                    Bitmap decoded = BitmapFactory.decodeFile(filePath, options);

                    if (decoded != null) {
                        bitmap = Bitmap.createScaledBitmap(decoded, this.dipToPx(250), this.dipToPx(250), false);

                        //save compressed immediately
                        try {
                            FileOutputStream out = new FileOutputStream(filePath);
                            // The file at filePath is overwritten with a JPEG at quality 15,
                            // whether it came from the camera or the picker.
                            decoded.compress(Bitmap.CompressFormat.JPEG, 15, out);
                            out.flush();
                            out.close();
                        } catch (Exception ex) {
                            Log.e("Error compressing image", ex.getMessage());
                        }
                    }

                    LinearLayout innerPicLayout = (LinearLayout) actionLayout.getChildAt(1);
                    ImageView img = (ImageView) innerPicLayout.getChildAt(0);
                    if (bitmap != null) {
                        img.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    } else {
                        // A file that cannot be decoded shows the placeholder picture.
                        img.setImageResource(R.drawable.placeholder);
                    }

                    final EditText imageDescrip = (EditText) innerPicLayout.getChildAt(1);
                    // The description input takes the id just recorded in the photo button's list,
                    // then the counter moves on.
                    imageDescrip.setId(generatedId++);
                    imageDescrip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            imageDescrip.dispatchWindowFocusChanged(true);
                            ((FormActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            imageDescrip.clearFocus(); // clear any selection
                            imageDescrip.requestFocus();
                        }
                    });
                }
            } else if (requestCode == PictureForPhotoQuestionOptionRequestCode) {//shows the picture on the image button currentImageButtonId
                final boolean isCamera;

                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = data.getData() == null;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri = null;
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = data.getData();
                }

                String filePath = null;
                if (isCamera) {//result of camera
                    filePath = selectedImageUri.getPath();
                } else {//result of chooser
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Picker results are resolved to a file path through the DATA column.
                    Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }
                // The button is hidden while its picture changes and shown again at the end.
                ImageButton buttonView = (ImageButton)findViewById(currentImageButtonId);
                buttonView.setVisibility(View.GONE);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if(bitmap == null)
                {
                    Log.e("Null Error", "Variable 'bitmap' is null");
                    return;
                }
                // The button preview is 75 by 65 dp.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dipToPx(75), dipToPx(65), false);
                if(scaled == null)
                {
                    Log.e("Null Error", "Variable 'scaledBitmap' is null");
                    return;
                }
                buttonView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                // photoUrl holds the full path, which the table readers store, copying absolute
                // paths into the asset folder where they do so.
                buttonView.setTag(R.id.photoUrl, filePath);
                buttonView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Adds one row with a label and a category spinner for the categories under selectedItemId,
     * top level for 0. The row's tag is its 1-based position. On a selection the rows after it are
     * removed, a subcategory row is added when the chosen category has more than one child, and
     * the products under the choice are rendered for the question type.
     */
    private void addCategorySelectionControls(final long selectedItemId,  final LinearLayout dynamicPromptLayout, final SubscriberFormQuestion formQuestion, final LinearLayout answerLayout )
    {

        final LinearLayout categorySelectionLayout = new LinearLayout(this);
        final LinearLayout.LayoutParams lparams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categorySelectionLayout.setWeightSum(10);
        categorySelectionLayout.setOrientation(LinearLayout.HORIZONTAL);
        categorySelectionLayout.setLayoutParams(lparams);

        final TextView labelTextView = new TextView(this);
        LinearLayout.LayoutParams lprms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        lprms.setMargins(10,0,0,0);
        labelTextView.setTypeface(null, Typeface.BOLD);
        // The first level is labelled Category and deeper levels Subcategory.
        labelTextView.setText(selectedItemId == 0 ? "Category:" : "Subcategory:");
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        labelTextView.setLayoutParams(lprms);

        final Spinner dynamicSpinner = new Spinner(this);
        lprms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7);
        dynamicSpinner.setLayoutParams(lprms);

        // The spinner's item ids are category row ids, which arrive as selectedId in the listener.
        loadCategorySpinner(AppSession.getInstance().subscriberId, selectedItemId, dynamicSpinner, formQuestion.inactiveProductsIncluded);
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long selectedId) {

                int textViewLimit = adapterView.getChildCount();
                if(textViewLimit > 0) {
                    ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }

                // Index of this spinner's row, used to read the row above it when needed.
                int levelPosition = dynamicPromptLayout.indexOfChild((View)adapterView.getParent());
                // Removes every row after this one: the tag equals the index plus 1, so it is the
                // first index to remove. For example, with rows tagged 1, 2 and 3, a choice in row
                // 1 removes rows 2 and 3.
                dynamicPromptLayout.removeViews(Integer.valueOf(categorySelectionLayout.getTag().toString()),
                                                dynamicPromptLayout.getChildCount() - Integer.valueOf(categorySelectionLayout.getTag().toString()));

                //check to see if any children subcategories are available
                if(selectedId > 0) {
                    // A subcategory row is added only when more than one child exists; a single
                    // child adds none.
                    int nodeCount = getCategoryCount(AppSession.getInstance().subscriberId, selectedId, formQuestion.inactiveProductsIncluded);
                    if(nodeCount > 1) {
                        addCategorySelectionControls(selectedId, dynamicPromptLayout, formQuestion, answerLayout);
                    }
                }

                List<Product> products = null;
                // For an id of -1 the products come from the choice in the row above, or from the
                // whole subscriber (category 0) when there is no such row.
                if(selectedId != -1) {
                    products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(selectedId, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                }else{
                    if(levelPosition > 0) {
                        LinearLayout previousLayout = (LinearLayout)dynamicPromptLayout.getChildAt(levelPosition - 1);
                        if(previousLayout != null && previousLayout.getChildCount() > 1) {
                            Spinner categorySpinner = (Spinner) previousLayout.getChildAt(1);
                            selectedId = categorySpinner.getSelectedItemId();
                            products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(selectedId, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                        } else {
                            //default case
                            products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(0, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                        }
                    } else {
                        //default case
                        products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(0, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                    }
                }

                //check for account filtration
                if(AppSession.getInstance().hasSelectedAccountForm()) {
                    // When an account form is selected, only products available to that account
                    // remain.
                    products = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products, AppSession.getInstance().subscriberId, AppSession.getInstance().accountToFormId);
                }

                switch(formQuestion.questionType) {
                    case "ProductNumberBoxes":
                        renderProductNumberBoxes(formQuestion, products, answerLayout);
                        break;
                    case "ProductDropDown":
                        renderProductDropDown(formQuestion, products, answerLayout);
                        break;
                    case "ProductTable":
                        renderProductTable(formQuestion, products, answerLayout);
                        break;
                    case "ProductSelectList":
                        renderProductSelectList(formQuestion, products, answerLayout);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing.
            }
        });

        categorySelectionLayout.addView(labelTextView);
        categorySelectionLayout.addView(dynamicSpinner);
        // The tag is set from the child count before adding, which makes it this row's 1-based
        // position.
        categorySelectionLayout.setTag(String.valueOf((dynamicPromptLayout.getChildCount() + 1)));
        dynamicPromptLayout.addView(categorySelectionLayout);
    }

    private Date convertToDate(String rawDate)
    {
        // The record format is tried first because most dates are stored in it.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
        // Starts as the current time, which is returned when neither format parses.
        Date dt = new Date();
        try {
            // Table cells are stored in the short date format, the other dates in the record
            // format. On a ParseException from both the current time is returned. Only
            // ParseException is caught, so other exceptions from parse propagate.
            dt = sdf.parse(rawDate);
        }catch(ParseException ex)
        {
            try {
                dt = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat).parse(rawDate);
            }catch(ParseException shortEx)
            {
                ex.printStackTrace();
            }
        }

        return dt;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(cameraStarted) {//save the current screen's answers when destroyed while the camera is open
            SaveCurrentScreen();
        }

        // Discarding applies only to a capture that is finishing without saveForm having started.
        if(isFinishing() && !formSaved && mode != VIEW_FORM_MODE)
        {
            // With no cached response it is only loaded here and nothing is deleted.
            if(formResponse == null) {
                formResponse = OnSightDbRepository.getInstance().getFormResponseByUniqueSessionId(uniqueSessionId);
            } else if(formResponse.objectId == 0L && !formResponse.uniqueId.isEmpty())  {

                // A cached response whose objectId is 0 and that has a unique id is deleted by
                // that unique id.
                OnSightDbRepository.getInstance().deleteFormResponse(formResponse.uniqueId);

            }

        }

    }

    /**
     * Stores the visible screen's answers without validation and without a toast. It runs before
     * table paging, in onSaveInstanceState and in onDestroy while the camera is open.
     */
    private void SaveCurrentScreen()
    {
        SubscriberFormScreen subscriberFormScreen = null;
        // The spinner has items only for multi-screen forms; otherwise the first screen is read.
        if(screenSpinner.getCount() > 0) {
            subscriberFormScreen = (SubscriberFormScreen)screenSpinner.getSelectedItem();
        }else{
            subscriberFormScreen = currentForm.getScreens().get(0);
        }

        LinearLayout questionContainer = (LinearLayout)findViewById(R.id.questionsContainer);
        // The same container renderScreen built, read into the cached or freshly loaded response.
        readScreen(subscriberFormScreen, getFormResponse(), questionContainer,false);

    }

    /**
     * Shows or dismisses a full screen transparent dialog
     * @param enabled true to show the dialog, false to dismiss it
     */
    public void showTransparentDialog(boolean enabled)
    {
        // A new full-screen dialog with no title and no dimming, shown over the activity while the
        // form is saved.
        if(enabled) {
            this.transparentDialog = new Dialog(this);
            this.transparentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.transparentDialog.setContentView(R.layout.forms_transparent_dialog);
            Window window = this.transparentDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A color of 0 makes the dialog's window background fully transparent.
            window.setBackgroundDrawable(new ColorDrawable(0));
            this.transparentDialog.show();
        }else{
            this.transparentDialog.dismiss();
        }
    }


    /**
     * Converts dp to whole pixels for this display, truncating; for example, 50 dp at density 2.0
     * gives 100 pixels.
     */
    public int dipToPx(int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, getResources().getDisplayMetrics());
    }
}
