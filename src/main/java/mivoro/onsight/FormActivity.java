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

/**
 * Captures or views one form response. Answers are saved screen by screen into a single stored
 * response keyed by uniqueSessionId, then uploaded or queued for sync.
 */
public class FormActivity extends BaseFragmentActivity {

   public LinearLayout dynamicDrawLayout;
   public LinearLayout dynamicPhotoLayout;
   Context context;
   public SubscriberForm currentForm;
   public int generatedId;
   public String selectedAccountUniqueId;
   public long selectedAccountId = 0;
   public long selectedContactId = 0;
   private int selectedContactPosition;
   public String selectedInstanceKey = "";
   public boolean fromScheduledActivityScreen = false;
   public boolean requiresCustomer = false;

   private boolean formSaved = false;
   public int currentImageButtonId;

   private ProgressDialog progressDialog;
   private Dialog transparentDialog;
   private static final String[] EMPTY_STRING = new String[0];

   private LinearLayout contactContainer;
   private Spinner contactSpinner;
   private TextView formNameTextView;

   private Button screenFormButton;

   private SubscriberFormResponse formResponse;

   private int tableRowHeight;

   /**
    * Static, so every FormActivity instance shares one session id; each onCreate overwrites it.
    * getFormResponse looks up and creates the stored response by this id.
    */
   private static String uniqueSessionId;
   private static final String IMAGE_URI = "IMAGE_URI";
   private static final String SELECTED_PHOTO = "SELECTED_PHOTO";
   private static final String CAMERA_STARTED = "camera_started";
   /**
    * In this mode the form is read only: both save buttons are hidden and no click listeners are
    * set.
    */
   private static final int VIEW_FORM_MODE = 2;

   private TextView screenName;
   private Spinner screenSpinner;
   private Button saveScreenButton;
   private int selectedScreenId;

   /**
    * Request codes keep camera results for a photo question apart from those for a photo option.
    */
   public final static int PictureForPhotoQuestionRequestCode = 1337;
   public final static int PictureForPhotoQuestionOptionRequestCode = 1338;

   int photoCounter = 0;

   int selectedPhoto = 0;
   private boolean cameraStarted = false;
   private boolean destroyed = false;
   private Uri outputFileUri;

   Dialog signatureDialog;
   ImageView signatureImage;

   private int mode = 0;
   public boolean IsFormResponse = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.d("FormActivity", "onCreate");
      setTheme(R.style.FormsTheme);
      // The superclass gets no saved state, so it restores nothing itself. The activity reads its
      // own keys from savedInstanceState below.
      super.onCreate(null);
      context = this;
      progressDialog = new ProgressDialog(this);
      tableRowHeight = dipToPx(50);

      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // Reusing the saved key after recreation makes getFormResponse find the response already
      // stored for this session. A fresh UUID would start a second, empty response.
      if (savedInstanceState != null && !savedInstanceState.getString("FORM_UNIQUE_KEY", "").equals("")) {
         uniqueSessionId = savedInstanceState.getString("FORM_UNIQUE_KEY");
      } else {
         uniqueSessionId = UUID.randomUUID().toString();
      }

      if (savedInstanceState != null && !savedInstanceState.getString(IMAGE_URI, "").equals("")) {
         outputFileUri = Uri.parse(savedInstanceState.getString(IMAGE_URI));
         selectedPhoto = savedInstanceState.getInt(SELECTED_PHOTO);
         // destroyed takes the camera-started flag saved before recreation.
         destroyed = savedInstanceState.getBoolean(CAMERA_STARTED);
      }

      // -1 means not saved: the screen position is only written when the form has more than one
      // screen.
      if (savedInstanceState != null && savedInstanceState.getInt("SELECTED_SCREEN_ID", -1) != -1) {
         selectedScreenId = savedInstanceState.getInt("SELECTED_SCREEN_ID");
      } else {
         selectedScreenId = 0;
      }

      if (savedInstanceState != null && savedInstanceState.getInt("SELECTED_CONTACT_POSITION", -1) != -1) {
         selectedContactPosition = savedInstanceState.getInt("SELECTED_CONTACT_POSITION");
      } else {
         selectedContactPosition = 0;
      }

