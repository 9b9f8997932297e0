/*
 * Holds one app-wide cart as four parallel lists (products, quantities, notes and discount
 * percentages), where index i in each list describes the same line. A running totalProducts sums
 * the quantities of non-fee products. addProduct, removeProductFromList and clearShoppingCart
 * change all four lists together. Callers reach the single instance through getInstance. saveCart
 * persists lines for the current session subscriber and user, and reconfigureForCurrentCustomer
 * refreshes products for a chosen account.
 */
package mivoro.onsight.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class ShoppingCart {

    private static ShoppingCart instance;

    protected ShoppingCart() {

        //exists to defeat instantiation

    }

    /**
     * Creates the instance on the first call and returns that same object afterward.
     */
    public static ShoppingCart getInstance() {

        if(instance == null) {

            instance = new ShoppingCart();

        }

        return instance;

    }

    private List<Product> cartProducts = new ArrayList<>();

    private List<Double> cartQuantities = new ArrayList<>();

    private List<String> cartNotes = new ArrayList<>();

    private List<Double> cartDiscountPercentages = new ArrayList<>();

    /**
     * True when the current subscriber and user already have a saved cart with this name.
     */
    public boolean checkIfNameExists(String cartName)
    {
        if(OnSightDbRepository.getInstance().getCartsBySubscriberAndUserAndName(AppSession.getInstance().getCurrentSubscriber(), AppSession.getInstance().getCurrentUser(), cartName).size() > 0)
            return true;
        return false;

    }

    /**
     * Returns false for an empty cart or on any exception. Only product, quantity and position are
     * stored, not notes or discounts. Fee products are skipped, but position keeps the index in
     * the full list, so a cart of product, fee, product saves positions 0 and 2.
     */
    public boolean saveCart(String cartName)
    {
        if(cartProducts.size() < 1)
            return false;

        try{

            // Get Subscriber, user, date
            long subscriberId = AppSession.getInstance().getCurrentSubscriber().objectId;
            long userId = AppSession.getInstance().getCurrentUser().objectId;

            SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

            Date date = new Date();
            String dateString = sdf.format(date);

            // save the cart
            long cartId =  OnSightDbRepository.getInstance().saveCart(subscriberId,cartName,userId,dateString,dateString);

            for(int x = 0;x<cartProducts.size();x++){

                Product product = cartProducts.get(x);
                if(!product.isFee()){

                    PersistedCartLine cartLine = new PersistedCartLine();

                    cartLine.cartId = cartId;
                    cartLine.subscriberId = subscriberId;
                    cartLine.productId = product.objectId;
                    cartLine.quantity = cartQuantities.get(x);
                    cartLine.position = x;
                    cartLine.createdAt = dateString;
                    cartLine.modifiedAt = dateString;

                    OnSightDbRepository.getInstance().saveCartItem(cartLine.cartId, cartLine.subscriberId, cartLine.productId, cartLine.quantity, cartLine.position, cartLine.createdAt, cartLine.modifiedAt);
                }

            }

        } catch(Exception ex) {
            return false;
        }

        return true;

    }

    /**
     * For each product already in the cart, swaps in the fetched copy at the same index when it is
     * available, or drops the whole line when it is not; quantity, note and discount stay with the
     * index. Cart products missing from the fetched list are left as they are.
     */
    public void reconfigureForCurrentCustomer(SubscriberAccount account)
    {
        if(cartProducts.size() == 0)
            return;

        List<Product> productList = OnSightDbRepository.getInstance().productListBySubscriberForAccountReconfigure(AppSession.getInstance().subscriberId, account.uniqueId);

        for(Product p:productList)
        {
            if(cartProducts.contains(p)) {
                if(p.available)
                {
                    int pos = cartProducts.indexOf(p);
                    cartProducts.set(pos,p);
                } else {
                    this.removeProductFromList(p);
                }
            } else {
                this.removeProductFromList(p);
            }
        }
    }


    public void updateProductNotes(Product product, String note)
    {
        if(cartProducts.contains(product))
        {
            int pos = cartProducts.indexOf(product);
            cartNotes.set(pos,note);
        }
    }

    Double totalProducts = 0.0;
    int position = -1;
    /**
     * Products are matched with Product's equals. A new product appends one entry to each list
     * with an empty note. An existing product only gains quantity and keeps its original discount,
     * so adding 2 then 3 of a non-fee product gives quantity 5 and raises totalProducts by 5.
     */
    public void addProduct(Product product, Double quantity, Double discountPercentage) {

        if(!cartProducts.contains(product)) {

            cartProducts.add(product);
            cartQuantities.add(quantity);
            cartDiscountPercentages.add(discountPercentage);
            cartNotes.add("");
            if(!product.isFee())
                totalProducts+= quantity;

        } else {

            int pos = cartProducts.indexOf(product);
            Double orig = cartQuantities.get(pos);
            cartQuantities.set(pos,orig+quantity);
            if(!product.isFee())
                totalProducts+= quantity;

        }

    }

    /**
     * Subtracts only when the result stays at zero or above, so removing 3 from a quantity of 2
     * changes nothing, and reaching 0 keeps the line in the cart. The removal event is logged
     * whenever the product is in the cart.
     */
    public void removeProduct(Product product, Double quantity) {

        if(cartProducts.contains(product)) {

            int pos = cartProducts.indexOf(product);
            Double orig = cartQuantities.get(pos);
            if(orig - quantity > 0) {
                cartQuantities.set(pos, orig - quantity);
                if(!product.isFee())
                    totalProducts-= quantity;
            } else if(orig - quantity == 0)
            {
                cartQuantities.set(pos, 0d);
                if(!product.isFee())
                    totalProducts-= quantity;
            }
            XAppTrackLogger.getInstance().logEvent("products.cart.remove", String.valueOf(product.objectId));
        }

    }

    /**
     * Removes the same index from all four lists and, for a non-fee product, takes the line's
     * whole quantity off totalProducts.
     */
    public void removeProductFromList(Product product) {

        if(cartProducts.contains(product)) {
            int pos = cartProducts.indexOf(product);
            Double orig = cartQuantities.get(pos);
            cartProducts.remove(pos);
            cartQuantities.remove(pos);
            cartDiscountPercentages.remove(pos);
            cartNotes.remove(pos);
            if(!product.isFee())
                totalProducts-= orig;

            XAppTrackLogger.getInstance().logEvent("products.cart.remove.all", String.valueOf(product.objectId));
        }

    }

    /**
     * Returns 0.0 for a product that is not in the cart.
     */
    public Double getProductCount(Product product) {

        Double count = 0.0;

        if(cartProducts.contains(product)) {
            int pos = cartProducts.indexOf(product);
            count = cartQuantities.get(pos);
        }

        return count;
    }

    public Double totalCount() {
        return totalProducts;
    }

    /**
     * Returns the live list rather than a copy, so a caller that adds or removes through it must
     * keep all four lists the same length.
     */
    public List<Product> getProducts() {
        return this.cartProducts;
    }

    public List<Double> getProductQuantities() {
        return this.cartQuantities;
    }

    public List<String> getProductNotes() {
        return this.cartNotes;
    }

    public List<Double> getProductDiscountPercentages() {
        return this.cartDiscountPercentages;
    }

    public void clearShoppingCart() {
        cartProducts.clear();
        cartQuantities.clear();
        cartDiscountPercentages.clear();
        cartNotes.clear();
        totalProducts =0.0;

        XAppTrackLogger.getInstance().logEvent("products.cart.clear","");
    }

    /**
     * Mode 0 turns % and ' into numeric character entities, so "50% off" becomes "50&#37; off".
     * Mode 1 reverses this. Any other mode returns an empty string.
     */
    public String checkCartName(String name,int mode)
    {
        String out ="";
        if(mode==0)
            out = name.replace("%","&#37;").replace("'","&#39;");

        if(mode==1)
            out = name.replace("&#37;","%").replace("&#39;","'");


        return out;

    }
}
