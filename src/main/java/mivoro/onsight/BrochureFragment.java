/*
 * Shows one or two brochure page images from the asset folder and turns taps on them into product
 * screens. newInstance packs the page file names and ids into the arguments. onCreateView reads
 * them back, loads each image by URI and tags its view with the page id. On each finished tap the
 * handler does three things: it reads the image's pixel size from the file, scales that page's
 * stored hot spots from image to view coordinates, and opens ProductInfoActivity for the first hot
 * spot containing the tap. The class also holds an LruCache and a bitmap worker task that hands
 * decoded bitmaps to BrochurePageActivity.assignBitmap.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.BrochurePage;
import mivoro.onsight.models.BrochurePageHotSpot;
import mivoro.onsight.models.ImageRetrieve;
import mivoro.onsight.services.AppConfiguration;

public class BrochureFragment extends Fragment
{
    public static final String PAGE_1 = "0";
    public static final String PAGE_2 = "1";

    public static final String PAGE1_LOCATION = "page_location_1";
    public static final String PAGE2_LOCATION = "page_location_2";

    public static final String PAGE1_ID = "page_id_1";
    public static final String PAGE2_ID = "page_id_2";

    /**
     * null when the fragment shows a single page, because newInstance leaves the second key out.
     */
    String page_1;
    String page_2;
    long page1_id;
    /**
     * 0 for a single-page fragment, since that is the getLong default for an absent key.
     */
    long page2_id;
    Context context;
    View rootView;
    ImageView image_1;
    ImageView image_2;
    Bitmap image;
    /**
     * Shared by both touch listeners and returned from onTouch. It is reset only on ACTION_UP, so
     * other events return the value left by the last tap.
     */
    boolean found = false;
    long productId = 0;
    List<BrochurePageHotSpot> brochurePageHotSpots;

    public static final BrochureFragment newInstance(BrochurePage brochurePage1, BrochurePage brochurePage2)
    {
        BrochureFragment f = new BrochureFragment();
        // The 2 is only a capacity hint; a two-page fragment stores four entries.
        Bundle bdl = new Bundle(2);
        bdl.putString(PAGE_1, brochurePage1.image);
        bdl.putLong(PAGE1_ID, brochurePage1.objectId);
        // A null second page, used for the last page of an odd page count, leaves the second image
        // and id keys absent.
        if (brochurePage2 != null)
        {
            bdl.putString(PAGE_2, brochurePage2.image);
            bdl.putLong(PAGE2_ID, brochurePage2.objectId);
        }
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity();
        // The cache size is counted in kilobytes and is an eighth of the heap limit: a 256 MB
        // limit gives 262144 KB and a 32768 KB cache. sizeOf reports each bitmap in KB so the
        // units match.
        final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemoryKb / 8;
        cache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(final String key, final Bitmap value)
            {
                return value.getByteCount() / 1024;
            }
        };
        page_1 = getArguments().getString(PAGE_1);
        page_2 = getArguments().getString(PAGE_2);
        page1_id = getArguments().getLong(PAGE1_ID);
        page2_id = getArguments().getLong(PAGE2_ID);

        rootView = inflater.inflate(R.layout.brochure_page_fragment, container, false);

        image_1 = (ImageView) rootView.findViewById(R.id.page1);
        if (image_1 != null)
        {
            final Uri uri1 = Uri.parse(AppConfiguration.getInstance().AssetDestinationPath + "/" + page_1);
            // The page id stored as the tag is cast back to a Long by the touch handler to look up
            // this page's hot spots.
            image_1.setTag(page1_id);
            image_1.setImageURI(uri1);
        }
        image_2 = (ImageView) rootView.findViewById(R.id.page2);
        if (image_2 != null)
        {
            final Uri uri1 = Uri.parse(AppConfiguration.getInstance().AssetDestinationPath + "/" + page_2);
            image_2.setTag(page2_id);
            image_2.setImageURI(uri1);
        }

        // Attached without a null check, so the layout must contain the page1 view.
        image_1.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the finger-up event is hit-tested; down and move events go straight to the
                // return.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    final ImageView imageView = (ImageView) v;
                    String brochurePagePath = AppConfiguration.getInstance().AssetDestinationPath + "/" + page_1;

                    float x = event.getX(), y = event.getY();
                    float imageWidth, imageHeight;

                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // Query the image without loading the contents
                    o.inJustDecodeBounds = true;
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(brochurePagePath);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled; no
                    // bitmap is returned, so the page is never decoded into memory here.
                    BitmapFactory.decodeStream(fis, null, o);
                    imageWidth = o.outWidth;
                    imageHeight = o.outHeight;
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    long brochurePageId = (Long) imageView.getTag();
                    float dw = imageView.getWidth();
                    float dh = imageView.getHeight();

                    // Scale from image pixels to view pixels
                    float fx = dw / imageWidth;
                    // Example: a 1000 by 1400 pixel page in a 500 by 700 view gives fx = fy = 0.5,
                    // so a hot spot from (200, 400) to (600, 800) becomes (100, 200) to (300,
                    // 400). The mapping uses the whole view size, so it assumes the image is drawn
                    // stretched over the entire view.
                    float fy = dh / imageHeight;

                    // Hot spots are fetched from the database on every tap, on the UI thread.
                    brochurePageHotSpots = OnSightDbRepository.getInstance().getBrochurePageHotSpotsByBrochurePageId(brochurePageId);
                    found = false;

                    for (BrochurePageHotSpot b : brochurePageHotSpots)
                    {
                        float red_left = b.topLeftX * fx;
                        float red_top = b.topLeftY * fy;
                        float red_right = b.bottomRightX * fx;
                        float red_bottom = b.bottomRightY * fy;
                        // A hot spot whose scaled rectangle has no positive width or height ends
                        // the scan, so hot spots after it in the list are not tested for this tap.
                        boolean redWidth = red_right - red_left > 0;
                        boolean redHeight = red_bottom - red_top > 0;
                        if (redWidth && redHeight)
                        {
                            RectF redRect = new RectF(red_left, red_top, red_right, red_bottom);
                            // RectF.contains includes the left and top edges and excludes the
                            // right and bottom ones. With the example rectangle, a tap at (100,
                            // 250) hits and one at (300, 250) misses.
                            boolean contains = redRect.contains(x, y);
                            if (contains)
                            {
                                // When rectangles overlap, the first containing hot spot in list
                                // order wins.
                                found = true;
                                productId = b.productId;
                                break;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }

                    if (found)
                    {
                        showProduct(productId);
                    }
                }
                // For a finger-up event this is true only when a hot spot was hit and the product
                // screen started.
                return found;
            }
        });

        // The second page gets a listener only when it exists. Its handler repeats the first
        // page's steps using page_2 and the id tagged on image_2.
        if (page_2 != null)
        {
            image_2.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(final View v, final MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        final ImageView imageView = (ImageView) v;
                        String brochurePagePath = AppConfiguration.getInstance().AssetDestinationPath + "/" + page_2;

                        float x = event.getX(), y = event.getY();
                        float imageWidth, imageHeight;

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // Query the image without loading the contents
                        o.inJustDecodeBounds = true;
                        FileInputStream fis = null;
                        try
                        {
                            fis = new FileInputStream(brochurePagePath);
                        }
                        catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }

                        BitmapFactory.decodeStream(fis, null, o);
                        imageWidth = o.outWidth;
                        imageHeight = o.outHeight;

                        if (fis != null)
                        {
                            try
                            {
                                fis.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        long brochurePageId = (Long) imageView.getTag();
                        float dw = imageView.getWidth();
                        float dh = imageView.getHeight();

                        // Scale from image pixels to view pixels
                        float fx = dw / imageWidth;
                        float fy = dh / imageHeight;

                        brochurePageHotSpots = OnSightDbRepository.getInstance().getBrochurePageHotSpotsByBrochurePageId(brochurePageId);
                        found = false;

                        for (BrochurePageHotSpot b : brochurePageHotSpots)
                        {
                            float red_left = b.topLeftX * fx;
                            float red_top = b.topLeftY * fy;
                            float red_right = b.bottomRightX * fx;
                            float red_bottom = b.bottomRightY * fy;
                            boolean redWidth = red_right - red_left > 0;
                            boolean redHeight = red_bottom - red_top > 0;
                            if (redWidth && redHeight)
                            {
                                RectF redRect = new RectF(red_left, red_top, red_right, red_bottom);
                                boolean contains = redRect.contains(x, y);
                                if (contains)
                                {
                                    found = true;
                                    productId = b.productId;
                                    break;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }

                        if (found)
                        {
                            showProduct(productId);
                        }
                    }
                    return found;
                }
            });
        }
        return rootView;
    }

    /**
     * The product id goes as the "productId" extra; context is the hosting activity captured in
     * onCreateView.
     */
    private void showProduct(long productId)
    {
        Intent intent = new Intent(context, ProductInfoActivity.class);
        intent.putExtra("productId", productId);
        startActivity(intent);
    }

    /**
     * Created anew in every onCreateView, keyed by string and sized in kilobytes through sizeOf.
     */
    private LruCache<String, Bitmap> cache;

    /**
     * Returns false when the task attached to the view already holds the same data reference, so
     * the caller can skip a new load. Otherwise it cancels that task, if there is one, and returns
     * true.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            if (bitmapWorkerTask.data == data)
            {
                return false;
            }
            else
            {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Reaches the task through the AsyncDrawable the view currently shows. A null view, any other
     * drawable or a task already collected gives null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * An inner class: it writes the fragment's image field and reads the fragment's context when
     * delivering.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        private String data;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {
            // The single parameter is the image path, which is also kept in data so
            // cancelPotentialWork can compare against it.
            data = urls[0];
            ImageRetrieve ir = new ImageRetrieve();

            // The result is also stored in the fragment's image field, which every task of this
            // fragment shares.
            image = ir.decodeSampledBitmapFromfile(data, 400, 500, 0);
            if (image != null)
            {
                return image;
            }
            else
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task never touches the view.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may since have been given to a newer task, so the bitmap is applied
                // only if this task is still the one the view's drawable points to. The cast
                // requires the fragment to sit in BrochurePageActivity.
                if (this == bitmapWorkerTask && imageView != null)
                {
                    ((BrochurePageActivity) context).assignBitmap(imageView, bitmap);
                }
            }
        }
    }

    /**
     * Placeholder drawable that links a view to its loading task. The weak reference means the
     * drawable does not keep the task alive.
     */
    static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }
}
