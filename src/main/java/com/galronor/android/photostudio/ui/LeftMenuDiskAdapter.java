/*
 * Feeds an ExpandableListView drawer that lists each disk from ZPS.diskArray as a group, with a
 * favorites group and a childless postcard group fixed at positions 1 and 2; a disk's children are
 * its flattened directory tree. The constructor creates one DiskHandler per disk and starts
 * mounting, and results from mount, login and directory-expansion calls come back as messages on
 * those handlers, which rebuild the mDiskTrees snapshots and refresh the list. Row clicks become
 * OnLocationChangeListener calls or expand and collapse requests routed through toggleDisk and
 * toggleDir. Every disk lookup converts between group position and disk index with
 * diskIdx2groupPos and groupPos2diskIdx. A preference listener and a sync-settings observer keep
 * the external-storage filter and the auto-upload indicator current.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DirTree;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.DiskLocal;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LeftMenuDiskAdapter extends BaseExpandableListAdapter {
    /**
     * Read once when the class loads, so Globals.res must already be set by then; it is the indent
     * width for one tree level.
     */
    private final static int EXPANDER_SIZE = Globals.res.getDimensionPixelOffset(R.dimen.drawer_level_shift);
    /**
     * Per-disk flat snapshots taken with mTree.asArray(), indexed by disk index. They do not
     * follow the tree by themselves, so each tree change must be followed by a fresh asArray()
     * stored here, or the child rows go stale.
     */
    private List<DirTree.DirArray> mDiskTrees;
    /**
     * One handler per disk, at the same index as the disk in ZPS.diskArray.allDisks; its mounting
     * flag drives the group's progress spinner.
     */
    private List<DiskHandler> mDiskHandlers;

    private ExpandableListView mExpListView;
    private LayoutInflater mLayoutInflater;
    private OnLocationChangeListener mOnLocationChangeListener;
    private boolean mAutoUploadOn;
    private SyncStatusObserver mOnSyncSettingsChangedListener;
    /**
     * Token returned by ContentResolver.addStatusChangeListener; release() needs it to unregister
     * the observer.
     */
    private Object mSyncSettingsHandle;
    private SharedPreferences.OnSharedPreferenceChangeListener mOnPrefChangedListener;

    /**
     * Group position whose name gets the selected background; -1 means no disk group is selected.
     */
    private int mCurGroupPos = -1;
    private boolean mShowLocalExt;
    /**
     * Zero or negative shows every disk type; a positive value hides the other types and limits
     * mounting to disks of that type.
     */
    private int mShowOnlyDiskType;
    private boolean mShowOnlyWritable;

    private Typeface mDrawerTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private boolean mShowFavorites = false, mShowPostcard = true;
    /**
     * When true, the name selects a location and the expander toggles the tree; when false, both
     * trigger one combined action.
     */
    private boolean mSeparateClick = true;

    public LeftMenuDiskAdapter(Activity act, ExpandableListView expListView) {
        this(act, expListView, 0);
    }

    public LeftMenuDiskAdapter(Activity act, ExpandableListView expListView, int showOnlyDiskType) {
        mAutoUploadOn = ZnrmSyncService.getAutoSync(Globals.ctx);
        mLayoutInflater = act.getLayoutInflater();
        mExpListView = expListView;
        mShowOnlyDiskType = showOnlyDiskType;
        // The preference defaults to true, so external local storage stays hidden until the user
        // turns that preference off.
        mShowLocalExt = !Globals.prefs.getBoolean("prefLocalInternal", true);

        // start disk mounting
        mDiskTrees = new ArrayList<>();
        mDiskHandlers = new ArrayList<>();
        // diskI gives each handler the index of its disk, and that index is the key into
        // mDiskTrees and mDiskHandlers.
        int diskI = 0;
        for (Disk d : ZPS.diskArray.allDisks) {
            DiskHandler h = new DiskHandler(diskI++, this);
            // A disk that is not yet mounted starts with mounting set, so its group shows progress
            // until a 257 or 258 message, or an error message, clears the flag.
            h.mounting = !d.isMounted();
            mDiskHandlers.add(h);
            // The snapshot is added for every disk, including filtered ones, so the lists stay
            // index-aligned with allDisks.
            mDiskTrees.add(d.mTree.asArray());
            if (mShowOnlyDiskType <= 0 || d.typeId == mShowOnlyDiskType) // trigger updating only required disk
                d.mount(h);
        }

        // watch for local external storage
        mOnPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only this key affects the adapter; other preference changes are ignored.
                if (key.equals("prefLocalInternal")) {
                    mShowLocalExt = !sharedPreferences.getBoolean(key, true);
                    notifyDataSetChanged();
                }
            }
        };
        Globals.prefs.registerOnSharedPreferenceChangeListener(mOnPrefChangedListener);

        // watch for auto-upload
        final WeakReference<Activity> wAct = new WeakReference<>(act);
        mOnSyncSettingsChangedListener = new SyncStatusObserver() {
            @Override
            public void onStatusChanged(int which) {
                // Only a change in sync settings can flip auto-upload; other status changes are
                // ignored.
                if (which != ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS)
                    return;
                mAutoUploadOn = ZnrmSyncService.getAutoSync(Globals.ctx);
                Activity act = wAct.get();
                if (act != null)
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
            }
        };
        mSyncSettingsHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, mOnSyncSettingsChangedListener);
    }

    /**
     * Stops watching auto-upload; the owner calls it when the list is destroyed.
     */
    public void release() {
        ContentResolver.removeStatusChangeListener(mSyncSettingsHandle);
    }

    @Override
    public int getGroupCount() {
        // Two extra groups for favorites and postcards. For example, 3 disks give 5 groups: 0 is
        // disk 0, 1 is favorites, 2 is postcards, 3 is disk 1 and 4 is disk 2.
        return ZPS.diskArray.allDisks.size() + 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The postcard group has no children, so getChild is never asked for group 2, whose disk
        // index would be -1.
        if (groupPosition == 1)
            return ZPS.diskArray.favorites.size();
        else if (groupPosition == 2)
            return 0;
        // The count comes from the stored snapshot, not the live tree, so it only changes after
        // mDiskTrees is refreshed.
        return mDiskTrees.get(groupPos2diskIdx(groupPosition)).size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Favorites and postcards have no backing disk object.
        if (groupPosition == 1)
            return null;
        else if (groupPosition == 2)
            return null;
        return ZPS.diskArray.allDisks.get(groupPos2diskIdx(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 1)
            return ZPS.diskArray.favorites.get(childPosition);
        return mDiskTrees.get(groupPos2diskIdx(groupPosition)).data[childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are all zero, and hasStableIds returns false, so the list cannot rely on ids to
        // track rows across refreshes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled views can come from any kind of group, so each branch below resets visibility,
        // alpha, icon, background, typeface, drawables and listeners instead of relying on the
        // inflated defaults.
        if (convertView == null)
            convertView = mLayoutInflater.inflate(R.layout.drawer_group, parent, false);

        View content = convertView.findViewById(R.id.drawer_group_content);

        ImageView expander = (ImageView) convertView.findViewById(R.id.drawer_group_expander);
        expander.setImageResource(isExpanded ? R.drawable.expander_down : R.drawable.expander);
        expander.setColorFilter(Globals.res.getColor(R.color.drawer_fg), PorterDuff.Mode.MULTIPLY);

        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_group_icon);
        icon.setColorFilter(Globals.res.getColor(R.color.drawer_fg), PorterDuff.Mode.MULTIPLY);

        final TextView name = (TextView) convertView.findViewById(R.id.drawer_group_name);
        View progress = convertView.findViewById(R.id.drawer_group_progress);

        if (groupPosition == 1) {
            // Hiding the content rather than removing the group keeps the group positions, and so
            // the disk index mapping, unchanged.
            content.setVisibility(mShowFavorites ? View.VISIBLE : View.GONE);
            expander.setVisibility(View.VISIBLE);
            // A zero-duration animation hides the spinner at once, which also cancels any fade
            // left on a recycled view.
            progress.animate().alpha(0).setDuration(0);
            icon.animate().alpha(1).setDuration(0);
            icon.setImageResource(R.drawable.menu_favorite_normal);
            name.setBackgroundResource(R.drawable.drawer_item_bg);
            name.setText(R.string.source_group_favorites);
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            name.setTypeface(mDrawerTypeface, Typeface.NORMAL);
            name.setTextColor(Globals.res.getColor(R.color.drawer_fg));
            OnClickListener onExpChange = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isExpanded is the state at bind time; the list rebinds after expanding or
                    // collapsing, so the captured value stays current.
                    if (isExpanded)
                        mExpListView.collapseGroup(groupPosition);
                    else
                        mExpListView.expandGroup(groupPosition);
                }
            };
            name.setOnClickListener(onExpChange);
            convertView.findViewById(R.id.drawer_group_exp).setOnClickListener(onExpChange);
        } else if (groupPosition == 2) {
            content.setVisibility(mShowPostcard ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the expander's space, so the postcard name lines up
            // with the other groups.
            expander.setVisibility(View.INVISIBLE);
            progress.animate().alpha(0).setDuration(0);
            icon.animate().alpha(1).setDuration(0);
            icon.setImageResource(R.drawable.cards);
            name.setBackgroundResource(R.drawable.drawer_item_bg);
            name.setText(R.string.postcard_manager_title);
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            name.setTypeface(mDrawerTypeface, Typeface.NORMAL);
            name.setTextColor(Globals.res.getColor(R.color.drawer_fg));
            OnClickListener onExpChange = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This group only acts as a button and never expands.
                    if (mOnLocationChangeListener != null)
                        mOnLocationChangeListener.onPostcard();
                }
            };
            name.setOnClickListener(onExpChange);
            convertView.findViewById(R.id.drawer_group_exp).setOnClickListener(onExpChange);
        } else {
            final int diskIdx = groupPos2diskIdx(groupPosition);

            final Disk disk = ZPS.diskArray.allDisks.get(diskIdx);
            // A disk is hidden here only when external storage is hidden, its typeId is 76 and the
            // DiskLocal cast shows it is not internal storage. Any other typeId passes this check.
            boolean visible = mShowLocalExt || disk.typeId != 76 || ((DiskLocal) disk).mInternalStorage;
            // When only writable disks are requested, a disk must both allow saving and be
            // mounted; an unmounted writable disk is hidden until it mounts.
            visible = visible && (!mShowOnlyWritable || disk.canSaveAs && disk.isMounted());
            visible = visible && (mShowOnlyDiskType <= 0 || disk.typeId == mShowOnlyDiskType);
            content.setVisibility(visible ? View.VISIBLE : View.GONE);

            // INVISIBLE keeps the name aligned for disks without folders.
            expander.setVisibility(disk.hasDirs ? View.VISIBLE : View.INVISIBLE);
            icon.setImageResource(disk.iconResId);
            if (disk.typeId == 80)
                icon.setColorFilter(Globals.res.getColor(R.color.mobile_photos), PorterDuff.Mode.MULTIPLY);

            // The spinner fades in while the disk is mounting or while its root has state 1, and
            // the icon snaps back at once when both are over.
            if (mDiskHandlers.get(diskIdx).mounting || disk.mTree.mRoot.state == 1) {
                icon.animate().alpha(0).setDuration(Globals.mediumAnimDuration);
                progress.animate().alpha(1).setDuration(Globals.mediumAnimDuration);
            } else {
                icon.animate().alpha(1).setDuration(0);
                progress.animate().alpha(0).setDuration(0);
            }

            name.setText(disk.toString());

            // For example, when the selected disk is expanded and a subfolder is current, the
            // highlight moves to that child row. When the disk is collapsed, the group keeps the
            // highlight because its child rows are hidden.
            name.setBackgroundResource(groupPosition == mCurGroupPos && (!isExpanded || disk.mTree.mRoot.isCurrent()) ? R.drawable.drawer_selected_item_bg : R.drawable.drawer_item_bg);
            // Only disks with typeId 80 get the trailing sync icon, which reflects mAutoUploadOn,
            // so a sync-settings change redraws it.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, disk.typeId == 80 ? (mAutoUploadOn ? R.drawable.sync_on : R.drawable.sync_off) : 0, 0);

            name.setTypeface(disk.typeId != 80 ? mDrawerTypeface : null, disk.typeId != 80 ? Typeface.NORMAL : Typeface.BOLD);
            name.setTextColor(Globals.res.getColor(disk.typeId != 80 ? R.color.drawer_fg : R.color.mobile_photos));

            if (mSeparateClick) {
                name.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCurGroupPos = groupPosition;
                        // Changing to the root before notifying means the listener receives a root
                        // that is already current.
                        disk.cdRoot();
                        if (mOnLocationChangeListener != null)
                            mOnLocationChangeListener.onPathChange(diskIdx, disk.mTree.mRoot);
                    }
                });
                convertView.findViewById(R.id.drawer_group_exp).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On an unmounted disk the expander does not expand. Unless a mount is
                        // already running, it reports the root so that the listener can handle the
                        // unmounted disk.
                        if (!disk.isMounted()) {
                            if (!mDiskHandlers.get(diskIdx).mounting && mOnLocationChangeListener != null)
                                mOnLocationChangeListener.onPathChange(diskIdx, disk.mTree.mRoot);
                            return;
                        }
                        if (!disk.hasDirs)
                            return;
                        toggleDisk(disk, diskIdx, isExpanded);
                    }
                });
            } else {
                OnClickListener onExpChange = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In the combined mode, clicks are ignored until the disk is mounted and
                        // not mounting, unlike separate mode, where the name still reports the
                        // root.
                        if (!disk.isMounted() || mDiskHandlers.get(diskIdx).mounting)
                            return;

                        mCurGroupPos = groupPosition;
                        disk.cdRoot();
                        // Disk groups other than this one are collapsed first, so only one disk
                        // tree is open. A negative index marks favorites and postcards, which are
                        // skipped.
                        for (int g = 0; g < LeftMenuDiskAdapter.this.getGroupCount(); g++)
                            if (mExpListView.isGroupExpanded(g) && g != groupPosition && groupPos2diskIdx(g) >= 0) {
                                int otherDiskIdx = groupPos2diskIdx(g);
                                toggleDisk(ZPS.diskArray.allDisks.get(otherDiskIdx), otherDiskIdx, true);
                            }
                        // The snapshot is rebuilt because cdRoot can change which rows count as
                        // current.
                        mDiskTrees.set(diskIdx, disk.mTree.asArray());
                        notifyDataSetChanged();

                        if (mOnLocationChangeListener != null)
                            mOnLocationChangeListener.onPathChange(diskIdx, disk.mTree.mRoot);
                        if (!disk.hasDirs)
                            return;
                        // This runs after the listener, so the location change is reported even
                        // for a disk with no folders, which never expands.
                        toggleDisk(disk, diskIdx, isExpanded);
                    }
                };
                name.setOnClickListener(onExpChange);
                convertView.findViewById(R.id.drawer_group_exp).setOnClickListener(onExpChange);
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mLayoutInflater.inflate(R.layout.drawer_item, parent, false);

        View shifter = convertView.findViewById(R.id.drawer_item_shifter);

        ImageView expander = (ImageView) convertView.findViewById(R.id.drawer_item_expander);
        expander.setColorFilter(Globals.res.getColor(R.color.drawer_fg), PorterDuff.Mode.MULTIPLY);

        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
        icon.setColorFilter(Globals.res.getColor(R.color.drawer_fg), PorterDuff.Mode.MULTIPLY);

        TextView name = (TextView) convertView.findViewById(R.id.drawer_item_name);
        name.setTypeface(mDrawerTypeface, Typeface.NORMAL);

        View progress = convertView.findViewById(R.id.drawer_item_progress);

        if (groupPosition == 1) {
            final Disk.Favorite favorite = (Disk.Favorite) getChild(groupPosition, childPosition);

            // Favorites are indented by one fixed level, since they have no tree depth.
            shifter.setLayoutParams(new RelativeLayout.LayoutParams(EXPANDER_SIZE, RelativeLayout.LayoutParams.MATCH_PARENT));

            expander.setVisibility(View.GONE);

            icon.setImageResource(favorite.disk.iconResId);
            icon.animate().alpha(1).setDuration(0);
            progress.animate().alpha(0).setDuration(0);

            name.setText(favorite.name);
            name.setBackgroundResource(R.drawable.drawer_item_bg);

            OnClickListener onNameClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnLocationChangeListener != null)
                        mOnLocationChangeListener.onFavorite(favorite);
                }
            };
            name.setOnClickListener(onNameClick);
            convertView.findViewById(R.id.drawer_item_exp).setOnClickListener(onNameClick);
        } else {
            final int diskIdx = groupPos2diskIdx(groupPosition);
            final DirTree.DirData dirData = (DirTree.DirData) getChild(groupPosition, childPosition);

            // The indent grows with depth. For example, level 2 gives a shifter 2 × EXPANDER_SIZE
            // pixels wide.
            shifter.setLayoutParams(new RelativeLayout.LayoutParams(dirData.level * EXPANDER_SIZE, RelativeLayout.LayoutParams.MATCH_PARENT));

            expander.setVisibility(View.VISIBLE);
            // State 2 is drawn as expanded and state 1 as busy with a spinner. Any other state
            // shows the collapsed icons.
            expander.setImageResource(dirData.state == 2 ? R.drawable.expander_down : R.drawable.expander);

            icon.setImageResource(dirData.state == 2 ? R.drawable.treedir_expanded : R.drawable.treedir_collapsed);
            if (dirData.state == 1) {
                icon.animate().alpha(0).setDuration(Globals.mediumAnimDuration);
                progress.animate().alpha(1).setDuration(Globals.mediumAnimDuration);
            } else {
                icon.animate().alpha(1).setDuration(0);
                progress.animate().alpha(0).setDuration(0);
            }

            name.setText(dirData.name);

            // A collapsed folder on the current path keeps the highlight, because the current
            // folder beneath it is not shown. Once that folder is expanded, only the current row
            // is highlighted.
            name.setBackgroundResource(dirData.isCurrent() || dirData.inCurrentPath && dirData.state == 0 ? R.drawable.drawer_selected_item_bg : R.drawable.drawer_item_bg);

            if (mSeparateClick) {
                name.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Changing directory alters only current-row flags, so a refresh without a
                        // new snapshot is enough here.
                        dirData.cd();
                        notifyDataSetChanged();

                        if (mOnLocationChangeListener != null)
                            mOnLocationChangeListener.onPathChange(diskIdx, dirData);
                    }
                });
                convertView.findViewById(R.id.drawer_item_exp).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks during a pending expansion are dropped so that a second expand
                        // request is not started.
                        if (dirData.state == 1)
                            return;
                        toggleDir(diskIdx, dirData);
                    }
                });
            } else {
                OnClickListener onExpChange = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dirData.state == 1)
                            return;
                        // The directory is entered before toggling, so after expansion the current
                        // row and the listener both refer to this folder.
                        dirData.cd();
                        toggleDir(diskIdx, dirData);
                        if (mOnLocationChangeListener != null)
                            mOnLocationChangeListener.onPathChange(diskIdx, dirData);
                    }
                };
                name.setOnClickListener(onExpChange);
                convertView.findViewById(R.id.drawer_item_exp).setOnClickListener(onExpChange);
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setOnPathChangedListener(OnLocationChangeListener onLocationChangeListener) {
        mOnLocationChangeListener = onLocationChangeListener;
    }

    public void setShowOnlyWritable(boolean yes) {
        mShowOnlyWritable = yes;
        notifyDataSetChanged();
    }

    public void setShowFavorites(boolean yes) {
        mShowFavorites = yes;
        notifyDataSetChanged();
    }

    public void setShowPostcard(boolean yes) {
        mShowPostcard = yes;
        notifyDataSetChanged();
    }

    public void setSeparateClick(boolean yes) {
        // The view is not refreshed, so the new mode applies to rows as they are next bound.
        mSeparateClick = yes;
    }

    public void updateDiskTree(int diskIdx, boolean andSelect) {
        // The group position is worked out even when it is not selected, and it is stored only
        // when andSelect is set.
        int groupPos = diskIdx2groupPos(diskIdx);
        if (andSelect)
            mCurGroupPos = groupPos;

        // Call this after the disk's tree changes outside the adapter, so its child rows match the
        // new tree.
        DirTree.DirArray dirArray = ZPS.diskArray.allDisks.get(diskIdx).mTree.asArray();
        mDiskTrees.set(diskIdx, dirArray);
        notifyDataSetChanged();
    }

    public void selectDisk(int diskIdx) {
        int groupPos = diskIdx2groupPos(diskIdx);
        Disk disk = ZPS.diskArray.allDisks.get(diskIdx);

        // An unmounted or mounting disk cannot be selected, and the call does nothing.
        if (!disk.isMounted() || mDiskHandlers.get(diskIdx).mounting)
            return;
        mCurGroupPos = groupPos;

        disk.cdRoot();
        notifyDataSetChanged();

        if (mOnLocationChangeListener != null)
            mOnLocationChangeListener.onPathChange(diskIdx, disk.mTree.mRoot);
    }

    public void collapseGroups() {
        // Each group is collapsed, including favorites and postcards.
        for (int i = 0; i < LeftMenuDiskAdapter.this.getGroupCount(); i++)
            mExpListView.collapseGroup(i);
    }

    public void refreshDir(int diskIdx, DirTree.DirData dirData) {
        // The disk's own handler is passed so that any result comes back to the 265 case of
        // DiskHandler.
        dirData.reExpand(mDiskHandlers.get(diskIdx));
        notifyDataSetChanged();
    }

    private void toggleDisk(Disk disk, int diskIdx, boolean isExpanded) {
        DirTree.DirData rootData = disk.mTree.mRoot;
        // Collapsing only hides the rows; the root state and the snapshot stay as they are, so the
        // next expand can reopen the group without reloading.
        if (isExpanded)
            mExpListView.collapseGroup(diskIdx2groupPos(diskIdx));
        else if (rootData.state == 0) {
            // State 0 means the root has not been expanded yet. When expand returns true the tree
            // is shown at once; otherwise the handler's 265 case runs expandDisk later.
            if (rootData.expand(mDiskHandlers.get(diskIdx)))
                expandDisk(diskIdx, rootData);
        } else
            mExpListView.expandGroup(diskIdx2groupPos(diskIdx));
    }

    private void expandDisk(int diskIdx, DirTree.DirData rootData) {
        // The root is marked expanded before the snapshot is taken, so asArray sees the new state.
        rootData.state = 2;
        mDiskTrees.set(diskIdx, ZPS.diskArray.allDisks.get(diskIdx).mTree.asArray());
        mExpListView.expandGroup(diskIdx2groupPos(diskIdx));
    }

    private void toggleDir(int diskIdx, DirTree.DirData dirData) {
        if (dirData.state == 1)
            return;

        // Collapsing changes which descendants are listed, so the snapshot is rebuilt right away.
        if (dirData.state == 2) {
            dirData.collapse();
            mDiskTrees.set(diskIdx, ZPS.diskArray.allDisks.get(diskIdx).mTree.asArray());
        } else if (dirData.expand(mDiskHandlers.get(diskIdx)))
            expandDir(diskIdx, dirData);
        // A refresh is needed even while an expansion is pending, so that a state change made by
        // expand, such as the spinner, shows up.
        notifyDataSetChanged();
    }

    private void expandDir(int diskIdx, DirTree.DirData dirData) {
        // The state is set before the snapshot for the same reason as in expandDisk; the caller
        // refreshes the list afterwards.
        dirData.state = 2;
        mDiskTrees.set(diskIdx, ZPS.diskArray.allDisks.get(diskIdx).mTree.asArray());
    }

    private int diskIdx2groupPos(int diskIdx) {
        // Disk 0 stays at group 0 and the others move past the two fixed groups. For example, disk
        // 1 is group 3 and disk 4 is group 6.
        return diskIdx < 1 ? diskIdx : diskIdx + 2;
    }

    // group 1 is favorites, group 2 is postcards; neither maps to a disk
    private int groupPos2diskIdx(int groupPos) {
        // This is the inverse of diskIdx2groupPos. Group 3 gives disk 1, and groups 1 and 2 give
        // -1, which callers treat as "no disk".
        return groupPos < 1 ? groupPos : groupPos == 1 ? -1 : groupPos == 2 ? -1 : groupPos - 2;
    }

    /**
     * Implemented by the drawer's owner and set through setOnPathChangedListener. Each call is
     * skipped while no listener is set.
     */
    public static interface OnLocationChangeListener {
        public void onPostcard();

        public void onFavorite(Disk.Favorite favorite);

        public void onPathChange(int diskIdx, DirTree.DirData dir);
    }

    /**
     * Receives one disk's asynchronous results. It holds the adapter weakly so that pending
     * messages do not keep a discarded adapter alive.
     */
    private static class DiskHandler extends Handler {
        private WeakReference<LeftMenuDiskAdapter> refAdapter;
        private int mDiskIdx;
        /**
         * Read by the adapter to show progress and to block clicks; it is cleared only by this
         * handler.
         */
        public boolean mounting = false;

        public DiskHandler(int diskIdx, LeftMenuDiskAdapter adapter) {
            mDiskIdx = diskIdx;
            refAdapter = new WeakReference<LeftMenuDiskAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message m) {
            LeftMenuDiskAdapter adapter = refAdapter.get();

            // A nonzero arg1 marks a failure, and obj must then be a ZException. The error is
            // shown even when the adapter is gone, and mounting ends only for 257 and 258.
            if (m.arg1 != 0) {
                switch (m.what) {
                    case 257:
                    case 258:
                        mounting = false;
                        break;
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                Toast.makeText(Globals.ctx, ((ZException) m.obj).getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            switch (m.what) {
                case 257:
                    // For 257, obj is a Boolean. True ends mounting and rebuilds the snapshot;
                    // false calls login on the disk with this handler, and mounting stays set
                    // until the reply arrives.
                    if ((Boolean) m.obj) {
                        mounting = false;
                        if (adapter == null)
                            return;
                        adapter.mDiskTrees.set(mDiskIdx, ZPS.diskArray.allDisks.get(mDiskIdx).mTree.asArray());
                        adapter.notifyDataSetChanged();
                    } else {
                        ZPS.diskArray.allDisks.get(mDiskIdx).login(null, false, this);
                    }
                    break;
                case 258:
                    boolean result = (Boolean) m.obj;
                    Disk disk = ZPS.diskArray.allDisks.get(mDiskIdx);

                    // For 258, a true result on a disk that is still unmounted starts mount again
                    // with this handler, keeping the spinner on. Any other result ends mounting.
                    if (result && !disk.isMounted()) {
                        disk.mount(this);
                        return;
                    }
                    // The flag is cleared before the adapter check, so it is correct even if the
                    // adapter is collected.
                    mounting = false;
                    if (adapter == null)
                        return;
                    adapter.mDiskTrees.set(mDiskIdx, ZPS.diskArray.allDisks.get(mDiskIdx).mTree.asArray());
                    adapter.notifyDataSetChanged();
                    break;
                case 265:
                    if (adapter == null)
                        return;
                    // For 265, obj is the directory whose expansion finished. A root goes through
                    // expandDisk, which also opens the group; any other directory only gets its
                    // state and snapshot updated.
                    DirTree.DirData dirData = (DirTree.DirData) m.obj;
                    if (dirData.isRoot())
                        adapter.expandDisk(mDiskIdx, (DirTree.DirData) m.obj);
                    else
                        adapter.expandDir(mDiskIdx, (DirTree.DirData) m.obj);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    // Any other code is rejected, since each expected message is handled above.
                    throw new IllegalArgumentException("Unknown message for left menu " + m.what);
            }
        }
    }
}
