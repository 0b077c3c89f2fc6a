package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.DiskPhotos;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.ImageDrawable;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.photostudio.R;

/** Adapter for the list of file/dir thumbnails. Handles loading the thumbs asynchronously. */
public class ThumbAdapter extends BaseAdapter implements Handler.Callback
{
    /**
     * Stored as the row view's tag; file is the file the view shows now, request its pending thumb
     * load, if any.
     */
    public class ViewHolder
    {
        View selectorView;
        ImageView thumbView;
        TextView nameView;
        ImageView syncView;
        FileData file;
        LoadQueue.LoadRequest request;
    }

    // Context to get layout inflater
    private Context mContext;
    private LayoutInflater mInflater;

    // Layout resource of the row
    private int mLayoutRes;

    // Handler for LoadQueue responses, callback is handleMessage() in this class
    private Handler mThumbHandler = new Handler(this);

    // Current list of images
    private Disk.FileList mList;

    // If directories have thumbnails, then wait for them
    private boolean mDirsHaveThumbs;

    // List or grid
    private int mType;

    // Background color of the thumb view
    private int mItemBgColorRes = R.color.item_bg;

    // Disk type
    private int mDiskType;

    /** Constructor */
    public ThumbAdapter(Context context, int type, Disk.FileList list, boolean dirsHaveThumbs, int diskType)
    {
        super();
        mContext = context;
        // Only type 0 (list row) and type 1 (grid cell) map to a layout.
        mLayoutRes = getLayoutRes(type);
        mList = list;
        mDirsHaveThumbs = dirsHaveThumbs;
        mType = type;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDiskType = diskType;
    }

    @Override public long getItemId(int position)
    {
        return position;
    }

    @Override public int getCount()
    {
        return mList.size();
    }

    @Override public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Inflated without a parent; parent is only used as an AbsListView for the checked
            // state.
            convertView = mInflater.inflate(mLayoutRes, null);
        }
        refreshView(convertView, position, (AbsListView) parent);

        return convertView;
    }

    /**
     * Refresh view after loading new thumbnail.
     *
     * @param view      view instance that was received by getView method
     * @param position  passed by getView
     * @param listView  view holding this view, usually ListView or GridView
     * @return the refreshed view
     */
    public View refreshView(final View view, int position, AbsListView listView)
    {
        if (view == null)
            return view;

        // Get view holder
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null)
        {
            // First use, create a view holder and find views
            holder = new ViewHolder();
            view.setTag(holder);
            holder.nameView = (TextView) view.findViewById(R.id.file_item_name);
            holder.thumbView = (ImageView) view.findViewById(R.id.file_item_thumb);
            holder.syncView = (ImageView) view.findViewById(R.id.file_item_sync);
            holder.selectorView = view.findViewById(R.id.file_item_selector);
            // Set once when the holder is created, so a later setItemBgColorRes only affects views
            // inflated after it.
            holder.thumbView.setBackgroundColor(Globals.res.getColor(mItemBgColorRes));
        }

        // Set active = selection
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Read on every refresh so a recycled view doesn't keep the selection of its previous
        // position.
        holder.selectorView.setActivated(checked.get(position));

        // Set values
        FileData file = (FileData) getItem(position);
        holder.file = file;

        // Images in the grid (type 1) show no name
        holder.nameView.setVisibility(
                mType == 1 && file.isImage ? View.GONE : View.VISIBLE);
        holder.nameView.setText(file.name);
        // Sync icon only on disk type 80
        holder.syncView.setVisibility(
                (mDiskType == 80 && ((DiskPhotos.PhotosFileData) file).isSynchronized) ? View.VISIBLE : View.GONE);

        // Checks run in order: a dir on a disk without dir thumbs gets the static icon even when
        // empty.
        if (file.isDir && !mDirsHaveThumbs)
        {
            // Dir without thumbs, use static thumb
            holder.thumbView.setImageDrawable(ImageCache.thumbDir);
        }
        else if (file.isDir && file.childCount == 0)
        {
            // Empty dir
            holder.thumbView.setImageDrawable(ImageCache.thumbDirEmpty);
        }
        else if (file.downloadingThumb)
        {
            // Thumb is downloading
            holder.thumbView.setImageDrawable(ImageCache.thumbDownloading);
        }
        else
        {
            // Show cached thumb or send load request
            ImageDrawable thumb = Globals.thumbCache.get(file);
            if (thumb != null)
            {
                holder.thumbView.setImageDrawable(thumb);
            }
            else
            {
                // Set thumbLoading before using updateRequest() to remove picture of older file
                holder.thumbView.setImageDrawable(ImageCache.thumbLoading);
                // Send request if one doesn't exist, or update file in the existing one
                if (holder.request != null)
                {
                    // A recycled view with a pending load gets the new file in that request
                    // instead of queuing a second one.
                    holder.request = Globals.loadQueue.updateRequest(holder.request, file, mThumbHandler, holder);
                }
                else
                {
                    holder.request = Globals.loadQueue.sendRequest(768, file, mThumbHandler, holder);
                }
            }
        }
        return view;
    }

    public void setItemBgColorRes(int itemBgColorRes)
    {
        mItemBgColorRes = itemBgColorRes;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        LoadQueue.LoadResponse response = (LoadQueue.LoadResponse) msg.obj;
        ViewHolder holder = (ViewHolder) response.data;

        // Cleared before the stale check so the next refresh sends a fresh request even when this
        // response is dropped.
        holder.request = null;

        // The view may be reused and holder.file contains different file than response.file
        if (holder.file != response.file)
            return false;

        // Set thumb picture, may be error icon
        if (response.drawable == null)
            holder.thumbView.setImageDrawable(ImageCache.thumbError);
        else
            holder.thumbView.setImageDrawable(response.drawable);

        // False in both cases.
        return false;
    }

    private int getLayoutRes(int type)
    {
        switch (type)
        {
            case 0:
                return R.layout.file_row;
            case 1:
                return R.layout.file_cell;
            default:
                return 0;
        }
    }
}
