/*
 * Drives MainActivity over the sample contacts, which the @Before loads through StartApp. Tests
 * click rows, buttons, the search box, filter radios or menu items, or scroll and idle the looper.
 * They read outcomes through Robolectric shadows: started intents, the latest alert dialog and
 * drawable resource ids. Loaders and background tasks finish later, so results are polled with
 * waitUntil, or the looper is idled for a set time where the app uses timers. goOffline clears the
 * active network so the ad and back-button paths see no connection.
 */
package com.syroto.dds;

import static com.syroto.dds.StartApp.SAMPLE;
import static com.syroto.dds.StartApp.row;
import static com.syroto.dds.StartApp.start;
import static com.syroto.dds.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syroto.dds.ads.PostAdsPopup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs, each run on MainActivity as StartApp starts it over the sample contacts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;
	ListView list;

	@Before
	public void startApp() throws Exception {
		// start fills a new provider from SAMPLE and returns once the list has an adapter, so the
		// list is already bound here.
		activity = start(SAMPLE).get();
		list = (ListView) activity.findViewById(R.id.main_contact_list);
	}

	/** The numbers in the contacts stand-in, in the list's order. */
	List<String> storedNumbers() {
		List<String> numbers = new ArrayList<>();
		// Sorting by display name, as the list does, makes index i here match list position i,
		// which rewriteOne and rewriteAll rely on.
		try (Cursor c = activity.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER }, null, null, Phone.DISPLAY_NAME + " ASC")) {
			while (c.moveToNext()) {
				numbers.add(c.getString(0));
			}
		}
		return numbers;
	}

	View shownRow(int position) {
		// getChildAt counts only on-screen views, so the adapter position is shifted by the first
		// visible one: with position 2 at the top, position 3 is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	AlertDialog clickConvert(int position) {
		shownRow(position).findViewById(R.id.convert_btn).performClick();
		// The button opens its dialog at once, so the latest dialog is the one this click showed.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Takes the network away; the returned runnable gives it back. */
	Runnable goOffline() {
		// The old info is kept so the returned runnable restores the same object; a null active
		// network is what PrivateUtils and AdView both read as offline.
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		return () -> shadowOf(manager).setActiveNetworkInfo(network);
	}

	@Test
	public void listShowsEachNumberWithColourArtAndPhoto() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// row builds a fresh view for each position from the adapter, so rows off screen are
			// read too.
			rows.add(row(list, i));
		}
		// The last field is the convert button's art, one per status: convert_one_btn for 3,
		// restore_one_btn for 4, unknown_num_btn for 5.
		assertEquals(Arrays.asList("An Nguyen | 0333456789 | convert_one_btn",
				"Binh Tran | 02033456789 | restore_one_btn",
				"Binh Tran | 0988 777 666 | unknown_num_btn",
				"Cuong Le | 043-823 4567 | convert_one_btn",
				"Dung Pham | +84 24 3823 4568 | restore_one_btn",
				"Hoa Vu | 0912 345 678 | unknown_num_btn"), rows);
		// Rows 0 to 2 have statuses 3, 4 and 5, so colours[i] is the number colour expected for
		// each status.
		int[] colours = { R.color.white_text_level1, R.color.main_color, R.color.unknown_color };
		for (int i = 0; i < 3; i++) {
			TextView number = (TextView) shownRow(i).findViewById(R.id.contact_num);
			assertEquals(activity.getResources().getColor(colours[i]), number.getCurrentTextColor());
		}
		// The sample gives row 0's contact a photo and row 1's none, so only row 1 falls back to
		// the default drawable.
		ImageView photo = (ImageView) shownRow(0).findViewById(R.id.contact_thumbnail);
		ImageView noPhoto = (ImageView) shownRow(1).findViewById(R.id.contact_thumbnail);
		assertNotEquals(R.drawable.default_thumbnail,
				shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.default_thumbnail,
				shadowOf(noPhoto.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchNarrowsByNameAndEmptyQueryShowsAll() throws Exception {
		SearchView search = (SearchView) MenuItemCompat
				.getActionView(activity.mainMenu.findItem(R.id.action_search));
		// Upper case checks that the name filter ignores case; the provider lower-cases both the
		// query and the stored name.
		search.setQuery("BINH", false);
		// The matching contact has two numbers, hence two rows.
		waitUntil(() -> list.getCount() == 2);
		assertEquals("Binh Tran | 02033456789 | restore_one_btn", row(list, 0));
		search.setQuery("", false);
		waitUntil(() -> list.getCount() == 6);
	}

	@Test
	public void convertableFilterShowsOnlyOldPrefixesAndAllBringsBackEvery() throws Exception {
		activity.findViewById(R.id.radio_convertable).performClick();
		waitUntil(() -> list.getCount() == 2);
		// Reading row 1 before row 0 moves the list's cursor backwards between them.
		assertEquals("Cuong Le | 043-823 4567 | convert_one_btn", row(list, 1));
		assertEquals("An Nguyen | 0333456789 | convert_one_btn", row(list, 0));
		// The row's buttons act on the row that the filtered list shows, wherever the cursor is.
		shownRow(1).findViewById(R.id.call_btn).performClick();
		// Filtered position 1 is the fourth stored row; the tel URI keeps the number as stored,
		// separators included.
		assertEquals("tel:043-823 4567", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.radio_all).performClick();
		waitUntil(() -> list.getCount() == 6);
	}

	@Test
	public void rowClickOpensTheContact() {
		// StartApp numbers lookup keys by distinct name from contact0 on, so the contact at row 3
		// is expected to hold contact2.
		list.performItemClick(shownRow(3), 3, list.getItemIdAtPosition(3));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/contact2", open.getDataString());
	}

	@Test
	public void callButtonDialsTheRowsNumber() {
		shownRow(4).findViewById(R.id.call_btn).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+84 24 3823 4568", call.getDataString());
	}

	/**
	 * Confirms the row's convert dialog, which must offer the number, after another row is bound,
	 * and waits for the rewrite.
	 */
	void rewriteOne(int position, String number, String shown) throws Exception {
		AlertDialog confirm = clickConvert(position);
		// The message ends with the number as it will be stored, the rewritten form.
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith(number));
		// Binding another row moves the adapter's cursor away; confirming must still rewrite the
		// clicked row.
		list.getAdapter().getView(position + 3, null, list);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rewrite runs off the main thread and the list reloads afterwards, so the row is
		// polled.
		waitUntil(() -> row(list, position).equals(shown));
		// The same index works in the provider because storedNumbers sorts by name too.
		assertEquals(number, storedNumbers().get(position));
	}

	@Test
	public void convertOneRewritesTheNumberAfterConfirm() throws Exception {
		// Status 3 becomes status 4, so the art turns to restore.
		rewriteOne(0, "02033456789", "An Nguyen | 02033456789 | restore_one_btn");
	}

	@Test
	public void revertOneRestoresTheOldNumber() throws Exception {
		// Status 4 goes back to status 3, so the art turns to convert.
		rewriteOne(1, "0333456789", "Binh Tran | 0333456789 | convert_one_btn");
	}

	@Test
	public void unknownNumberOffersCancelOnly() {
		AlertDialog dialog = clickConvert(2);
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("0988 777 666"));
		// A status 5 number has no rewrite, so only the negative button stays visible.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	/** Confirms the menu item's dialog and waits until the stand-in and the list hold the result. */
	void rewriteAll(int item, List<String> stored, int position, String shown) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The provider is checked first, since the list refreshes only after the batch notifies
		// the loader.
		waitUntil(() -> storedNumbers().equals(stored));
		waitUntil(() -> row(list, position).equals(shown));
	}

	@Test
	public void convertAllRewritesEveryOldPrefix() throws Exception {
		// Only rows 0 and 3, at status 3, change, and row 3 also loses its spaces and dash; status
		// 4 and 5 numbers stay as they were.
		rewriteAll(R.id.action_convert, Arrays.asList("02033456789", "02033456789", "0988 777 666",
				"02438234567", "+84 24 3823 4568", "0912 345 678"),
				3, "Cuong Le | 02438234567 | restore_one_btn");
	}

	@Test
	public void revertAllRestoresEveryNewPrefix() throws Exception {
		// Only rows 1 and 4, at status 4, change; row 4 keeps its +84 lead-in but loses its
		// spaces.
		rewriteAll(R.id.action_revert, Arrays.asList("0333456789", "0333456789", "0988 777 666",
				"043-823 4567", "+84438234568", "0912 345 678"),
				4, "Dung Pham | +84438234568 | convert_one_btn");
	}

	@Test
	public void addContactOpensTheInsertScreen() {
		shadowOf(activity).clickMenuItem(R.id.action_add_contact);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
	}

	@Test
	public void aboutShowsVersionAndReleaseDate() {
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version: 1.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals("Release date: 2026-08-01",
				((TextView) about.findViewById(R.id.about_release_day)).getText().toString());
	}

	@Test
	public void filterBarHidesOnScrollDownAndShowsOnScrollUp() {
		View filterBar = activity.findViewById(R.id.filter_layout);
		long t = SystemClock.uptimeMillis();
		// Down at y 200, then a move to y 120, drags the finger 80 px up, which scrolls the list
		// down.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 120, 0));
		// Idling 300 ms lets any delayed visibility change run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.GONE, filterBar.getVisibility());
		// Moving back to y 200 is an upward scroll, which brings the bar back.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, filterBar.getVisibility());
	}

	@Test
	public void bannerComesBackEvery20sWhileOnlineAndStaysOutOffline() {
		View banner = activity.adsLayout;
		assertNull("the first tick removes the banner", banner.getParent());
		Object firstRequest = activity.adRequest;
		// At 20 s the banner is back under fullLayout, with a new request object, so each return
		// loads a new ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertSame(activity.fullLayout, banner.getParent());
		assertNotSame(firstRequest, activity.adRequest);
		// Ten seconds later it is detached again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(banner.getParent());
		goOffline();
		// Offline, a further 30 s passes without it coming back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(banner.getParent());
	}

	@Test
	public void failedLoadRemovesTheBannerUntilOnlineAgain() {
		// The network goes before the second activity is built, so that activity's first ad load
		// fails.
		Runnable online = goOffline();
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		View banner = offline.adsLayout;
		assertNull(banner.getParent());
		online.run();
		// Within 3 s of the network returning, the banner is attached again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSame(offline.fullLayout, banner.getParent());
	}

	@Test
	public void backOpensThePostAdsPopupOnlyWhileOnlineAndFinishes() {
		activity.onBackPressed();
		assertEquals(PostAdsPopup.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back finishes the activity whether or not the popup was started.
		assertTrue(activity.isFinishing());
		goOffline();
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		offline.onBackPressed();
		// Offline, no popup is started.
		assertNull(shadowOf(offline).getNextStartedActivity());
		assertTrue(offline.isFinishing());
	}
}
