// Stand-in for android-wheel (not served here, with the project's step and current-value additions): numbers as wheel items.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int mMin;
    private final int mMax;
    private final String mFormat;
    private final int mStep;
    private int mCurrentValue = -1;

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

    /** Marks the item at index as the current one; it is shown in bold. */
    public void setCurrentValue(int index) {
        mCurrentValue = index;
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

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);
        TextView text = view == null ? null : getTextView(view);
        if (text != null) {
            text.setTypeface(Typeface.create(text.getTypeface(), index == mCurrentValue ? Typeface.BOLD : Typeface.NORMAL));
        }
        return view;
    }
}
