/*
 * Shows a product's images full screen in a swipeable pager, starting at the position passed in
 * the launching intent. onCreate looks up the product by the id extra, makes sure the product's
 * primary image leads the image list, and hands that list to the inner pager adapter. The adapter
 * builds one image fragment per page, passing the asset path and caption as arguments, and keeps a
 * position-to-fragment map. The page listener reads that map to set the screen title when a page
 * is selected. The shared AppRestart object is told whether this screen is visible, and a pending
 * restart finishes the activity on resume.
 */
package mivoro.onsight;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ImageNameDescription;
import mivoro.onsight.models.Product;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.utils.LukesViewPager;

public class FullScreenImageActivity extends BaseFragmentActivity {
	MyFragmentPagerAdapter pagerAdapter;
    Product currentProduct;
    LukesViewPager imagePager;
    AppRestart appRestart;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.full_screen_image_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        appRestart = AppRestart.getInstance();
        imagePager = (LukesViewPager)findViewById(R.id.fullScreenImagePager);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        // Get data passed into intent
        Long currentProductId = getIntent().getLongExtra("currentProductId", 0);
    	currentProduct = OnSightDbRepository.getInstance().getProductByObjectId(currentProductId);

    	int currentPosition = getIntent().getIntExtra("currentPosition", 0);
    	List<ImageNameDescription> allImages = currentProduct.getProductImagesNameDescription();
    	
    	// If the first image is not the primary image, an entry built from the product is inserted
    	// at index 0; an empty list gets that entry as its only image, so the pager has at least
    	// one page.
    	if (allImages.size() > 0){
    		
	    	 if (!allImages.get(0).source.equals(currentProduct.primaryImage))
	    		 allImages.add(0, ImageNameDescription.imageNameDescriptionFromProduct(currentProduct));
    	}
	    else
	    		allImages.add(ImageNameDescription.imageNameDescriptionFromProduct(currentProduct));
	    	
    	pagerAdapter.setProducts(allImages);
    	imagePager.setAdapter(pagerAdapter);
    	// The listener is added after setCurrentItem, so selecting the starting page does not run
    	// it and the title is set only on later page changes.
    	imagePager.setCurrentItem(currentPosition);
    	imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){   
    		@Override
    		public void onPageScrollStateChanged(int arg0){}
    		@Override
    		public void onPageScrolled(int arg0, float arg1, int arg2){}
    		@Override
		    public void onPageSelected(int position){
    			MyFragmentPagerAdapter adapter = (MyFragmentPagerAdapter)imagePager.getAdapter();
    			// The map holds only pages the adapter has built and not yet destroyed, so a page
    			// that is not built yet returns null and the title is left unchanged.
    			FullScreenImageFragment castFragment = adapter.getFragment(position);
    				if(castFragment!=null){
    					//set screen title
    					FullScreenImageActivity.this.setTitle(castFragment.getProductName());             
    				}
    		}
   	 });
    }

	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter{
    
    	List<ImageNameDescription> imageList;
    	/**
    	 * Keys are page positions; entries are added in getItem and removed in destroyItem, which
    	 * lets the activity reach the live fragment for a page.
    	 */
    	private Map<Integer, FullScreenImageFragment> mPageReferenceMap = new HashMap<Integer, FullScreenImageFragment>();
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    
        @Override
        public Fragment getItem(int i) {
        	FullScreenImageFragment fragment = new FullScreenImageFragment();
            Bundle args = new Bundle();
            String productName;
            ImageNameDescription image = imageList.get(i);
            
            // The fragment gets a full file path made of the configured asset destination folder
            // and the image's source name, e.g. source a.jpg under folder /x gives /x/a.jpg.
            args.putString("imagePath", AppConfiguration.getInstance().AssetDestinationPath + "/" + image.source); //full path to asset
            // The caption is either the product name or the image description, chosen by the
            // current subscriber's useNameAsPhotoCaption setting at the moment each page is built.
            if (AppSession.getInstance().getRefreshedCurrentSubscriber().useNameAsPhotoCaption)
            	productName = image.productName;
            else
            	productName = image.description;
            
            args.putString("imageProductName", productName);
            fragment.setArguments(args);
            mPageReferenceMap.put(i, fragment);
            return fragment;
        }
    
        @Override
        public int getCount() {
            return imageList.size();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }
        
        public FullScreenImageFragment getFragment(int position){
        	return mPageReferenceMap.get(position);
        }
  
        /**
         * Must be called before the adapter is attached, since getCount and getItem read
         * imageList.
         */
        public void setProducts(List<ImageNameDescription> images){
        	imageList = images;
        }
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// fullScreenImageVisible is true only between onResumeFragments and onPause.
    	appRestart.fullScreenImageVisible = false;
    }
    
    @Override
    protected void onResumeFragments() {
    	super.onResumeFragments();
    	// A restart flag set while this screen was away closes it as soon as it resumes; otherwise
    	// the options menu is rebuilt.
    	boolean shouldExit = appRestart.restartFlag;
    	appRestart.fullScreenImageVisible = true;
    	if (shouldExit)
    		finish();
    	else
    		invalidateOptionsMenu();
    }
}
