/*
 * Robolectric tests that log in, run the entity download against the test API held in `api`, then
 * check the requests it recorded, the rows stored in `OnSightDbRepository`, the user preferences
 * and the session. The first test seeds enough products to need several pages and an inactive form
 * answer. It expects every product page to be fetched and the answer stored as sent. The second
 * test makes the product category request fail once. It expects the download to stop there, report
 * failure, show an error toast and still move on to Home, with the success flag left unset.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * The rules of the entity download: every page, and the first failing entity ending the run (the
 * modifiedAfter watermark is HomeTest's refresh).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadTest extends AppTestSupport {

    @Test
    public void everyPageOfAnEntityIsDownloaded() throws Exception {
        // 120 extra products make the list span several pages; the assertions below expect exactly
        // three product page requests, so changing this count changes that expectation.
        for (int i = 0; i < 120; i++) {
            JsonObject product = new JsonObject();
            // The ids run from 50000 to 50119; the last of them is looked up after the download to
            // prove the final page was stored.
            product.addProperty("objectId", 50000 + i);
            product.addProperty("name", "Bulk item " + i);
            product.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
            product.addProperty("productCategoryId", 3001);
            product.addProperty("status", "Active");
            product.addProperty("type", "Product");
            product.addProperty("price", "1.00");
            api.put("Product", product);
        }
        // An answer whose status is Inactive checks that the download keeps the server's status
        // instead of dropping or rewriting the record.
        JsonObject answer = new JsonObject();
        answer.addProperty("uniqueId", "fqr-retired");
        answer.addProperty("status", "Inactive");
        answer.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        answer.addProperty("formResponseId", 70000);
        api.put("FormQuestionResponse", answer);

        loginAndDownload();

        // The trailing "?" in the prefix keeps the "GET productcategory?" requests out of this
        // list, since both start with "GET product".
        List<String> pages = requests("GET product?");
        assertEquals(3, pages.size());
        assertTrue(pages.get(0).endsWith("page=0"));
        assertTrue(pages.get(2).endsWith("page=2"));
        assertNotNull(OnSightDbRepository.getInstance().getProductByObjectId(50119));
        // An answer keeps the status the server gives it
        assertEquals("Inactive", OnSightDbRepository.getInstance().getFormQuestionResponsesByObjectId(70000).get(0).status);
    }

    @Test
    public void theFirstFailingEntityEndsTheDownload() throws Exception {
        api.setSubscription(OnSightApiStandIn.SUBSCRIBER_ID, true, true);
        // Only the next product category request fails, so a count of one such request below also
        // shows the download does not retry it.
        api.failNext("productcategory", 500);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, OnSightApiStandIn.REP_EMAIL, OnSightApiStandIn.REP_PASSWORD);
        Intent result = runDownload(login);

        // The default passed is true, so a result with no "state" extra fails this check as well.
        assertFalse(result.getBooleanExtra("state", true));
        assertEquals(1, requests("GET productcategory?").size());
        // Icons and products come after product categories, so neither being requested shows the
        // run ended at the first failing entity.
        assertTrue(requests("GET icon?").isEmpty());
        assertTrue(requests("GET product?").isEmpty());
        assertEquals(login.getString(R.string.errorDownloadingSubscriberData), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        // The default here is false, so the check also passes when the flag was never written at
        // all.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(Variables.DB_UPDATE_SUCCESS, false));
        assertEquals(OnSightApiStandIn.SUBSCRIBER_ID, AppSession.getInstance().subscriberId);
    }
}
