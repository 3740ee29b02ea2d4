package uk.co.beldanor.lib.activities.patterns;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Base screen around the ListView @android:id/list of its content view.
 */
public abstract class AmberListActivity extends AmberActivity {

    private ListView mListView;

    /**
     * Runs after each setContentView: wires the list's item clicks, and the drawer items of a
     * layout that has one (without a toolbar toggle).
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mListView = findViewById(android.R.id.list);
        if (mListView != null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(mListView, view, position, id);
                }
            });
        }
        if (findViewById(R.id.nav_view) != null) {
            new DrawerHelper(this, getSupportActionBar(), null);
        }
    }

    public ListView getListView() {
        return mListView;
    }

    protected abstract void onListItemClick(ListView l, View v, int position, long id);
}
