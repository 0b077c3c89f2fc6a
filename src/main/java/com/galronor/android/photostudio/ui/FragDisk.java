/*
 * Shows the contents of one disk from ZPS.diskArray as a grid or list, and handles navigation,
 * login, multi-select file operations and sharing on it. The disk works asynchronously: mount, ls,
 * login, cp, mv, rotate and download are all given mIOHandler, and their outcomes come back as
 * Messages to handleMessage. handleMessage first passes any exception to handleError, then updates
 * mList and mDirCtx and redraws. refresh decides whether to jump to a pending favorite, reuse the
 * cached listing or start a new ls, and showList switches between the progress, content, empty and
 * error views. The host Activity must implement IGuiManager, and the instance is retained, so a
 * result or progress left pending while paused is picked up again in onResume.
 */
package com.galronor.android.photostudio.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.DiskZonerama;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.IORequest;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;

import java.util.ArrayList;
import java.util.Map;

/*
 * Fragment displaying the content of one disk.
 */
public class FragDisk extends Fragment implements Handler.Callback, DiskOpDlgFrag.DiskOpInterface {

    /**
     * Read from the "restrict" argument; when true, the select and sort menu items are hidden and
     * the auto-upload banner check is skipped.
     */
    private boolean mRestrict; //these attributes are never changed within fragment
    /**
     * Read from the "select" argument; when true, the grid becomes single-choice, long click is
     * not wired, the up controls are hidden and adapter items get the light background.
     */
    private boolean mSelect; //they switch the fragment to select mode or restricted mode
    /**
     * 0 picks mListView and any other value picks mGridView; the value is also handed to every
     * ThumbAdapter built in showList.
     */
    private int mViewType = 1; //tiles by default
    /**
     * Index into ZPS.diskArray.allDisks; -1 when the argument is absent, and onCreate then returns
     * before a disk is attached.
     */
    private int mDiskIdx;
    /**
     * Set when a mount or login reports failure, on logout, or by handleError; login() proceeds
     * only while it is true.
     */
    private boolean mNeedsLogin;
    /**
     * Non-null only while the multi-select action mode is active; refresh finishes it and
     * onDestroyActionMode resets it to null.
     */
    private ActionMode mActionMode;
    /**
     * Single ACTION_SEND text intent reused for directory links; createLinkIntent overwrites
     * EXTRA_TEXT on each use.
     */
    private Intent mLinkIntent;

    /**
     * Built with this fragment as its callback, so every IO message the disk posts to it is
     * delivered to handleMessage on the looper of the thread that constructs the fragment.
     */
    private Handler mIOHandler = new Handler(this);

    /*** Interface for FragDisk communication with its parent ***/
    public interface IGuiManager {
        /**
         * handleMessage compares this with mDiskIdx, and starts a non-interactive login after a
         * failed mount only when they match.
         */
        public int getCurrentDiskIdx();

        /**
         * When false, onCreateOptionsMenu inflates nothing, and onPrepareOptionsMenu returns
         * before it looks up any item.
         */
        public boolean canDisplayMenu();

        /**
         * Called with false in onPrepareActionMode and with true in onDestroyActionMode, so paging
         * is off only while items are being selected.
         */
        public void setPagingEnabled(final boolean pagingEnabled);

        /**
         * Called from every showList that runs while attached, including the progress state with
         * no list yet.
         */
        public void onPathChanged(int idx);

        /**
         * onResume calls it with forReal false only to test whether a favorite is pending; refresh
         * calls it with forReal true, and a result other than mDisk.mFavorite makes the disk go
         * there.
         */
        public Disk.Favorite pullFavorite(int diskIdx, boolean forReal);

        /**
         * Called only after the mount message reports success.
         */
        public void onDiskMounted(int diskIdx);

        /**
         * authMap is null for logout and for the login message; only the auto-upload login task
         * passes a real map.
         */
        public void onLoginChanged(int diskIdx, boolean logged, Map<String, String> authMap);

        /**
         * Reached only for non-directory items clicked outside the action mode.
         */
        public void onFileClick(int diskIdx, int itemPos, FileData fileData);
    }

    /**
     * onAttach swaps in the activity and onDetach restores the no-op, so IO messages that arrive
     * while detached can call the manager without any null checks.
     */
    private IGuiManager mGuiManager = mNoopManager; //empty manager that does nothing

    /**
     * Static and shared by all instances; it holds no state.
     */
    private static final IGuiManager mNoopManager = new IGuiManager() {
        public int getCurrentDiskIdx() {
            // -1 never equals a valid mDiskIdx, so no automatic login starts while detached.
            return -1;
        }

        public boolean canDisplayMenu() {
            return false;
        }

        public void setPagingEnabled(final boolean pagingEnabled) {
        }

        public void onPathChanged(final int idx) {
        }

        public Disk.Favorite pullFavorite(final int diskIdx, final boolean forReal) {
            // null means "no pending favorite", so refresh and onResume fall back to the
            // cached-list logic.
            return null;
        }

        public void onDiskMounted(final int diskIdx) {
        }

        public void onLoginChanged(final int diskIdx, final boolean logged, final Map<String, String> authMap) {
        }

        public void onFileClick(final int diskIdx, final int itemPos, final FileData fileData) {
        }
    };

    /*** GUI elements of FragDisk ***/
    private AbsListView mContentView;
    /**
     * Used when mViewType is nonzero; its choice mode is single in select mode and multiple
     * otherwise.
     */
    private GridView mGridView;
    /**
     * Used when mViewType is 0; it gets click and scroll listeners but no long-click listener.
     */
    private ListView mListView;
    /**
     * Root view of the layout; it calls back through ContentInterface, and allowUp is switched off
     * during the action mode.
     */
    private UpRelativeLayout mUpLayout;
    private ProgressBar mProgressView;
    /**
     * One area shared by error messages, the disconnected state and the empty-directory notice.
     */
    private LinearLayout mErrorView;
    private ImageView mErrorIconView;
    private TextView mErrorTextView;
    /**
     * This button and mAutouploadProgress swap visibility while the login task started from the
     * banner runs.
     */
    private Button mAutouploadLogin;
    private View mAutouploadProgress;
    /**
     * handleError always sets this button and mReloadView to opposite visibilities, based on
     * mNeedsLogin.
     */
    private Button mLoginView;
    private Button mReloadView;
    /**
     * Shown in place of the error view when the disk reports that no gallery exists;
     * checkForZoneramaLogin prefills its two fields.
     */
    private View mNoZnrmView;
    private EditText mNoZnrmName;
    private EditText mNoZnrmAddress;

