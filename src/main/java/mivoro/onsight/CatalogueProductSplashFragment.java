/*
 * Shows the no-products splash screen, whose single button asks the host activity to create a
 * product. The click handler first treats the host as a CatalogueActivity and, if that cast fails,
 * as a ProductCategoryActivity, so the fragment works in either one.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class CatalogueProductSplashFragment extends Fragment {

	Context context;
	Button createProduct = null;
	View rootView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			// Stored for the click handler, which casts it only when the button is pressed.
			context = getActivity();
		}catch(ClassCastException cce){
			context = getActivity();
		}
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		rootView = inflater.inflate(R.layout.catalogue_no_products_fragment, container, false);
        createProduct = (Button) rootView.findViewById(R.id.createProduct);
        createProduct.setOnClickListener(new Button.OnClickListener(){
            
		@Override
			public void onClick(View v) {
				// Any host that is neither activity makes the second cast throw out of onClick.
				try {
					((CatalogueActivity)context).createProduct();
				} catch (ClassCastException cce) {
					((ProductCategoryActivity)context).createProduct();
				}
				
			}
        });
        return rootView;
    }
}
