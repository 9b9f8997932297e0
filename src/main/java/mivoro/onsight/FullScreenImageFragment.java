/*
 * Displays one full-screen image with a caption as a page of the image pager. onCreateView reads
 * the image path and caption from the fragment arguments and attaches pinch-zoom handling to the
 * image view. Then updateDetailView decodes the file and fills in the image and caption views. The
 * caption is also handed to the host activity through getProductName for the screen title.
 */
package mivoro.onsight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.imagezoom.ImageAttacher;

public class FullScreenImageFragment extends Fragment{
	Context context;
	View rootView;
	TextView imageCaptionText;
	String imagePath;
	String imageProductName;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
    	context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_full_screen_image, container, false);
        
        Bundle bundle = getArguments(); 
        // getArguments is used without a null check, so the fragment has to be created with the
        // argument bundle the pager adapter builds.
        imagePath = bundle.getString("imagePath");
        imageProductName = bundle.getString("imageProductName");
        ImageView imageView = (ImageView)rootView.findViewById(R.id.imageViewFullScreen);
        translateImage(imageView);
        imageCaptionText = (TextView)rootView.findViewById(R.id.textViewFullScreen);
        
        updateDetailView();
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    public void updateDetailView() {
        context = getActivity();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewFullScreen);
        // Nothing is shown when no path was passed; a file that cannot be decoded makes decodeFile
        // return null, which leaves the image view empty.
        if (imagePath != null) {
        	Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
        	imageView.setImageBitmap(myBitmap);
        	imageCaptionText.setText(imageProductName);
        }
    }
    
    
    public void translateImage(final ImageView imageView) {
        //set up ImageAttacher class
        final ImageAttacher imageAttacher = new ImageAttacher(imageView);

        //configure ImageAttacher zoom limits
        ImageAttacher.MAX_ZOOM = 4.0f;
        // The zoom limits are set through the class, so they apply to every ImageAttacher, here
        // allowing zoom from half size up to four times.
        ImageAttacher.MIN_ZOOM = 0.5f;

        //set image change listener
        MatrixChangeListener mMaListener = new MatrixChangeListener();
        imageAttacher.setOnMatrixChangeListener(mMaListener);
        
        PhotoTapListener mPhotoTapListener = new PhotoTapListener();
        imageAttacher.setOnPhotoTapListener(mPhotoTapListener);
     }
    
    private class PhotoTapListener implements ImageAttacher.OnPhotoTapListener{
        	@Override
            public void onPhotoTap(View view, float x, float y) {
        	}
    	 }
    
    
    private class MatrixChangeListener implements ImageAttacher.OnMatrixChangedListener{
    	@Override
    	public void onMatrixChanged(RectF rectF) {
}
}
    /**
     * Returns the caption, which is null until onCreateView has read the arguments.
     */
    public String getProductName(){
    	return imageProductName;
    }
}
