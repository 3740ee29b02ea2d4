// Stand-in for android-wheel (not served here, with the project's current-value addition): adapter base whose items show a text.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

    /** Item resource meaning "a plain TextView made in code". */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;

    protected final Context context;
    protected int itemResourceId = TEXT_VIEW_ITEM_RESOURCE;
    /** Id of the TextView inside the item layout; 0 when the item itself is the TextView. */
    protected int itemTextResourceId;
    private int currentValue = -1;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** Marks the item at index as the current one; it is shown in bold. */
    public void setCurrentValue(int index) {
        currentValue = index;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        View view = convertView != null ? convertView : itemResourceId == TEXT_VIEW_ITEM_RESOURCE
                ? new TextView(context) : LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        TextView text = getTextView(view);
        if (text != null) {
            text.setText(getItemText(index));
            configureTextView(text);
            text.setTypeface(Typeface.create(text.getTypeface(), index == currentValue ? Typeface.BOLD : Typeface.NORMAL));
        }
        return view;
    }

    /** Styles the plain TextView items; item layouts keep their own style. */
    protected void configureTextView(TextView view) {
        if (itemResourceId != TEXT_VIEW_ITEM_RESOURCE) return;
        view.setGravity(Gravity.CENTER);
        view.setTextSize(24);
        view.setLines(1);
    }

    /** The item's TextView, or null when it has none. */
    protected TextView getTextView(View view) {
        if (itemTextResourceId != 0) return view.findViewById(itemTextResourceId);
        return view instanceof TextView ? (TextView) view : null;
    }
}
