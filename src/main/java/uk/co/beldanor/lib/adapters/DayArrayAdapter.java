package uk.co.beldanor.lib.adapters;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import uk.co.beldanor.lib.R;

/**
 * Day wheel: item i is the base day plus i days ("Today", "Tomorrow", then e.g. "Mon 21 Dec").
 */
public class DayArrayAdapter extends AbstractWheelTextAdapter {

    private static final int DAYS_COUNT = 30;

    private final Calendar mBase;
    private final SimpleDateFormat mFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());

    /** The base is copied, so later changes to it do not move the days. */
    public DayArrayAdapter(Context context, Calendar base) {
        super(context);
        mBase = (Calendar) base.clone();
        setItemResource(R.layout.wheel_text_item);
        setItemTextResource(R.id.text);
    }

    @Override
    public int getItemsCount() {
        return DAYS_COUNT;
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index == 0) {
            return context.getString(R.string.day_today);
        } else if (index == 1) {
            return context.getString(R.string.day_tomorrow);
        }
        Calendar day = (Calendar) mBase.clone();
        day.add(Calendar.DAY_OF_MONTH, index);
        return mFormat.format(day.getTime());
    }
}
