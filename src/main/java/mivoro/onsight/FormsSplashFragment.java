/*
 * A fragment that only inflates the forms_splash_fragment layout as its view, keeping the host
 * activity as its context from onCreate.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FormsSplashFragment extends Fragment {
	public FormsSplashFragment(){}
	View rootView;
	Context context;
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
          
    	rootView = inflater.inflate(R.layout.forms_splash_fragment, container, false);
        
        return rootView;
    }
}
