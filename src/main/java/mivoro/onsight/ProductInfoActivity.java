package mivoro.onsight;

import android.os.Bundle;

import mivoro.onsight.models.Product;

/**
 * Detail screen of one product: hosts ProductInfoFragment for the "productId" extra.
 */
public class ProductInfoActivity extends BaseFragmentActivity {

    ProductInfoFragment productInfoFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_info_activity);

        if (savedInstanceState == null) {
            productInfoFragment = new ProductInfoFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("productId", getIntent().getLongExtra("productId", 0));
            productInfoFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.productInfoContainer, productInfoFragment).commit();
        } else {
            productInfoFragment = (ProductInfoFragment) getSupportFragmentManager().findFragmentById(R.id.productInfoContainer);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppRestart.getInstance().productInfoVisible = true;
        setTitle(productInfoFragment.currentProductName());
    }

    @Override
    public void onPause() {
        super.onPause();
        AppRestart.getInstance().productInfoVisible = false;
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.Loading), this, true, false);
    }

    public void reloadMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Shows the variant chosen in the variants list in place of the product.
     */
    public void testMethod(Product product) {
        productInfoFragment.variantViewUpdate(product);
    }
}
