/*
 * Drives the postcard screens end to end under Robolectric, always starting from the organizer's
 * drawer and taking each started activity by hand through next(). Before each test a local account
 * service and a places service are started and their URIs are written into static request fields,
 * so the screens' pricing, sending and address hints go to them. The tests then check the screens
 * and also what the account service recorded. Static singletons (the account instance and the card
 * storage reference count) are reset before each test, and billing goes back to unpaid afterwards,
 * so no test sees another's state. Helpers fill address dialogs, tick recipients and press the
 * latest dialog's buttons, mostly ending with idle() so queued main-thread work has run before the
 * next assertion.
 */
package com.galronor.android.photostudio.ui;

import static com.galronor.android.photostudio.ui.StartTest.until;

import static com.galronor.android.photostudio.ui.StartTest.idle;
import static com.galronor.android.photostudio.ui.StartTest.startOrganizer;
import static com.galronor.android.photostudio.ui.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Autocomplete;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Countries;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.ui.ActPostcard;
import com.galronor.android.library.photostudio.ui.ActPostcardDetail;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.account.AccountService;
import standin.billing.Billing;
import standin.places.PlacesService;

/** Postcards from the organizer's drawer: the manager, making a card, recipients, payment and sending, deleting. */
@RunWith(RobolectricTestRunner.class)
public class PostcardsTest {

    /**
     * Started fresh in services() and stopped in stop(); tests read its bundle(1) to see whether a
     * send was confirmed and to whom.
     */
    private AccountService service;
    /**
     * Serves address hints; one place is added in services(), and
     * failedHintDetailsCloseTheProgress stops it midway so the details lookup fails.
     */
    private PlacesService places;

    /**
     * The static URI fields are set here, before any screen starts, so the screens' requests reach
     * these local services.
     */
    @Before public void services() throws Exception {
        service = AccountService.start();
        ZaRequest.URI_ACCOUNT = service.accountUri();
        ZaRequest.URI_POSTCARD = service.postcardUri();
        places = PlacesService.start();
        Autocomplete.URI_PLACES = places.uri();
        // The one place the hint tests expect: typing "Example Str" matches it alone, giving an
        // adapter with one item.
        places.addPlace("Example Street 100", "San Francisco", "CA", "US", "94105");
        // Clears the static mInstance by reflection so an account instance made in an earlier test
        // is not carried into this one.
        java.lang.reflect.Field instance = ZonerAccount.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the card storage is one per process, open while a screen holds it; each test is a new process
        java.lang.reflect.Field references = CardStorage.class.getDeclaredField("numReferences");
        references.setAccessible(true);
        references.set(null, 0);
    }

    /**
     * Stops both services and clears the paid flag that paidCardIsSentWithItsArrival sets, so the
     * next test starts unpaid.
     */
    @After public void stop() {
        service.stop();
        places.stop();
        Billing.setPaid(false);
    }

