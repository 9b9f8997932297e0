/*
 * Background task that, when the file du.gY exists, opens a stream on it and hands the stream to
 * du.a. Afterwards the file is deleted when du.gW is false; otherwise du.ho.as() is called
 * instead. Every failure is caught, and null is returned.
 */
package com.flurry.android;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;

final class ck
    extends AsyncTask
{

    ck(FlurryAds flurryads)
    {
        du = flurryads;
    }

    protected final Object doInBackground(Object aobj[])
    {
        return aw();
    }

    private Void aw()
    {
		try {
			if(du.gY.exists())
			{
				DataInputStream datainputstream = null;
				try
				{
                    datainputstream = new DataInputStream(new FileInputStream(du.gY));
                    du.a(datainputstream);
                }
				catch(Throwable th)
				{
				    cy.b(FlurryAds.p, "Error when loading persistent freqCap file", th);
				}
				finally
				{
				    // Also reached with a null stream when the FileInputStream could not be
				    // opened.
				    fl.a(datainputstream);
				}
				try
				{
				    if(!du.gW)
				    {
				        du.gY.delete();
				    } else {
				    	this.du.ho.as();
				    }
				}
				catch(Throwable th)
				{
				    cy.b(FlurryAds.p, "", th);
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
        return null;
    }

    private FlurryAds du;

	
}
