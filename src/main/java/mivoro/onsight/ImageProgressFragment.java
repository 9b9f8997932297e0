/*
 * Inflates a progress bar, a text line and a hide button. updateProgress copies an update's
 * current count and length into the bar and text, and the hide button asks the host HomeActivity
 * to hide the fragment.
 */
package mivoro.onsight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows on the home screen how far the image downloads have got, with a button that hides it.
 */
public class ImageProgressFragment extends Fragment {

    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_progress_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.imageProgressBar);
        progressText = (TextView) view.findViewById(R.id.imageProgressText);
        Button hideButton = (Button) view.findViewById(R.id.hideImageProgress);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).hideProgress();
            }
        });
        return view;
    }

    public void updateProgress(ImageDownloadUpdate update) {
        // Before onCreateView has run the views are null, so an early update is dropped rather
        // than kept for later.
        if (progressBar == null) {
            return;
        }
        // The max is set first so that setProgress is not clamped to an older, smaller max.
        progressBar.setMax(update.Length());
        progressBar.setProgress(update.Current());
        progressText.setText(getString(R.string.imageDownloadProgress, update.Current(), update.Length()));
    }
}
