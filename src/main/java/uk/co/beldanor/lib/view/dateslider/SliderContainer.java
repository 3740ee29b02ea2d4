package uk.co.beldanor.lib.view.dateslider;

import java.util.Calendar;

/**
 * Holds the listener type of a time slider; BookingActivity implements it.
 */
public final class SliderContainer {

    private SliderContainer() {
    }

    public interface OnTimeChangeListener {
        void onTimeChange(Calendar cal);
    }
}
