/*
 * Shows the brochure splash screen inside a BrochureActivity. onCreateView asks that activity
 * whether its brochure list is empty. If the list is not empty, it fills the title and content
 * from string resources and hides the button. If it is empty, it keeps the layout's own texts and
 * wires the button to the activity's contactOnSight.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BrochureSplashFragment extends Fragment {

	Context context;
	Button createAccount = null;
	View rootView;
	TextView title;
	TextView content;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept for onCreateView, which casts it to BrochureActivity, so a host of any other type
        // makes that cast throw.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		rootView = inflater.inflate(R.layout.brochure_splash_fragment, container, false);
        createAccount = (Button) rootView.findViewById(R.id.createBrochure); 
        title = (TextView) rootView.findViewById(R.id.BrochureSplashTitle);
        content = (TextView) rootView.findViewById(R.id.BrochureSplashContent);
        
        if(!((BrochureActivity)context).brochureListEmpty())
        {
        	title.setText(getString(R.string.BrochureSplashTitle));
        	content.setText(getString(R.string.BrochureSplashContent));
        	createAccount.setVisibility(View.GONE);
        }
        
        // The button stays visible only when the list is empty, so the listener is attached only
        // in this case.
        if(((BrochureActivity)context).brochureListEmpty())
        {
        	createAccount.setOnClickListener(new Button.OnClickListener(){
            
        		@Override
        		public void onClick(View v) {
        			((BrochureActivity)context).contactOnSight();
        		}
            
        		});
       }
 
        return rootView;
    }
	
	
}
