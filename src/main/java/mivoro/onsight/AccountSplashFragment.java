/*
 * Inflates the account splash layout and wires its create-account button to click
 * AccountsListFragment.createAccountButton. The action therefore runs wherever that button's
 * listener is set.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class AccountSplashFragment extends Fragment {
	Context	context;
	View	rootView;
	Button	creatAccount = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored before super.onCreate and not used elsewhere in this class.
		context  = getActivity();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView	 = inflater.inflate(R.layout.account_splash_fragment, container, false);
		creatAccount = (Button)rootView.findViewById(R.id.createAccount);	
		creatAccount.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Depends on the static createAccountButton having been assigned before this
				// button is clicked.
				AccountsListFragment.createAccountButton.performClick();
			}
		});
		return rootView;
	}
	
}
