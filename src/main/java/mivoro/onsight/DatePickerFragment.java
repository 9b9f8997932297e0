/*
 * Shows a date picker dialog and writes the chosen date into a button, as text in
 * AppConfiguration.PreferredShortDateFormat and as a Calendar stored in the button's tag. Callers
 * use the four-argument show to pass the button and whether past dates are blocked. The button's
 * id is saved with the instance state so the target can be found again after recreation; when
 * there is no button, the date goes to the hosting DocumentCreateActivity.
 */
package mivoro.onsight;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import mivoro.onsight.services.AppConfiguration;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    public interface OnDateSelectedListener {
        void onDateSet(Calendar selectedDate);
    }

    /**
     * A direct reference that does not survive recreation; clickedButtonId restores the target
     * then.
     */
    private Button clickedButton;
    private int clickedButtonId = View.NO_ID;
    /**
     * Not saved with the instance state, so after recreation it falls back to true.
     */
    private boolean _hasMinimumDate = true;

    public void show(FragmentManager fm, String tag, Button btn, boolean hasMinDate) {
        clickedButton = btn;
        _hasMinimumDate = hasMinDate;
        super.show(fm, tag);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the button reference is gone, the id restored earlier is saved again so it is not
        // lost on a second recreation.
        outState.putInt("clicked_button_id", clickedButton != null ? clickedButton.getId() : clickedButtonId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        if (savedInstanceState != null)
            clickedButtonId = savedInstanceState.getInt("clicked_button_id", View.NO_ID);

        // The picker opens on today's date unless the arguments override the day.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Bundle args = getArguments();
        if (args != null){
            // Only the day of the month is replaced; year and month stay current, so a day of 5
            // opens on the 5th of this month.
            boolean nextWorkingDay = args.getBoolean("next_working_day", false);
            if(nextWorkingDay){
                day = args.getInt("day", day);
            }
        }


        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker picker = dialog.getDatePicker();
        picker.setCalendarViewShown(false);
        // Setting the minimum one second before now keeps today selectable.
        if (_hasMinimumDate)
            picker.setMinDate(System.currentTimeMillis() - 1000);

        return dialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {

        // The month is zero-based in both DatePicker and GregorianCalendar, so it passes through
        // unchanged.
        Calendar c = new GregorianCalendar(year, month, day);
        // After recreation the button is found again in the host activity by its saved id.
        if (clickedButton == null && clickedButtonId != View.NO_ID)
            clickedButton = (Button) getActivity().findViewById(clickedButtonId);

        // With no button the host must be a DocumentCreateActivity, or the cast in the else branch
        // throws.
        if (clickedButton != null) {
            SimpleDateFormat format = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);

            Date dt = c.getTime();
            String formattedDate = format.format(dt);
            // Clears any error shown on the button, such as one set for a missing date.
            clickedButton.setError(null);
            clickedButton.setText(formattedDate);
            clickedButton.setTag(R.id.selectedDateLocation, c);
        }
        else
            ((DocumentCreateActivity)getActivity()).updateSelectedDate(c);
    }
}
