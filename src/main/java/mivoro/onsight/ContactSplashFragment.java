/*
 * Shows a placeholder screen whose single button starts contact creation by clicking the create
 * button held by ContactListFragment.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class ContactSplashFragment extends Fragment {
	Context context;
	View rootView;
	Button creatContact = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this.getActivity();
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contact_splash_fragment, container, false);
		creatContact = (Button) rootView.findViewById(R.id.createContact);
		
		creatContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This relays the click to the static button in ContactListFragment, so that
				// button must already be created.
				ContactListFragment.createContactButton.performClick();
			}
		});
		return rootView;
	}
	
}
