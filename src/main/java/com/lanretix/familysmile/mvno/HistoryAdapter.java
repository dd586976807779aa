/*
 * Shows browsing history as an expandable list grouped by age. The constructor starts a loader
 * with HistoryLoaderCallbacks, and once the cursor field is set, rebuildGroups counts its rows
 * into five DateSorter bins. Only non-empty bins appear as groups. resolveGroupIndex maps a
 * visible group position to its bin, and moveCursorToChild turns a group/child pair into a flat
 * cursor row. Both rely on rows arriving newest first, so bin indexes never decrease. Row actions
 * (delete, open, bookmark checkbox, long press) go to the content provider or the activity.
 */
package com.lanretix.familysmile.mvno;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import util.DeviceUtils;

final
class HistoryAdapter
	extends BaseExpandableListAdapter
{
	/**
	 * Observers registered by the list are kept here instead of in the base class's observable,
	 * because the register and unregister methods are overridden.
	 */
	ArrayList observers = new ArrayList();
	final BookmarksActivity activity;
	/**
	 * History rows. This field must be set before rebuildGroups, refresh, getChildrenCount or the
	 * intent methods run.
	 */
	Cursor cursor;
	/**
	 * groupCount counts the non-empty bins; groupSizes holds the row count of each of the five
	 * bins, with index 0 the newest.
	 */
	private int groupCount;
	private int[] groupSizes;
	private final DateSorter dateSorter;
	private final LayoutInflater inflater;

	@Override
	public final
	boolean areAllItemsEnabled()
	{
		return true;
	}

	public final
	void clearHistory()
	{
		BookmarkDatabase.clearHistory(this.activity.getContentResolver());
	}

	public final
	boolean hasHistory()
	{
		return BookmarkDatabase.countHistory(this.activity.getContentResolver())>0;
	}

	/**
	 * Looks the row up by id. A row of type 3 (shown with the bookmark-on icon in getChildView) is
	 * kept but changed to type 1 with zero visits and an empty favicon. Any other type is deleted.
	 * Exceptions inside the block are swallowed, and the cursor is closed in finally.
	 */
	public final
	void deleteHistoryItem(int id)
	{
		ContentResolver contentResolver = this.activity.getContentResolver();
		Cursor cursor;
		Uri uri = NSDBProvider.CONTENT_URI;
		int type = 0;
		if( (cursor=contentResolver.query(uri,null,"id="+id,null,null))!=null )
			try
			{
				if( cursor.moveToFirst() )
				{
					type = cursor.getInt(1);
					if( 3==type )
					{
						ContentValues values = new ContentValues();
						values.put("type",1);
						values.put("visits",0);
						values.put("favicon",new byte[0]);
						contentResolver.update(uri,values,"id="+id,null);
					}
					else
						contentResolver.delete(uri,"id="+id,null);
				}
			}
			catch( Exception ex )
			{
				;
			}
			finally
			{
				cursor.close();
			}
	}

	/**
	 * Moves the shared cursor to the child and builds a VIEW intent from its url column; returns
	 * null when the cursor is closed.
	 */
	final
	Intent getIntentForChild(int groupPosition,int childPosition)
	{
		if( this.cursor.isClosed() )
			return null;
		this.moveCursorToChild(groupPosition,childPosition);
		return new Intent(Intent.ACTION_VIEW,Uri.parse(this.cursor.getString(this.cursor.getColumnIndex("url"))));
	}

	/**
	 * Here groupPosition is used as a flat cursor row, not as a date bin.
	 */
	final
	Intent getIntentForGroupItem(int groupPosition)
	{
		if( this.cursor.isClosed() )
			return null;
		if( !this.cursor.isClosed() )
			this.cursor.moveToPosition(groupPosition);
		return new Intent(Intent.ACTION_VIEW,Uri.parse(this.cursor.getString(this.cursor.getColumnIndex("url"))));
	}

	/**
	 * Reads by fixed column indexes (0 id, 1 type, 4 title, 5 url, 9 favicon), so the query
	 * projection must keep that order. Returns null when the cursor is missing, closed, or cannot
	 * reach the row.
	 */
	@Override
	public final
	Object getChild(int groupPosition,int childPosition)
	{
		if( this.cursor!=null && !this.cursor.isClosed() && this.moveCursorToChild(groupPosition,childPosition) )
		{
			String title = this.cursor.getString(4);
			String url = this.cursor.getString(5);
			byte[] favicon = this.cursor.getBlob(9);
			// read but not used
			this.cursor.getLong(8);
			int type = this.cursor.getInt(1);
			int id = this.cursor.getInt(0);
			return new BookmarkItem(title,url,favicon,type,0,id);
		}
		else
			return null;
	}

	@Override
	public final
	long getChildId(int groupPosition,int childPosition)
	{
		return childPosition;
	}

	@Override
	public final
	int getChildrenCount(int groupPosition)
	{
		// When the position matches no bin, resolveGroupIndex gives -1 and this array access
		// throws.
		return this.groupSizes[this.resolveGroupIndex(groupPosition)];
	}

	/**
	 * Inflates a history_item row or reuses the given one. From Nougat on, the row also gets the
	 * theme's selectable background, its group/child pair as a tag, a long-press listener and
	 * context-menu registration. Favicon bytes are decoded on every bind, and an empty blob falls
	 * back to the default icon.
	 */
	@Override
	public final
	View getChildView(int groupPosition,int childPosition,boolean bLastChild,View view,ViewGroup parent)
	{
		if( null==view )
		{
			view = this.inflater.inflate(R.layout.history_item,null);
			if( DeviceUtils.isAtLeastNougat() )
			{
				TypedValue attr = new TypedValue();
				this.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,attr,true);
				view.setBackgroundResource(attr.resourceId);
			}
		}
		BookmarkItem bm = (BookmarkItem)this.getChild(groupPosition,childPosition);
		((TextView)view.findViewById(R.id.text_title)).setText(bm.title);
		((TextView)view.findViewById(R.id.text_url)).setText(bm.url);
		ImageView image = (ImageView)view.findViewById(R.id.image_favicon);
		if( null!=bm.favicon && bm.favicon.length>0 )
			image.setImageBitmap(BitmapFactory.decodeByteArray(bm.favicon,0,bm.favicon.length));
		else
			image.setImageResource(R.drawable.favicon);
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.check_bookmark);
		checkbox.setButtonDrawable(3==bm.type?R.drawable.ic_btn_bookmark_on:R.drawable.ic_btn_bookmark_off);
		checkbox.setOnClickListener(new BookmarkClickListener(this,bm));
		if( DeviceUtils.isAtLeastNougat() )
		{
			view.setTag(new int[]{groupPosition,childPosition});
			view.setOnTouchListener(new LongPressTouchListener(this,view));
			this.activity.registerForContextMenu(view);
		}
		return view;
	}

	@Override
	public final
	long getCombinedChildId(long groupId,long childId)
	{
		return childId;
	}

	@Override
	public final
	long getCombinedGroupId(long groupId)
	{
		return groupId;
	}

	@Override
	public final
	Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public final
	int getGroupCount()
	{
		return this.groupCount;
	}

	@Override
	public final
	long getGroupId(int groupPosition)
	{
		// Group ids are bin indexes, not visible positions. With groupSizes {3,0,2,0,0}, visible
		// group 1 has id 2.
		return this.resolveGroupIndex(groupPosition);
	}

	@Override
	public final
	View getGroupView(int groupPosition,boolean bExpanded,View convertView,ViewGroup parent)
	{
		if( null==convertView )
		{
			convertView = this.inflater.inflate(R.layout.history_header,null);
			if( DeviceUtils.isAtLeastNougat() )
			{
				TypedValue attr = new TypedValue();
				this.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,attr,true);
				convertView.setBackgroundResource(attr.resourceId);
			}
		}
		// The label comes from DateSorter for the bin, and it is set only when the inflated header
		// root is a TextView.
		if( convertView instanceof TextView )
			((TextView)convertView).setText(this.dateSorter.getLabel(this.resolveGroupIndex(groupPosition)));
		return convertView;
	}

	@Override
	public final
	void onGroupCollapsed(int groupPosition)
	{
	}

	@Override
	public final
	void onGroupExpanded(int groupPosition)
	{
	}

	@Override
	public final
	boolean hasStableIds()
	{
		return true;
	}

	@Override
	public final
	boolean isChildSelectable(int groupPosition,int childPosition)
	{
		return true;
	}

	@Override
	public final
	boolean isEmpty()
	{
		return this.cursor==null||this.cursor.isClosed()||this.cursor.getCount()==0;
	}

	/**
	 * Starts loader 1 on the activity's LoaderManager; the cursor field is not set here.
	 */
	HistoryAdapter(BookmarksActivity activity)
	{
		super();
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.dateSorter = new DateSorter(this.activity);
		(activity.getLoaderManager()).initLoader(1,null,new HistoryLoaderCallbacks(this));
	}

	/**
	 * Walks the cursor from its first row and counts each row into its DateSorter bin. A bin index
	 * above the previous one opens a new visible group. Example: rows in bins 0,0,2,2,2 give
	 * groupSizes {2,0,3,0,0} and groupCount 2. An empty cursor leaves every count at zero.
	 */
	public final
	void rebuildGroups()
	{
		this.groupCount = 0;
		Arrays.fill(this.groupSizes = new int[5],0);
		this.cursor.moveToFirst();
		int lastIndex = -1;
		while( !this.cursor.isAfterLast() )
		{
			int index = this.dateSorter.getIndex(this.cursor.getLong(this.cursor.getColumnIndex("modified_date")));
			if( index>lastIndex )
			{
				++this.groupCount;
				// the last bin takes all remaining rows
				if( 4==(lastIndex=index) )
				{
					// Example: with 10 rows and the first bin-4 row at position 6, bin 4 gets 10 -
					// 6 = 4 rows.
					this.groupSizes[lastIndex] = this.cursor.getCount() - this.cursor.getPosition();
					return;
				}
			}
			this.groupSizes[lastIndex]++;
			this.cursor.moveToNext();
		}
	}

	public final
	void refresh()
	{
		// Re-runs the cursor's query in place, then recounts the bins so group positions match the
		// new rows.
		this.cursor.requery();
		this.rebuildGroups();
	}

	@Override
	public final
	void registerDataSetObserver(DataSetObserver observer)
	{
		this.observers.add(observer);
	}

	/**
	 * Counts non-empty bins until the count equals groupPosition and returns that bin. With
	 * {2,0,3,0,0}, position 1 gives bin 2; a position past the last non-empty bin gives -1.
	 */
	private
	int resolveGroupIndex(int groupPosition)
	{
		int itemIndex = -1;
		for( int i = 0; i<this.groupSizes.length; ++i )
		{
			if( 0!=this.groupSizes[i] )
				++itemIndex;
			if( groupPosition==itemIndex )
				return i;
		}
		return -1;
	}

	@Override
	public final
	void unregisterDataSetObserver(DataSetObserver observer)
	{
		this.observers.remove(observer);
	}

	/**
	 * Sums the sizes of all bins before the group's bin and adds childPosition. With {2,0,3,0,0},
	 * group 1 child 1 gives 2+0+1 = row 3. Returns the moveToPosition result, or false for a
	 * closed cursor.
	 */
	private
	boolean moveCursorToChild(int groupPosition,int childPosition)
	{
		if( !this.cursor.isClosed() )
		{
			int cursorPosition = 0;
			int i;
			for(i=0;i<this.groupSizes.length&&i<this.resolveGroupIndex(groupPosition);++i)
				cursorPosition+=this.groupSizes[i];
			cursorPosition+=childPosition;
			return this.cursor.moveToPosition(cursorPosition);
		}
		else
			return false;
	}
}
