// Stand-in for android-wheel (not served here): supplies a wheel's item views.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    /** The view of item index; convertView, when not null, may be reused. */
    View getItem(int index, View convertView, ViewGroup parent);

    /** The view shown where a non-cyclic wheel has no item, or null for none. */
    View getEmptyItem(View convertView, ViewGroup parent);
}
