/*
 * Deferred action that resolves a redirect URL for eH through du.h. If one is found, it is passed
 * to du.a together with the stored context, eI and the ad unit; otherwise a message naming eH is
 * logged through cy.g.
 */
package com.flurry.android;

import android.content.Context;

final class cq extends fp
{

    cq(FlurryAds flurryads, Context context1, String s, boolean flag, AdUnit adunit)
    {
    	du = flurryads;
        n = context1;
        eH = s;
        eI = true;
        eJ = adunit;
    }

    public final void c()
    {
        String s = du.h(n, eH);
        if(s != null)
        {
        	du.a(n, s, eI, eJ);
        } else
        {
            cy.g(FlurryAds.p, (new StringBuilder("Redirect URL could not be found for: ")).append(eH).toString());
        }
    }

    private FlurryAds du;
    private Context n;
    private String eH;
    private boolean eI;
    private AdUnit eJ;
}
