/*
 * Feeds a grid of product categories, showing each one's name, item count and image. getView
 * reuses cells through a ViewHolder kept in the view's tag and fills the count through
 * subProductCount. subProductCount walks the category tree, stores each result in itemCount and
 * persists it through OnSightDbRepository, so later binds read the stored count instead of
 * recounting.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.services.AppSession;

public class CategoryListViewAdapter extends BaseAdapter {

    private Activity currentActivity;
    /**
     * Shared with the caller rather than copied; getView indexes straight into it and
     * updateProductCategoryIfRequired edits it in place.
     */
    private List<ProductCategory> categoryBrands;
    /**
     * Stays null when the two-argument constructor is used, and is passed as-is to
     * AppSession.getImage.
     */
    private LruCache<String, Bitmap> imageCache;
    public List<ProductCategory> emptyCategoryBrands;
    View rowView;

    public CategoryListViewAdapter(Activity currentActivity, List<ProductCategory> categoryBrands) {
        super();
        this.currentActivity = currentActivity;
        this.categoryBrands = categoryBrands;
        emptyCategoryBrands = new ArrayList<ProductCategory>();
    }

    public CategoryListViewAdapter(Activity currentActivity, List<ProductCategory> rootProductCategories, LruCache<String, Bitmap> imageCache) {
        super();
        this.currentActivity = currentActivity;
        this.categoryBrands = rootProductCategories;
        this.imageCache = imageCache;
        emptyCategoryBrands = new ArrayList<ProductCategory>();
    }

    static class ViewHolder {
        public TextView name;
        public ImageView primaryImage;
        public View newTag;
    }

    @Override
    public int getCount() {
        return categoryBrands.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflator = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = convertView;
        // Only fresh cells are inflated and given a holder, so every cell that reaches the fill
        // step already carries one in its tag.
        if (rowView == null) {
            rowView = inflator.inflate(R.layout.category_list_grid_template, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.grid_item_label);
            viewHolder.primaryImage = (ImageView) rowView.findViewById(R.id.grid_item_image);
            viewHolder.newTag = rowView.findViewById(R.id.new_product_tag_layout);
            rowView.setTag(viewHolder);
        }

        // fill data
        ProductCategory category = categoryBrands.get(position);
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The count label is not kept in the holder, so it is looked up on every bind.
        TextView catCount = (TextView) rowView.findViewById(R.id.grid_item_label_count);

        // The text is cleared rather than left alone because a reused cell may still show another
        // category's count.
        if (AppSession.getInstance().getCurrentUser().IsCustomerLogin() || AppSession.getInstance().hasCurrentCustomer()){
            catCount.setText("");
        }else{
            subProductCount(category, catCount, position);
        }

        holder.name.setText(category.name);

        Bitmap localSrcBitmap = AppSession.getImage(category.primaryImage, imageCache, 140, 140);

        // the special category ids -1 and -2 always show the featured image
        if (category.Id == -1 || category.Id == -2){
            holder.primaryImage.setImageResource(R.drawable.featuredfinal);
        }else {
            if (localSrcBitmap != null) {
                holder.primaryImage.setImageBitmap(localSrcBitmap);
            } else {
                holder.primaryImage.setImageResource(R.drawable.placeholder);
            }
        }

        return rowView;
    }

    /**
     * Matches by equals through contains and indexOf, and keeps the replacement at the old
     * position. runOnUiThread lets a worker thread call this.
     */
    public void updateProductCategoryIfRequired(ProductCategory category){
        if(this.categoryBrands.contains(category)) {
            int index = this.categoryBrands.indexOf(category);
            this.categoryBrands.remove(index);
            this.categoryBrands.add(index, category);
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CategoryListViewAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public int subProductCount(final ProductCategory category, final TextView prodCountTextView, int position){
        // An itemCount of -1 marks a count not yet worked out; any other value is shown as it is.
        if (category.itemCount == -1){

            int totalItems = 0;
            final List<ProductCategory> subCategories = category.getSubCategories();
            final List<Product> subItems = category.getItems();

            // A category with subcategories counts only their items, recursively; its own items
            // count only when it has none. For example, subcategories holding 3 and 4 items give
            // 7.
            if(subCategories.size() > 0){
                for (int i = 0; i < subCategories.size(); i++) {
                    totalItems += subProductCount(subCategories.get(i), prodCountTextView, position);
                }
            }else {
                totalItems = subItems.size();
            }

            final int thisCount = totalItems;

            // Each recursive call also writes its own count to this same label, and the outermost
            // category writes last.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prodCountTextView.setText(thisCount + " items");
                }
            });

            category.itemCount = thisCount;
            OnSightDbRepository.getInstance().captureCategoryItemCount(category);


            // A second count from getProductsInCatCount, fed the numbers of direct subcategories
            // and direct items, replaces the first and is persisted again.
            category.itemCount = category.getProductsInCatCount(category.getSubCategories().size(), category.getItems().size());
            OnSightDbRepository.getInstance().captureCategoryItemCount(category);

            final int detailCount = category.itemCount;

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The label shows the larger of the two counts: with a tree total of 7 and a
                    // second count of 2 it reads "7 items".
                    if (thisCount > detailCount){
                        prodCountTextView.setText(thisCount + " items");
                    }else{
                        prodCountTextView.setText(detailCount + " items");
                    }
                }
            });

            // The in-memory itemCount and the returned value are also the larger count, so in that
            // example 7 goes into the parent's total.
            if (totalItems > category.itemCount){
                category.itemCount = totalItems;
            }

        }else {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prodCountTextView.setText(category.itemCount + " items");
                }
            });
        }

        return category.itemCount;
    }

}