      // Window features must be requested before setContentView, or the framework throws.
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
      // The launching intent must carry extras; getExtras would otherwise be null.
      mode = extras.getInt("mode");

      if (mode != VIEW_FORM_MODE) {
         saveScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
         // View mode swaps the session id for the id of an existing response, so getFormResponse
         // loads that stored response instead of creating one.
         uniqueSessionId = extras.getString("formResponseUniqueId");

         formResponse = getFormResponse();

         saveScreenButton.setVisibility(View.GONE);
         screenFormButton.setVisibility(View.GONE);

         IsFormResponse = true;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putString("FORM_UNIQUE_KEY", uniqueSessionId);

      // The screen position is saved only when the spinner is in use, that is, with more than one
      // screen.
      if (currentForm.getScreens().size() > 1) {
         outState.putInt("SELECTED_SCREEN_ID", screenSpinner.getSelectedItemPosition());
      }

      if (outputFileUri != null) {
         outState.putString(IMAGE_URI, outputFileUri.toString());
         outState.putInt(SELECTED_PHOTO, selectedPhoto);
         outState.putBoolean(CAMERA_STARTED, cameraStarted);
      }

      // The contact position is saved only when the contact picker is shown.
      if(requiresCustomer) {
         outState.putInt("SELECTED_CONTACT_POSITION", selectedContactPosition);
      }

      SaveCurrentScreen();
   }

   /**
    * The cached response is reused except in view mode, which always rereads it. A missing
    * response is created and stored with the current selections. Contact id and instance key are
    * always overwritten from the current fields.
    */
   public SubscriberFormResponse getFormResponse() {
      if (formResponse == null || mode == VIEW_FORM_MODE) {
         formResponse = OnSightDbRepository.getInstance().getFormResponseByUniqueSessionId(uniqueSessionId);
         if (formResponse == null) {
            formResponse = new SubscriberFormResponse(
                  AppSession.getInstance().subscriberId,
                  AppSession.getInstance().userId,
                  selectedAccountId,
                  selectedContactId,
                  currentForm.objectId,
                  XAppTrackLogger.getInstance().getGpsCoordinates(),
                  selectedInstanceKey
            );
            formResponse.uniqueId = uniqueSessionId;
            formResponse = OnSightDbRepository.getInstance().createFormResponse(formResponse);
         }
      }
      formResponse.contactId = selectedContactId;
      formResponse.scheduledActivityInstanceKey = selectedInstanceKey;

      if (mode == VIEW_FORM_MODE) {
         formResponse.getFormQuestionResponses();
      }
      return formResponse;
   }

