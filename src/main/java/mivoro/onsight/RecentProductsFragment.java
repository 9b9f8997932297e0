/*
 * Shows up to ten recent products of the current subscriber, filtered by the current customer's
 * account when there is one. onResume reloads and trims the list, then builds a new
 * RecentProductsListAdapter. Tapping a row opens ProductInfoActivity for that product and its
 * category, and More opens CatalogueActivity.
 */
package mivoro.onsight;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.services.AppSession;

public class RecentProductsFragment extends ListFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener
{

	public RecentProductsFragment()
	{
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		theView = inflater.inflate(R.layout.recent_products_fragment, container, false);
		TextView moreButton = (TextView) theView.findViewById(R.id.more);
		moreButton.setOnClickListener(this);
		return theView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		long subscriberId = AppSession.getInstance().subscriberId;
		products = OnSightDbRepository.getInstance().recentProductListBySubscriber(subscriberId);

		// The list is narrowed to products available to the account's unique id only when a
		// customer is selected.
		if (AppSession.getInstance().hasCurrentCustomer()) {
			products = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products,
					subscriberId, AppSession.getInstance().accountUniqueId);
		}

		// Show at most the first 10 products
		int count = products.size();
		// subList returns a view of the loaded list, not a copy. For 25 products the first 10 are
		// kept, 4 products stay as they are, and an empty list is left alone.
		if (count > 0) {
			if (count > 10) {
				products = products.subList(0, 10);
			} else {
				products = products.subList(0, count);
			}
		}
		listAdapter = new RecentProductsListAdapter(getActivity(), products);
		setListAdapter(listAdapter);
		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		
	}
	
	public void moreClickHandler()
	{
		Intent intent = new Intent(getActivity(), CatalogueActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
		// position indexes products, the trimmed list the adapter shows.
		final Product currentProduct = (Product) products.get(position);
		
		// The category is looked up from the product's categoryId, and its objectId is passed
		// along with the product's objectId.
		ProductCategory category = OnSightDbRepository.getInstance().getProductCategoryByObjectId(
				currentProduct.categoryId);

		Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
		intent.putExtra("productId", currentProduct.objectId);
		intent.putExtra("categoryId", category.objectId);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v)
	{
		moreClickHandler();
	}
	
	View theView;
	List<Product> products;

	RecentProductsListAdapter listAdapter;
}
