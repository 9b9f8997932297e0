/*
 * Holds process-wide flags shared through one lazily created instance from getInstance: whether
 * each screen is visible, plus startup, login, refresh, update and disk-space state. appIsVisible
 * reports whether any screen is showing by checking every field whose name ends in Visible, and
 * the other flags do not affect it.
 */
package mivoro.onsight;

public class AppRestart {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static AppRestart instance;

    /**
     * Has no initializer, so it starts false; startUp and diskSpaceAvailable are the only flags
     * that start true.
     */
    public boolean restartFlag;
    public boolean updateInProgress = false;
    public boolean backCatalogue = false;
    public boolean documentSaved = false;
    public boolean loginAttempted = false;
    public boolean startUp = true;
    public boolean refreshAccountList = false;
    public boolean refreshFormsList = false;
    public boolean refreshContactList = false;
    public boolean diskSpaceAvailable = true;
    public boolean accountVisible = false;
    public boolean accountListVisible = false;
    public boolean formsListVisible = false;
    public boolean brochureVisible = false;
    public boolean brochurePageVisible = false;
    public boolean catalogueVisible = false;
    public boolean contactListVisible = false;
    public boolean contactVisible = false;
    public boolean documentVisible = false;
    public boolean documentCreateVisible = false;
    public boolean documentViewVisible = false;
    public boolean fullScreenImageVisible = false;
    public boolean homeVisible = false;
    public boolean orderListVisible = false;
    public boolean productCategoryVisible = false;
    public boolean productInfoVisible = false;
    public boolean subCategoryVisible = false;
    public boolean formVisible = false;

    /**
     * Protected rather than private, so subclasses or code in the same package can create
     * instances apart from the shared one.
     */
    protected AppRestart() {
    }

    public static AppRestart getInstance() {
        if (instance == null) {
            instance = new AppRestart();
        }

        return instance;
    }

    /**
     * Returns true as soon as one screen flag is set; formVisible, checked last, decides the
     * result when all the others are false.
     */
    public boolean appIsVisible() {
        if (accountVisible) {
            return true;
        }
        if (accountListVisible) {
            return true;
        }
        if (formsListVisible) {
            return true;
        }
        if (brochureVisible) {
            return true;
        }
        if (brochurePageVisible) {
            return true;
        }
        if (catalogueVisible) {
            return true;
        }
        if (contactListVisible) {
            return true;
        }
        if (contactVisible) {
            return true;
        }
        if (documentVisible) {
            return true;
        }
        if (documentCreateVisible) {
            return true;
        }
        if (documentViewVisible) {
            return true;
        }
        if (fullScreenImageVisible) {
            return true;
        }
        if (homeVisible) {
            return true;
        }
        if (orderListVisible) {
            return true;
        }
        if (productCategoryVisible) {
            return true;
        }
        if (productInfoVisible) {
            return true;
        }
        if (subCategoryVisible) {
            return true;
        }
        return formVisible;
    }
}