   /**
    * Runs off the UI thread. The steps are: save the current screen, upload or queue the response,
    * update a virtual scheduled instance, then finish. If the screen fails validation, only the
    * dialogs are dismissed.
    */
   private void saveForm() {
      formSaved = true;
      new Thread(
            new Runnable() {
               @Override
               public void run() {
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
                     // Clearing the cache makes the next getFormResponse reread the response from
                     // the repository, including the answers readScreen just wrote.
                     formResponse = null;
                     boolean isUploaded = false;
                     // Demo subscriber sessions never upload and never queue a sync record; only
                     // the local save happens.
                     if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                        boolean isOnline = DeviceConnectivityHelper.getInstance().isInternetOn();
                        if (isOnline) {
                           runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 progressDialog.setMessage(getString(R.string.uploading_captured_form));
                              }
                           });
                           boolean formUploaded = WebApiSynchronizationService.getInstance().publishNewFormResponse(getFormResponse(), true, false).isSuccess();
                           if (formUploaded) {
                              isUploaded = true;
                              List<SubscriberFormQuestionResponse> formQuestionResponses = getFormResponse().getFormQuestionResponses();
                              for (SubscriberFormQuestionResponse questionResponse : formQuestionResponses) {
                                 // Photo and Draw questions, and photo options, carry images; only
                                 // responses with a valid photo URL are uploaded.
                                 if (questionResponse.getFormQuestion().questionType.equals("Photo") || questionResponse.getFormQuestion().questionType.equals("Draw")
                                       || questionResponse.getFormQuestionOption().questionOptionType.equals("Photo")) {
                                    if (questionResponse.isValidPhotoUrl()) {
                                       runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                             progressDialog.setMessage(getString(R.string.uploading_photos));
                                          }
                                       });
                                       boolean imageUploaded = WebApiSynchronizationService.getInstance().publishFormPhoto(questionResponse.id);
                                       if (!imageUploaded) {
                                          // A failed photo upload is queued on its own. The form
                                          // itself still counts as uploaded, so no FormResponse
                                          // sync row is added for it.
                                          getFormResponse().createPhotoUploadSyncQueueItem(questionResponse);
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        // Offline, or when the form upload fails, a "New" FormResponse sync row is
                        // queued instead, with created and modified both set to now.
                        if (!isUploaded) {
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
                     if (fromScheduledActivityScreen) {
                        try {
                           ScheduledActivityInstance scheduledActivityInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(selectedInstanceKey);

                           // Only virtual instances get timestamps and are saved here. Any
                           // exception, such as a missing instance, is printed and does not stop
                           // the activity from finishing.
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
                              // When this activity is embedded in a parent activity, result 1342
                              // must be set on the parent for the caller to receive it.
                              if (getParent() == null) {
                                 setResult(1342, intent);
                              } else {
                                 getParent().setResult(1342, intent);
                              }
                              finish();
                           } else {
                              startFormsActivity();
                              AppRestart.getInstance().formVisible = false;
                              finish();
                           }

                        }
                     });
                  }

                  // This runs on both the success and the failure path. The isShowing check keeps
                  // it from dismissing a dialog that was already closed.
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
    * Called from the save-screen click on the UI thread and from saveForm's worker thread, so all
    * dialog changes go through runOnUiThread. Returns true only when a form is loaded and the
    * current screen passes validation.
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

      if (currentForm != null) {
         SubscriberFormScreen currentScreen = null;

         // With one screen the spinner has no adapter, so the form must have at least one screen
         // for get(0) to succeed.
         if (screenSpinner.getCount() > 0) {
            currentScreen = (SubscriberFormScreen) screenSpinner.getSelectedItem();
         } else {
            currentScreen = currentForm.getScreens().get(0);
         }

         LinearLayout questionsContainer = (LinearLayout) findViewById(R.id.questionsContainer);
         boolean isValid = validateFormScreen(currentScreen, questionsContainer);

         if (isValid) {
            readScreen(currentScreen, getFormResponse(), questionsContainer, true);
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

      // The form loads only on the first resume. Later resumes, such as returning from the camera,
      // keep the loaded form and its views. updateViews runs on the worker thread and posts view
      // changes to the UI thread.
      if (currentForm == null) {
         final long currentFormId = getIntent().getLongExtra("formId", 0);
         selectedAccountUniqueId = getIntent().getStringExtra("accountId");
         if (selectedAccountUniqueId != null && !selectedAccountUniqueId.isEmpty()) {
            // A non-empty account id must match a stored customer.
            selectedAccountId = OnSightDbRepository.getInstance().getCustomerByUniqueId(selectedAccountUniqueId).objectId;
         } else {
            selectedAccountId = 0;
         }
         selectedInstanceKey = getIntent().getStringExtra("scheduledActivityInstanceKey");
         // A non-empty instance key marks a launch from the scheduled activity screen. saveForm
         // then returns result 1342 instead of opening the forms list.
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
               currentForm = OnSightDbRepository.getInstance().getSubscriberFormByObjectId(currentFormId);
               updateViews();
               XAppTrackLogger.getInstance().logEvent("form_response.view", String.valueOf(currentForm.objectId));

               AppRestart.getInstance().formVisible = true;
            }
         }).start();
      }
   }

   @Override
   public void onNewIntent(Intent intent) {
      Log.d("FormActivity", "onNewIntent");
      super.onNewIntent(intent);
      long formSourceId = intent.getLongExtra("formId", 0);

      currentForm = OnSightDbRepository.getInstance().getSubscriberFormByObjectId(formSourceId);
   }

