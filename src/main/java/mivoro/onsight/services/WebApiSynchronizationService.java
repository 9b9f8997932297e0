/*
 * Sends locally stored records to the web API and merges each server reply back into the local
 * record. Most methods follow one pattern. They load the entity from OnSightDbRepository by key,
 * build the URL from an AppConfiguration base plus a resource path, and send it through
 * OnSightApiBroker, with POST for new records and PUT for existing ones. They then pass the
 * reply's JsonData to the entity's updateWithNewJsonProperties and log a tracking event. Failures
 * inside the request block are caught and logged, so callers learn the outcome only from the
 * returned WebApiCallResult or its isSuccess flag. Photo uploads skip values that are already
 * remote URLs, and device events go to a separate tracking endpoint through XAppTrackApiBroker.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mivoro.onsight.OnSightApp;
import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.DeviceEvent;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.WebApiCallResult;

public class WebApiSynchronizationService {

    /**
     * volatile works with the second null check under the class lock in getInstance. Threads
     * racing on first use still share one instance, and a thread reading the field sees it fully
     * constructed.
     */
    private static volatile WebApiSynchronizationService instance;

    private WebApiSynchronizationService() {
    }

    public static WebApiSynchronizationService getInstance() {
        if (instance == null) {
            synchronized (WebApiSynchronizationService.class) {
                if (instance == null) {
                    instance = new WebApiSynchronizationService();
                }
            }
        }
        return instance;
    }

    /**
     * Uploads one order with its lines and merges the server reply into it. After that it
     * broadcasts order-modified-event with the order's uniqueId on the given context. linesCount
     * is used only in the debug tracking event. If a step in the try block throws, the error is
     * logged and the result held before that step is returned; that is the default result when the
     * post itself failed.
     */
    public WebApiCallResult publishNewOrder(long documentId, boolean runInBackgroundThread, boolean mockServerSuccess, Context context, int linesCount) {
        WebApiCallResult result = new WebApiCallResult();
        // The lookups sit outside the try block, so an exception while loading the document or its
        // lines reaches the caller instead of being logged.
        Document document = OnSightDbRepository.getInstance().getDocumentByPrimaryKey(documentId);
        // Lines are loaded by the document's id before serializing, so the JSON body carries them.
        document.docLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(document.id);

        // Record URLs are ApiEndpointUrl plus a resource name. Signature and photo uploads use
        // their own base URLs and pass the objectId as a query parameter.
        String requestUrl = AppConfiguration.ApiEndpointUrl + "Document";
        try {
            // Orders go through executePostWithString with the document's JSON string, while the
            // other records use executePost or executePut.
            result = OnSightApiBroker.getInstance().executePostWithString(requestUrl, document.toJSONString());
            document.updateWithNewJsonProperties(result.JsonData, OnSightApp.getAppContext(), runInBackgroundThread, mockServerSuccess);
            // This tracking event, the broadcast and the debug event run only if the post and the
            // merge did not throw. If the merge throws, the server call has already returned but
            // no event is sent.
            XAppTrackLogger.getInstance().logEvent("orders.save", String.valueOf(document.objectId));
            Intent completedEvent = new Intent("order-modified-event");
            completedEvent.putExtra("orderUniqueId", document.uniqueId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(completedEvent);
            XAppTrackLogger.getInstance().logEvent("orders.debug", String.valueOf(document.objectId) + " | Lines: "+linesCount );
        } catch (Exception e) {
            // Catches everything in the try block, including failures of the merge, broadcast and
            // tracking calls, and only logs them.
            Log.e("Synchronization", String.format("An error occurred posting document to server with object id %d - %s", document.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * Uploads the document's signatureFile as a multipart post addressed by the document's
     * objectId, then merges the reply. Returns isSuccess of the server result, or of the fresh
     * WebApiCallResult if the post threw.
     */
    public boolean publishOrderSignature(long documentId, boolean runInBackgroundThread, boolean mockServerSuccess) {
        WebApiCallResult result = new WebApiCallResult();
        Document document = OnSightDbRepository.getInstance().getDocumentByPrimaryKey(documentId);
        String requestUrl = AppConfiguration.ApiSignatureEndPointUrl + "signature?objectId=" + document.objectId;
        String signatureFile = document.signatureFile;
        try {
            result = OnSightApiBroker.getInstance().executeMultiPartPost(requestUrl, signatureFile);
            document.updateWithNewJsonProperties(result.JsonData, OnSightApp.getAppContext(), runInBackgroundThread, mockServerSuccess);
            XAppTrackLogger.getInstance().logEvent("signature.save", String.valueOf(document.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting signature data for document with object id %d - %s", document.objectId, e.getMessage()));
        }
        return result.isSuccess();
    }

    /**
     * Uploads the photo held in a form question response's optionValue, addressed by its objectId,
     * and merges the reply into the response. The remote URL check returns true before any request
     * is made.
     */
    public boolean publishFormPhoto(long questionResponseId) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberFormQuestionResponse sfqr = OnSightDbRepository.getInstance().getSubscriberFormQuestionResponseById(questionResponseId);
        String requestUrl = AppConfiguration.ApiPhotoEndPointUrl + "formphoto?objectId=" + sfqr.objectId;
        String photoFile = sfqr.optionValue;
        // A remote URL means the photo is already on the server
        if (photoFile.startsWith("http://") || photoFile.startsWith("https://")) {
            return true;
        }
        try {
            result = OnSightApiBroker.getInstance().executeMultiPartPost(requestUrl, photoFile);
            sfqr.updateWithNewJsonProperties(result.JsonData);
            XAppTrackLogger.getInstance().logEvent("form_photo.save", String.valueOf(sfqr.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting photo data for form question response with object id %d - %s", sfqr.objectId, e.getMessage()));
        }
        return result.isSuccess();
    }

    /**
     * Follows the same flow as publishFormPhoto, but the file path comes from the account's
     * primaryImage and the merge takes runInBackgroundThread.
     */
    public boolean publishAccountPhoto(long accountId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberAccount account = OnSightDbRepository.getInstance().getCustomerByPrimaryKey(accountId);
        String requestUrl = AppConfiguration.ApiAccountPhotoEndPointUrl + "SubscriberAccountImage?objectId=" + account.objectId;
        String photoFile = account.primaryImage;
        // A remote URL means the photo is already on the server
        if (photoFile.startsWith("http://") || photoFile.startsWith("https://")) {
            return true;
        }
        try {
            result = OnSightApiBroker.getInstance().executeMultiPartPost(requestUrl, photoFile);
            account.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread);
            XAppTrackLogger.getInstance().logEvent("account_photo.save", String.valueOf(account.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting photo data for account with object id %d - %s", account.objectId, e.getMessage()));
        }
        return result.isSuccess();
    }

    /**
     * Creates a contact on the server with POST and the contact's post JSON.
     * publishExistingContact below sends the same resource path with PUT and the put JSON.
     */
    public WebApiCallResult publishNewContact(long contactId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        Contact contact = OnSightDbRepository.getInstance().getContactByPrimaryKey(contactId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "Contact";
        try {
            result = OnSightApiBroker.getInstance().executePost(requestUrl, contact.toPostJSON());
            // If the merge throws, the already assigned server result is still returned, so a
            // success result does not prove that the local record was updated.
            contact.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread);
            XAppTrackLogger.getInstance().logEvent("contacts.save", String.valueOf(contact.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting contact data for contact with object id %d - %s", contact.objectId, e.getMessage()));
        }
        return result;
    }

    public WebApiCallResult publishExistingContact(long contactId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        Contact contact = OnSightDbRepository.getInstance().getContactByPrimaryKey(contactId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "Contact";
        try {
            result = OnSightApiBroker.getInstance().executePut(requestUrl, contact.toPutJSON());
            contact.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread);
            XAppTrackLogger.getInstance().logEvent("contacts.save", String.valueOf(contact.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting contact update data for contact with object id %d - %s", contact.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * The account counterpart of publishNewContact. publishExistingAccount is the PUT version.
     */
    public WebApiCallResult publishNewAccount(long accountId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberAccount account = OnSightDbRepository.getInstance().getCustomerByPrimaryKey(accountId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "SubscriberAccount";
        try {
            result = OnSightApiBroker.getInstance().executePost(requestUrl, account.toPostJSON());
            account.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread);
            XAppTrackLogger.getInstance().logEvent("customers.save", String.valueOf(account.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting account data for account with object id %d - %s", account.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * Check-ins are merged without a background flag and are logged and tracked by uniqueId rather
     * than objectId.
     */
    public WebApiCallResult publishNewCheckIn(long checkInId) {
        WebApiCallResult result = new WebApiCallResult();
        CustomerCheckIn checkIn = OnSightDbRepository.getInstance().getCustomerCheckInByPrimaryKey(checkInId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "CustomerCheckIn";
        try {
            result = OnSightApiBroker.getInstance().executePost(requestUrl, checkIn.toPostJSON());
            checkIn.updateWithNewJsonProperties(result.JsonData);
            XAppTrackLogger.getInstance().logEvent("checkin.save", String.valueOf(checkIn.uniqueId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting check in data for check in with unique id %s - %s", checkIn.uniqueId, e.getMessage()));
        }
        return result;
    }

    public WebApiCallResult publishExistingCheckIn(long checkInId) {
        WebApiCallResult result = new WebApiCallResult();
        CustomerCheckIn checkIn = OnSightDbRepository.getInstance().getCustomerCheckInByPrimaryKey(checkInId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "CustomerCheckIn";
        try {
            // Sends the same toPostJSON body as publishNewCheckIn, but with PUT.
            result = OnSightApiBroker.getInstance().executePut(requestUrl, checkIn.toPostJSON());
            checkIn.updateWithNewJsonProperties(result.JsonData);
            XAppTrackLogger.getInstance().logEvent("checkin.save", String.valueOf(checkIn.uniqueId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting update check in data for check in with unique id %s - %s", checkIn.uniqueId, e.getMessage()));
        }
        return result;
    }

    /**
     * Overload for a response already in memory. Nothing is loaded from the repository and no
     * upload event is broadcast, unlike the id-based overload below.
     */
    public WebApiCallResult publishNewFormResponse(SubscriberFormResponse formResponse, boolean runInBackgroundThread, boolean mockServerSuccess) {
        WebApiCallResult result = new WebApiCallResult();
        String requestUrl = AppConfiguration.ApiEndpointUrl + "FormResponse";
        try {
            result = OnSightApiBroker.getInstance().executePost(requestUrl, formResponse.toPostJSON());
            formResponse.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread, mockServerSuccess);
            XAppTrackLogger.getInstance().logEvent("form_response.save", String.valueOf(formResponse.formId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting form response data for form with object id %d - %s", formResponse.formId, e.getMessage()));
        }
        return result;
    }

    /**
     * Loads the response by primary key. Only when the server reports success does it broadcast
     * form-response-upload-event with the uniqueId on the application context. The tracking event
     * is logged whatever the result, as long as nothing threw.
     */
    public WebApiCallResult publishNewFormResponse(long formResponseId, boolean runInBackgroundThread, boolean mockServerSuccess) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberFormResponse formResponse = OnSightDbRepository.getInstance().getFormResponseByPrimaryKey(formResponseId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "FormResponse";
        try {
            result = OnSightApiBroker.getInstance().executePost(requestUrl, formResponse.toPostJSON());
            formResponse.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread, mockServerSuccess);
            if (result.isSuccess()) {
                Intent completeEvent = new Intent("form-response-upload-event");
                completeEvent.putExtra("uniqueId", formResponse.uniqueId);
                LocalBroadcastManager.getInstance(OnSightApp.getAppContext()).sendBroadcast(completeEvent);
            }
            XAppTrackLogger.getInstance().logEvent("form_response.save", String.valueOf(formResponse.formId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting form response data for form with object id %d - %s", formResponse.formId, e.getMessage()));
        }
        return result;
    }

    /**
     * formResponseId is passed to getFormQuestionResponse. The loaded question response is merged
     * without a background flag and tracked by its formResponseId.
     */
    public WebApiCallResult publishNewFormQuestionResponse(long formResponseId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberFormQuestionResponse formQuestionResponse = OnSightDbRepository.getInstance().getFormQuestionResponse(formResponseId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "FormQuestionResponse";
        try {
            result = OnSightApiBroker.getInstance().executePost(requestUrl, formQuestionResponse.toPostJSON());
            formQuestionResponse.updateWithNewJsonProperties(result.JsonData);
            XAppTrackLogger.getInstance().logEvent("form_question_response.save", String.valueOf(formQuestionResponse.formResponseId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting form question response data for form response with object id %d - %s", formQuestionResponse.formResponseId, e.getMessage()));
        }
        return result;
    }

    public WebApiCallResult publishExistingAccount(long accountId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberAccount account = OnSightDbRepository.getInstance().getCustomerByPrimaryKey(accountId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "SubscriberAccount";
        try {
            result = OnSightApiBroker.getInstance().executePut(requestUrl, account.toPutJSON());
            account.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread);
            XAppTrackLogger.getInstance().logEvent("customers.save", String.valueOf(account.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting account update data for account with object id %d - %s", account.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * The local variable instance shadows the singleton field of the same name, so inside this
     * method it means the scheduled activity instance. These records are only sent with PUT.
     */
    public WebApiCallResult publishScheduledActivityInstance(long scheduledActivityInstanceId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        ScheduledActivityInstance instance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByPrimaryKey(scheduledActivityInstanceId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "ScheduledActivityInstance";
        try {
            result = OnSightApiBroker.getInstance().executePut(requestUrl, instance.toPutJSON());
            instance.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread);
            XAppTrackLogger.getInstance().logEvent("scheduledActivityInstance.save", String.valueOf(instance.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting scheduled activity instance update data for instance with object id %d - %s", instance.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * mockServerSuccess is fixed to false for updates, while both new form response uploads pass
     * on the caller's value.
     */
    public WebApiCallResult publishExistingFormResponse(long formResponseId, boolean runInBackgroundThread) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberFormResponse formResponse = OnSightDbRepository.getInstance().getFormResponseByPrimaryKey(formResponseId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "FormResponse";
        try {
            result = OnSightApiBroker.getInstance().executePut(requestUrl, formResponse.toPutJSON());
            formResponse.updateWithNewJsonProperties(result.JsonData, runInBackgroundThread, false);
            XAppTrackLogger.getInstance().logEvent("form_response.save", String.valueOf(formResponse.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting form response update data for form response with object id %d - %s", formResponse.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * Tracked by the question response's objectId, while the create path uses formResponseId.
     */
    public WebApiCallResult publishExistingFormQuestionResponse(long formResponseId) {
        WebApiCallResult result = new WebApiCallResult();
        SubscriberFormQuestionResponse formQuestionResponse = OnSightDbRepository.getInstance().getFormQuestionResponse(formResponseId);
        String requestUrl = AppConfiguration.ApiEndpointUrl + "FormQuestionResponse";
        try {
            result = OnSightApiBroker.getInstance().executePut(requestUrl, formQuestionResponse.toPutJSON());
            formQuestionResponse.updateWithNewJsonProperties(result.JsonData);
            XAppTrackLogger.getInstance().logEvent("form_question_response.save", String.valueOf(formQuestionResponse.objectId));
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting form question response update data for form response with object id %d - %s", formQuestionResponse.objectId, e.getMessage()));
        }
        return result;
    }

    /**
     * Loads the device event by id and hands it to the overload below.
     */
    public boolean publishXAppTrackEvent(long deviceEventId) {
        DeviceEvent deviceEvent = OnSightDbRepository.getInstance().getDeviceEvent(deviceEventId);
        return publishXAppTrackEvent(deviceEvent);
    }

    /**
     * Posts the event to the tracking endpoint through XAppTrackApiBroker. No reply is merged into
     * the event, and only the success flag is returned.
     */
    public boolean publishXAppTrackEvent(DeviceEvent deviceEvent) {
        WebApiCallResult result = new WebApiCallResult();
        String requestUrl = AppConfiguration.AppTrackEndpointUrl + "event";
        try {
            result = XAppTrackApiBroker.getInstance().executePost(requestUrl, deviceEvent.toPostJSON());
        } catch (Exception e) {
            Log.e("Synchronization", String.format("An error occurred posting event data for event %s, %s", deviceEvent.toString(), e.getMessage()));
        }
        return result.isSuccess();
    }
}
