/*
 * WebChromeClient that shows a page's custom view full screen over the window of dp.id, keeping
 * all of its state in fields of dp. onShowCustomView stores the view, the callback and the prior
 * orientation and adds a black container to the decor view. onHideCustomView undoes these steps
 * and clears those fields, so a non-null dp.cJ marks a custom view as showing.
 */
package com.flurry.android;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

final class co extends WebChromeClient
{
	final ft dp;

    co(ft ft1)
    {
        this(ft1, (byte)0);
    }

    private co(ft ft1, byte byte0)
    {
        super();
        dp = ft1;
    }

    public final void onShowCustomView(View view, int i, WebChromeClient.CustomViewCallback customviewcallback)
    {
        if(this.dp.id == null)
        {
            return;
        }
        // A second show request while a view is already up is answered by hiding through dp.es,
        // not by stacking another view.
        if(this.dp.cJ != null && this.dp.es != null)
        {
            dp.es.onHideCustomView();
            return;
        } else
        {
            dp.cJ = view;
            // Saved so that onHideCustomView can pass the earlier orientation back to fd.a.
            dp.cK = dp.id.getRequestedOrientation();
            dp.hQ = customviewcallback;
            dp.cM = new FrameLayout(dp.Q);
            dp.cM.setBackgroundColor(0xff000000);
            dp.cM.addView(dp.cJ, new android.widget.FrameLayout.LayoutParams(-1, -1, 17));
            ((ViewGroup)dp.id.getWindow().getDecorView()).addView(dp.cM, -1, -1);
            if(dp.hR == null)
            {
                dp.hR = new dv(this, dp.Q, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                dp.hR.getWindow().setType(1000);
                dp.hR.setOnShowListener(new dt(this));
                dp.hR.setOnDismissListener(new ds(this));
                dp.hR.setCancelable(true);
                dp.hR.show();
            }
            fd.a(this.dp.id, i, true);
            dp.R.onOpenFullScreen(dp.Q, dp.T.getAdSpace().toString());
            return;
        }
    }

    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customviewcallback)
    {
        if(this.dp.id == null)
        {
            return;
        } else
        {
            onShowCustomView(view, this.dp.id.getRequestedOrientation(), customviewcallback);
            return;
        }
    }

    public final void onHideCustomView()
    {
        if(this.dp.id == null)
        {
            return;
        }
        if(this.dp.cJ == null)
        {
            return;
        }
        if(this.dp.hT != null)
        {
            dp.hT.show();
        }
        ((ViewGroup)this.dp.id.getWindow().getDecorView()).removeView(dp.cM);
        dp.cM.removeView(dp.cJ);
        if(dp.hR != null && dp.hR.isShowing())
        {
            dp.hR.hide();
            // The listener is removed before dismiss so that dismissing here does not call the ds
            // listener set when showing.
            dp.hR.setOnDismissListener(null);
            dp.hR.dismiss();
        }
        dp.hR = null;
        fd.a(this.dp.id, dp.cK);
        dp.hQ.onCustomViewHidden();
        // Clearing these fields returns dp to the not-showing state that the next onShowCustomView
        // checks.
        dp.hQ = null;
        dp.cM = null;
        dp.cJ = null;
        dp.R.onCloseFullScreen(dp.Q, dp.T.getAdSpace().toString());
    }
}
