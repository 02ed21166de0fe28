/*
 * Shows a refreshable grid whose cells display an image from a Bundle's "url" entry at a 16:9
 * height. onCreateView inflates the refresh-list layout, wires one adapter to the grid for both
 * data and item clicks, and hooks the swipe layout to this fragment. The adapter's reloadData
 * clears its data set, so the grid starts empty, and a pull to refresh only stops the spinner.
 */
package object.chinav.client.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import object.chinav.client.R;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

public class AlbumFragment extends BaseFragment
implements SwipeRefreshLayout.OnRefreshListener {

    private ListViewAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_base_refresh_list;
        View rootView = inflater.inflate(layout, container, false);

        // Sets the host activity's title each time this view is created.
        getActivity().setTitle(R.string.action_activities);
        mListAdapter = new ListViewAdapter(getActivity());
        GridView gridView = findGridView(rootView, R.id.gridView);
        gridView.setAdapter(mListAdapter);
        gridView.setOnItemClickListener(mListAdapter);

        // Runs before the refresh listener is set; the adapter's reloadData empties its items and
        // notifies the grid.
        mListAdapter.reloadData();

        int refreshResId = R.id.swipeRefreshLayout;
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(refreshResId);
        mRefreshLayout.setOnRefreshListener(this);
        reloadData();

        return rootView;
    }

    @Override
    public void onRefresh() {
        // Ends the refresh indicator at once; no data is fetched here.
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Guards on detachment and on a created adapter, since it can be reached before onCreateView
     * has run or after the fragment leaves its activity.
     */
    protected void reloadData() {
        if (!isFragmentDetached() && mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    private class ListViewAdapter extends BaseListAdapter
    implements AdapterView.OnItemClickListener {
        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void reloadData() {
            clearDataSet();
            notifyDataSetChanged();
        }

        @Override
        protected void onBindViewHolder(ListViewHolder viewHolder, int position) {
            // Each item's object is cast to Bundle, so items in this adapter must carry a Bundle
            // or null; any other type throws ClassCastException.
            ListItemData listItem = getItem(position);
            Object object = listItem.getObject();
            displayImage(viewHolder, (Bundle) object);
        }

        protected void displayImage(ListViewHolder holder, Bundle item) {
            if (holder == null || item == null) {
                return;
            }

            ImageView imageView = holder.imageIcon;
            String url = item.getString("url", null);

            // An empty or missing url hides the image with GONE, so it takes no space in the cell.
            if (TextUtils.isEmpty(url)) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                asyncLoadImage(imageView, url);

                // 16:9 image height based on the screen width
                ViewGroup.LayoutParams layout = imageView.getLayoutParams();
                DisplayMetrics displayMetrics = AlbumFragment.this.getResources().getDisplayMetrics();
                // Height is width × 9 / 16 in integer pixels, e.g. a 1080-pixel-wide screen gives
                // 607.
                int height = displayMetrics.widthPixels * 9 / 16;
                layout.height = height;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }
}
