/*
 * Shows the current user's contacts in a grid with letter headers, filters them as the user types,
 * and routes taps to the host. updateDetailView does the whole load: it reads contacts and
 * accounts from the repository, builds header sections with getAdapterList, reports the count to
 * ContactListActivity, binds a ContactListViewAdapter and wires the grid, search box and create
 * button. It runs from onCreateView and again when the host asks for a refresh. A tapped contact
 * goes out through the OnContactSelectedListener the host must implement; the create button opens
 * the create form only when the user has at least one account, and otherwise shows
 * NoAccountsDialogMessage.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.GridCustomHead;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.services.AppSession;

public class ContactListFragment extends Fragment {

    // ListContent
    ContactListViewAdapter contactList;
    //Controls
    GridView grid;
    EditText inputSearch;
    // General variables
    Context context;
    View rootView;

    AppSession currentUser;

    /**
     * Set in onAttach to the host activity; every grid tap goes through it.
     */
    OnContactSelectedListener mCallback;
    //Button
    public static Button createContactButton;
    List<Contact> contacts;
    List<SubscriberAccount> accounts;
    HashMap<Long, String> accMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);

        currentUser = AppSession.getInstance();
        accMap= new HashMap<>();
    }

    /**
     * Implemented by the host activity to open the contact the user tapped.
     */
    public interface OnContactSelectedListener {
        void onContactSelected(Contact contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_list_fragment,
                container, false);
        // Method to update fragment
        updateDetailView();
        return rootView;
    }

    // ---------------- Methods ---------------------

    public void updateDetailView() {
        //Populate general data
        this.contacts = OnSightDbRepository.getInstance().contactListByUser(AppSession.getInstance().getCurrentUser());
        // Headers are built from the contacts in the order the repository returns them, so that
        // order decides the sections.
        List<GridCustomHead> adapterList = getAdapterList(this.contacts);
        this.accounts = OnSightDbRepository.getInstance().getCustomersBySubscriber(AppSession.getInstance().subscriberId);
        //Set list
        ((ContactListActivity) context).setListLength(this.contacts.size());
        inputSearch = (EditText) rootView.findViewById(R.id.contactTextEdit);
        contactList = new ContactListViewAdapter(getActivity(),contacts,adapterList);

        //Get create button and set on click action
        createContactButton = (Button) rootView.findViewById(R.id.createContact);

        grid = (GridView) rootView.findViewById(R.id.contactGridView);
        // Send data to adapter
        grid.setAdapter(contactList);
        // Grid item click listener
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The contact is read by grid position from the adapter's own contactsList, not from
            // the contacts field.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Getting list item data
                Contact currentContact = contactList.contactsList.get(position);
                //Loads Contact Activity
                mCallback.onContactSelected(currentContact);
            }

        });

        //Filter list
        inputSearch.addTextChangedListener(new TextWatcher() {
            // Each change passes the whole current text to the adapter's filter.
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                contactList.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        createContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch with create mode
                long accountNum = OnSightDbRepository.getInstance().getNumberOfAccountsByUser(currentUser.getCurrentUser());
                if (accountNum > 0) {
                    //Loads Contact Activity
                    ((ContactListActivity) context).onContactCreate();
                } else {
                    //Popup
                    new NoAccountsDialogMessage().show(getActivity().getFragmentManager(), "NoAccountsDialogMessage");
                }
            }
        });

        //Get focus
        grid.requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This attaches the fragment to the activity
        // aka “activity” is the parent activity
        try {
            // If the host does not implement the listener, a ClassCastException naming the
            // activity is thrown.
            mCallback = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCategorySelectedListener");
        }
    }

    /**
     * Groups a name-ordered contact list into letter sections: each GridCustomHead holds an
     * upper-cased first letter and how many contacts start with it. index always points at the
     * last header added, and a name counts toward it only when its letter equals currentLetter.
     * For example, Anna, adam, Bob gives A with count 2, then B with count 1; an empty list gives
     * an empty result.
     */
    public static List<GridCustomHead> getAdapterList(List<Contact> contactItems) {
        //Iterate the list to get the unique letters and get count for each of them
        Iterator<Contact> it = contactItems.iterator();
        List<GridCustomHead> hashMap = new ArrayList<GridCustomHead>();
        Character currentLetter = 'a';
        int index = 0;
        if(it.hasNext()) {
            Contact nextItem = it.next();
            String name = nextItem.getName();
            GridCustomHead currentHead = new GridCustomHead();
            if (name.length() > 0) {
                currentLetter = Character.toUpperCase(nextItem.getName().charAt(0));
                currentHead.headerChar = currentLetter;
                currentHead.sectionCount = 1;
                hashMap.add(currentHead);
            }
            while (it.hasNext()) {
                nextItem = it.next();
                Character letter = Character.toUpperCase(nextItem.getName().charAt(0));
                // A letter after the current one opens a new section; one before it matches
                // neither branch and is counted nowhere, so the input has to be sorted already.
                if (currentLetter.compareTo(letter) < 0) {
                    currentHead = new GridCustomHead();
                    //Add new letter to map
                    currentHead.headerChar = letter;
                    currentHead.sectionCount = 1;
                    //New item
                    index = index + 1;
                    hashMap.add(currentHead);
                    currentLetter = letter;
                } else if (currentLetter.compareTo(letter) == 0) {
                    //Update to existing array
                    currentHead = hashMap.get(index);
                    currentHead.sectionCount = currentHead.sectionCount + 1;
                }
            }
        }
        return hashMap;
    }
}
