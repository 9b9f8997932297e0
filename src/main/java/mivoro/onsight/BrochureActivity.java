/*
 * Shows the subscriber's brochures as a grid of covers and opens the page viewer for a tapped
 * brochure. On resume, a background thread runs the load when no list is held yet or when the
 * shared AppRestart restart flag is set. It reads the brochures from OnSightDbRepository and keeps
 * only those whose cover and page image files all exist, using checkBrochure. Back on the UI
 * thread it shows either a splash fragment for an empty result or the grid backed by
 * BrochureListViewAdapter. The AppRestart singleton is shared state: this screen clears its
 * restart and update flags when it reloads, and keeps brochureVisible true only between resume and
 * pause.
 */
package mivoro.onsight;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.io.File;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Brochure;
import mivoro.onsight.models.BrochurePage;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class BrochureActivity extends BaseFragmentActivity
{
    /**
     * Set from the query result before brochures with missing images are dropped, so it can be
     * false while the grid still ends up empty.
     */
    boolean brochureListEmpty;
    Context context;
    GridView gridView;
    /**
     * Written by the loader thread, then read on the UI thread by the adapter and the item click
     * handler; null until the first load assigns it.
     */
    List<Brochure> brochureList;
    AppSession currentUser;

    BrochureListViewAdapter listAdapter;
    AppRestart setFlag;
    /**
     * Holds only the result of the most recent checkBrochure call made in the filtering loop.
     */
    boolean brochureImages;
    private ProgressDialog progressD;

    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setTitle(getText(R.string.brochure));
        currentUser = AppSession.getInstance();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.brochure_activity);
        final ActionBar ab = getActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // onResumeFragments reads this without a null check, which works because onCreate always
        // completes before any resume.
        setFlag = AppRestart.getInstance();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        final XAppTrackLogger logger = XAppTrackLogger.getInstance();
        logger.logEvent("brochure.browse", "");
        // Marks this screen as in the foreground in the shared flags; onPause clears the mark
        // again.
        setFlag.brochureVisible = true;
        final boolean restart = setFlag.restartFlag;

        // Reloads only on the first resume or after a restart request, so coming back from a
        // brochure keeps the filtered list and grid as they are.
        if (brochureList == null || restart)
        {
            // The flags are cleared before the load starts, so a restart raised while this load
            // runs stays set and causes another load on the next resume.
            setFlag.restartFlag = false;
            setFlag.updateInProgress = false;
            // Show a loading dialog while the brochure list is read
            progressD = new ProgressDialog(this);
            progressD.setMessage(getString(R.string.retrieving_data));
            progressD.setIndeterminate(true);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // This runnable runs on the worker thread, so the dialog is shown by posting
                    // to the UI thread. The dismiss posted later joins the same queue behind it,
                    // so the show always comes first.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progressD.show();
                        }
                    });
                    brochureList = OnSightDbRepository.getInstance().brochureListBySubscriber(AppSession.getInstance().subscriberId);
                    int n = brochureList.size();
                    brochureListEmpty = brochureList.size() > 0 ? false : true;
                    // Drop brochures whose cover or page images are missing
                    for (int i = 0; i < n; i++)
                    {
                        Brochure curBrochure = brochureList.get(i);
                        // One database query per brochure, all on this worker thread.
                        List<BrochurePage> listBrochurePages = OnSightDbRepository.getInstance().getBrochurePagesByBrochureId(curBrochure.objectId);
                        brochureImages = checkBrochure(curBrochure, listBrochurePages);
                        if (!brochureImages)
                        {
                            brochureList.remove(i);
                            n--;
                            i--;
                        }
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressD.dismiss();
                            // Tests the filtered size, so a subscriber whose brochures all lack
                            // image files also sees the splash.
                            if (brochureList.size() == 0)
                            {
                                final FrameLayout splashFrameLayout = (FrameLayout) findViewById(R.id.splashFrameLayout);
                                splashFrameLayout.setVisibility(View.VISIBLE);
                                BrochureSplashFragment splashFragment = new BrochureSplashFragment();
                                // commitAllowingStateLoss lets the transaction go through even if
                                // the activity saved its state while the load was running.
                                getSupportFragmentManager().beginTransaction().add(R.id.splashFrameLayout, splashFragment).commitAllowingStateLoss();
                            }
                            else
                            {
                                final FrameLayout splashFrameLayout = (FrameLayout) findViewById(R.id.splashFrameLayout);
                                splashFrameLayout.setVisibility(View.GONE);
                                gridView = (GridView) findViewById(R.id.brochureGridView);
                                gridView.setVisibility(View.VISIBLE);

                                // The adapter keeps the same list object as this activity, and the
                                // click handler indexes that list directly by grid position.
                                listAdapter = new BrochureListViewAdapter(context, brochureList);
                                gridView.setAdapter(listAdapter);
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                                    {
                                        showBrochurePages(brochureList.get(position));
                                    }
                                });
                            }
                        }
                    });
                }
            })
                    .start();
        }
        else
        {
            // No reload here; only the options menu is rebuilt.
            this.invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        setFlag.brochureVisible = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Posts from a short-lived worker thread back to the UI thread. The brochure's objectId
     * travels as the "brochureId" extra, which BrochurePageActivity reads with 0 as the default.
     */
    public void showBrochurePages(final Brochure brochure)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(context, BrochurePageActivity.class);
                        intent.putExtra("brochureId", brochure.objectId);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    public void contactOnSight()
    {
        String to = Variables.onsightEmail;
        String subject = Variables.onsightEmailSubject;

        // The message/rfc822 type limits the chooser to apps that handle email. The recipient is
        // passed as a one-element array because EXTRA_EMAIL takes a String array.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Choose an email client :"));
    }

    /**
     * Returns true only when the cover file and every page file exist under AssetDestinationPath.
     * Pages are checked in order, and the first missing one ends the scan. A present cover with an
     * empty page list gives true; a missing cover gives false without checking any pages.
     */
    public boolean checkBrochure(final Brochure brochure, final List<BrochurePage> listBrochurePages)
    {
        int n = listBrochurePages.size();
        boolean flag = false;
        boolean brochureCover = false;
        String path = AppConfiguration.getInstance().AssetDestinationPath + "/" + brochure.image;
        File file = new File(path);
        if (file.exists())
        {
            brochureCover = true;
        }
        if (brochureCover)
        {
            flag = true;
            for (int i = 0; flag && i < n; i++)
            {
                BrochurePage brochurePage = listBrochurePages.get(i);
                String brochurePagePath = AppConfiguration.getInstance().AssetDestinationPath + "/" + brochurePage.image;
                File brochurePageFile = new File(brochurePagePath);
                if (!brochurePageFile.exists())
                {
                    flag = false;
                    break;
                }
            }
        }
        return brochureCover && flag ? true : false;
    }

    /**
     * Reads a field written on the loader thread; it returns false until the first load has set
     * it.
     */
    public boolean brochureListEmpty()
    {
        return brochureListEmpty;
    }
}
