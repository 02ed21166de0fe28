/*
 * Supplies category cells to a grid, from a list replaced wholesale by setCategories. Each cell is
 * inflated, or reused from convertView, then bound to the category's icon resource and name. As
 * the grid's click listener, the adapter looks up the tapped category and asks the owning
 * PublicMainFragment to open that category's activity.
 */
package object.chinav.client.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.model.CategoryEntity;
import object.chinav.client.widget.BaseViewHolder;

// BaseAdapter 适配 GridView
class PublicGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * Owning fragment, kept so that clicks can call its startCategoryActivity.
	 */
	private final PublicMainFragment mFragment;
	private Context mContext;
	private LayoutInflater mInflater;
	private List<CategoryEntity> mGridItems = new ArrayList<CategoryEntity>();

	public PublicGridAdapter(PublicMainFragment fragment, Context context) {
		mFragment = fragment;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mGridItems.size();
	}

	/**
	 * Returns null outside 0 to size-1, so the null check in onItemClick covers invalid positions.
	 */
	public CategoryEntity getItem(int position) {
		return position >= 0 && position < mGridItems.size() ? mGridItems.get(position) : null;
	}

	/**
	 * Item ids are simply positions; categories are not identified by their own id here.
	 */
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Finds the image and text views again on every bind, so reused and new cells are handled the
	 * same way.
	 */
	private void bindView(int position, View view) {
		CategoryEntity category = mGridItems.get(position);
		if (category != null) {
			int imageId = category.imageId;
			String caption = category.name;

			GridHolder holder = new GridHolder(view);
			holder.imageView.setImageResource(imageId);
			holder.textView.setText(caption);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int createId = R.layout.grid_item_category_icon;
		return createViewFromResource(position, convertView, parent, createId);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		bindView(position, view);
		return view;
	}

	/**
	 * Replaces the contents but does not notify the grid; the new list shows only after
	 * notifyDataSetChanged or the next layout pass.
	 */
	public void setCategories(List<CategoryEntity> list) {
		mGridItems.clear();
		mGridItems.addAll(list);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// AdapterView.getItemAtPosition delegates to this adapter's getItem, so it returns a
		// CategoryEntity or null.
		CategoryEntity category = (CategoryEntity) adapterView.getItemAtPosition(position);
		if (category != null) {
			String title = category.name;
			int categoryId = category.id;
			mFragment.startCategoryActivity(title, categoryId);
		}
	}

	public class GridHolder extends BaseViewHolder {

		public ImageView imageView;
		public TextView textView;

		public GridHolder(View view) {
			super(view);

			imageView = findImageView(R.id.itemImage);
			textView = findTextView(R.id.itemText);
		}
	}
}
