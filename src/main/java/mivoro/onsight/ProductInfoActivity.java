/*
 * Builds the list of products to page through in onCreate and feeds it to a
 * FragmentStatePagerAdapter, which creates one ProductInfoFragment per page from the product's
 * objectId. setPrimaryItem keeps productInfoFragment pointing at the page in front, and
 * showVariant depends on that. The title follows the current page on every page change and on
 * resume. AppRestart.productInfoVisible is true between onResumeFragments and onPause.
 */
package mivoro.onsight;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.utils.LukesViewPager;

/**
 * Detail screen of a product: one ProductInfoFragment page per product of the "categoryId" extra,
 * listed as the catalogue lists them and opening at the "position" extra, or at the "productId"
 * product. Without a category that holds the product, the product is the only page.
 */
public class ProductInfoActivity extends BaseFragmentActivity {

    /** The page shown. */
    ProductInfoFragment productInfoFragment;
    /**
     * Starts empty, so without a categoryId the lookup below fails and the product becomes the
     * only page.
     */
    List<Product> products = new ArrayList<Product>();
    LukesViewPager productPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_info_activity);

        long productId = getIntent().getLongExtra("productId", 0);
        long categoryId = getIntent().getLongExtra("categoryId", 0);
        // 0 means no category; -1 and -2 go to their own featured lookups for the subscriber.
        if (categoryId != 0) {
            // The same category lookup and customer filter as ProductCategoryActivity's grid
            ProductCategory category = categoryId == -1 ? OnSightDbRepository.getInstance().getFeaturedProductCategoryByObjectId(AppSession.getInstance().subscriberId)
                    : categoryId == -2 ? OnSightDbRepository.getInstance().getFeaturedPackCategoryByObjectId(AppSession.getInstance().subscriberId)
                    : OnSightDbRepository.getInstance().getProductCategoryByObjectId(categoryId);
            products = category.getItems();
            if (AppSession.getInstance().hasCurrentCustomer()) {
                // The filter must match the catalogue grid, or the passed position would name
                // another product; the objectId check below catches that case.
                products = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products, AppSession.getInstance().subscriberId, AppSession.getInstance().accountUniqueId);
            }
        }
        Product product = OnSightDbRepository.getInstance().getProductByObjectId(productId);
        int position = getIntent().getIntExtra("position", -1);
        // The passed position is kept only if it is in range and names the requested product.
        // Example: position 3 in a list of 2, or an entry with another id, falls back to indexOf,
        // which uses Product.equals.
        if (position < 0 || position >= products.size() || products.get(position).objectId != productId) {
            position = products.indexOf(product);
        }
        // -1 means there is no category, or the possibly filtered category lacks the product, so
        // that product is paged alone.
        if (position < 0) {
            products = Collections.singletonList(product);
            position = 0;
        }

        productPager = (LukesViewPager) findViewById(R.id.productInfoPager);
        productPager.setAdapter(new ProductPagerAdapter(getSupportFragmentManager()));
        // The start page is set before the listener is added, so the first title comes from
        // onResumeFragments rather than onPageSelected.
        productPager.setCurrentItem(position);
        productPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(products.get(position).name);
                reloadMenu();
            }
        });
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppRestart.getInstance().productInfoVisible = true;
        // Also runs on return from another screen, so the title is restored for the current page.
        setTitle(products.get(productPager.getCurrentItem()).name);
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
    public void showVariant(Product product) {
        // productInfoFragment stays null until the pager has set a primary item, so this must not
        // be called before then.
        productInfoFragment.variantViewUpdate(product);
    }

    private class ProductPagerAdapter extends FragmentStatePagerAdapter {

        ProductPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ProductInfoFragment fragment = new ProductInfoFragment();
            Bundle arguments = new Bundle();
            // Only the id goes into the arguments, so a page that the state adapter destroys and
            // later recreates is rebuilt from the same Bundle.
            arguments.putLong("productId", products.get(position).objectId);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Called whenever the page in front changes and again on each layout pass. The cast
            // holds because getItem creates only ProductInfoFragment.
            productInfoFragment = (ProductInfoFragment) object;
        }
    }
}
