/*
 * Hosts the main browsing screen: a swipeable pager with one FragDisk page per entry in
 * ZPS.diskArray.allDisks, a side drawer with a per-disk folder tree and account login controls,
 * and an action bar whose title and subtitle follow the current disk's location. Pages report file
 * clicks, logins, mounts and path changes back through FragDisk.IGuiManager, and fetch one-shot
 * favorites that openFavorite parks in mFavArray under the favorite's disk index. Login runs in a
 * background ZaLoginTask whose callback updates the drawer and refreshes the current page. A
 * Handler registered in onResume receives renderer-list changes from ZPS.dlnaDevices, keeping the
 * cast menu item and any open cast dialog current.
 */
package com.galronor.android.photostudio.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.common.gcm.CloudMessaging;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DirTree;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.DiskLocal;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActOrganizer extends Activity implements FragDisk.IGuiManager, Handler.Callback {
  /**
   * Dialog shown once from onCreate, with a fixed layout and a single neutral OK button whose only
   * effect is to dismiss it.
   */
  public static class WhatsNewDlgFrag extends ThemeDialogFragment {
    public static WhatsNewDlgFrag create() {
      return new WhatsNewDlgFrag();
    }

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Retaining the instance keeps the fragment across configuration changes; onDestroyView
      // depends on this flag.
      setRetainInstance(true);
      AlertDialog.Builder builder = new AlertDialog.Builder(mThemeCtx);
      LayoutInflater inflater = LayoutInflater.from(mThemeCtx);
      builder.setView(inflater.inflate(R.layout.whats_new_dialog, null));

      builder.setNeutralButton(R.string.btn_ok, null);

      return builder.create();
    }

    @Override public void onDestroyView() {
      Dialog dlg = getDialog();
      // Clearing the dismiss message stops the retained dialog from dismissing itself when its
      // view is torn down during rotation, so it is shown again instead of vanishing.
      if ((dlg != null) && getRetainInstance()) dlg.setDismissMessage(null);
      super.onDestroyView();
    }
  }

  /**
   * Static, so it outlives this activity instance; a device pick in the cast dialog sets it and
   * onDestroy clears it.
   */
  public static DlnaDevices.DeviceNode dlnaRenderer = null;

  /**
   * Snapshot of the renderer list, taken in onResume and again on each change message; it is
   * handed to CastDlgFrag when the cast dialog opens.
   */
  private List<DlnaDevices.DeviceNode> mAvailableRenderers;
  /**
   * Non-null only while the cast dialog is showing, because its dismiss listener clears it;
   * handleMessage uses it to push updated device lists.
   */
  private CastDlgFrag mCastDlg;

  // Disks
  LockableViewPager mViewPager;
  DisksPagerAdapter mDisksPagerAdapter;
  /**
   * One slot per disk, indexed like the pager pages; its size is fixed from the disk count when
   * the activity is constructed.
   */
  private Disk.Favorite[] mFavArray = new Disk.Favorite[ZPS.diskArray.allDisks.size()];

  // DrawerLayout
  DrawerLayout mDrawerLayout;
  ActionBarDrawerToggle mDrawerToggle;
  View mDrawerView;
  ExpandableListView mDiskListView;
  LeftMenuDiskAdapter mDiskListAdapter;
  View mLoginBtn;
  View mLoggedView;
  ImageView mLoginIcon;
  TextView mLoginName;
  TextView mLoginId;
  View mLoginProgress;
  PopupWindow mLogoutPopup;
  private Typeface mDrawerTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

  // Accessory
  private boolean mExitOnBack = false;
  /**
   * Messages posted here are handled by this activity's handleMessage; the handler is given to
   * ZPS.dlnaDevices in onResume.
   */
  private Handler mHandler = new Handler(this);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ZPS.properlyStarted = true;
    setRequestedOrientation(ZPS.screenOrientation);
    ActionBar bar = getActionBar();
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setHomeButtonEnabled(true);
    {
      // Looks up the platform's own action-bar subtitle view by resource name and ellipsizes it at
      // the start, so a long path subtitle keeps its deepest folders visible; if the view is not
      // found, nothing changes.
      int titleId = Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android");
      TextView subtitleView = (TextView)getWindow().findViewById(titleId);
      if (null != subtitleView) subtitleView.setEllipsize(TextUtils.TruncateAt.START);
    }
    setContentView(R.layout.organizer);

    // Drawer
    mLoginBtn = findViewById(R.id.nav_login);
    TextView nav_login_subtext = (TextView)findViewById(R.id.nav_login_subtext);
    nav_login_subtext.setTypeface(mDrawerTypeface, Typeface.NORMAL);
    mLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Tapping login runs an interactive attempt, so a failure is reported in a dialog.
        zaLogin(true);
      }
    });
    mLoginProgress = findViewById(R.id.nav_login_progress);
    mLoggedView = findViewById(R.id.nav_logged);
    mLoggedView.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("InflateParams") @Override public void onClick(View v) {
        LayoutInflater inf = getLayoutInflater();
        View popupView = inf.inflate(R.layout.logout_popup, null);
        popupView.setOnTouchListener(new View.OnTouchListener() {
          @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) {
            // Any touch on the popup dismisses it; the null check covers the case where the logout
            // click has already dismissed and cleared it.
            if (null != mLogoutPopup) {
              mLogoutPopup.dismiss();
              mLogoutPopup = null;
            }
            return true;
          }
        });
        TextView logout = (TextView)popupView.findViewById(R.id.popup_logout);
        logout.setTypeface(mDrawerTypeface, Typeface.NORMAL);
        logout.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            zaLogout();
            mLogoutPopup.dismiss();
            mLogoutPopup = null;
          }
        });
        // The final true makes the popup focusable, so it takes input and closes on an outside
        // tap.
        mLogoutPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mLogoutPopup.showAsDropDown(mLoggedView);
      }
    });
    mLoginIcon = (ImageView)findViewById(R.id.nav_logged_icon);
    mLoginName = (TextView)findViewById(R.id.nav_logged_name);
    mLoginName.setTypeface(mDrawerTypeface, Typeface.NORMAL);
    mLoginId = (TextView)findViewById(R.id.nav_logged_id);
    mLoginId.setTypeface(mDrawerTypeface, Typeface.NORMAL);
    // Silent login attempt at startup; failures update the drawer without showing a dialog.
    zaLogin(false);
    mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer);
    mDrawerView = findViewById(R.id.nav_layout);
    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.navmenu, R.string.app_id, R.string.app_id) {
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Menu groups depend on whether the drawer is open (see onPrepareOptionsMenu), so the menu
        // is rebuilt on every open and close.
        invalidateOptionsMenu();
      }

      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        invalidateOptionsMenu();
        mDiskListAdapter.collapseGroups();
      }
    };
    mDrawerLayout.setDrawerListener(mDrawerToggle);

    // Disk pager
    mDisksPagerAdapter = new DisksPagerAdapter(getFragmentManager());
    mViewPager = (LockableViewPager)findViewById(R.id.org_pager);
    mViewPager.setAdapter(mDisksPagerAdapter);
    // With a "mobile_photos" extra the launch opens that favorite, which parks it and moves the
    // pager to its disk; otherwise the first disk is shown.
    if (getIntent().hasExtra("mobile_photos")) {
      openFavorite(ZPS.diskArray.diskZonerama.getMobilePhotosFavorite());
    } else
      mViewPager.setCurrentItem(0);
    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Position from the last onPageScrolled, compared in onPageSelected to tell which way the
      // user swiped.
      private int mOldPosition = 0;

      @Override public void onPageScrollStateChanged(int state) {
      }

      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mOldPosition = position;
      }

      @Override public void onPageSelected(int position) {
        if (Globals.prefs.getBoolean("prefLocalInternal", true)) { // if not prefLocalInternal, skip check altogether
          // While the disk at internalPos has typeId 76 and its mInternalStorage is false, the
          // index steps one more page in the swipe direction; swiping from 2 to 3 where disk 3 is
          // such a disk and disk 4 is not lands on 4.
          int internalPos = position;
          while (ZPS.diskArray.allDisks.get(internalPos).typeId == 76 && !((DiskLocal)ZPS.diskArray.allDisks.get(internalPos)).mInternalStorage) {
            internalPos += (mOldPosition < position) ? 1 : -1;
          }
          // Redirecting calls onPageSelected again for the new page, which then does the normal
          // work, so this call returns early.
          if (internalPos != position) {
            mViewPager.setCurrentItem(internalPos);
            return;
          }
        }
        setTitle();
        mDiskListAdapter.updateDiskTree(position, true);
        FragDisk currFrag = getCurrentFrag();
        // A page brought in by swiping gets no activity lifecycle callbacks, so its silent login
        // and onResume are run by hand.
        currFrag.login(false);
        currFrag.onResume();
      }
    });

    // Disk tree view
    mDiskListView = (ExpandableListView)findViewById(R.id.nav_list);
    mDiskListAdapter = new LeftMenuDiskAdapter(this, mDiskListView);
    mDiskListView.setDivider(null);
    mDiskListView.setDividerHeight(0);
    mDiskListView.setChildDivider(null);
    mDiskListView.setAdapter(mDiskListAdapter);
    mDiskListAdapter.setOnPathChangedListener(new LeftMenuDiskAdapter.OnLocationChangeListener() {
      // The pager must switch first, because getCurrentFrag resolves the fragment from the pager's
      // current item before cdTo is applied.
      @Override public void onPathChange(int diskIdx, final DirTree.DirData newDir) {
        mViewPager.setCurrentItem(diskIdx);
        getCurrentFrag().cdTo(newDir.file);
        mDrawerLayout.closeDrawer(mDrawerView);
      }

      @Override public void onFavorite(Disk.Favorite favorite) {
        openFavorite(favorite);
        mDrawerLayout.closeDrawer(mDrawerView);
      }

      @Override public void onPostcard() {
        startActivity(new Intent(getApplicationContext(), ActPostcardManager.class));
      }
    });

    setTitle();

    // The flag is written before the dialog is shown, so it appears on the first launch only, even
    // if the dialog is never closed.
    if (Globals.prefs.getInt("_whatsNew", 0) != 1) {
      Globals.prefs.edit().putInt("_whatsNew", 1).commit();
      WhatsNewDlgFrag.create().show(getFragmentManager(), "whats_new_dialog");
    }

    // GCM
    CloudMessaging cm = CloudMessaging.getInstance(getApplicationContext());
    // getInstance may return null, in which case cloud-message setup is skipped.
    if (null != cm) {
      cm.setNotificationIcon(R.drawable.not_cloud);
      cm.registerIfNeeded();
    }

    // Re-open from notification
    mViewPager.post(new Runnable() {
      @Override public void run() {
        onNewIntent(getIntent());
      }
    });

    // Check permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 1 is matched in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this,  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
  }

  @Override protected void onDestroy() {
    // Unregistering stops renderer updates from reaching this activity's handler once it is gone.
    ZPS.dlnaDevices.setRendererListChangeHandler(null);
    dlnaRenderer = null;
    mDiskListAdapter.release();
    super.onDestroy();
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Aligns the drawer indicator with the drawer state restored after creation.
    mDrawerToggle.syncState();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  @Override protected void onResume() {
    super.onResume();
    setRequestedOrientation(ZPS.screenOrientation);
    mDiskListAdapter.notifyDataSetChanged();
    // The list is read before the refresh starts; later changes arrive as message 264 on mHandler.
    mAvailableRenderers = ZPS.dlnaDevices.renderers.list();
    ZPS.dlnaDevices.refreshRenderers();
    ZPS.dlnaDevices.setRendererListChangeHandler(mHandler);
  }

  @Override protected void onNewIntent(Intent intent) {
    if (null == intent) return;
    String udid = intent.getStringExtra("cloud_message");
    // A one-character "cloud_message" extra is matched against each disk's typeId by character
    // code; with several matches the last index wins, since the loop does not stop early.
    if (null != udid && udid.length() == 1) {
      // Re-open from cloud message
      int idx = 0, server = -1;
      for (Disk disk : ZPS.diskArray.allDisks) {
        if (disk.typeId == udid.charAt(0)) server = idx;
        ++idx;
      }
      if (server >= 0) mViewPager.setCurrentItem(server);
    } else {
      if (intent.hasExtra("mobile_photos")) openFavorite(ZPS.diskArray.diskZonerama.getMobilePhotosFavorite());
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    if (super.onPrepareOptionsMenu(menu) == false) return false;
    // The left-menu group shows only while the drawer is open; the cast item shows only while it
    // is closed and at least one renderer is known.
    menu.setGroupVisible(R.id.menu_group_leftmenu, mDrawerLayout.isDrawerOpen(mDrawerView));
    final MenuItem cast = menu.findItem(R.id.menu_cast);
    cast.setVisible(!mDrawerLayout.isDrawerOpen(mDrawerView) && !ZPS.dlnaDevices.renderers.isEmpty());
    ArrayList<FileData> currFileList = getCurrentFrag().getFileList();
    // Cast is enabled only when the current listing is non-empty and its last entry is not a
    // directory.
    cast.setEnabled(!(currFileList == null || currFileList.isEmpty() || currFileList.get(currFileList.size() - 1).isDir));
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle consumes home-button taps to open or close the drawer.
    if (mDrawerToggle.onOptionsItemSelected(item)) return true;
    switch (item.getItemId()) {
    case R.id.menu_cast:
      mCastDlg = CastDlgFrag.create(mAvailableRenderers, null, new CastDlgFrag.CastListener() {
        @Override public void onDeviceChanged(DlnaDevices.DeviceNode dev) {
          dlnaRenderer = dev;
          // Choosing a device stores it, then opens the viewer at file 0 of the current disk; the
          // null file sends onFileClick down the viewer branch.
          onFileClick(mViewPager.getCurrentItem(), 0, null);
        }

        @Override public void onDisconnect() {
        }
      });
      mCastDlg.setOnDismissListener(new CastDlgFrag.OnDismissListener() {
        @Override public void onDismiss() {
          mCastDlg = null;
        }
      });
      mCastDlg.show(getFragmentManager(), "cast_dialog_fragment");
      return true;
    case R.id.menu_settings:
      startActivity(new Intent(getApplicationContext(), ActPreferences.class));
      return true;
    case R.id.menu_take_photo:
      try {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The default capture handler is resolved, then its package and class are launched as a
        // plain MAIN/LAUNCHER intent rather than the capture action; if nothing resolves, the null
        // handler throws and the catch shows the error toast.
        ResolveInfo handler = getPackageManager().resolveActivity(intent, 0);
        intent = new Intent();
        intent.setComponent(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        startActivityForResult(intent, 1337);
      } catch (Exception ex) {
        Toast.makeText(this, R.string.org_camera_error, Toast.LENGTH_LONG).show();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case 1337: // Take photo
      mDrawerLayout.closeDrawer(mDrawerView);

      FragDisk frag = getCurrentFrag();
      // After the camera returns, the current page is refreshed only when its disk has typeId 80.
      if (frag.getDisk().typeId == 80)
        frag.refresh(true);

      break;
    }
  }

  /**
   * Builds a new FragDisk for each position with that position stored as "disk_idx"; the page
   * count follows the size of allDisks.
   */
  public class DisksPagerAdapter extends FragmentStatePagerAdapter {
    public DisksPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int i) {
      FragDisk fragment = new FragDisk();
      Bundle args = new Bundle();
      args.putInt("disk_idx", i);
      fragment.setArguments(args);
      return fragment;
    }

    @Override public int getCount() {
      return ZPS.diskArray.allDisks.size();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    switch (requestCode) {
      case 1:
        // Granted storage permission refreshes the current listing; a denial, or an empty result
        // from a cancelled request, closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // allowed
          getCurrentFrag().refresh(true);
        } else {
          // not allowed
          finish();
        }

        break;
    }
  }

  @Override public void onFileClick(int diskIdx, int fileIdx, FileData file) {
    // A null file or an image opens the viewer by disk and file index; any other file is sent to
    // ACTION_VIEW with a MIME type looked up from its lowercased extension, so "Notes.PDF" is
    // looked up as "pdf".
    if ((null == file) || file.isImage) {
      Intent i = new Intent(getApplicationContext(), ActViewer.class);
      i.putExtra("disk_idx", diskIdx);
      i.putExtra("file_idx", fileIdx);
      startActivity(i);
    } else {
      Uri clickedUri = file.getUri();
      // A file without a URI cannot be opened, so the click is ignored.
      if (null == clickedUri) return;
      String docExt = MimeTypeMap.getFileExtensionFromUrl(file.name);
      String docMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(docExt.toLowerCase());
      Intent openIntent = new Intent(Intent.ACTION_VIEW);
      openIntent.setDataAndType(clickedUri, docMime);
      try {
        startActivity(openIntent);
      } catch (ActivityNotFoundException ex) {
        // No installed app can open this file type.
      }
    }
  }

  @Override public void onLoginChanged(int fragDiskIdx, boolean status, Map<String, String> userInfo) {
    Disk srcDisk = ZPS.diskArray.allDisks.get(fragDiskIdx);
    // Only a disk with typeId 80 drives the login area in the drawer.
    if (srcDisk.typeId == 80) updateLoginInfo(status, userInfo);
  }

  @Override public void onDiskMounted(int diskIdx) {
    // The second argument is true only for the disk currently on screen.
    mDiskListAdapter.updateDiskTree(diskIdx, diskIdx == getCurrentDiskIdx());
  }

  @Override public void onPathChanged(int diskIdx) {
    mDiskListAdapter.updateDiskTree(diskIdx, diskIdx == getCurrentDiskIdx());
    // Title and menu reflect only the visible page, so changes on other pages stop after the tree
    // update.
    if (diskIdx != mViewPager.getCurrentItem()) return;
    setTitle();
    invalidateOptionsMenu();
  }

  @Override public void setPagingEnabled(boolean enabled) {
    mViewPager.setPagingEnabled(enabled);
    // Locking paging also locks the drawer closed, so neither swipe takes gestures from the page.
    mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerView);
  }

  @Override public int getCurrentDiskIdx() {
    return mViewPager.getCurrentItem();
  }

  @Override public boolean canDisplayMenu() {
    return !mDrawerLayout.isDrawerOpen(mDrawerView);
  }

  /**
   * With consume true the slot is cleared, so a parked favorite is handed out once; with false the
   * caller only peeks.
   */
  @Override public Disk.Favorite pullFavorite(int srcDiskIdx, boolean consume) {
    Disk.Favorite result = mFavArray[srcDiskIdx];
    if (consume) mFavArray[srcDiskIdx] = null;
    return result;
  }

  private void setTitle() {
    int currIdx = mViewPager.getCurrentItem();
    Disk currentDisk = ZPS.diskArray.allDisks.get(currIdx);
    ActionBar bar = getActionBar();
    bar.setIcon(currentDisk.iconResId);
    bar.setTitle(currentDisk.getWd());
    String subTitle = currentDisk.getPath();
    if (null != subTitle) {
      // Example: path "/Photos/Family/Trip" loses its leading slash, then its last segment, giving
      // subtitle "Photos | Family"; a single segment such as "Photos" leaves no subtitle.
      if (subTitle.startsWith("/")) subTitle = subTitle.substring(1);
      if (subTitle.contains("/"))
        subTitle = subTitle.substring(0, subTitle.lastIndexOf("/")).replace("/", " | ");
      else
        subTitle = null;
    }
    bar.setSubtitle(subTitle);
  }

  @Override public void onBackPressed() {
    if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
      mDrawerLayout.closeDrawer(mDrawerView);
      return;
    }
    Disk currentDisk = ZPS.diskArray.allDisks.get(mViewPager.getCurrentItem());
    // At home or root, exiting needs two back presses within 2000 ms: the first arms mExitOnBack
    // and shows a toast, and a delayed task disarms it. Elsewhere back moves up one folder.
    if (currentDisk.inHome() || currentDisk.inRoot()) {
      if (!mExitOnBack) {
        mExitOnBack = true;
        Toast.makeText(this, R.string.org_doubleback_exit, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            mExitOnBack = false;
          }
        }, 2000);
      } else
        super.onBackPressed();
    } else
      getCurrentFrag().navigateUp();
  }

  /**
   * A long press on back finishes the activity at once, skipping the double-press rule.
   */
  @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      finish();
      return true;
    default:
      return super.onKeyLongPress(keyCode, event);
    }
  }

  private FragDisk getCurrentFrag() {
    // instantiateItem returns the fragment the adapter already holds for that position, or creates
    // one, so this yields the FragDisk of the visible page.
    return (FragDisk)mDisksPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
  }

  private void openFavorite(Disk.Favorite favorite) {
    // The favorite is parked in mFavArray, where its page can fetch it through pullFavorite; the
    // current page is refreshed in place, otherwise the pager moves to the favorite's disk.
    int favIdx = ZPS.diskArray.allDisks.indexOf(favorite.disk);
    mFavArray[favIdx] = favorite;
    if (favIdx == mViewPager.getCurrentItem())
      getCurrentFrag().refresh(false);
    else
      mViewPager.setCurrentItem(favIdx);
  }

  private void zaLogin(final boolean withUI) {
    // Only the progress indicator shows while a login attempt is running.
    mLoginBtn.setVisibility(View.GONE);
    mLoginProgress.setVisibility(View.VISIBLE);
    mLoggedView.setVisibility(View.GONE);
    // Execute log in
    new ZaLoginTask(getApplicationContext(), withUI ? this : null, new ZaLoginTask.OnLoginFinishedListener() {
      @Override public void onLoginFinished(boolean result, Map<String, String> userInfo, ZException error) {
        // Show error (if requested)
        if (!result && null != error && withUI) {
          SimpleDlgFrag dlg = SimpleDlgFrag.create(R.string.org_login_failed_title, error.getMessage(), R.string.btn_ok, null);
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          ft.add(dlg, "simple_dialog_fragment");
          ft.commitAllowingStateLoss();
        }

        // Update UI state and re-scan
        updateLoginInfo(result, userInfo);
        getCurrentFrag().refresh(false);
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void updateLoginInfo(boolean status, Map<String, String> userInfo) {
    mLoginProgress.setVisibility(View.GONE);
    if (!status) {
      mLoginBtn.setVisibility(View.VISIBLE);
      mLoggedView.setVisibility(View.GONE);
    } else {
      mLoginBtn.setVisibility(View.GONE);
      mLoggedView.setVisibility(View.VISIBLE);
      // A successful login also starts automatic sync in the background.
      ZnrmSyncService.autoSyncNow(Globals.ctx, false); // Logged in, start automatic sync
      if (null != userInfo) {
        // The avatar is loaded from the stored file path; if it cannot be decoded, the loading
        // thumbnail is shown instead.
        Drawable avatar = Drawable.createFromPath(userInfo.get("__AvatarPath"));
        if (null == avatar) avatar = ImageCache.thumbLoading;
        mLoginIcon.setImageDrawable(avatar);
        mLoginId.setText(userInfo.get("__Email"));
        mLoginName.setText(userInfo.get("User.Fullname"));
      }
    }
  }

  private void zaLogout() {
    // Both the account and the disk are logged out before the drawer switches back to the login
    // button and the current page is refreshed.
    ZonerAccount.getInstance(getApplicationContext()).logout();
    ZPS.diskArray.diskZonerama.logout();

    mLoginBtn.setVisibility(View.VISIBLE);
    mLoggedView.setVisibility(View.GONE);
    getCurrentFrag().refresh(false);
  }

  @Override public boolean handleMessage(Message msg) {
    switch (msg.what) {
    case 264: // Renderer list changed
      // The renderer list is read again, pushed to an open cast dialog and the cast item
      // re-evaluated; other message codes return false and are left to the default handling.
      mAvailableRenderers = ZPS.dlnaDevices.renderers.list();
      if (null != mCastDlg) mCastDlg.updateDevices(mAvailableRenderers);
      invalidateOptionsMenu();
      return true;
    }
    return false;
  }
}
