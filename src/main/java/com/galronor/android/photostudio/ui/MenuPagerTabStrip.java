/*
 * Tab strip for a LockableViewPager that opens a popup list of all page titles when tapped and
 * jumps to the chosen page. Titles are read from the pager's adapter when the strip is attached.
 * Touch handling turns a down and up without movement past the touch slop into a click, and while
 * paging is disabled the strip claims touches without acting on them.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.galronor.android.photostudio.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPagerTabStrip extends PagerTabStrip implements View.OnClickListener {
	private LockableViewPager mViewPager;
	private List<CharSequence> mList;
	private boolean mIgnoreTap;
	private float mInitialMotionX, mInitialMotionY;
	private int mTouchSlop;
	
	public MenuPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
    	// The parent must be a LockableViewPager; titles are copied once here, so pages added
    	// later don't appear in the menu.
    	mViewPager = (LockableViewPager) getParent();
    	mList = new ArrayList<CharSequence>();
    	PagerAdapter adapter = mViewPager.getAdapter(); 
    	for(int i = 0; i < adapter.getCount(); i++)
    		mList.add(adapter.getPageTitle(i));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		final int action = ev.getAction();		
		// DOWN always starts tracking; later events pass only until a move exceeds the slop, after
		// which the rest of the gesture, UP included, is dropped and returns false.
		if(mViewPager.pagingEnabled && (action == MotionEvent.ACTION_DOWN || !mIgnoreTap)) {			
			final float x = ev.getX(), y = ev.getY();
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotionX = x;
				mInitialMotionY = y;				
				mIgnoreTap = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: with a slop of 16 px, a 20 px drag in x marks the gesture as a swipe,
				// so no menu opens.
				if(Math.abs(x - mInitialMotionX) > mTouchSlop || Math.abs(y - mInitialMotionY) > mTouchSlop)
					mIgnoreTap = true;
				break;
			case MotionEvent.ACTION_UP:
				performClick();
				break;
			}
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Disabled paging makes the strip take every touch, while onTouchEvent ignores them.
		if(!mViewPager.pagingEnabled)
			return true;
		else	
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		createMenu();
	}
	
	private void createMenu() {
    	final ListPopupWindow listPopup = new ListPopupWindow(getContext());
    	listPopup.setModal(true);
    	listPopup.setAnchorView(this);
    	final int menuWidth = getResources().getDimensionPixelSize(R.dimen.popup_width);
    	listPopup.setWidth(menuWidth);
    	// Example: a 720 px strip and a 400 px popup give an offset of 160 px.
    	final int hOffs = (getWidth() - menuWidth) / 2; //center the popup under the strip
    	listPopup.setHorizontalOffset(hOffs);
    	listPopup.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_dropdown_item, mList));
    	listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> adapterView, View view, int posIdx, long id) {
    			mViewPager.setCurrentItem(posIdx);
    			listPopup.dismiss();
    		}	
    	});
    	listPopup.show();		
	}
}
