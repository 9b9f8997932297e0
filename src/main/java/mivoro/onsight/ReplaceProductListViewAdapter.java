/*
 * Feeds a sticky-header grid of candidate products used to replace one product in the shopping
 * cart. Each cell shows a shortened name and a cached image, and tapping it asks for confirmation.
 * On yes, the cart swaps productToReplace for the tapped product with the same quantity, refreshes
 * the cart list and closes the picker dialog. Headers come from headerList, whose section counts
 * split the grid positions into categories.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.Product;
import mivoro.onsight.models.ReplaceItemCategoryHeader;
import mivoro.onsight.models.ShoppingCart;
import mivoro.onsight.services.AppSession;

public class ReplaceProductListViewAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    private Activity currentActivity;
    private List<Product> brandProducts;
    private LruCache<String, Bitmap> imageCache;
    private List<ReplaceItemCategoryHeader> headerList;
    /**
     * Compared by reference in the click handlers; tapping this same object does nothing.
     */
    private Product productToReplace;
    /**
     * Notified after a replacement so the cart list shows the new product.
     */
    ShoppingCartListAdapter shoppingCartListAdapter;
    /**
     * Dismissed after a confirmed replacement, closing the picker.
     */
    Dialog replaceProductDialog;
    private int maxProducts = 9999999;
    LayoutInflater inflater;
	/** State for each position of the view */
	List<Integer> checkList;
	/** State for each header of the view; a header is inflated only while its state is 0 */
	List<Integer> headerCheck;
    public ReplaceProductListViewAdapter(Activity act,List<Product> products) {
    	 currentActivity = act;
    	 brandProducts=products;
    }
    /**
     * Each product position and each header gets a state of 0 in checkList and headerCheck, so
     * those lists match the sizes of products and headerList at construction.
     */
    public ReplaceProductListViewAdapter(Activity act,List<Product> products,LruCache<String, Bitmap> mImageCache,
    		List<ReplaceItemCategoryHeader> headerList,Product productToReplace,ShoppingCartListAdapter shoppingCartListAdapter,
    		Dialog replaceProductDialog) {
   	 currentActivity = act;
   	 brandProducts=products;
   	 this.productToReplace=productToReplace;
   	 this.shoppingCartListAdapter=shoppingCartListAdapter;
   	 this.replaceProductDialog=replaceProductDialog;
   	 imageCache=mImageCache;
	 this.headerList = headerList;

	 // Start every row and header with state 0
	 checkList = new ArrayList<Integer>();
	 headerCheck = new ArrayList<Integer>();
	 for (int i = 0; i < products.size(); i++)
		 checkList.add(new Integer(0));
	 
	
	 for (int i = 0; i < this.headerList.size(); i++)
		 headerCheck.add(new Integer(0));
	 
    inflater = (LayoutInflater) currentActivity
             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }
    static class ViewHolder
    {
    	public LinearLayout textLayout;
    	public LinearLayout imageLayout;
      public TextView productTitle;
      public ImageView primaryImage;
    }

    @Override
    public int getCount() {
    	return brandProducts.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	final ViewHolder holder;

    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.replace_product_select_grid_template, null);
    		
    		holder = new ViewHolder();
    		holder.productTitle = (TextView) convertView.findViewById(R.id.product_select_label);
    		holder.primaryImage = (ImageView) convertView.findViewById(R.id.product_select_image);
    		holder.imageLayout=  (LinearLayout) convertView.findViewById(R.id.image_layout);
    		holder.textLayout=  (LinearLayout) convertView.findViewById(R.id.image_layout);
		  
    	convertView.setTag(holder);
    	}
    	else {
    		holder = (ViewHolder) convertView.getTag();
    	}
    	final Product product=brandProducts.get(position);
    	
    	String productTitle=product.name;
    	// Names over 28 characters are cut to 25 plus "...", so a 30-character name is shown as 28
    	// characters.
    	if (productTitle.length() > 28) 
    		productTitle = productTitle.substring(0, 25) + "...";
    	
    	holder.productTitle.setText(productTitle);
    	final ShoppingCart cartData=ShoppingCart.getInstance();
    	
    	// imageCache is passed to getImage. A null bitmap shows the placeholder, which also
    	// replaces an image left on a recycled cell.
    	Bitmap bitmap = AppSession.getImage(product.primaryImage, imageCache, 140, 140);
    	
		if (bitmap != null) {
			
			holder.primaryImage.setImageBitmap(bitmap);
			}
		else {
			holder.primaryImage.setImageResource(R.drawable.placeholder);
		}
    	// A new listener is set on every bind, so a recycled cell always acts on the product at
    	// its current position.
    	holder.imageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(product!=productToReplace)
				{
				AlertDialog.Builder builder=new AlertDialog.Builder(currentActivity);
	        	builder.setMessage(String.format(currentActivity.getString(R.string.ReplaceProductWith), product.name,productToReplace.name));
				builder.setCancelable(true);
				builder.setPositiveButton(currentActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The old quantity is read before the product is removed, then the
							// tapped product is added with that quantity, so the cart line keeps
							// its amount.
							Double oldQty=cartData.getProductCount(productToReplace);
							cartData.removeProductFromList(productToReplace);
							cartData.addProduct(product,oldQty,0.0);
							shoppingCartListAdapter.notifyDataSetChanged();
							replaceProductDialog.dismiss();
						}
					});
				builder.setNegativeButton(currentActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show(); 
				}
				
			}
		});
    	// Same confirmation flow as the image click; product and productToReplace are captured
    	// from this bind.
    	holder.textLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(product!=productToReplace)
				{
				AlertDialog.Builder builder=new AlertDialog.Builder(currentActivity);
	        	builder.setMessage(String.format(currentActivity.getString(R.string.ReplaceProductWith), product.name,productToReplace.name));
				builder.setCancelable(true);
				builder.setPositiveButton(currentActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Double oldQty=cartData.getProductCount(productToReplace);
							cartData.removeProductFromList(productToReplace);
							cartData.addProduct(product,oldQty,0.0);
							shoppingCartListAdapter.notifyDataSetChanged();
							replaceProductDialog.dismiss();
						}
					});
				builder.setNegativeButton(currentActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show(); 
				}
				
			}
		});
    	return convertView;
    }

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// With every header state at 0, as the constructor sets them, a fresh grid_head view is
		// inflated on each call and convertView is not reused. A nonzero state would return the
		// given convertView as is.
		int checkState = headerCheck.get(position).intValue();
		if (checkState == 0)
		{
			convertView = inflater.inflate(R.layout.grid_head, null);
			TextView textView=(TextView)convertView.findViewById(R.id.GridHeadLabel);
			textView.setText(headerList.get(position).productCategory);
		}
		return convertView;
	}

	@Override
	public int getCountForHeader(int position) {
		// The library puts the first sectionCount items under header 0, the next under header 1,
		// and so on. Counts 3 and 2 put positions 0 to 2 under the first category and 3 to 4 under
		// the second.
		return headerList.get(position).sectionCount;
	}

	@Override
	public int getNumHeaders() {
		return headerList.size();
	}
	/**
	 * Replaces the first equal product at the same index, so the list size and every section count
	 * stay valid, and posts the redraw to the UI thread. When no equal product is listed, nothing
	 * changes.
	 */
	public void updateProductIfRequired(Product product)
	{
		if(brandProducts.contains(product))
		{
			int index =brandProducts.indexOf(product);
			brandProducts.remove(index);
			brandProducts.add(index, product);
			currentActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}
}
