// Stand-in for android-wheel (not served here, with the project's step addition): numbers as wheel items.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int mMin;
    private final int mMax;
    private final String mFormat;
    private final int mStep;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        this(context, min, max, format, 1);
    }

    /** Item i is min + i * step, formatted with format (String.format) when it is not null. */
    public NumericWheelAdapter(Context context, int min, int max, String format, int step) {
        super(context);
        mMin = min;
        mMax = max;
        mFormat = format;
        mStep = step;
    }

    @Override
    public int getItemsCount() {
        return (mMax - mMin) / mStep + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = mMin + index * mStep;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