   @Override
   public void onPause() {
      super.onPause();
      // formVisible is set true only after the form loads in onResumeFragments, and is cleared on
      // every pause.
      AppRestart.getInstance().formVisible = false;
   }

   private void updateViews() {
      if (currentForm == null) {
         Log.e("FormActivity", "Unable to Update Views, currentForm is null");
         return;
      }
      Log.d("FormActivity", "Updating Views");
      generatedId = 0;
      final long screenCount = currentForm.getScreens().size();
      requiresCustomer = currentForm.requiresCustomer;

      SubscriberFormScreen currentScreen;

      if (screenCount > 0) {
         // selectedScreenId holds a spinner position (see onSaveInstanceState) and is used as a
         // list index. It must be below screenCount.
         currentScreen = currentForm.getScreens().get(selectedScreenId);
      } else {
         currentScreen = null;
      }

      final SubscriberFormScreen finalCurrentScreen = currentScreen;

      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            formNameTextView.setText(currentForm.name);
            // Several screens use the spinner and the save-screen button; a single screen shows
            // its name as a plain label.
            screenSpinner.setVisibility(screenCount > 1 ? View.VISIBLE : View.GONE);
            saveScreenButton.setVisibility(screenCount > 1 ? View.VISIBLE : View.GONE);
            screenName.setVisibility(screenCount > 1 ? View.GONE : View.VISIBLE);
            if (finalCurrentScreen != null && screenCount <= 1) {
               screenName.setText(finalCurrentScreen.name);
               screenName.setTag(finalCurrentScreen.id);
            } else {
               screenName.setText("");
            }
            // Contacts can only be picked while capturing, never in view mode.
            contactContainer.setVisibility(requiresCustomer && mode != VIEW_FORM_MODE ? View.VISIBLE : View.GONE);
         }
      });
      if (screenCount > 1) {
         final ArrayAdapter<SubscriberFormScreen> spinnerArrayAdapter = new ArrayAdapter<SubscriberFormScreen>(this, R.layout.form_spinner_template, currentForm.getScreens());

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               screenSpinner.setAdapter(spinnerArrayAdapter);
               // The selection is set before the listener. The spinner still reports the initial
               // selection to the listener, which renders that screen, so no direct renderScreen
               // call is needed here.
               screenSpinner.setSelection(selectedScreenId);
               screenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                  @Override
                  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                     // Sets the text of the selected-item view to 15sp.
                     if (adapterView.getChildCount() > 0) {
                        ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                     }
                     SubscriberFormScreen screen = (SubscriberFormScreen) adapterView.getItemAtPosition(i);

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
               if(currentForm != null && currentForm.getScreens() != null && !currentForm.getScreens().isEmpty()) {
                  renderScreen(currentForm.getScreens().get(0));
               }
            }
         });
      }

      if (requiresCustomer) {
         SubscriberAccount currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(selectedAccountUniqueId);

         Contact primaryContact = null;
         List<Contact> contacts = currentAccount.getContacts();
         if (contacts.size() > 0) {
            primaryContact = currentAccount.getPrimaryContact();
         }
         // Placeholder at position 0 with objectId 0. Choosing it leaves selectedContactId at 0,
         // meaning no contact. Real contacts shift down by one.
         contacts.add(0, new Contact("Select", "Contact", 0));

         final ArrayAdapter<Contact> contactSpinnerArrayAdapter = new ArrayAdapter<Contact>(this, R.layout.form_spinner_template, contacts);
         final Contact finalPrimaryContact = primaryContact;

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // The listener is attached before the adapter so the initial selection also updates
               // selectedContactId and selectedContactPosition.
               contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                     if (adapterView.getChildCount() > 0) {
                        ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                     }
                     Contact selected = (Contact) adapterView.getItemAtPosition(position);
                     selectedContactPosition = position;
                     selectedContactId = selected.objectId;
                  }

                  @Override
                  public void onNothingSelected(AdapterView<?> adapterView) {

                  }
               });
               contactSpinner.setAdapter(contactSpinnerArrayAdapter);
               // A restored position above 0 wins. Otherwise the primary contact is preselected.
               // For example, a primary contact at index 2 of the account's contacts sits at
               // position 3 after the placeholder.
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
}
