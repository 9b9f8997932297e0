/*
 * Shows every field of the contact that the hosting ContactActivity holds as currentContact.
 * onCreateView inflates the layout, then updateData copies the contact's fields into the matching
 * TextViews. The edit button hands that same contact back to ContactActivity.editContact. The
 * fragment must be hosted by a ContactActivity, since both paths cast the activity to it.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mivoro.onsight.models.Contact;

public class ContactViewFragment extends Fragment {
	Context context;
	View rootView;

	Contact currentContact;
	Button editButton;
	LinearLayout mailingData,generalData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Holds the hosting activity, which the edit listener later casts to ContactActivity.
		context = this.getActivity();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contact_view_fragment, container, false);
		// updateData looks up views in rootView, so it must run after the inflate above.
		updateData();
		editButton = (Button) rootView.findViewById(R.id.editContactButton);
		
		// The click passes the contact loaded by the most recent updateData.
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ContactActivity)context).editContact(currentContact);
			}
		});
		
		generalData = (LinearLayout) rootView.findViewById(R.id.generalData);
		mailingData = (LinearLayout) rootView.findViewById(R.id.mailingData);
		
		return rootView;
	}
	
	/**
	 * Reads the activity's currentContact again on each call, so calling it after that contact
	 * changes refreshes the screen. It can run only once onCreateView has set rootView.
	 */
	public void updateData(){
		TextView temp;
		String tempString = "";
		
		currentContact = ((ContactActivity)this.getActivity()).currentContact;

		//Gets the title
		temp = (TextView) rootView.findViewById(R.id.completeNameTitle);
		temp.setText(currentContact.name+" "+currentContact.surname);
		
		//Gets Name
		temp = (TextView) rootView.findViewById(R.id.firstNameView);
		temp.setText(currentContact.name);
				
		//Gets Surname
		temp = (TextView) rootView.findViewById(R.id.surnameView);
		temp.setText(currentContact.surname);
		
		//Gets Associated Account
		temp = (TextView) rootView.findViewById(R.id.accountView);
		// The associated account and the reportsTo contact must be non-null, since their names are
		// read directly.
		temp.setText(currentContact.getBelongsToAccount().name);
		
		//Get Reports To
		temp = (TextView) rootView.findViewById(R.id.reportsToView);
		temp.setText(currentContact.getReportsTo().getName());
		
		//Get Phone
		temp = (TextView) rootView.findViewById(R.id.telephoneView);
		temp.setText(currentContact.telephone);
		
		//Get Mobile
		temp = (TextView) rootView.findViewById(R.id.mobileView);
		temp.setText(currentContact.mobile);
		
		//Get Mail
		temp = (TextView) rootView.findViewById(R.id.emailAddressView);
		temp.setText(currentContact.email);
		
		//Get Second Mail
		temp = (TextView) rootView.findViewById(R.id.secondaryEmailView);
		temp.setText(currentContact.secondaryEmail);
		
		//Get Status
		temp = (TextView) rootView.findViewById(R.id.statusView);
		temp.setText(currentContact.status);
		
		//Get ContactType
		temp = (TextView) rootView.findViewById(R.id.contactTypeView);
		temp.setText(currentContact.contactType);
		
		//Get DOB
		temp = (TextView) rootView.findViewById(R.id.dateOfBirthView);
		temp.setText(currentContact.dateOfBirth);
		
		//Get Job TITLE
		temp = (TextView) rootView.findViewById(R.id.jobTitleView);
		temp.setText(currentContact.jobTitle);
		
		//Get Mailing Add 1
		temp = (TextView) rootView.findViewById(R.id.mailingAddress1View);
		temp.setText(currentContact.mailingAddress1);

		//Get Mailing Add 2
		temp = (TextView) rootView.findViewById(R.id.mailingAddress2View);
		temp.setText(currentContact.mailingAddress2);
		
		//Get Mailing City
		temp = (TextView) rootView.findViewById(R.id.mailingCityView);
		temp.setText(currentContact.mailingCity);
		
		//Get Mailing Country
		temp = (TextView) rootView.findViewById(R.id.mailingCountryView);
		tempString = currentContact.mailingCountry;
		// The "[Select Country]" entry is shown as blank; mailingCountry must be non-null, because
		// equals is called on it.
		if(tempString.equals("[Select Country]"))
			temp.setText("");
		else
			temp.setText(tempString);
		
		//Get Mailing Postal Code
		temp = (TextView) rootView.findViewById(R.id.mailingPostalCodeView);
		temp.setText(currentContact.mailingPostalCode);
		
		//Get Mailing State
		temp = (TextView) rootView.findViewById(R.id.mailingStateView);
		temp.setText(currentContact.mailingState);
	}
}
