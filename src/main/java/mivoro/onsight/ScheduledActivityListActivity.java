/*
 * Hosts the scheduled activity list fragment and a splash fragment, and coordinates with other
 * screens through flags on the shared AppRestart instance. Each fragment resume logs a browse
 * event, marks the list visible and hides the splash when the user has at least one form. It also
 * finishes the screen when a restart is flagged and refreshes the list when refreshFormsList is
 * set. onPause clears the visible flag and onStop shows the splash again. Selecting an instance
 * opens ScheduledActivityFormsListActivity for its forms.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class ScheduledActivityListActivity extends BaseFragmentActivity implements ScheduledActivityListFragment.OnFormSelectedListener{
	  
        /**
         * Written only through setListLength.
         */
        public int formsListLength = 0;  // this value indicates number of forms in listview
        public void setListLength(int listLength) {
          formsListLength = listLength;
        }
 
        View splashView;
 
        @Override
        public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // context, currentUser and setFlag are set here, before onResumeFragments reads them.
          context = this;
          currentUser = AppSession.getInstance();
          getWindow().requestFeature(Window.FEATURE_ACTION_BAR); //Must be called before setContentView(), otherwise will throw an exception
          setContentView(R.layout.activity_scheduled_activity_list);
          getActionBar().setDisplayHomeAsUpEnabled(true); 
          setFlag = AppRestart.getInstance();
        }       
        
        ScheduledActivityListFragment formsListFragment;
        FormsSplashFragment formsSplashFrag;
        AppSession currentUser;
        Context context;
        SubscriberForm currentForm;
        AppRestart setFlag;
     

        @Override
        public void onFormSelected(final ScheduledActivityInstance scheduledActivityInstance) {
          // Passes mode 1 and the instance key with an empty accountId, and keeps the forms screen
          // out of the recents list.
          final Intent i = new Intent(this, ScheduledActivityFormsListActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          i.putExtra("mode", 1);
          i.putExtra("scheduledActivityInstanceKey", scheduledActivityInstance.instanceKey);
          i.putExtra("accountId", "");
          startActivity(i);
          
        }


        

        @Override
        public void onPause() {
          super.onPause();
          // Cleared here and set again in onResumeFragments, so other code sees it true only while
          // this screen is resumed.
          setFlag.formsListVisible = false;
        }       

        
        @Override
        protected void onResumeFragments(){
          super.onResumeFragments();
          XAppTrackLogger.getInstance().logEvent("scheduledactivities.browse", "");        
          
          setFlag.formsListVisible = true;
          // Counted from the local repository for the current user; a count of zero leaves the
          // splash as it is.
          long numFormsForUser = OnSightDbRepository.getInstance().getNumberOfFormsByUser(currentUser.getCurrentUser());
          formsListFragment = (ScheduledActivityListFragment)getSupportFragmentManager().findFragmentById(R.id.scheduledActivityListFragment);
          formsSplashFrag = (FormsSplashFragment)getSupportFragmentManager().findFragmentById(R.id.formsSplashImageFragment);
          // determine if this user has forms to work with
          if(numFormsForUser>0){
                  hideSplashView();
                  
          } 
          // check to see if it is time to start from the begining
          if(setFlag.restartFlag){
                  // finish() does not return early, so the refreshFormsList check below still runs
                  // in this call.
                  finish();
          } else {
                  invalidateOptionsMenu();                
          }
          if(setFlag.refreshFormsList){
                  updateList();
          }
         
        }
        
        public void updateList() {
			// Depends on formsListFragment, which is looked up in onResumeFragments and is null
			// before that.
			formsListFragment.updateDetailView();      
		}


        /**
         * Looks up and caches the splash fragment's view on first use, then hides it only if it is
         * visible.
         */
        private void hideSplashView(){
          if(splashView == null){
                  splashView = (View)findViewById(R.id.formsSplashImageFragment);
          }
          if(splashView.getVisibility() == View.VISIBLE){
                  splashView.setVisibility(View.GONE);
          }
 
        }

        /**
         * Uses the same cached view as hideSplashView and shows it only if it is gone.
         */
        private void showSplashView(){
          if(splashView == null){
                  splashView = (View)findViewById(R.id.formsSplashImageFragment);
          }
          if(splashView.getVisibility() == View.GONE){
                  splashView.setVisibility(View.VISIBLE);
          }
        }


       
        @Override
        protected void onStop() {
                // Showing the splash on stop means it covers the list until the next resume
                // confirms the user has forms.
                super.onStop();
                // set the splash image to be visible again
                showSplashView();
            
        }

       

  }
