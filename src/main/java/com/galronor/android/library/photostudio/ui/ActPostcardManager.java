/*
 * Activity with two action-bar tabs: one shows the cards from CardStorage in three expandable
 * groups under a header holding a flipper, a new-card button and template thumbnails, and the
 * other lists saved addresses for multiple choice. onCreate gets the storage and builds the views,
 * and onResume calls reload, which re-reads cards and addresses and rebuilds both lists; saving or
 * deleting through the dialogs also ends in reload, even when the storage call fails. Taps on
 * cards, templates or checked addresses start ActPostcard or ActPostcardDetail with intent extras.
 * The static IActionBar hook, when set, customises the action bar and opens the settings, and
 * onDestroy closes the storage.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;

import java.util.Date;

/**
 * The postcard manager: the user's cards (unfinished, unsent and sent) and addresses, and the
 * templates to start a new card from. The host app sets how its action bar is set up and how the
 * settings are opened.
 */
public class ActPostcardManager extends Activity implements ActionBar.TabListener {

    /**
     * Supplied by the host app; each method is only called when an instance has been set.
     */
    public interface IActionBar {
        void setUpActionBar(ActionBar bar);
        void startPreferences(Activity act);
    }

    /**
     * Static, so it is shared by every instance of this activity and outlives recreation; while it
     * is null the action bar keeps its defaults and the settings item does nothing.
     */
    private static IActionBar mActionBarIface;

    /**
     * Only takes effect on the action bar if called before onCreate, since setUpActionBar is
     * invoked only there.
     */
    public static void setActionBarInterface(IActionBar iface) {
        mActionBarIface = iface;
    }

    /**
     * Stays null when getInstance throws; onDestroy checks for that before closing.
     */
    private CardStorage mCardStorage;
    private ExpandableListView mCardList;
    /**
     * Created with three empty groups so the list can be given its adapter before the first reload
     * fills it.
     */
    private CardAdapter mCardAdapter = new CardAdapter();
    private ListView mAddressList;
    private View mAddressPage;
    /**
     * Kept in the same order as the address list rows, so a list position indexes straight into it
     * in the new-card button and the delete menu.
     */
    private Address[] mAddresses = new Address[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mCardStorage = CardStorage.getInstance();
        } catch (ZException e) {
            Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
            // Calling finish from onCreate skips onStart and onResume, so reload never runs
            // against a null storage; the return keeps the rest of onCreate from building views.
            finish();
            return;
        }
        setContentView(R.layout.postcard_manager);
        // A dialog left open before the activity was recreated is found again by its tag; setting
        // its accept listener here sends its result to this instance's mOnNewAddress.
        ActPostcard.AddressDlgFrag addressDlg = (ActPostcard.AddressDlgFrag) getFragmentManager().findFragmentByTag("address_dialog");
        if (addressDlg != null)
            addressDlg.mOnAcceptListener = mOnNewAddress;
        LayoutInflater li = getLayoutInflater();

