/*
 * Stand-in for ExpandableListFragment, outside code that no registry serves: a support Fragment
 * that shows an ExpandableListView, with a text in its place while the list is empty, as a
 * ListFragment does for a ListView.
 */
package custom.android.support.v4.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {
    private ExpandableListView list;
    private TextView emptyText;

    public ExpandableListFragment() {
    }

    /**
     * A FrameLayout holding the list and, in front of it, the empty text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        list = new ExpandableListView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setOnChildClickListener(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        emptyText = new TextView(inflater.getContext());
        emptyText.setId(android.R.id.empty);
        emptyText.setGravity(Gravity.CENTER);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(emptyText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setEmptyView(emptyText);
        return root;
    }

    @Override
    public void onDestroyView() {
        list = null;
        emptyText = null;
        super.onDestroyView();
    }

    public ExpandableListView getExpandableListView() {
        return list;
    }

    public void setEmptyText(CharSequence text) {
        emptyText.setText(text);
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        list.setAdapter(adapter);
    }

    /**
     * Called for taps on header and footer rows; group and child taps go to the list's own
     * listeners.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }
}
