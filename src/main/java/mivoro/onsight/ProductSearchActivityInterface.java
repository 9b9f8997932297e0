/*
 * Declares the callbacks a product list calls on its hosting screen when a product is tapped or
 * added to the cart.
 */
package mivoro.onsight;

import mivoro.onsight.models.Product;

public interface ProductSearchActivityInterface {

	void onProductSelected(Product product);
	void onProductSelected(Product product, int variantCount, long masterProductId);
	void addProductToShoppingCart(Product product);
}