        // cards, under the promo card with the new postcard button and the templates
        mCardList = (ExpandableListView) findViewById(R.id.manager_card_list);
        View promo = li.inflate(R.layout.postcard_manager_promo_item, mCardList, false);
        // Final so the click listener can reach it; each tap advances the flipper to its next
        // child.
        final ViewFlipper flipper = (ViewFlipper) promo.findViewById(R.id.postcard_promo_flipper);
        flipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.showNext();
            }
        });
        TextView promoText = (TextView) promo.findViewById(R.id.postcard_manager_promo_text);
        promoText.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.PROMO_FONT.fileName));
        ((TextView) promo.findViewById(R.id.postcard_manager_promo_address)).setText(Address.PREVIEW.getMultiLine());
        promo.findViewById(R.id.postcard_promo_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActPostcard.class));
            }
        });
        ViewGroup templates = (ViewGroup) promo.findViewById(R.id.postcard_templates);
        Templates.Template[] array = Templates.getArray(this);
        for (int i = 0; i < array.length; i++) {
            // Copied into a final local so each listener captures its own index, which ActPostcard
            // receives as the template extra.
            final int template = i;
            ImageView item = (ImageView) li.inflate(R.layout.postcard_manager_template_item, templates, false);
            item.setImageDrawable(array[i].getThumbnail(Globals.res));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
                    intent.putExtra("template", template);
                    startActivity(intent);
                }
            });
            templates.addView(item);
        }
        // The header is added before setAdapter, which older platform versions require.
        mCardList.addHeaderView(promo);
        mCardList.setAdapter(mCardAdapter);
        mCardList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                openCard(group, mCardAdapter.getChild(group, child));
                return true;
            }
        });
        // Registered for every row; onCreateContextMenu filters out group rows and the header.
        registerForContextMenu(mCardList);

        // addresses: checked ones become the recipients of a new card
        mAddressList = (ListView) findViewById(R.id.manager_address_list);
        mAddressList.setEmptyView(findViewById(R.id.manager_address_empty));
        // The tab switch shows and hides this parent view rather than the list itself.
        mAddressPage = (View) mAddressList.getParent();
        findViewById(R.id.manager_address_new_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray checked = mAddressList.getCheckedItemPositions();
                // The array is sized by the checked count and n only advances on checked rows, so
                // it fills exactly; with three addresses and rows 0 and 2 checked it holds the ids
                // of addresses 0 and 2.
                int[] ids = new int[mAddressList.getCheckedItemCount()];
                for (int i = 0, n = 0; i < mAddresses.length; i++)
                    if (checked.get(i)) ids[n++] = mAddresses[i].id;
                Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
                intent.putExtra("addresses", ids);
                startActivity(intent);
            }
        });
        registerForContextMenu(mAddressList);

        ActionBar bar = getActionBar();
        // The hook runs before tab navigation is set, so the tabs below are added regardless of
        // what it does to the bar.
        if (mActionBarIface != null)
            mActionBarIface.setUpActionBar(bar);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Adding the first tab selects it and calls onTabSelected, which is why both pages are
        // looked up before this point.
        bar.addTab(bar.newTab().setText(R.string.postcard_manager_postcards).setTabListener(this));
        bar.addTab(bar.newTab().setText(R.string.postcard_manager_addresses).setTabListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows changes made in ActPostcard or ActPostcardDetail after
        // returning.
        reload();
    }

    @Override
    protected void onDestroy() {
        if (mCardStorage != null)
            mCardStorage.close();
        super.onDestroy();
    }

    private void reload() {
        try {
            // The array is built before it is assigned, so if any of the three queries throws the
            // old cards stay; if only getAddresses throws, the new cards are stored but the lists
            // are not refreshed.
            mCardAdapter.mCards = new Postcard[][] { mCardStorage.getUnfinishedCards(), mCardStorage.getUnsentCards(), mCardStorage.getSentCards() };
            mAddresses = mCardStorage.getAddresses(false);
        } catch (ZException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        mCardAdapter.notifyDataSetChanged();
        // Every group is expanded again after each reload so all cards stay visible.
        for (int i = 0; i < mCardAdapter.getGroupCount(); i++)
            mCardList.expandGroup(i);
        String[] lines = new String[mAddresses.length];
        for (int i = 0; i < lines.length; i++)
            lines[i] = mAddresses[i].getSingleLine();
        // Clearing choices before the new adapter stops old checked positions from marking
        // different addresses after the list changes.
        mAddressList.clearChoices();
        mAddressList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, lines));
    }

    /** Unfinished cards are edited further; unsent ones are sent again; sent ones show their details. */
    private void openCard(int group, Postcard card) {
        Intent intent;
        if (group == 0) {
            intent = new Intent(getApplicationContext(), ActPostcard.class);
            intent.putExtra("postcard", card);
            intent.putExtra("edit_postcard", true);
        } else {
            intent = new Intent(getApplicationContext(), ActPostcardDetail.class);
            intent.putExtra("detail_card", card);
            // Only cards from the unsent group open with detail_send_now true.
            intent.putExtra("detail_send_now", group == 1);
        }
        startActivity(intent);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Position 0 is the card list and 1 the address page; each call sets both views, so the
        // other page is always hidden.
        mCardList.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
        mAddressPage.setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing to undo here because onTabSelected sets both visibilities itself.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.postcard_manager, menu);
        return true;
    }

    // Saves an address from the new-address dialog; the retained dialog is handed this screen's
    // listener again when the screen is recreated.
    private final ActPostcard.AddressDlgFrag.OnAcceptListener mOnNewAddress = new ActPostcard.AddressDlgFrag.OnAcceptListener() {
        @Override
        public void onAccept(Address a) {
            try {
                // A failed save only shows a toast; the reload below still runs.
                mCardStorage.saveAddress(a);
            } catch (ZException e) {
                Toast.makeText(ActPostcardManager.this, R.string.postcard_error_saveaddress, Toast.LENGTH_LONG).show();
            }
            reload();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.postcard_new_address) {
            // The tag matches the lookup in onCreate that rebinds this listener after recreation.
            ActPostcard.AddressDlgFrag.create(null, mOnNewAddress).show(getFragmentManager(), "address_dialog");
        } else if (id == R.id.postcard_settings) {
            if (mActionBarIface != null)
                mActionBarIface.startPreferences(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // only the cards themselves have a menu in the card list, not its groups or header
        if (v == mCardList && ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition)
                != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            return;
        // One menu serves both lists; only the delete item for the list that was long-pressed
        // stays visible.
        getMenuInflater().inflate(R.menu.postcard_manager_ctx, menu);
        menu.findItem(R.id.postcard_delete_card).setVisible(v == mCardList);
        menu.findItem(R.id.postcard_delete_address).setVisible(v == mAddressList);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.postcard_delete_card) {
            long pos = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition;
            // The packed position is decoded into group and child and the card is captured now, so
            // the dialog deletes this card even if a reload changes the list before the user
            // answers.
            final Postcard card = mCardAdapter.getChild(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
            SimpleDlgFrag.create(R.string.postcard_manager_delete_card, R.string.postcard_manager_delete_card_text, R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        mCardStorage.deleteCard(card);
                    } catch (ZException e) {
                        Toast.makeText(ActPostcardManager.this, R.string.postcard_error_deletecard, Toast.LENGTH_LONG).show();
                    }
                    reload();
                }
            }, 0, null, R.string.btn_no, null).show(getFragmentManager(), "simple_dialog_fragment");
            return true;
        } else if (item.getItemId() == R.id.postcard_delete_address) {
            // The address list has no header, so the menu position maps directly onto mAddresses.
            final Address address = mAddresses[((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position];
            SimpleDlgFrag.create(R.string.postcard_manager_delete_address_title, R.string.postcard_manager_delete_address_text, R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        mCardStorage.deleteAddress(address);
                    } catch (ZException e) {
                        Toast.makeText(ActPostcardManager.this, R.string.postcard_error_deleteaddress, Toast.LENGTH_LONG).show();
                    }
                    reload();
                }
            }, 0, null, R.string.btn_no, null).show(getFragmentManager(), "simple_dialog_fragment");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Groups: unfinished, unsent and sent cards; each card shows its history state. */
    private class CardAdapter extends BaseExpandableListAdapter {
        /**
         * Titles in the same order as the card arrays built by reload: unfinished, unsent, sent.
         */
        private final int[] mGroupNames = { R.string.postcard_manager_unfinished, R.string.postcard_manager_unsent, R.string.postcard_manager_sent };
        /**
         * Replaced as a whole by reload and always holds three groups, so getGroupCount is always
         * 3.
         */
        private Postcard[][] mCards = new Postcard[3][0];

        @Override
        public int getGroupCount() {
            return mCards.length;
        }

        @Override
        public int getChildrenCount(int group) {
            return mCards[group].length;
        }

        @Override
        public Object getGroup(int group) {
            return mCards[group];
        }

        @Override
        public Postcard getChild(int group, int child) {
            return mCards[group][child];
        }

        @Override
        public long getGroupId(int group) {
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            // Ids are just positions, matching hasStableIds returning false.
            return child;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }

        @Override
        public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.postcard_group, parent, false);
            ((TextView) v.findViewById(R.id.postcard_group_text)).setText(mGroupNames[group]);
            return v;
        }

        @Override
        public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.postcard_item, parent, false);
            Postcard card = getChild(group, child);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Each side is decoded at one sixteenth of its size, so a 1600x1200 image gives a
            // 100x75 thumbnail; this decode runs on each bind.
            options.inSampleSize = 16;
            ((ImageView) v.findViewById(R.id.postcard_item_image)).setImageBitmap(BitmapFactory.decodeFile(card.imagePath, options));
            // A null address array counts as no recipients, and then the card text is shown
            // instead of the recipient count.
            int recipients = card.addresses == null ? 0 : card.addresses.length;
            ((TextView) v.findViewById(R.id.postcard_item_address)).setText(recipients == 0 ? card.text
                    : Globals.res.getQuantityString(R.plurals.postcard_manager_recipients, recipients, recipients));
            ImageView state = (ImageView) v.findViewById(R.id.postcard_item_state);
            TextView status = (TextView) v.findViewById(R.id.postcard_item_status);
            if (group == 0) {
                state.setImageResource(R.drawable.send_saved);
                status.setText(R.string.postcard_manager_history_saved);
            } else if (group == 1) {
                // An unsent card with a stored error shows the error icon and its error text
                // instead of the sending state.
                state.setImageResource(card.error != null ? R.drawable.send_error : R.drawable.send_sending);
                status.setText(card.error != null ? card.error : getString(R.string.postcard_manager_history_sending));
            } else {
                state.setImageResource(R.drawable.send_ok);
                // The sent value is read as milliseconds since the epoch and formatted as a medium
                // date after the label.
                status.setText(getString(R.string.postcard_manager_history_sent) + DateFormat.getMediumDateFormat(ActPostcardManager.this).format(new Date(card.sent)));
            }
            return v;
        }
    }
}
