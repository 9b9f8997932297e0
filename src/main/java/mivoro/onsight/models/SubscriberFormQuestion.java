/*
 * Holds one form question: its database row, its JSON request bodies and server JSON, plus the
 * state for paging through a product table when the question is shown. Data arrives through
 * cursorToSubscriberFormQuestion or syncFromJson, goes out through toPostJSON or toPutJSON, and
 * the server's reply is saved by updateWithNewJsonProperties. The rows string holds "|"-separated
 * objectIds that getRows resolves against the subscriber's question rows, and options are loaded
 * lazily by objectId. Paging keeps start and end indexes into a product list of size productCount.
 * With the default count of 0, getCurrentTableEndPos returns 0 and incrementTablePosition does
 * nothing, so setProductCount comes first.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberFormQuestion {

    public long id;
    public long objectId;
    public long subscriberId;
    public long formScreenId;
    public String status;
    public String modifiedAt;
    public String createdAt;
    public boolean required;
    public boolean inactiveProductsIncluded;
    public String questionType;
    /**
     * Pipe-separated objectIds of SubscriberFormQuestionRow records, such as "4|15|", resolved by
     * getRows.
     */
    public String rows;
    public long lowestCategoryId;
    public int position;
    public String questionText;
    public LinearLayout layout;
    public List<Product> products;
    /**
     * Page size for the product table; currentTableEndPos is initialised from it, which works
     * because this field is declared and set first.
     */
    public int TABLE_ROW_INCREMENT = 10;
    public List<SubscriberFormQuestionRow> subscriberFormQuestionRows;

    private Subscriber subscriber;
    private List<SubscriberFormQuestionOption> options;
    /**
     * Start and end indexes of the visible page of products, beginning at 0 and 10 with the
     * default page size.
     */
    private int currentTableStartPos = 0;
    private int currentTableEndPos = currentTableStartPos + TABLE_ROW_INCREMENT;
    private int productCount;

    public SubscriberFormQuestion() {

    }

    /**
     * Columns 0 to 13 are read by position with rows last, so the query must select them in this
     * order and the cursor must be on a row; columns 3 and 4 hold integers where nonzero means
     * true.
     */
    public static SubscriberFormQuestion cursorToSubscriberFormQuestion(Cursor cursor) {

        SubscriberFormQuestion subscriberFormQuestion = new SubscriberFormQuestion();
        subscriberFormQuestion.id = cursor.getLong(0);
        subscriberFormQuestion.formScreenId = cursor.getLong(1);
        subscriberFormQuestion.status = cursor.getString(2);
        subscriberFormQuestion.required = (cursor.getInt(3) != 0);
        subscriberFormQuestion.inactiveProductsIncluded = (cursor.getInt(4) != 0);
        subscriberFormQuestion.questionType = cursor.getString(5);
        subscriberFormQuestion.lowestCategoryId = cursor.getLong(6);
        subscriberFormQuestion.position = cursor.getInt(7);
        subscriberFormQuestion.questionText = cursor.getString(8);
        subscriberFormQuestion.modifiedAt = cursor.getString(9);
        subscriberFormQuestion.createdAt = cursor.getString(10);
        subscriberFormQuestion.subscriberId = cursor.getLong(11);
        subscriberFormQuestion.objectId = cursor.getLong(12);
        subscriberFormQuestion.rows = cursor.getString(13);
        return subscriberFormQuestion;
    }

    /**
     * Each token of rows must equal a row's objectId exactly, so "15" matches "4|15|" but "1" does
     * not, and String.split drops the trailing empty token. A question whose objectId is -1 gets
     * an empty list without a query. A null rows string throws once the subscriber has any rows.
     */
    public List<SubscriberFormQuestionRow> getRows() {
        if(subscriberFormQuestionRows == null || subscriberFormQuestionRows.size() > 0) {
            subscriberFormQuestionRows = new ArrayList<>();
            if (this.objectId != -1) {
                List<SubscriberFormQuestionRow> allSubscriberFormQuestionRows = OnSightDbRepository.getInstance().getSubscriberFormQuestionRowsBySubscriber(subscriberId);
                for (SubscriberFormQuestionRow subscriberFormQuestionRow : allSubscriberFormQuestionRows) {
                    List<String> objectIdRows = Arrays.asList(rows.split("\\|"));
                    if (objectIdRows.contains(Long.toString(subscriberFormQuestionRow.objectId))) {
                        subscriberFormQuestionRows.add(subscriberFormQuestionRow);
                    }
                }
            } else {
                subscriberFormQuestionRows = new ArrayList<>();
            }
        }
        return subscriberFormQuestionRows;
    }

    /**
     * Loaded once with the objectId current at the first call and not refreshed afterwards.
     */
    public List<SubscriberFormQuestionOption> getOptions() {
        if(options == null) {
            options = OnSightDbRepository.getInstance().getFormQuestionOptionsByFormQuestionObjectId(objectId);
        }
        return options;
    }

    /**
     * The stored end is clamped to productCount on read, so with 7 products and the initial end of
     * 10 this returns 7 and keeps 7.
     */
    public int getCurrentTableEndPos() {

        if (currentTableEndPos > productCount) {
            currentTableEndPos = productCount;
        }

        return currentTableEndPos;
    }

    /**
     * A negative start is raised back to 0 before it is returned.
     */
    public int getCurrentTableStartPos() {

        if (currentTableStartPos < 0) {
            currentTableStartPos = 0;
        }

        return currentTableStartPos;
    }

    /**
     * Advances only while the end is below productCount. With 25 products, (0,10) moves to (10,20)
     * because 15 remain, then to (20,25), adding 25 % 10 = 5 because only 5 remain; a further call
     * changes nothing.
     */
    public void incrementTablePosition() {

        if ((currentTableEndPos < productCount)) {

            currentTableStartPos = currentTableEndPos;
            if ((productCount - currentTableEndPos) < TABLE_ROW_INCREMENT) {

                int remainder = productCount % TABLE_ROW_INCREMENT;
                currentTableEndPos += remainder;
            } else {
                currentTableEndPos += TABLE_ROW_INCREMENT;
            }
        }

    }

    /**
     * Moves back one page by making the old start the new end. With 25 products, (20,25) goes to
     * (10,20) and then to (0,10); from (0,10) the start would fall to -10, so it is reset to 0 and
     * the end to one page, leaving (0,10).
     */
    public void decrementTablePosition() {

        if (currentTableEndPos > 0) {
            currentTableEndPos = currentTableStartPos;
            if (currentTableEndPos % TABLE_ROW_INCREMENT != 0) {

                int remainder = productCount % TABLE_ROW_INCREMENT;
                currentTableStartPos = currentTableEndPos - remainder;
            } else {
                currentTableStartPos = currentTableEndPos - TABLE_ROW_INCREMENT;
            }

            if (currentTableStartPos < 0) {
                currentTableStartPos = 0;
                currentTableEndPos = currentTableStartPos + TABLE_ROW_INCREMENT;
            }
        }
    }

    /**
     * The page positions are not reset; getCurrentTableEndPos applies the new count on its next
     * call.
     */
    public void setProductCount(int count) {

        this.productCount = count;
    }

    public int getProductCount(){
        return productCount;
    }

    /**
     * Equality uses questionText and objectId, consistent with hashCode; a null questionText on
     * this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof SubscriberFormQuestion))
            return false;

        SubscriberFormQuestion that = (SubscriberFormQuestion) o;

        /* Custom equality check here. */
        if (!this.questionText.equals(that.questionText)
                || this.objectId != that.objectId)
        {
            return false;
        }

        return true;
    }

    /**
     * Throws NullPointerException if questionText is null.
     */
    @Override
    public int hashCode() {

        /* Start with a non-zero constant. */
        int result = 17;
        /* Include a hash for each field used by equals. */
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));

        result = 31 * result + questionText.hashCode();

        return result;
    }

    /**
     * The subscriber is looked up only for a positive subscriberId and cached once found; a null
     * result means the next call queries again.
     */
    public Subscriber getSubscriber() {
        if (subscriberId > 0 && subscriber == null) {
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }
        return subscriber;
    }

    /**
     * Sends the question's fields except objectId, rows and the timestamps; toPutJSON adds
     * objectId. Returns null if a JSONException is thrown.
     */
    public JSONObject toPostJSON(){

        JSONObject result = new JSONObject();

        try {
            result.put("formScreenId", formScreenId);
            result.put("status", status);
            result.put("required", required);
            result.put("inactiveProductsIncluded", inactiveProductsIncluded);
            result.put("questionType", questionType);
            result.put("lowestCategoryId", lowestCategoryId);
            result.put("position", position);
            result.put("questionText", questionText);
            result.put("subscriberId", subscriberId);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public JSONObject toPutJSON(){

        JSONObject result = new JSONObject();

        try {
            result.put("objectId", objectId);
            result.put("formScreenId", formScreenId);
            result.put("status", status);
            result.put("required", required);
            result.put("inactiveProductsIncluded", inactiveProductsIncluded);
            result.put("questionType", questionType);
            result.put("lowestCategoryId", lowestCategoryId);
            result.put("position", position);
            result.put("questionText", questionText);
            result.put("subscriberId", subscriberId);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public String getName() {
        return questionText;
    }

    /**
     * All thirteen keys, rows included, are read before the repository write, so any missing or
     * mistyped key stores nothing; the failure is logged and false is returned.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try {
            long form_question_object_id = jsonObject.getInt("objectId");
            long formScreenId = jsonObject.getInt("formScreenId");
            String status = jsonObject.getString("status");
            boolean required = jsonObject.getBoolean("required");
            boolean inactiveProductsIncluded = jsonObject.getBoolean("inactiveProductsIncluded");
            String questionType = jsonObject.getString("questionType");
            long lowestCategoryId = jsonObject.getInt("lowestCategoryId");
            int position = jsonObject.getInt("position");
            String questionText = jsonObject.getString("questionText");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            String rows = jsonObject.getString("rows");
            OnSightDbRepository.getInstance().insertOrUpdateFormQuestion(form_question_object_id, formScreenId, status, required, inactiveProductsIncluded, questionType, lowestCategoryId, position, questionText, modifiedAt, createdAt, subscriberId, rows);
            return true;
        } catch(Exception e) {
            Log.e("Entity Synchronization", "Error restoring subscriber form question" + e.toString());
            return false;
        }
    }

    /**
     * Unlike the other models, this also replaces rows from the reply before saving. A reply with
     * a "message" key changes nothing, and a missing key leaves the earlier assignments in memory
     * but unsaved.
     */
    public void updateWithNewJsonProperties(String newPropertiesJsonObjectString, boolean isFromServer) {

        try {
            JSONObject object = new JSONObject(newPropertiesJsonObjectString);
            if (!object.has("message")) {
                try {
                    long oldObjectId = objectId;
                    objectId = object.getLong("objectId");
                    modifiedAt = object.getString("modifiedAt");
                    createdAt = object.getString("createdAt");
                    rows = object.getString("rows");
                    OnSightDbRepository.getInstance().updateFormQuestion(this);
                } catch(Exception e) {
                    Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d", object.getLong("objectId"), objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
