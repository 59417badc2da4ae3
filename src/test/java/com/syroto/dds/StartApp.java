package com.syroto.dds;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.providers.contacts.ContactsProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric as its host: registers the contacts stand-in, fills it from a
 * CSV file, starts MainActivity and prints the screen's title and list rows. Run it with
 * mvn -q test -Dtest=StartApp -Dcontacts=FILE (the sample stubs/contacts.csv without -Dcontacts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static final String SAMPLE = "stubs/contacts.csv";

	/**
	 * Each CSV line is one phone number: display name, number, then optionally the phone type and
	 * the path of a photo, relative to the CSV file. Lines with the same name are one contact.
	 */
	static ActivityController<MainActivity> start(String csv) throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class,
				ContactsContract.AUTHORITY);
		Map<String, String> lookups = new HashMap<>();
		Path file = Paths.get(csv);
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] fields = line.split(",");
			String name = fields[0].trim();
			ContentValues row = new ContentValues();
			row.put(Phone.DISPLAY_NAME, name);
			row.put(Phone.LOOKUP_KEY, lookups.computeIfAbsent(name, n -> "contact" + lookups.size()));
			row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row.put(Phone.NUMBER, fields[1].trim());
			row.put(Phone.TYPE, fields.length > 2 ? fields[2].trim() : String.valueOf(Phone.TYPE_MOBILE));
			if (fields.length > 3) {
				ContentValues photo = new ContentValues();
				photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				photo.put(Photo.PHOTO, Files.readAllBytes(file.resolveSibling(fields[3].trim())));
				row.put(Phone.PHOTO_ID, ContentUris.parseId(contacts.insert(Data.CONTENT_URI, photo)));
			}
			contacts.insert(Data.CONTENT_URI, row);
		}
		// A phone is in touch mode once a finger is on its screen, so no view holds focus.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) app.get().findViewById(R.id.main_contact_list);
		waitUntil(() -> list.getAdapter() != null);
		return app;
	}

	/** Runs the main looper, as the phone does while loaders and tasks work, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("The app did not get there in 5 s");
	}

	/** One list row as the screen shows it: name, number and the convert button's art. */
	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		int art = shadowOf(row.findViewById(R.id.convert_btn).getBackground()).getCreatedFromResId();
		return ((TextView) row.findViewById(R.id.contact_name)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.contact_num)).getText() + " | "
				+ list.getResources().getResourceEntryName(art);
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = start(System.getProperty("contacts", SAMPLE)).get();
		System.out.println(activity.getSupportActionBar().getTitle());
		ListView list = (ListView) activity.findViewById(R.id.main_contact_list);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(row(list, i));
		}
	}
}
