/*
 * Shows the order-history panel for the host AccountActivity's current account. Its button under
 * the orderHistory id asks the host to open that account's order history, while the accountDetails
 * button and the three TextWatcher methods do nothing.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import mivoro.onsight.models.SubscriberAccount;

public class AccountViewOrderHistoryFragment extends Fragment implements
		TextWatcher {

	Context context;
	View rootView;
	SubscriberAccount currentAccount;

	Button accountDetails;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		AccountActivity accActivity = (AccountActivity) getActivity();
		// Read once when the view is created; the order-history click reads the account from the
		// host again.
		currentAccount = accActivity.currentAccount;

		rootView = inflater.inflate(
				R.layout.account_view_order_history_fragment, container,
				false);

		Button accountDetails1 = (Button) rootView
				.findViewById(R.id.accountDetails);

		accountDetails1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

			}
		});

		// The field named accountDetails holds the button found under the orderHistory id.
		accountDetails = (Button) rootView.findViewById(R.id.orderHistory);
		accountDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				((AccountActivity) context)
						.viewAccountOrderHistory(((AccountActivity) context).currentAccount);

			}
		});

		return rootView;
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