    /**
     * Shown while missing files download before a share; case 266 of handleMessage dismisses it
     * and resets it to null.
     */
    private ProgressDlgFrag mShareProgressDlg;
    /**
     * Progress dialog for disk operations; because the instance is retained but dialogs are
     * recreated, onResume finds it again by the "progress_dialog" tag.
     */
    private DiskOpProgressDlgFrag mOpProgressDlg;

    /**
     * Set once in onCreate; a retained instance keeps it across configuration changes.
     */
    private Disk mDisk;
    /**
     * Context of the current directory; it is replaced after each cd and re-read from the disk
     * after mount, login and list messages, and its listState carries a saved scroll position.
     */
    private Disk.DirContext mDirCtx;
    /**
     * Listing now on screen; null while a load is pending, and case 259 drops a list whose parent
     * differs from mDirCtx.curDir.
     */
    private Disk.FileList mList;
    /**
     * Rebuilt on every showList call; null while no list is available.
     */
    private ThumbAdapter mAdapter;

    /**
     * Reads the arguments, attaches the disk, registers mIOHandler as the disk's organizer and
     * starts a mount if needed, so the first listing arrives later through handleMessage.
     */
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); //in order not to lose long running IO tasks and operations

        // Built once here; only its extra text changes per share.
        mLinkIntent = new Intent(Intent.ACTION_SEND);
        mLinkIntent.setType("text/plain");

        Bundle args = getArguments();
        mRestrict = args.getBoolean("restrict", false);
        mSelect = args.getBoolean("select", false);
        mViewType = args.getInt("view_type", 1);
        mDiskIdx = args.getInt("disk_idx", -1);

        if (mDisk == null) { //retained instance keeps its disk
            // With no "disk_idx" argument the method stops here and mDisk stays null.
            if (mDiskIdx < 0) return;
            mDisk = ZPS.diskArray.allDisks.get(mDiskIdx);
        }

        // Registration lets the disk post its results to handleMessage.
        mDisk.registerOrganizer(mIOHandler);
        if (!mDisk.isMounted()) {
            // The outcome arrives later as a Boolean message, and on success that message calls
            // refresh.
            mDisk.mount(mIOHandler);
        }

        // Only a starting value; it is replaced once the mount or listing messages arrive.
        mDirCtx = mDisk.getContext();

        //Photos disk is refreshed whenever sync finishes
        if (mDisk.typeId == 80) {
            // Force reload with pulseHide true, so the content fades out while the new list is
            // fetched.
            mRefreshPhotosReceiver = new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    refresh(true, true); //force reload to show new data
                }
            };
            // Registered on the application context rather than the activity, so it lasts across
            // activity recreation; onDestroy unregisters it under the same type check.
            Globals.ctx.registerReceiver(mRefreshPhotosReceiver, new IntentFilter("com.galronor.android.photostudio.SYNC_DONE"));
        }

        setHasOptionsMenu(true);
        Globals.loadQueue.resumeProcessing(); //may have stayed paused after flinging
    }

    private BroadcastReceiver mRefreshPhotosReceiver;

    /**
     * Uses the same typeId 80 test as onCreate, so unregistering happens only when a receiver was
     * registered.
     */
    public void onDestroy() {
        if (mDisk.typeId == 80) {
            Globals.ctx.unregisterReceiver(mRefreshPhotosReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs again after each configuration change because the retained fragment loses its views; it
     * rewires every listener and shows the cached listing at once when the disk is already
     * mounted.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.disk, container, false);
        mUpLayout = (UpRelativeLayout)root;

        final UpRelativeLayout.ContentInterface contentInterface = new UpRelativeLayout.ContentInterface() { //interface for notification from UpRelativeLayout
            @Override public void onGoUp() {
                navigateUp(false); //no animation
            }

            // Returns false for an empty adapter, and also when item 0 is visible with its view at
            // y exactly 0; in every other case with an adapter it returns true.
            @Override public boolean canScrollUp() {
                if (mContentView == null) return true;

                // Before any list is shown, this returns true unless the error view is visible.
                if (mAdapter == null) return mErrorView.getVisibility() != View.VISIBLE;

                if (mAdapter.isEmpty()) {
                    return false;
                } else if (mContentView.getFirstVisiblePosition() == 0) {
                    View v = mContentView.getChildAt(0);
                    return (v == null || v.getY() != 0);
                } else return true;
            }

            @Override public boolean canGoUp() {
                // Going up is offered whenever the disk is not at its root; onGoUp then navigates
                // without the fade animation.
                return !mDisk.inRoot();
            }
        };
        mUpLayout.setContentInterface(contentInterface);
        // In select mode the up controls are hidden from the start.
        if (mSelect) mUpLayout.showUpControls(false);

        mListView = (ListView)root.findViewById(R.id.disk_list);
        mGridView = (GridView)root.findViewById(R.id.disk_grid);
        // Only the grid's choice mode is set here; the list view keeps the mode its layout gives
        // it.
        mGridView.setChoiceMode(mSelect ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_MULTIPLE);
        // Chosen once per view creation from the "view_type" argument.
        mContentView = (mViewType == 0) ? mListView : mGridView;
        mProgressView = (ProgressBar)root.findViewById(R.id.disk_progress);
        mErrorView = (LinearLayout)root.findViewById(R.id.disk_error);
        mErrorIconView = (ImageView)root.findViewById(R.id.disk_error_icon);
        mErrorTextView = (TextView)root.findViewById(R.id.disk_error_text);
        mErrorTextView.setMovementMethod(LinkMovementMethod.getInstance()); //to make links work

        mNoZnrmView = root.findViewById(R.id.disk_noznrm);
        mNoZnrmName = (EditText)root.findViewById(R.id.disk_noznrm_name);
        mNoZnrmAddress = (EditText)root.findViewById(R.id.disk_noznrm_address);
        root.findViewById(R.id.disk_noznrm_finish).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Both fields are validated inside createZoneramaGallery before any background
                // work begins.
                createZoneramaGallery();
            }
        });

        mLoginView = (Button)root.findViewById(R.id.disk_login);
        mLoginView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Interactive login; it does nothing unless mNeedsLogin is set.
                login(true);
            }
        });
        mReloadView = (Button)root.findViewById(R.id.disk_reload);
        mReloadView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                refresh(true); //user asks for reload
            }
        });

        // After a rotation the retained disk is usually mounted, so the cached list appears at
        // once; otherwise the mount message triggers the first refresh.
        if (mDisk != null && mDisk.isMounted()) {
            refresh(false);
        }

        // Both views share the same listener objects, so click and scroll handling does not depend
        // on the view type.
        mGridView.setOnItemClickListener(mOnFileClickListener);
        // Long-press multi-select is offered only outside select mode and only on the grid.
        if (!mSelect) {
            mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
        }
        mGridView.setOnScrollListener(mOnScrollListener);

        mListView.setOnItemClickListener(mOnFileClickListener);
        mListView.setOnScrollListener(mOnScrollListener);

        mAutouploadLogin = (Button)root.findViewById(R.id.disk_autoupload_turnon);
        mAutouploadProgress = root.findViewById(R.id.disk_autoupload_progress);
        mAutouploadLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!ZPS.znrmConnection.loggedIn()) { //log in first, then turn auto upload on
                    // The button is replaced by a progress indicator until the task reports back.
                    mAutouploadLogin.setVisibility(View.GONE);
                    mAutouploadProgress.setVisibility(View.VISIBLE);
                    ZaLoginTask task = new ZaLoginTask(getActivity().getApplicationContext(), getActivity(), new ZaLoginTask.OnLoginFinishedListener() {
                        public void onLoginFinished(final boolean loggedIn, Map<String, String> authMap, ZException exception) {
                            if (loggedIn) {
                                ZnrmSyncService.setAutoSync(Globals.ctx, true);
                                checkForZoneramaMobile();
                                // The login change is reported only on success, together with the
                                // task's auth map.
                                mGuiManager.onLoginChanged(mDiskIdx, loggedIn, authMap);
                            }
                            // The button comes back whether login succeeded or failed.
                            mAutouploadLogin.setVisibility(View.VISIBLE);
                            mAutouploadProgress.setVisibility(View.GONE);
                            if (exception != null) {
                                SimpleDlgFrag.create(R.string.org_login_failed_title, exception.getMessage(), R.string.btn_ok, null).show(getFragmentManager(), "simple_dialog_fragment");
                            }
                        }
                    });
                    // THREAD_POOL_EXECUTOR runs the login in parallel instead of waiting behind
                    // other AsyncTasks on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else { //already logged in, just enable auto upload
                    ZnrmSyncService.setAutoSync(Globals.ctx, true);
                    checkForZoneramaMobile();
                }
            }
        });

        return root;
    }

    /**
     * setHideView returns the listener itself, so it can be passed straight into setListener.
     */
    private class HideAnimListener extends AnimatorListenerAdapter { //one instance for all hide animations in this fragment
        private View mHideView;

        public AnimatorListenerAdapter setHideView(final View hideView) {
            mHideView = hideView;
            return this;
        }

        public void onAnimationEnd(final Animator animation) { //hide mentioned view only if there is something to hide
            if (mHideView == null) return;
            mHideView.setVisibility(View.GONE);
        }
    }

    private HideAnimListener mAnimHideListener = new HideAnimListener();

    /**
     * Acts only for unrestricted disks of type id 80: the banner is hidden when the account is
     * logged in and auto sync is on, and shown otherwise. With onlyHide true it can only hide, so
     * logged in with sync off leaves the banner as it was, while logged in with sync on still sets
     * it to GONE.
     */
    private void checkForZoneramaMobile(final boolean onlyHide) {
        if (!mRestrict && mDisk != null && mDisk.typeId == 80) {
            boolean autouploadEnabled = ZonerAccount.getInstance(Globals.ctx).loggedIn() && ZnrmSyncService.getAutoSync(Globals.ctx);
            View root = getView();
            // getView() is null before onCreateView and after the view is destroyed, and then
            // nothing is changed.
            if (root != null && (!onlyHide || autouploadEnabled)) {
                root.findViewById(R.id.disk_autoupload).setVisibility(autouploadEnabled ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void checkForZoneramaMobile() {
        checkForZoneramaMobile(false);
    }

    private void checkForZoneramaLogin() {
        // Applies only after a login is needed on a disk of type id 90, which the next line casts
        // to DiskZonerama to read its gallery fields.
        if (mNeedsLogin && mDisk.typeId == 90) {
            DiskZonerama zdisk = (DiskZonerama)mDisk;
            if (zdisk.mNoZonerama) { //let user create a Zonerama gallery
                mErrorView.setVisibility(View.GONE);
                mNoZnrmView.setVisibility(View.VISIBLE);
                // Prefilled with the name and domain the disk suggests; the user can edit both
                // before pressing finish.
                mNoZnrmName.setText(zdisk.mZoneramaSugName);
                mNoZnrmAddress.setText(zdisk.mZoneramaSugDomain);
            } else {
                // Replaces the generic disconnected text and icon that the caller has just set.
                mErrorTextView.setText(R.string.org_zonerama_nologin_text);
                mErrorIconView.setBackgroundResource(R.drawable.znrm_ad);
            }
        }
    }

    public void onAttach(final Activity activity) { //will serve for communication between Fragment and its Activity
        super.onAttach(activity);
        if (!(activity instanceof IGuiManager)) {
            throw new IllegalStateException("Activity must implement fragment's gui manager.");
        }
        // Kept until onDetach; the exception above stops any host that lacks the interface.
        mGuiManager = (IGuiManager)activity;
    }

    public void onDetach() { //set manager to blank implementation
        super.onDetach();
        mGuiManager = mNoopManager;
    }

    /**
     * Catches up on what happened while paused: a listing reloaded meanwhile or a pending favorite
     * triggers a refresh without animation, and operation results or progress are shown again.
     */
    public void onResume() {
        super.onResume();
        checkForZoneramaMobile();
        // A reload while paused leaves cachedLs() different from mList; the favorite is only
        // probed here with forReal false, and refresh then pulls it for real.
        if (mDisk.cachedLs() != mList || null != mGuiManager.pullFavorite(mDiskIdx, false)) { //rerun of ls (reload) also triggered when favorite change is detected
            refresh(false, false);
        }

        // Both dialogs survive as fragments across recreation, so they are looked up by tag
        // instead of trusting old references.
        mOpProgressDlg = (DiskOpProgressDlgFrag)getFragmentManager().findFragmentByTag("progress_dialog");
        DiskOpErrorDlgFrag errorDlg = (DiskOpErrorDlgFrag)getFragmentManager().findFragmentByTag("error_dialog");
        // If either dialog is already showing, the pending result or progress is left to it, so it
        // is not shown twice.
        if (mOpProgressDlg == null && errorDlg == null) { //only when no operation dialog is shown already
            // Collects an operation result that case 385–390 of handleMessage skipped because the
            // fragment was not resumed.
            IORequest.Res res = mDisk.getNextIOResult();
            if (res != null) handleOpResult(res);

            IORequest.Prg prg = mDisk.getCurrentProgress();
            if (prg != null) {
                showProgressDialog(prg.type, mDisk);
                // The new dialog starts at the latest known progress instead of waiting for the
                // next progress message.
                mOpProgressDlg.setProgress(prg.current, prg.total); //init to the most fresh progress value
            }
        }
    }

    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!mGuiManager.canDisplayMenu()) return;
        inflater.inflate(R.menu.organizer, menu);
    }

    public void onPrepareOptionsMenu(final Menu menu) {
        boolean mounted = mDisk.isMounted();
        // Returns before any findItem because the menu was not inflated in that case, and the
        // lookups would return null.
        if (!mGuiManager.canDisplayMenu()) return;

        MenuItem selectItem = menu.findItem(R.id.org_select);
        selectItem.setVisible(!mRestrict);
        // Selection needs a mounted disk and a non-empty list in the adapter.
        selectItem.setEnabled(mounted && mAdapter != null && !mAdapter.isEmpty());
        MenuItem newDirItem = menu.findItem(R.id.org_newdir);
        newDirItem.setVisible(mDisk.canMkdir);
        newDirItem.setEnabled(mounted && mDisk.canMkdirHere());
        MenuItem sortItem = menu.findItem(R.id.org_sort);
        // Sorting is hidden in restricted mode and for disks of type id 80.
        sortItem.setVisible(!mRestrict && mDisk.typeId != 80);
        sortItem.setEnabled(mounted);
        MenuItem linkItem = menu.findItem(R.id.org_link);
        linkItem.setVisible(mDisk.canShareLink);
        // A link can only be built while there is a current directory to share.
        linkItem.setEnabled(mDirCtx != null && mDirCtx.curDir != null);
        MenuItem logoutItem = menu.findItem(R.id.org_logout);
        logoutItem.setVisible(mDisk.hasLogout);
        logoutItem.setEnabled(mDisk.isMounted());
        MenuItem refreshItem = menu.findItem(R.id.org_refresh);
        refreshItem.setEnabled(mounted);
        MenuItem photosPathsItem = menu.findItem(R.id.org_photos_paths);
        photosPathsItem.setVisible(mDisk.typeId == 80);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        SortDlgFrag dlg;
        switch (item.getItemId()) {
            case R.id.org_select:
                // Starting the mode from the menu goes through onCreateActionMode, which unchecks
                // every item first.
                mActionMode = mContentView.startActionMode(mMultiSelectListener);
                return true;
            case R.id.org_newdir:
                // The dialog gets this fragment as its DiskOpInterface and is shown under tag
                // "dlg_new_dir".
                DiskOpDlgFrag.newDlg(1, this).show(getFragmentManager(), "dlg_new_dir");
                return true;
            case R.id.org_sort:
                // hasOrigSort is passed so the dialog can offer the disk's own ordering; the
                // chosen ordering is applied and then the list is refreshed.
                dlg = SortDlgFrag.create(mDisk.hasOrigSort, new SortDlgFrag.ISort() {
                    public void sort(int sort) {
                        mDisk.setOrdering(sort);
                        refresh(false);
                    }
                });
                dlg.show(getFragmentManager(), "sort_dialog_fragment");
                return true;
            case R.id.org_link:
                startActivity(Intent.createChooser(createLinkIntent(), getString(R.string.org_select_link)));
                return true;
            case R.id.org_logout:
                // After logout the views are put into the same disconnected state that case 258 of
                // handleMessage uses when a login fails.
                mDisk.logout();
                mNeedsLogin = true;
                mGuiManager.onLoginChanged(mDiskIdx, false, null);
                mContentView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mReloadView.setVisibility(View.GONE);
                mLoginView.setVisibility(View.VISIBLE);
                mErrorTextView.setText(R.string.org_error_disconnected);
                mErrorIconView.setBackgroundResource(R.drawable.disconnected);
                // Re-preparing the menu updates the items that depend on the mounted and login
                // state.
                getActivity().invalidateOptionsMenu();
                checkForZoneramaLogin();
                return true;
            case R.id.org_refresh:
                // Starts an immediate sync and also forces a fresh listing of the current
                // directory.
                ZnrmSyncService.autoSyncNow(Globals.ctx, true);
                refresh(true);
                return true;
            case R.id.org_photos_paths:
                Intent intent = new Intent(getActivity().getApplicationContext(), ActMobilePref.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills the shared link intent with the share URI of the current directory; it returns null
     * when there is none, which is also when the link item is disabled.
     */
    private Intent createLinkIntent() {
        if (mDirCtx == null || mDirCtx.curDir == null) return null;
        mLinkIntent.putExtra(Intent.EXTRA_TEXT, mDirCtx.curDir.getShareUri());
        return mLinkIntent;
    }

    /**
     * Public entry point that always animates the switch to progress.
     */
    public void refresh(final boolean force) {
        refresh(force, true);
    }

    /**
     * Decides how the list is fetched: mount first if needed, otherwise go to a new favorite,
     * otherwise use the cache or start ls, and then show whatever list is at hand.
     */
    private void refresh(final boolean force, final boolean pulseHide) {
        if (mDisk == null)
            return;
        // Any selection is dropped, since checked positions refer to the list about to be
        // replaced.
        if (mActionMode != null) mActionMode.finish();
        // Cleared so showList shows progress unless the cached listing below is found.
        mList = null;

        if (!mDisk.isMounted()) {
            // The mount message calls refresh again, so nothing is shown here.
            mDisk.mount(mIOHandler);
            return;
        }

        Disk.Favorite fav = mGuiManager.pullFavorite(mDiskIdx, true);
        // A favorite equal to mDisk.mFavorite is ignored, and control falls through to the cache
        // check.
        if (fav != null && fav != mDisk.mFavorite) {
            mDisk.gotoFavorite(fav, mIOHandler);
        } else if (force || (mList = mDisk.cachedLs()) == null) { //load when forced or if no cached filelist is present
            mDisk.ls(force, mIOHandler);
        }

        showList(mList, pulseHide); //shows progress even if no filelist was retrieved
        Activity activity = getActivity();
        if (activity != null) activity.invalidateOptionsMenu();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the disk, which handles requests it started with this fragment, as
        // login(this, ...) does.
        mDisk.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Animated variant used by the list messages in handleMessage.
     */
    private void showList(final Disk.FileList curList) {
        showList(curList, true);
    }

    /**
     * Stores the list, builds a fresh adapter, then either fades to the progress bar when curList
     * is null or shows the content, restoring any saved scroll state.
     */
    private void showList(final Disk.FileList curList, boolean animate) {
        mList = curList;

        final Activity activity = getActivity();
        if (activity == null) return; //stops when fragment not attached any more
        mGuiManager.onPathChanged(mDiskIdx);
        // Only the hide path is taken here; the full banner check runs again below once a list is
        // present.
        checkForZoneramaMobile(true);

        // A new adapter is built on every call, even when the same list is shown again.
        mAdapter = curList == null ? null : new ThumbAdapter(activity, mViewType, curList, mDisk.dirsHaveThumbnails, mDisk.typeId);
        if (mAdapter != null && mSelect) mAdapter.setItemBgColorRes(R.color.item_bg_light);
        getActivity().invalidateOptionsMenu();
        if (mAdapter == null) { //no list yet, show progress
            mErrorView.setVisibility(View.GONE);
            mNoZnrmView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            // With animate true both fades start after 250 ms; with animate false the progress bar
            // fades in at once and the content is hidden at once.
            mProgressView.animate().alpha(1.0f).setStartDelay((animate) ? 250L : 0L).setDuration(Globals.mediumAnimDuration).setListener(null);
            if (animate) {
                // The shared listener sets the content view to GONE once its fade-out ends.
                mContentView.animate().alpha(0.0f).setStartDelay(250L).setDuration(Globals.mediumAnimDuration).setListener(mAnimHideListener.setHideView(mContentView));
            } else {
                mContentView.setAlpha(0.0f);
                mContentView.setVisibility(View.GONE);
            }
        } else {
            mContentView.setAdapter(mAdapter);
            // The saved state is restored once and then cleared, so a later refresh of the same
            // directory keeps the current scroll position.
            Parcelable state = mDirCtx.listState;
            if (state != null) {
                mContentView.onRestoreInstanceState(state);
                mDirCtx.listState = null;
            }
            // The progress bar fades out and is set to GONE when its animation ends, while the
            // content fades in at once.
            mProgressView.animate().alpha(0.0f).setStartDelay(0).setDuration(Globals.shortAnimDuration).setListener(mAnimHideListener.setHideView(mProgressView));
            mContentView.setVisibility(View.VISIBLE);
            mContentView.animate().alpha(1.0f).setStartDelay(0).setDuration(Globals.shortAnimDuration).setListener(null);
            checkForZoneramaMobile();

            // For an empty directory the content view stays visible and the error area shows the
            // empty notice, without login or reload buttons.
            if (curList.isEmpty()) {
                mLoginView.setVisibility(View.GONE);
                mReloadView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mErrorTextView.setText(R.string.org_empty);
                mErrorIconView.setBackgroundResource(R.drawable.dir_empty);
            }
        }
    }

    /**
     * Hides the error and gallery views, shows progress and hands the login to the disk; the
     * outcome comes back as a Boolean message.
     */
    public void login(final boolean interactive) {
        if (!mNeedsLogin) return;
        mErrorView.setVisibility(View.GONE);
        mNoZnrmView.setVisibility(View.GONE);
        mProgressView.setAlpha(1.0f);
        mProgressView.setVisibility(View.VISIBLE);
        // Cleared before the call, so a second tap does nothing until a failed result sets the
        // flag again.
        mNeedsLogin = false;
        mDisk.login(this, interactive, mIOHandler);
    }

    /*** Disk navigation ***/
    public void cdTo(final FileData file) {
        // Uses cdFar rather than cd, and keeps the context it returns so the next listing is for
        // that directory.
        mDirCtx = mDisk.cdFar(file);
        refresh(false);
    }

    public void navigateUp() {
        navigateUp(true);
    }

    public void navigateUp(final boolean pulseHide) {
        // cdUp returns the parent's context; its saved listState, if any, is restored when
        // showList runs.
        mDirCtx = mDisk.cdUp();
        refresh(false, pulseHide);
    }

    public void createZoneramaGallery() {
        String znrmName = mNoZnrmName.getText().toString();
        String znrmAddress = mNoZnrmAddress.getText().toString();
        // Both the name and the address must be non-empty; otherwise only a toast is shown.
        if (znrmName.isEmpty() || znrmAddress.isEmpty()) {
            Toast.makeText(getActivity(), R.string.org_noznrm_empty, Toast.LENGTH_LONG).show();
        } else {
            new CreateZnrmGalleryTask().execute(znrmName, znrmAddress);
        }
    }

    /**
     * Activates a gallery for the stored account on a worker thread, with a progress dialog open
     * from onPreExecute to onPostExecute.
     */
    private class CreateZnrmGalleryTask extends AsyncTask<String, Void, Boolean> {
        ProgressDlgFrag progressDlg;
        ZException lastException;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDlg = ProgressDlgFrag.create(R.string.org_noznrm_finishing);
            progressDlg.show(getFragmentManager(), "progress_dialog_fragment");
       }

        protected Boolean doInBackground(String... params) {
            String name = params[0];
            String address = params[1];
            if (name == null || address == null || name.isEmpty() || address.isEmpty()) return false;
            Activity activity = getActivity();
            // Account name and password are read on the worker thread and passed with the entered
            // address and name to activateForZA.
            ZonerAccount za = ZonerAccount.getInstance(activity.getApplicationContext());
            try {
                String login = za.getAccName(activity);
                String pass = za.getAccPass(activity);
                ZPS.znrmConnection.activateForZA(login, pass, address, name);
            } catch (ZException ex) {
                // Kept so onPostExecute can show its message in the error dialog.
                lastException = ex;
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDlg.dismiss();
            if (!success) {
                SimpleDlgFrag.create(R.string.org_noznrm_error_title, lastException.getMessage(), R.string.btn_ok, null).show(getFragmentManager(), "simple_dialog_fragment");
            } else {
                // On success the form is hidden and the directory is listed again through refresh.
                mNoZnrmView.setVisibility(View.GONE);
                refresh(false);
            }
        }
    }

    private AdapterView.OnItemClickListener mOnFileClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> adapater, final View view, final int position, final long id) {
            if (mAdapter == null) return;

            // The value read here is passed as the new checked state when the action mode is
            // active.
            boolean checkedWasTrue = mContentView.isItemChecked(position); //check has already been changed, but not the listener in actionmode
            if (mActionMode != null) {
                // Forwarding the state by hand keeps mSelectedCount, the directory tally and the
                // menu items up to date.
                mMultiSelectListener.onItemCheckedStateChanged(mActionMode, position, id, checkedWasTrue);
            } else {
                // Outside select mode the value read is inverted, and in select mode the item is
                // checked.
                mContentView.setItemChecked(position, mSelect || !checkedWasTrue); //in select mode the item is always checked
                FileData fileData = (FileData)mAdapter.getItem(position);
                if (!fileData.isDir) {
                    mGuiManager.onFileClick(mDiskIdx, position, fileData);
                } else {
                    // The scroll state is saved into the context being left, and showList restores
                    // it when that context is shown again.
                    mDirCtx.listState = mContentView.onSaveInstanceState();
                    mDirCtx = mDisk.cd(fileData);
                    refresh(false);
                }
            }
        }
    };

    /**
     * Starts the action mode only if none is active, checks the pressed item and notifies the
     * listener by hand; returning true consumes the press.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(final AdapterView<?> adapater, final View view, final int position, final long id) {
            if (mActionMode == null) {
                mActionMode = mContentView.startActionMode(mMultiSelectListener);
                mContentView.setItemChecked(position, true);
                mMultiSelectListener.onItemCheckedStateChanged(mActionMode, position, id, true);
            }
            return true;
        }
    };

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() { //pauses thumbnail loading while flinging
        // Tracks the fling so pause and resume are each called once per fling, no matter how many
        // state changes occur.
        private boolean flinging = false;

        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // Example: IDLE to FLING pauses the queue; a following TOUCH_SCROLL or IDLE resumes it
            // and clears the flag.
            if (!flinging && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                Globals.loadQueue.pauseProcessing();
                flinging = true;
            } else if (flinging && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                Globals.loadQueue.resumeProcessing();
                flinging = false;
            }
        }

        public void onScroll(final AbsListView absListView, final int i, final int i2, final int i3) { }
    };

    /**
     * Checks every adapter position and returns (checked count, directory count); for 5 items of
     * which 2 are directories this gives (5, 2).
     */
    public Pair<Integer, Integer> selectAll() {
        int pos;
        int dirCnt = 0;
        for (pos = 0; pos < mAdapter.getCount(); ++pos) {
            mContentView.setItemChecked(pos, true);
            if (((FileData)mContentView.getItemAtPosition(pos)).isDir) dirCnt++;
        }
        // After the loop pos equals mAdapter.getCount(), which is the checked count.
        return new Pair<Integer, Integer>(pos, dirCnt);
    }

    /**
     * Unchecks directories and checks files, returning the number of files; for 5 items with 2
     * directories it returns 3.
     */
    public int selectAllFiles() {
        int cnt = 0;
        for (int pos = 0; pos < mAdapter.getCount(); ++pos) {
            if (((FileData)mContentView.getItemAtPosition(pos)).isDir) {
                mContentView.setItemChecked(pos, false);
            } else {
                mContentView.setItemChecked(pos, true);
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Owns the selection counters and the action-mode menu items; one instance serves every action
     * mode this fragment starts.
     */
    private AbsListView.MultiChoiceModeListener mMultiSelectListener = new AbsListView.MultiChoiceModeListener() {
        private int mSelectedCount;
        // Adjusted by one on each directory check change and reset by onCreateActionMode and the
        // popup; share and rotate are enabled only while it is 0.
        private int mSelectedDirCount;
        private TextView mSelectView;
        private MenuItem mShareItem;
        private MenuItem mCopyToItem;
        private MenuItem mMoveToItem;
        private MenuItem mDeleteItem;
        private MenuItem mRenameItem;
        private MenuItem mRotatelItem;
        private MenuItem mRotaterItem;
        private Intent mShareIntent;

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (mList == null) return;
            // The count is read from the view, not counted here, so it always matches the checked
            // items.
            mSelectedCount = mContentView.getCheckedItemCount();
            if (mSelectedCount == 0) mActionMode.finish(); //deactivate selection when no items selected
            // mList.get(position) is used, so positions must match the adapter built from the same
            // list.
            if (mList.get(position).isDir) {
                mSelectedDirCount += (checked) ? 1 : -1;
            }
            enableMenuItems();
            // Shows the checked count against the list size, e.g. "3/10".
            mSelectView.setText(mSelectedCount + "/" + mList.size());
        }

        @Override public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.org_select_copyto:
                    // Copying asks for a destination directory; the operation runs on the
                    // destination disk, with mDisk as the source.
                    GetDirDlgFrag fragCopy = GetDirDlgFrag.create(R.string.org_select_copyto, R.string.org_select_copy, new GetDirDlgFrag.OnDirSelectedListener() {
                        public void onDirSelected(final int diskIdx, final FileData destDir) {
                            Disk destDisk = ZPS.diskArray.allDisks.get(diskIdx);
                            // Type 386 is passed to the dialog here, and the matching 385–390
                            // result codes are handled in handleMessage.
                            showProgressDialog(386, destDisk);
                            destDisk.cp(mDisk, getCheckedList(), destDir, mIOHandler);
                            // The checked list is collected in the line above before finishing the
                            // mode, because onDestroyActionMode clears the choices.
                            mode.finish();
                        }
                    }, R.string.btn_cancel);
                    // Refreshes when the chooser closes, whether or not a directory was picked.
                    fragCopy.setOnDismissListener(new GetDirDlgFrag.OnDismissListener() {
                        @Override public void onDismiss() {
                            refresh(false);
                        }
                    });
                    fragCopy.setShowOnlyWritable(true); //target for copy / move must be a writable disk
                    fragCopy.show(getFragmentManager(), "get_dir_dialog");
                    return true;
                case R.id.org_select_moveto:
                    GetDirDlgFrag fragMove = GetDirDlgFrag.create(R.string.org_select_moveto, R.string.org_select_move, new GetDirDlgFrag.OnDirSelectedListener() {
                        public void onDirSelected(final int diskIdx, final FileData destDir) {
                            Disk destDisk = ZPS.diskArray.allDisks.get(diskIdx);
                            showProgressDialog(387, destDisk);
                            // Works like copy, but calls mv on the destination disk and passes
                            // type 387 to the dialog.
                            destDisk.mv(mDisk, getCheckedList(), destDir, mIOHandler);
                            mode.finish();
                        }
                    }, R.string.btn_cancel);
                    fragMove.setOnDismissListener(new GetDirDlgFrag.OnDismissListener() {
                        @Override public void onDismiss() {
                            refresh(false);
                        }
                    });
                    fragMove.setShowOnlyWritable(true); //target for copy / move must be a writable disk
                    fragMove.show(getFragmentManager(), "get_dir_dialog");
                    return true;
                case R.id.org_select_delete:
                    // Dialog type 3 gets the checked files before the mode is finished and the
                    // choices are cleared.
                    DiskOpDlgFrag.newDlg(3, FragDisk.this, getCheckedList()).show(getFragmentManager(), "dlg_delete");
                    mode.finish();
                    return true;
                case R.id.org_select_rename:
                    // Dialog type 2 receives the checked files; only one file can be checked,
                    // since enableMenuItems enables rename only for a count of 1.
                    DiskOpDlgFrag.newDlg(2, FragDisk.this, getCheckedList()).show(getFragmentManager(), "dlg_rename");
                    mode.finish();
                    return true;
                case R.id.org_select_share:
                    Disk.FileList files = getCheckedList();
                    boolean hasMissing = false;
                    // A single file that is not present locally is enough to download the whole
                    // selection.
                    for (FileData f : files) {
                        if (f.isMissing()) {
                            hasMissing = true;
                            break;
                        }
                    }
                    if (hasMissing) { //download missing files first
                        mShareProgressDlg = ProgressDlgFrag.create(R.string.org_progress_downloading);
                        mShareProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
                        // Case 266 of handleMessage receives the downloaded files and builds the
                        // share intent from them.
                        mDisk.download(files, mIOHandler);
                    } else {
                        startActivity(Intent.createChooser(createShareIntent(files), getString(R.string.org_select_share)));
                    }
                    return true;
                case R.id.org_select_rotatel:
                    showProgressDialog(390, mDisk);
                    // The direction is passed as -1 here and +1 for the other rotate item.
                    mDisk.rotate(getCheckedList(), -1, mIOHandler);
                    mode.finish();
                    return true;
                case R.id.org_select_rotater:
                    showProgressDialog(390, mDisk);
                    mDisk.rotate(getCheckedList(), +1, mIOHandler);
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @SuppressLint("InflateParams") @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // Returning false cancels the mode when there is no list yet, since counts are shown
            // against mList.size().
            if (mList == null) return false;
            for (int pos = 0; pos < mContentView.getCount(); ++pos) { //start with all items unchecked
                mContentView.setItemChecked(pos, false);
            }
            mShareIntent = new Intent();
            mShareIntent.setType("image/*");

            mode.getMenuInflater().inflate(R.menu.org_select, menu);
            mCopyToItem = menu.findItem(R.id.org_select_copyto);
            mMoveToItem = menu.findItem(R.id.org_select_moveto);
            mDeleteItem = menu.findItem(R.id.org_select_delete);
            mRenameItem = menu.findItem(R.id.org_select_rename);
            mShareItem = menu.findItem(R.id.org_select_share);
            mRotatelItem = menu.findItem(R.id.org_select_rotatel);
            mRotaterItem = menu.findItem(R.id.org_select_rotater);
            // Copy stays visible on every disk; the other items depend on the source disk's
            // capabilities.
            mMoveToItem.setVisible(mDisk.canCut);
            mDeleteItem.setVisible(mDisk.canDelete);
            mRenameItem.setVisible(mDisk.canRename);
            mRotatelItem.setVisible(mDisk.canRotate);
            mRotaterItem.setVisible(mDisk.canRotate);

            mSelectedDirCount = 0; //no folders are selected at the beginning
            // The custom title shows "checked/total"; tapping it opens a popup with the select-all
            // options.
            mSelectView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.actionmode_selection, null);
            final ListPopupWindow listPopup = new ListPopupWindow(getActivity());
            listPopup.setModal(true);
            listPopup.setAnchorView(mSelectView);
            listPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));
            listPopup.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.org_select, android.R.layout.simple_spinner_dropdown_item));
            listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    Pair<Integer, Integer> selected;
                    // Position 0 checks everything and 1 checks only files; other positions do
                    // nothing and leave the popup open.
                    switch (position) {
                        case 0:
                            selected = selectAll();
                            mSelectedCount = selected.first;
                            mSelectedDirCount = selected.second;
                            mSelectView.setText(mSelectedCount + "/" + mList.size());
                            listPopup.dismiss();
                            enableMenuItems();
                            break;
                        case 1:
                            mSelectedCount = selectAllFiles();
                            mSelectedDirCount = 0;
                            mSelectView.setText(mSelectedCount + "/" + mList.size());
                            listPopup.dismiss();
                            enableMenuItems();
                            break;
                        default:
                            break;
                    }
                }
            });
            mSelectView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listPopup.show();
                }
            });
            // Fills the height of the action bar while keeping its text width.
            mSelectView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mode.setCustomView(mSelectView);
            return true; //actionmode created
        }

        public void onDestroyActionMode(final ActionMode actionMode) { //revert special actionmode settings
            mGuiManager.setPagingEnabled(true);
            mUpLayout.allowUp(true);
            mActionMode = null;
            mContentView.clearChoices();
            // Forces the adapter to redraw so the checked look disappears.
            mAdapter.notifyDataSetChanged();
        }

        // Disables paging and the up gesture while selecting and syncs the counter text; returning
        // false tells the framework the menu was not changed.
        public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
            mSelectedCount = mContentView.getCheckedItemCount();
            mGuiManager.setPagingEnabled(false);
            mUpLayout.allowUp(false);
            mSelectView.setText(mContentView.getCheckedItemCount() + "/" + mList.size());
            enableMenuItems();
            return false;
        }

        // Copy and move need canCopyHere, rename needs exactly one item, and share and rotate need
        // at least one item and no directories.
        private void enableMenuItems() {
            mCopyToItem.setEnabled(mSelectedCount > 0 && mDisk.canCopyHere());
            mMoveToItem.setEnabled(mSelectedCount > 0 && mDisk.canCopyHere());
            mDeleteItem.setEnabled(mSelectedCount > 0);
            mRenameItem.setEnabled(mSelectedCount == 1);
            mShareItem.setEnabled(mSelectedCount > 0 && mSelectedDirCount == 0);
            mRotatelItem.setEnabled(mSelectedCount > 0 && mSelectedDirCount == 0);
            mRotaterItem.setEnabled(mSelectedCount > 0 && mSelectedDirCount == 0);
        }

        // One file gives ACTION_SEND with a single stream, and several give ACTION_SEND_MULTIPLE
        // with a URI list; it returns null when nothing is selected or a directory is selected.
        private Intent createShareIntent(Disk.FileList files) {
            if (mSelectedCount < 1 || mSelectedDirCount > 0) return null;
            if (mSelectedCount == 1) {
                FileData file = files.get(0);
                mShareIntent.setAction(Intent.ACTION_SEND);
                mShareIntent.putExtra(Intent.EXTRA_STREAM, file.getUri());
            } else if (mSelectedCount > 1) {
                mShareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (FileData file : files) {
                    uris.add(file.getUri());
                }
                mShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            return mShareIntent;
        }

        // Builds a FileList parented to the current directory from the checked positions, in the
        // order the sparse array stores them.
        private Disk.FileList getCheckedList() {
            Disk.FileList files = new Disk.FileList(mDirCtx.curDir, mContentView.getCheckedItemCount()); //gather checked items
            final SparseBooleanArray checked = mContentView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                // Entries can stay in the array with value false after an item is unchecked, so
                // each value is tested.
                if (checked.valueAt(i)) {
                    int pos = checked.keyAt(i);
                    files.add((FileData)mContentView.getAdapter().getItem(pos));
                }
            }
            return files;
        }
    };

    /**
     * The "progress_dialog" tag is the one onResume uses to find the dialog again.
     */
    public void showProgressDialog(int type, Disk disk) {
        mOpProgressDlg = DiskOpProgressDlgFrag.newDialog(type, disk);
        mOpProgressDlg.show(getFragmentManager(), "progress_dialog");
    }

    public Disk getDisk() {
        return mDisk;
    }

    public FileData getCurrentDir() {
        return mDirCtx.curDir;
    }

    public Handler getHandler() {
        return mIOHandler;
    }

    /**
     * null while a listing is still loading.
     */
    public Disk.FileList getFileList() {
        return mList;
    }

    /**
     * An error opens the error dialog, whose tag stops onResume from handling results again; on
     * success a toast is shown and the result is cleared from the disk.
     */
    private void handleOpResult(IORequest.Res res) {
        if (res.errString != null) {
            DiskOpErrorDlgFrag.newDialog(res.type, res.failedFile, res.errString, mDisk).show(getFragmentManager(), "error_dialog");
        } else {
            Toast.makeText(getActivity(), R.string.org_success_operation, Toast.LENGTH_SHORT).show();
            mDisk.resolveIOResult();
        }
        refresh(false);
    }

    /*** general handling for IO results from disk ***/
    public boolean handleMessage(Message msg) {
        ZException ex = (msg.arg1 == 0) ? null : (ZException)msg.obj; //msg.arg1 flags presence of exception in msg.obj
        if (handleError(msg.what, ex)) return true; //error was shown
        // Each message code carries its own payload type in msg.obj, cast per case below.
        switch (msg.what) {
            case 262:
                // A full listing with a directory context that may have changed, so the context is
                // re-read from the disk.
                final Disk.FileList newList = (Disk.FileList)msg.obj;
                mDirCtx = mDisk.getContext();
                mList = newList;
                showList(mList);
                return true;
            case 263:
                // The request is dropped if the disk is no longer mounted.
                if (!mDisk.isMounted()) return true;
                refresh(true);
                return true;
            case 257:
                // A false payload means login is needed; the non-interactive login starts only
                // when this disk is the one the host is showing.
                if (!(Boolean)msg.obj) {
                    mNeedsLogin = true;
                    if (mGuiManager.getCurrentDiskIdx() == mDiskIdx)
                        login(false);
                } else {
                    mGuiManager.onDiskMounted(mDiskIdx);
                    mDirCtx = mDisk.getContext();
                    refresh(false);
                }
                return true;
            case 258:
                // The payload is the login success flag; the host is told of the new state either
                // way.
                mNeedsLogin = !(Boolean)msg.obj;
                mGuiManager.onLoginChanged(mDiskIdx, !mNeedsLogin, null);
                if (mNeedsLogin) {
                    mContentView.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    mReloadView.setVisibility(View.GONE);
                    mLoginView.setVisibility(View.VISIBLE);
                    mErrorTextView.setText(R.string.org_error_disconnected);
                    mErrorIconView.setBackgroundResource(R.drawable.disconnected);
                    checkForZoneramaLogin();
                } else {
                    // A successful login on an unmounted disk mounts it first, and the mount
                    // message leads to refresh.
                    if (!mDisk.isMounted()) {
                        mDisk.mount(mIOHandler);
                    } else {
                        mDirCtx = mDisk.getContext();
                        refresh(false);
                    }
                }
                return true;
            case 259:
                final Disk.FileList fileList = (Disk.FileList)msg.obj;
                if (mDirCtx.curDir != fileList.parent)
                    return true; //outdated list
                mList = fileList;
                showList(mList);
                return true;
            case 512:
                FileData thumbFile = (FileData)msg.obj;
                final ThumbAdapter adapter = (ThumbAdapter)mContentView.getAdapter();
                if (adapter != null && mList != null && thumbFile != null) {
                    // Maps the list index to a child view by subtracting the first visible
                    // position; e.g. index 12 with first visible 8 gives child 4.
                    final int position = mList.indexOf(thumbFile);
                    adapter.refreshView(mContentView.getChildAt(position - mContentView.getFirstVisiblePosition()), position, mContentView);
                }
                return true;
            case 266:
                if (mShareProgressDlg != null) {
                    mShareProgressDlg.dismiss();
                    mShareProgressDlg = null;
                }
                Disk.FileList files = (Disk.FileList)msg.obj;
                // An empty download result closes the progress dialog and shares nothing.
                if (files.isEmpty())
                    return true;
                Intent shareIntent = new Intent();
                shareIntent.setType("image/*");
                // Builds the share intent from the downloaded list in the same way as
                // createShareIntent.
                if (files.size() == 1) {
                    FileData file = files.get(0);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, file.getUri());
                } else {
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (FileData file : files) {
                        uris.add(file.getUri());
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.org_select_share)));
                return true;

            case 454:
                IORequest.Prg prg = (IORequest.Prg)msg.obj;
                mOpProgressDlg.setProgress(prg.current, prg.total);
                return true;
            case 385:
            case 386:
            case 387:
            case 388:
            case 389:
            case 390:
                // The result is taken from the disk's queue; null means there is nothing left to
                // handle.
                IORequest.Res res = ((Disk)msg.obj).getNextIOResult();
                if (res == null)
                    return true;

                // dismissAllowingStateLoss avoids the exception a normal dismiss throws once the
                // activity has saved its state.
                mOpProgressDlg.dismissAllowingStateLoss();
                mOpProgressDlg = null;
                if (!isResumed()) return true; //result is handled in onResume
                handleOpResult(res);
                refresh(false);
                return true;
            case 449:
            case 450:
            case 451:
                // Progress updates for these codes go to the open operation dialog.
                prg = (IORequest.Prg)msg.obj;
                mOpProgressDlg.setProgress(prg.current, prg.total);
                return true;

            default:
                // Any code not handled above throws.
                throw new IllegalArgumentException("Illegal IO message for FragDisk");
        }
    }

    /*** error handling common for disks ***/
    private boolean handleError(int what, ZException ex) {
        // Without an exception the error view is hidden and false is returned, so handleMessage
        // goes on to the normal case.
        if (ex == null) {
            mErrorView.setVisibility(View.GONE);
            return false;
        }
        mContentView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);

        CharSequence message = ex.getMessage();
        // For disks of type id 80... no: for disks of type id 67 after a login message whose
        // exception has aux data, an HTML message is built from both, and its links work because
        // of the movement method set in onCreateView.
        if (mDisk.typeId == 67 && what == 258 && ex.getAuxData() != null) {
            message = Html.fromHtml(Globals.ctx.getString(R.string.org_cloud_activate_text, ex.getMessage(), ex.getAuxData()));
        }
        mErrorTextView.setText(message);

        // Once set, the flag stays set; message 258 and an exception whose resource id is de_login
        // also set it.
        mNeedsLogin = mNeedsLogin || what == 258 || ex.getResId() == R.string.de_login;
        mLoginView.setVisibility(mNeedsLogin ? View.VISIBLE : View.GONE);
        mReloadView.setVisibility(mNeedsLogin ? View.GONE : View.VISIBLE);
        // A pending login shows the login button with the disconnected icon, and any other error
        // shows reload with the error icon.
        mErrorIconView.setBackgroundResource(mNeedsLogin ? R.drawable.disconnected : R.drawable.error);
        return true;
    }
}