    /**
     * A blue photo is written to DCIM so the picture selector's disk grid shows it; the card gets
     * a frame and a font, is kept unfinished by going back and pressing the positive button, and
     * is then checked in the manager and reopened.
     */
    @Test public void photoCardWithFrameAndFontSavedUnfinishedAndReopened() throws Exception {
        Bitmap photo = Bitmap.createBitmap(350, 248, Bitmap.Config.ARGB_8888);
        // 0xff3366cc has red 0x33 and blue 0xcc, the values the saved front is compared against
        // below.
        photo.eraseColor(0xff3366cc);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "beach.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ActPostcardManager manager = manager();
        manager.findViewById(R.id.postcard_promo_new).performClick();
        // next() reads the intent the manager started and builds the card activity from it,
        // because Robolectric does not launch started activities by itself.
        ActPostcard card = next(manager, ActPostcard.class);

        // the picture: the phone's photo, picked in the picture selector
        card.findViewById(R.id.postcard_picture_image).performClick();
        ActPictureSelect picker = next(card, ActPictureSelect.class);
        AbsListView files = (AbsListView) picker.getFragmentManager().findFragmentById(com.galronor.android.photostudio.R.id.picture_select_disk)
                .getView().findViewById(com.galronor.android.photostudio.R.id.disk_grid);
        // Position 0 is the photo written above.
        files.performItemClick(null, 0, 0);
        picker.findViewById(com.galronor.android.photostudio.R.id.picture_select_ok).performClick();
        // The picker's result is handed back to the card by hand, because the two activities are
        // not linked here.
        shadowOf(card).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // until() polls rather than asserting at once, because Next may be enabled some time after
        // the result is delivered.
        until(() -> card.findViewById(R.id.postcard_next).isEnabled());
        ((ViewGroup) card.findViewById(R.id.postcard_picture_frames)).findViewWithTag(CardFrames.FRAME_BLACK1).performClick();
        card.findViewById(R.id.postcard_next).performClick();
        until(() -> card.findViewById(R.id.postcard_text).getVisibility() == View.VISIBLE);
        // a card was made: tomorrow's reminder of unfinished cards is booked (NotificationsTest fires it)
        assertTrue(shadowOf((android.app.AlarmManager) card.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(com.galronor.android.library.photostudio.cards.Notifier.class.getName())));

        // the text, in a chosen font
        ((TextView) card.findViewById(R.id.postcard_text_message)).setText("Greetings from the sea");
        ((ViewGroup) card.findViewById(R.id.postcard_text_font)).findViewWithTag(CardFonts.FONT_MARCK).performClick();
        card.findViewById(R.id.postcard_next).performClick();
        until(() -> card.findViewById(R.id.postcard_send).getVisibility() == View.VISIBLE);

        // kept unfinished: the manager lists it, and it opens again with its picture, frame, text and font
        card.onBackPressed();
        // idle() lets the back press show its dialog; the positive button keeps the card, which
        // the saved status checked below confirms.
        idle();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Keeping the card closes the editor.
        assertTrue(card.isFinishing());
        // A new manager is opened so that its list is built with the card just saved.
        manager = manager();
        ExpandableListView cards = manager.findViewById(R.id.manager_card_list);
        // Row 0 of the item statuses belongs to the saved card.
        assertEquals(manager.getString(R.string.postcard_manager_history_saved), texts(cards, R.id.postcard_item_status).get(0));
        Postcard saved = (Postcard) cards.getExpandableListAdapter().getChild(0, 0);
        // The saved front image is read back from the path stored with the card.
        Bitmap front = BitmapFactory.decodeFile(saved.imagePath);
        // The front is 1748 pixels wide, while the picked photo was 350.
        assertEquals(1748, front.getWidth());
        assertEquals(0xff212121, front.getPixel(20, 20)); // the frame
        int c = front.getPixel(874, 620); // the photo
        // Only red and blue are checked, each within 8 of the source's 0x33 and 0xcc, because JPEG
        // encoding shifts colours slightly.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x33) < 8 && Math.abs(Color.blue(c) - 0xcc) < 8);

        // Flat row 2 is the row deleteACardAndAnAddress also opens for the kept card; clicking it
        // reopens the card.
        cards.performItemClick(null, 2, 0);
        ActPostcard again = next(manager, ActPostcard.class);
        // The card reopens at the send step, where it was left.
        assertEquals(View.VISIBLE, again.findViewById(R.id.postcard_send).getVisibility());
        assertEquals("Greetings from the sea", ((TextView) again.findViewById(R.id.postcard_text_message)).getText().toString());
        assertTrue(((ViewGroup) again.findViewById(R.id.postcard_text_font)).findViewWithTag(CardFonts.FONT_MARCK).isSelected());
    }

