/*
 * Shows the public camera categories from PublicManager as a list. The first category supplies the
 * "all cameras" row and the rest follow as individual rows. Tapping a row opens CategoryActivity
 * with that category's id and name as extras. The adapter records where the category rows begin,
 * mStartIndex, while building rows, and uses it to map a tapped position back to its category.
 */
package object.chinav.client.global;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.CommonActivity;
import object.chinav.client.R;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.model.CategoryEntity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

public class PublicCategoryFragment extends BaseFragment {

	private ListViewAdapter mListAdapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
		mListAdapter = new ListViewAdapter(getActivity());

		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(mListAdapter);

		// Categories are loaded into the adapter before reloadData, because reloadData builds rows
		// only from mAllItem and mListItems.
		onLoadCategories();
		mListAdapter.reloadData();
		return rootView;
	}

	private void onLoadCategories() {
		List<CategoryEntity> list = PublicManager.getCategories();
		for (CategoryEntity category : list) {
			mListAdapter.addItem(category);
		}
	}

	private void startCategoryActivity(String title, Integer categoryId) {
		Intent intent = new Intent(getActivity(), CategoryActivity.class);
		intent.putExtra("category_id", categoryId);
		intent.putExtra("category_name", title);
		startActivity(intent);
	}

	private void startSearchActivity() {
		Intent intent = new Intent(getActivity(), CommonActivity.class);
		intent.putExtra("type", "search");
		startActivity(intent);
	}

	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

		public CategoryEntity mAllItem;
		public List<CategoryEntity> mListItems = new ArrayList<CategoryEntity>();
		/**
		 * Adapter position of the first category row, set during reloadCategoryData after the
		 * leading padding and the all-cameras row.
		 */
		private int mStartIndex = 0;

		public ListViewAdapter(Context context) {
			super(context);
		}

		/**
		 * The first category added becomes the all-cameras target and gets no row of its own; the
		 * order of PublicManager's list decides which one that is.
		 */
		public void addItem(CategoryEntity category) {
			if (mAllItem == null) {
				mAllItem = category;
			} else {
				mListItems.add(category);
			}
		}

		/**
		 * The all-cameras and search rows are recognised by item ids equal to their title string
		 * resources. Other rows map by offset: if mStartIndex is 3, position 5 opens
		 * mListItems.get(2).
		 */
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			CategoryEntity category = null;
			if (id == R.string.action_all_cameras) {
				category = mAllItem;
			} else if (id == R.string.search_info) {
				startSearchActivity();
				return;
			} else if (position >= mStartIndex) {
				category = mListItems.get(position - mStartIndex);
			}

			if (category != null) {
				String categoryName = category.name;
				Integer categoryId = category.id;

				startCategoryActivity(categoryName, categoryId);
			}
		}

		public void reloadCategoryData() {
			ListItemData lastItem = null;
			addSectionPadding();
			// Taken after the padding is added, so the count equals the index the next added row
			// will get.
			mStartIndex = getCount();
			int layoutId = R.layout.list_layout_category;

			for (CategoryEntity category : mListItems) {
				int iconId = category.imageId;
				String title = category.name;
				ListItemData listItem = addItem(0, null, iconId, R.drawable.ic_arrow_right, layoutId, 16);
				listItem.setTitle(title);
				lastItem = listItem;
			}

			if (lastItem != null) {
				lastItem.setDivider(HIDE_DIVIDER);
			}
		}

		public void reloadData() {
			clearDataSet();
			addSectionPadding();
			int title = R.string.action_all_cameras;
			int iconId = R.drawable.gridview_all;
			int layoutId = R.layout.list_layout_category;
			addItem(title, null, iconId, R.drawable.ic_arrow_right, layoutId, 16);

			reloadCategoryData();
			addSectionPadding();
			notifyDataSetChanged();
		}
	}
}
