package de.privemex.mobile.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.privemex.mobile.R;

/**
 * The main screen's show modes 1 to 3, at spinner positions 0 to 2.
 */
class ModeSpinnerAdapter extends ArrayAdapter<CharSequence> {

    ModeSpinnerAdapter(Context context) {
        // Spinner positions follow the array order, so position 0 is mode 1 and position 2 is mode
        // 3.
        super(context, android.R.layout.simple_spinner_item, context.getResources().getTextArray(R.array.show_modes));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