    /**
     * One recipient is completed from a place hint and one is typed with a country from the
     * spinner; with both ticked, the count reads 2 and the price $3.98, which is twice 1.99.
     */
    @Test public void templateCardToTwoRecipientsWithHintsAndACountry() throws Exception {
        ActPostcard card = templateCard(manager());
        assertEquals("Merry Christmas", ((TextView) card.findViewById(R.id.postcard_preview_text)).getText().toString());

        // the first: the street typed in part, the rest from the hint picked
        AlertDialog dialog = addressDialog(card, "John Smith", "Example Str", "", "");
        AutoCompleteTextView street = dialog.findViewById(R.id.address_address);
        // until() polls because the hints come back from the places service asynchronously.
        until(() -> street.getAdapter().getCount() == 1);
        assertEquals("Example Street 100, San Francisco, US", street.getAdapter().getItem(0).toString());
        // Picking the hint fills city and zip from the place's details; the zip is waited on
        // because the details arrive after the pick.
        street.getOnItemClickListener().onItemClick(null, null, 0, 0);
        until(() -> "94105".equals(((TextView) dialog.findViewById(R.id.address_code)).getText().toString()));
        assertEquals("San Francisco", ((TextView) dialog.findViewById(R.id.address_city)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the second: a country from the list; without a name it is refused
        AlertDialog second = addressDialog(card, "", "Vinarska 5", "Brno", "602 00");
        ((Spinner) second.findViewById(R.id.address_country)).setSelection(Countries.getIdx("CZ"));
        // The positive button stays disabled while the name is empty, even though street, city,
        // zip and country are all set.
        assertFalse(second.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) second.findViewById(R.id.address_name)).setText("Jana Novak");
        assertTrue(second.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ListView list = card.findViewById(R.id.postcard_send_list);
        // Each row joins name, street, city, state if any, country name and zip: the hinted
        // address has CA, and the typed Czech one has no state.
        assertEquals(Arrays.asList("John Smith, Example Street 100, San Francisco, CA, United States, 94105", "Jana Novak, Vinarska 5, Brno, Czech Republic, 602 00"),
                texts(list, R.id.address_item_address));
        check(card, 1);
        check(card, 2);
        assertEquals("2 postcards", ((TextView) card.findViewById(R.id.postcard_send_count)).getText().toString());
        assertEquals("$3.98", ((TextView) card.findViewById(R.id.postcard_send_price)).getText().toString());
    }

    /**
     * Stopping the places service after the hints are listed makes the details request fail; the
     * progress fragment must appear, then go away, and the city stays empty.
     */
    @Test public void failedHintDetailsCloseTheProgress() throws Exception {
        ActPostcard card = templateCard(manager());
        AlertDialog dialog = addressDialog(card, "John Smith", "Example Str", "", "");
        AutoCompleteTextView street = dialog.findViewById(R.id.address_address);
        until(() -> street.getAdapter().getCount() == 1);
        places.stop(); // the details of the hint picked can't be had
        street.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Runs the pending fragment transaction now so the progress fragment can be found straight
        // away.
        card.getFragmentManager().executePendingTransactions();
        assertTrue(card.getFragmentManager().findFragmentByTag("progress_dialog_fragment") != null);
        until(() -> card.getFragmentManager().findFragmentByTag("progress_dialog_fragment") == null);
        assertEquals("", ((TextView) dialog.findViewById(R.id.address_city)).getText().toString());
    }

    /**
     * Billing starts unpaid, so payment fails: an error toast shows, the buy button stays, bundle
     * 1 is not confirmed, and the card remains among those not sent.
     */
    @Test public void unpaidPaymentStopsTheSend() throws Exception {
        ActPostcardDetail detail = payForCard();
        // The toast is the two error strings joined by a newline.
        assertEquals(detail.getString(R.string.postcard_error_paypal) + "\n" + detail.getString(R.string.de_paypal), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.postcard_detail_buy).getVisibility());
        assertFalse(service.bundle(1).confirmed);
        ExpandableListView cards = manager().findViewById(R.id.manager_card_list);
        assertEquals(1, cards.getExpandableListAdapter().getChildrenCount(1)); // not sent
    }

    /**
     * With billing set to paid, the send goes through: the status starts with "Sent: ", bundle 1
     * is confirmed for John Smith, and the sent card in the manager shows its arrival date.
     */
    @Test public void paidCardIsSentWithItsArrival() throws Exception {
        Billing.setPaid(true);
        ActPostcardDetail detail = payForCard();
        until(() -> ((TextView) detail.findViewById(R.id.postcard_detail_status)).getText().toString().startsWith("Sent: "));
        assertTrue(service.bundle(1).confirmed);
        assertEquals(Arrays.asList("John Smith"), service.bundle(1).recipients);

        ActPostcardManager manager = manager();
        ExpandableListView cards = manager.findViewById(R.id.manager_card_list);
        // Group 2, child 0 is packed and turned into a flat position because performItemClick
        // takes flat rows, which depend on the groups above.
        int row = cards.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        cards.performItemClick(null, row, 0);
        ActPostcardDetail sent = next(manager, ActPostcardDetail.class);
        Postcard card = sent.getIntent().getParcelableExtra("detail_card");
        // The expected date is worked out the same way as the screen does: the first address's ETA
        // from the send time, in the medium date format, so the check does not depend on a fixed
        // date.
        String eta = DateFormat.getMediumDateFormat(sent).format(card.addresses[0].getEta(card.sent));
        assertEquals("Arrives: " + eta, ((TextView) sent.findViewById(R.id.postcard_item_status)).getText().toString());
    }

    /**
     * A kept card and one address are made, and each is then deleted through its context menu's
     * first item and a confirming positive button.
     */
    @Test public void deleteACardAndAnAddress() throws Exception {
        ActPostcard card = templateCard(manager());
        card.onBackPressed();
        idle();
        dialogButton(AlertDialog.BUTTON_POSITIVE); // keep it
        ActPostcardManager manager = manager();
        // The new-address menu item opens the address dialog, which fill() then completes.
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.postcard_new_address));
        idle();
        AlertDialog dialog = fill("John Smith", "Example Street 100", "San Francisco", "94105");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ExpandableListView cards = manager.findViewById(R.id.manager_card_list);
        // Child view 2 is the kept card's row; once it is deleted, group 0 has no children.
        cards.showContextMenuForChild(cards.getChildAt(2));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, cards.getExpandableListAdapter().getChildrenCount(0));

        // The addresses are on the second tab; idle() lets its list load before the count.
        manager.getActionBar().selectTab(manager.getActionBar().getTabAt(1));
        ListView addresses = manager.findViewById(R.id.manager_address_list);
        idle();
        assertEquals(1, addresses.getCount());
        addresses.showContextMenuForChild(addresses.getChildAt(0));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, addresses.getCount());
        // With no addresses left, the empty view is shown.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.manager_address_empty).getVisibility());
    }

    /** A card from the manager's template, its message written, at the recipients step with the prices loaded. */
    private static ActPostcard templateCard(ActPostcardManager manager) throws Exception {
        ((ViewGroup) manager.findViewById(R.id.postcard_templates)).getChildAt(0).performClick();
        ActPostcard card = next(manager, ActPostcard.class);
        card.findViewById(R.id.postcard_next).performClick();
        idle();
        ((TextView) card.findViewById(R.id.postcard_text_message)).setText("Merry Christmas");
        card.findViewById(R.id.postcard_next).performClick();
        // Waits until the send count shows its zero text, which means the send step is showing
        // with nothing ticked.
        until(() -> card.getString(R.string.postcard_send_count_zero).equals(((TextView) card.findViewById(R.id.postcard_send_count)).getText().toString()));
        return card;
    }

    /** The card sent to one recipient: the bundle made, then paid for through PayPal on the card's details. */
    private static ActPostcardDetail payForCard() throws Exception {
        ActPostcard card = templateCard(manager());
        // The address dialog is filled and confirmed in one step, giving the single recipient in
        // row 1.
        addressDialog(card, "John Smith", "Example Street 100", "San Francisco", "94105").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        check(card, 1);
        card.findViewById(R.id.postcard_send_buy).performClick();
        // The detail screen may start some time after the buy click; peekNextStartedActivity
        // leaves the intent queued so that next() can still take it.
        until(() -> shadowOf(card).peekNextStartedActivity() != null);
        ActPostcardDetail detail = next(card, ActPostcardDetail.class);
        // The payment choice dialog comes up later on the detail screen, so the wait is for a
        // dialog that holds the payment button.
        until(() -> ShadowAlertDialog.getLatestDialog().findViewById(R.id.payment_paypal) != null);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.payment_paypal).performClick();
        idle();
        return detail;
    }

    /**
     * Opens the add-address dialog from the card's send step and fills it; the caller still has to
     * press its positive button.
     */
    private static AlertDialog addressDialog(ActPostcard card, String name, String street, String city, String zip) {
        card.findViewById(R.id.address_add_layout).performClick();
        idle();
        return fill(name, street, city, zip);
    }

    private static AlertDialog fill(String name, String street, String city, String zip) {
        // Works on the latest dialog shown, so it must be called right after the address dialog
        // opens.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.address_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.address_address)).setText(street);
        ((TextView) dialog.findViewById(R.id.address_city)).setText(city);
        ((TextView) dialog.findViewById(R.id.address_code)).setText(zip);
        return dialog;
    }

    /** Ticks the recipient in that row of the send step's list (the card's preview is row 0). */
    private static void check(ActPostcard card, int row) {
        ((ListView) card.findViewById(R.id.postcard_send_list)).getChildAt(row).findViewById(R.id.address_item_checker).performClick();
        // Lets the tick update the count and price before the caller reads them.
        idle();
    }

    /** The manager, opened from the organizer's drawer. */
    private static ActPostcardManager manager() {
        // A new organizer is started on each call; the drawer row is found by the manager's title
        // text, not by a fixed position.
        ActOrganizer org = startOrganizer();
        ExpandableListView drawer = org.findViewById(com.galronor.android.photostudio.R.id.nav_list);
        int row = texts(drawer, com.galronor.android.photostudio.R.id.drawer_group_name).indexOf(org.getString(R.string.postcard_manager_title));
        drawer.getChildAt(row).findViewById(com.galronor.android.photostudio.R.id.drawer_group_name).performClick();
        return next(org, ActPostcardManager.class);
    }

    /** The activity that from started last, as the host builds it. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity also removes the intent from the queue, so each started activity
        // is taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so that its views are ready
        // for clicks.
        T act = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return act;
    }

    /**
     * Presses a button on the latest dialog shown, then idles so its effects have run.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

}
