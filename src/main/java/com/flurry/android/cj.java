/*
 * Background task that, when the file du.gX exists, passes a stream on it to cg.a, appends the
 * returned entries to du.hv while holding that list's own lock, and calls du.notifyStateChange.
 * Afterwards the file is deleted unless du.gV is set. Every failure is caught, and the task
 * returns null.
 */
package com.flurry.android;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.List;

final class cj
    extends AsyncTask
{

    cj(FlurryAds flurryads)
    {
        du = flurryads;
    }

    protected final Object doInBackground(Object aobj[])
    {
        return aw();
    }

    private Void aw()
    {
        DataInputStream datainputstream;
        datainputstream = null;
        try {
			if(this.du.gX.exists())
			{
				try
				{
				    datainputstream = new DataInputStream(new FileInputStream(this.du.gX));
				    List listAdLogEntry = cg.a(datainputstream);
				    synchronized(this.du.hv)
				    {
				        this.du.hv.addAll(listAdLogEntry);
				    }
				    this.du.notifyStateChange();
				}
				catch(Throwable throwable)
				{
				    cy.b(FlurryAds.p, "Error when loading ad log data: ", throwable);
				}
				finally
				{
				    // Also reached with a null stream when the FileInputStream could not be
				    // opened.
				    fl.a(datainputstream);
				}
				try
				{
				    if(!this.du.gV)
				    {
				        this.du.gX.delete();
				    }
				}
				catch(Throwable throwable1)
				{
				    cy.b(FlurryAds.p, "", throwable1);
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
        return null;
    }

    private FlurryAds du;
	
}
