/*
 * Pages through one brochure two pages at a time. The brochure id comes from the launching intent.
 * A worker thread builds one BrochureFragment per page pair, and the UI thread then attaches them
 * to a ViewPager with a scaling page transformer. The shared AppRestart flags mark this screen
 * visible between resume and pause, and a pending restart closes it. assignBitmap lets background
 * loaders set an image on the UI thread.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Brochure;
import mivoro.onsight.models.BrochurePage;
import mivoro.onsight.services.AppSession;

public class BrochurePageActivity extends BaseFragmentActivity
{
    Context context;
    AppSession currentUser;
    AppRestart setFlag;
    ViewPager pager;
    BrochurePagerAdapter pagerAdapter;
    List<Fragment> fragments = new ArrayList<Fragment>();
    ProgressDialog progressD;
    Brochure currentBrochure;

    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        // 0 is the default when the extra is missing; BrochureActivity.showBrochurePages sets it
        // from the brochure's objectId.
        final long brochureObjectId = getIntent().getLongExtra("brochureId", 0);
        currentBrochure = OnSightDbRepository.getInstance().getBrochureByObjectId(brochureObjectId);
        setTitle(getText(R.string.brochure));
        currentUser = AppSession.getInstance();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.brochure_page_activity);
        final ActionBar ab = getActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        getBrochurePageFragments();
        setFlag = AppRestart.getInstance();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // Retries the lookup when the one in onCreate gave null; only this field is refreshed, and
        // the pager is not rebuilt.
        if (currentBrochure == null)
        {
            final long brochureObjectId = getIntent().getLongExtra("brochureId", 0);
            currentBrochure = OnSightDbRepository.getInstance().getBrochureByObjectId(brochureObjectId);
        }
        final boolean restart = setFlag.restartFlag;
        setFlag.brochurePageVisible = true;
        // A restart request closes this screen while the flag is left set, so the screen below can
        // act on it when it resumes.
        if (restart)
        {
            finish();
        }
        else
        {
            BrochurePageActivity.this.invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        setFlag.brochurePageVisible = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void getBrochurePageFragments()
    {
        progressD = new ProgressDialog(this);
        progressD.setMessage(getString(R.string.retrieving_data));
        progressD.setIndeterminate(true);
        progressD.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Pair the pages two per fragment; an odd last page gets a fragment of its own
                int i;
                // With 5 pages the loop makes pairs (0,1) and (2,3) and stops at i = 4, and page 4
                // is then added alone. With 4 pages it ends at i = 4 with nothing left over. With
                // 0 pages the bound is -1, so no fragment is made.
                for (i = 0; i < currentBrochure.getBrochurePages().size() - 1; i = i + 2)
                {
                    BrochurePage brochurePage1 = (BrochurePage) currentBrochure.getBrochurePages().get(i);
                    BrochurePage brochurePage2 = (BrochurePage) currentBrochure.getBrochurePages().get(i + 1);
                    fragments.add(BrochureFragment.newInstance(brochurePage1, brochurePage2));
                }
                if (currentBrochure.getBrochurePages().size() % 2 == 1)
                {
                    BrochurePage brochurePage1 = (BrochurePage) currentBrochure.getBrochurePages().get(i);
                    fragments.add(BrochureFragment.newInstance(brochurePage1, null));
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Built on the UI thread only after the worker has filled the whole list,
                        // so the adapter never sees a partly filled list.
                        pagerAdapter = new BrochurePagerAdapter(getSupportFragmentManager(), context, fragments);
                        pager = (ViewPager) findViewById(R.id.pager);
                        pager.setAdapter(pagerAdapter);
                        pager.setPageTransformer(true, new BrochurePageTransformer(0.7f));
                        progressD.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Callable from a worker thread: the bitmap is set later, when the posted runnable runs on the
     * UI thread.
     */
    public void assignBitmap(final ImageView imageView, final Bitmap bitmap)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                imageView.setImageBitmap(bitmap);
            }
        });
    }
}
