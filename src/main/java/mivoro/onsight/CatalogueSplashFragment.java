/*
 * Shows the catalogue splash screen, whose single button calls createCatalogue on the host
 * activity.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class CatalogueSplashFragment extends Fragment {

	Context context;
	Button createAccount = null;
	View rootView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured before onCreateView so the click handler can reach the host. It is cast to
        // CatalogueActivity only at click time, so another host fails only when the button is
        // pressed.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		rootView = inflater.inflate(R.layout.catalogue_splash_fragment, container, false);
        createAccount = (Button) rootView.findViewById(R.id.createCatalogue); 
        
        
        createAccount.setOnClickListener(new Button.OnClickListener(){
            
 		@Override
 			public void onClick(View v) {
 				((CatalogueActivity)context).createCatalogue();
 			}
        });
 
        return rootView;
       
    }
}
