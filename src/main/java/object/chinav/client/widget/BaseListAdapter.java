/*
 * Adapter that builds ListView rows from an in-memory list of ListItemData records, filled through
 * the add... builders before the list is shown. getView picks each row's layout from its record,
 * reuses a recycled row only when it was inflated from that same layout, and keeps a
 * ListViewHolder in the row's default tag. bindViewHolder then copies the texts, colours, icons
 * and divider setting into that holder and calls the onBindViewHolder hook. onCreateListView
 * attaches the adapter as data source, item-click listener and scroll listener of a ListView.
 * Clicks on a row's arrow or icon are routed to onItemClick with a null parent, and the last
 * scroll state is kept for isScrollIdle.
 */
package object.chinav.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.R;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.ImageUtils;

public class BaseListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	public static final int ARROW_ICON = R.drawable.ic_arrow_right;
	public static final int BUTTON_BORDER = R.layout.list_item_button_border;
	public static final int BUTTON_DEFAULT = R.layout.list_item_button;
	public static final int BUTTON_NOBORDER = R.layout.list_item_button_noborder;
	public static final int BUTTON_NORMAL = R.layout.list_item_button_light;
	/**
	 * A divider value that hides the row's divider view; zero and up set a left margin, and other
	 * negatives leave the divider as the layout has it.
	 */
	public static final int HIDE_DIVIDER = -2;
	public static final int ITEM_VIEW_DEFAULT = R.layout.list_item_detail;
	public static final int ITEM_VIEW_SECTION_DIVIDER = R.layout.list_item_divider;
	public static final int ITEM_VIEW_SECTION_FOOTER = R.layout.list_item_section_footer;
	public static final int ITEM_VIEW_SECTION_HEADER = R.layout.list_item_section_header;
	public static final int ITEM_VIEW_SECTION_PADDING = R.layout.list_item_padding;
	public static final int ITEM_VIEW_SUBTITLE = R.layout.list_item_subtitle;
	/**
	 * Key for a separate tag slot that holds the layout id a row was inflated from; the default
	 * tag slot holds the ListViewHolder.
	 */
	public static final int TAG_KEY_LAYOUT_ID = R.id.tag_layout_id;

	/**
	 * One row's settings. Colours and divider start at -1, which means not set; layout starts at
	 * ITEM_VIEW_DEFAULT. The setters return this so calls can be chained after an add... call,
	 * except setStatus, which returns nothing.
	 */
	public static class ListItemData {
		private int arrow;
		private int backgroundColor = -1;
		private int divider = -1;
		private int icon;
		private int id;
		/**
		 * A value of 0 or less is replaced by ITEM_VIEW_DEFAULT in getView.
		 */
		private int layout = ITEM_VIEW_DEFAULT;
		private int subtitleColor = -1;
		private int titleColor = -1;

		private Object object;
		private String status; // 状态文字
		private String subTitle;
		private String tag;
		private String title;

		public ListItemData() {
		}

		public int getArrow() {
			return arrow;
		}

		public int getBackgroundColor() {
			return backgroundColor;
		}

		/**
		 * Returns the subtitle colour, the same value that setSubtitleColor stores.
		 */
		public int getColor() {
			return subtitleColor;
		}

		public int getDivider() {
			return divider;
		}

		public int getIcon() {
			return icon;
		}

		public int getId() {
			return id;
		}

		public int getLayout() {
			return layout;
		}

		public Object getObject() {
			return object;
		}

		public String getStatus() {
			return status;
		}

		public String getSubTitle() {
			return subTitle;
		}

		public String getTag() {
			return tag;
		}

		public String getTitle() {
			return title;
		}

		public int getTitleColor() {
			return titleColor;
		}

		public ListItemData setArrow(int arrow) {
			this.arrow = arrow;
			return this;
		}

		public ListItemData setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}

		public ListItemData setDivider(int divider) {
			this.divider = divider;
			return this;
		}

		public ListItemData setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public ListItemData setId(int id) {
			this.id = id;
			return this;
		}

		public ListItemData setLayout(int layout) {
			this.layout = layout;
			return this;
		}

		public ListItemData setObject(Object object) {
			this.object = object;
			return this;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public ListItemData setSubTitle(String subTitle) {
			this.subTitle = subTitle;
			return this;
		}

		public ListItemData setSubtitleColor(int color) {
			this.subtitleColor = color;
			return this;
		}

		public ListItemData setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public ListItemData setTitle(String title) {
			this.title = title;
			return this;
		}

		public ListItemData setTitleColor(int titleColor) {
			this.titleColor = titleColor;
			return this;
		}
	}

	public static class ListViewHolder extends BaseViewHolder {
		public ImageView imageArrow;
		public ImageView imageIcon;
		public View imageWrapper;
		public TextView labelStatus;
		public TextView labelSubtitle;
		public TextView labelTitle;

		/**
		 * Looks up the standard child views by id once per inflated row; any that a layout lacks
		 * stay null, and the setters below check for that.
		 */
		public ListViewHolder(View view) {
			super(view);

			imageIcon = findImageView(R.id.imageIcon);
			imageArrow = findImageView(R.id.imageArrow);

			labelTitle = findTextView(R.id.textTitle);
			labelSubtitle = findTextView(R.id.textSubtitle);

			imageWrapper = findViewById(R.id.imageWrapper);
			labelStatus = findTextView(R.id.textStatus);
		}

		public View getRootView() {
			return mRootView;
		}

		public void hideDivider(View listItemView) {
			View view = listItemView.findViewById(R.id.viewDivider);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		public void setDivider(int divider) {
			// For zero and above, the value is the left margin given to setLayoutMargin.
			// HIDE_DIVIDER hides the divider, and -1, the default, leaves it untouched.
			if (divider >= 0) {
				showDivider(mRootView, divider);
			} else if (divider == HIDE_DIVIDER) {
				hideDivider(mRootView);
			}
		}

		/**
		 * The argument is a colour resource id, resolved through the title view's resources, not a
		 * ready ARGB value.
		 */
		public void setTitleColor(int color) {
			if (labelTitle != null) {
				Context context = labelTitle.getContext();
				if (context != null) {
					Resources resources = context.getResources();
					if (resources != null) {
						int intColor = resources.getColor(color);
						labelTitle.setTextColor(intColor);
					}
				}
			}
		}

		/**
		 * 将控件的高度设置为相对dp
		 */
		public void setViewHeight(int viewId, float dp) {
			View rootView = getRootView();
			Context cxt = rootView == null ? null : rootView.getContext();
			if (cxt != null) {
				// Converts density-independent units to pixels for this screen before setting the
				// height.
				int px = DensityUtils.dip2px(cxt, dp);
				setViewHeightPixels(viewId, px);
			}
		}

		/**
		 * 将控件高度设置为绝对pix
		 */
		public void setViewHeightPixels(int viewId, int pixels) {
			View view = findViewById(viewId);
			if (view != null) {
				// Only the layout params' height changes; other fields of the params are kept.
				view.getLayoutParams().height = pixels;
			}
		}

		public void setVisibility(int viewId, boolean show) {

			View view = findViewById(viewId);
			setVisibility(view, show);
		}

		public void setVisibility(View view, boolean show) {

			if (view != null) {
				if (show) {
					view.setVisibility(View.VISIBLE);
				} else {
					// Uses GONE rather than INVISIBLE, so a hidden view takes no space in the row.
					view.setVisibility(View.GONE);
				}
			}
		}

		public void showDivider(View listItemView) {
			// Uses a left margin of 16, passed as-is to setLayoutMargin.
			showDivider(listItemView, 16);
		}

		public void showDivider(View listItemView, int marginLeft) {
			View view = listItemView.findViewById(R.id.viewDivider);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				DensityUtils.setLayoutMargin(view, marginLeft, 0, 0, 0);
			}
		}
	}

	protected DisplayImageOptions mImageLoaderOptions;
	/**
	 * Universal Image Loader's shared singleton, which must be configured elsewhere before the
	 * first displayImage call.
	 */
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	private Context mContext;

	/**
	 * The rows in display order; getCount, getItem and isEnabled all read from this list.
	 */
	private List<ListItemData> mItemDataList = new ArrayList<ListItemData>();
	/**
	 * The last state reported through onScrollStateChanged; until then it is 0, which is
	 * SCROLL_STATE_IDLE.
	 */
	private int mScrollState;

	private LayoutInflater mInflater;

	public BaseListAdapter(Context context) {
		mContext = context;
		// The inflater comes from the given context, so rows are inflated with that context's
		// theme.
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ListItemData addButton(int title) {
		// The null subtitle selects the String overload, so the button gets an empty subtitle and
		// its id is the title resource id.
		return addItem(title, null).setLayout(BUTTON_DEFAULT);
	}

	public ListItemData addButton(int title, int layout) {
		return addItem(title, null).setLayout(layout);
	}

	public ListItemData addItem(int title, int subTitle) {
		return addItem(title, subTitle, 0, 0);
	}

	public ListItemData addItem(int title, int subTitle, int icon) {
		return addItem(title, subTitle, icon, 0);
	}

	public ListItemData addItem(int titleId, int subTitleId, int icon, int arrow) {
		// Ids of 0 or less give a null title or subtitle instead of a resource lookup. The item id
		// is set to titleId, so for example addItem(R.string.x, 0) yields id R.string.x and no
		// subtitle.
		String title = titleId > 0 ? getString(titleId) : null;
		String subTitle = subTitleId <= 0 ? null : getString(subTitleId);
		return addItem(title, subTitle, icon, arrow).setId(titleId);
	}

	public ListItemData addItem(int title, int subTitle, int icon, int arrow, int layout) {
		return addItem(title, subTitle, icon, arrow).setLayout(layout);
	}

	public ListItemData addItem(int title, String subTitle) {
		return addItem(title, subTitle, 0, 0);
	}

	public ListItemData addItem(int title, String subTitle, int icon) {
		return addItem(title, subTitle, icon, 0);
	}

	public ListItemData addItem(int titleId, String subTitle, int icon, int arrow) {
		String title = titleId > 0 ? getString(titleId) : null;
		return addItem(title, subTitle, icon, arrow).setId(titleId);
	}

	public ListItemData addItem(int title, String subTitle, int icon, int arrow, int layout) {
		return addItem(title, subTitle, icon, arrow).setLayout(layout);
	}

	public ListItemData addItem(int title, String subTitle, int icon, int arrow, int layout, int divider) {
		return addItem(title, subTitle, icon, arrow).setLayout(layout).setDivider(divider);
	}

	public ListItemData addItem(String title, String subTitle) {
		return addItem(title, subTitle, 0, 0);
	}

	public ListItemData addItem(String title, String subTitle, int icon) {
		return addItem(title, subTitle, icon, 0);
	}

	public ListItemData addItem(String title, String subTitle, int icon, int arrow) {
		ListItemData data = new ListItemData();
		// Items added with String titles keep id 0, which getItemId returns and isEnabled still
		// treats as enabled.
		data.title = title;

		if (subTitle == null) {
			// A null subtitle is stored as an empty string.
			subTitle = "";
		}

		data.subTitle = subTitle;
		data.icon = icon;
		data.arrow = arrow;

		mItemDataList.add(data);
		return data;
	}

	public ListItemData addLoadingItem(int tip) {
		if (tip <= 0) {
			// A tip of 0 or less falls back to the generic loading text.
			tip = R.string.title_loading;
		}

		return addItem(tip, null).setLayout(R.layout.list_item_loading);
	}

	public ListItemData addEmptyItem(int tip, int hint) {

		if (tip <= 0) {
			tip = R.string.title_empty;
		}

		// The hint is an int, so the int overload is used and a hint of 0 or less gives no
		// subtitle.
		return addItem(tip, hint).setLayout(R.layout.list_layout_header_light);
	}

	public ListItemData addSectionDivider() {
		// Title id 0 leaves the title null and the id 0; isEnabled still returns false because of
		// the divider layout.
		return addItem(0, null).setLayout(ITEM_VIEW_SECTION_DIVIDER);
	}

	public ListItemData addSectionFooter(int title) {
		return addItem(title, null).setLayout(ITEM_VIEW_SECTION_FOOTER);
	}

	public ListItemData addSectionHeader(int title) {
		return addItem(title, null).setLayout(ITEM_VIEW_SECTION_HEADER);
	}

	public ListItemData addSectionHeader(int title, String subTitle) {
		return addItem(title, subTitle).setLayout(ITEM_VIEW_SECTION_HEADER);
	}

	public ListItemData addSectionPadding() {
		return addItem(0, null).setLayout(ITEM_VIEW_SECTION_PADDING);
	}

	public void asyncLoadImage(final ImageView imageView, String url) {

		// Does nothing for an empty or null url or a null view, so a view hidden before stays
		// hidden.
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}

		// Makes a hidden image view visible first, so the loaded image can be seen.
		if (imageView.getVisibility() != View.VISIBLE) {
			imageView.setVisibility(View.VISIBLE);
		}

		DisplayImageOptions options = getImageOptions();
		mImageLoader.displayImage(url, imageView, options, null);
	}

	private void bindViewHolder(ListViewHolder viewHolder, final int position) {

		final ListItemData itemData = getItem(position);
		// Returns at once for an out-of-range position, so no view is changed.
		if (viewHolder == null || itemData == null) {
			return;
		}

		View rootView = viewHolder.getRootView();
		// Every field is written on every bind, even when unset, so a recycled row's values are
		// overwritten for the new item.
		viewHolder.setBackgroundColor(rootView, itemData.backgroundColor);

		viewHolder.setViewText(viewHolder.labelTitle, itemData.title);
		viewHolder.setViewText(viewHolder.labelSubtitle, itemData.subTitle);
		viewHolder.setViewText(viewHolder.labelStatus, itemData.status);
		viewHolder.setColor(viewHolder.labelTitle, itemData.titleColor);
		viewHolder.setColor(viewHolder.labelSubtitle, itemData.subtitleColor);

		viewHolder.setViewImage(viewHolder.imageIcon, itemData.icon);
		viewHolder.setViewImage(viewHolder.imageArrow, itemData.arrow);

		// The icon wrapper shows only for a positive icon id, so rows without an icon take no icon
		// space.
		viewHolder.setVisibility(viewHolder.imageWrapper, itemData.icon > 0);

		// Divider
		viewHolder.setDivider(itemData.getDivider());

		if (viewHolder.imageArrow != null) {
			// New listeners are set on each bind so they carry this bind's position and item id; a
			// recycled row never reports its old position.
			viewHolder.imageArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemArrowClick(v, position, itemData.getId());
				}
			});
		}

		if (viewHolder.imageIcon != null) {
			viewHolder.imageIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemImageClick(v, position, itemData.getId());
				}
			});
		}

		onBindViewHolder(viewHolder, position);
	}

	public void clearDataSet() {
		mItemDataList.clear();
	}

	public int getColor(int color) {
		return mContext.getResources().getColor(color);
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mItemDataList.size();
	}

	public DisplayImageOptions getImageOptions() {
		if (mImageLoaderOptions == null) {
			mImageLoaderOptions = ImageUtils.getDefaultDisplayOptions();
		}
		return mImageLoaderOptions;
	}

	@Override
	public ListItemData getItem(int position) {
		// Returns null instead of throwing for positions outside 0 to count minus 1; callers such
		// as getView and isEnabled rely on this.
		return position < 0 || position >= mItemDataList.size() ? null : mItemDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		ListItemData item = getItem(position);
		// Items built from a title resource return that resource id; String-titled items and
		// out-of-range positions return 0.
		return item == null ? 0 : item.getId();
	}

	public int getScrollState() {
		return mScrollState;
	}

	private String getString(int id) {
		return mContext.getString(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ListItemData itemData = getItem(position);

		View listItemView = null;
		ListViewHolder viewHolder;

		if (itemData == null) {
			// A missing item gets an empty padding row and no holder binding.
			listItemView = inflateView(convertView, ITEM_VIEW_SECTION_PADDING);
		} else {
			int layoutId = itemData.layout;
			if (layoutId <= 0) {
				layoutId = ITEM_VIEW_DEFAULT;
			}

			listItemView = inflateView(convertView, layoutId);

			Object tag = listItemView.getTag();
			// A row inflated before already carries its holder in the default tag, so the
			// findViewById lookups run only once per inflated row.
			if (tag instanceof ListViewHolder) {
				viewHolder = (ListViewHolder) tag;
			} else {
				viewHolder = onCreateViewHolder(listItemView);
				listItemView.setTag(viewHolder);
			}

			// 更新ViewHolder
			bindViewHolder(viewHolder, position);
		}

		return listItemView;

	}

	private View inflateView(View convertView, int layoutId) {
		View result;
		if (convertView == null) {
			// The layout id is stored in its own tag slot so a later recycle can tell which layout
			// built this row.
			result = mInflater.inflate(layoutId, null);
			result.setTag(TAG_KEY_LAYOUT_ID, layoutId);
		} else {
			Object tag = convertView.getTag(TAG_KEY_LAYOUT_ID);
			// The ListView may hand back a row built from another layout, so the recycled view is
			// reused only if its stored layout id matches; otherwise a new row is inflated.
			if (tag instanceof Integer && ((Integer) tag) == layoutId) {
				result = convertView;
			} else {
				result = mInflater.inflate(layoutId, null);
				result.setTag(TAG_KEY_LAYOUT_ID, layoutId);
			}
		}

		return result;
	}

	@Override
	public boolean isEnabled(int position) {
		ListItemData item = getItem(position);
		// A row is clickable only if it exists, its id is not negative and its layout is none of
		// the four section layouts. A section header, for example, is never clickable, whatever
		// its id.
		return item != null && item.id >= 0 && item.layout != ITEM_VIEW_SECTION_HEADER
				&& item.layout != ITEM_VIEW_SECTION_FOOTER && item.layout != ITEM_VIEW_SECTION_PADDING
				&& item.layout != ITEM_VIEW_SECTION_DIVIDER;
	}

	public boolean isScrollIdle() {
		return getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}

	protected void onBindViewHolder(ListViewHolder viewHolder, int position) {

	}

	public ListView onCreateListView(Activity activity) {
		// Needs a ListView with id listView; for any other view, or none, this returns null and
		// the adapter stays unattached.
		return onCreateView(activity.findViewById(R.id.listView));
	}

	public ListView onCreateListView(View rootView) {
		return onCreateView(rootView.findViewById(R.id.listView));
	}

	private ListView onCreateView(View view) {
		if (view instanceof ListView) {
			ListView listView = (ListView) view;
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			// Notifies the list at once, so items added before attaching are drawn right away.
			reloadData();
			return listView;
		}
		return null;
	}

	protected ListViewHolder onCreateViewHolder(View listItemView) {
		return new ListViewHolder(listItemView);
	}

	public void onItemArrowClick(View view, int position, int id) {
		// Arrow and icon taps go to onItemClick with a null parent and the tapped child view, so
		// overrides must not rely on the parent.
		onItemClick(null, view, position, id);
	}

	public void onItemImageClick(View view, int position, int id) {
		onItemClick(null, view, position, id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only records the state; isScrollIdle and getScrollState read it, for example to delay
		// work until scrolling stops.
		mScrollState = scrollState;
	}

	public void reloadData() {
		// Call this after changing the items, since the add... methods and clearDataSet do not
		// notify the list.
		this.notifyDataSetChanged();
	}

}
