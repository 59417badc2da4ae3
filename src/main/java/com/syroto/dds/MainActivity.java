/*
 * Lists the device's phone-number rows in a searchable list and lets the user rewrite or restore
 * numbers with DSConverter, one row at a time or for every listed row, while a bottom banner ad is
 * cycled in and out. The first loader result creates ContactAdapter. Later loads, search text and
 * the radio filter each swap the adapter's cursor through reQuery or its Filter, and isFiltering
 * decides whether that cursor is wrapped in ContactCursorWrapper. A row's convert button opens
 * oneItemConfirm, which copies the row and runs NumberConvertTask to update the contacts provider
 * off the UI thread. Scrolling slides the bottom filter bar out or in, and autoAds keeps
 * rescheduling itself on adsHandler until onDestroy removes it.
 */
package com.syroto.dds;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syroto.dds.ads.PostAdsPopup;
import com.syroto.dds.utils.PrivateUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import main.DSConverter;

public class MainActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Built during field initialization with this activity; used for the network checks that gate
	 * ad loading and the post-ads screen on back press.
	 */
	private PrivateUtils utils = PrivateUtils.getInstance(this);

	private ListView mainLV = null;
	private ContactAdapter contactAdapter = null;
	private ActionBar mActionBar = null;
	/**
	 * Set only by the "convertable" radio button. Every new cursor (onLoadFinished, reQuery,
	 * publishResults) is wrapped in ContactCursorWrapper while it is true.
	 */
	private boolean isFiltering = false;
	/**
	 * Guards hideMenu and showMenu so each slide animation starts only on a real change of state.
	 */
	private boolean isMenuHidden = false;
	View bottomMenu = null;
	/**
	 * Distance the bottom bar slides. It is refreshed on every global layout and stays 0 until the
	 * first layout pass.
	 */
	int bottomMenuHeight = 0;
	boolean isSearching = false;
	/**
	 * scrollStarted, lastFirst, lastTop and diff are shared state of onScrollListener, carried
	 * from one onScroll call to the next.
	 */
	boolean scrollStarted = false;
	int lastFirst = 0;
	int lastTop = 0;
	int diff = 0;
	/**
	 * Keeps the first Menu given to onCreateOptionsMenu so onMenuOpened has a menu when the
	 * framework passes null.
	 */
	Menu mainMenu = null;
	LinearLayout fullLayout = null;
	RelativeLayout adsLayout = null;
	AdView bottomBannerAds = null;
	AdRequest adRequest = null;
	Handler adsHandler = new Handler();
	/**
	 * Tracks whether adsLayout is attached to fullLayout. It starts true because the layout begins
	 * with the banner in place, and it stops autoAds and onAdFailedToLoad from removing the view
	 * twice.
	 */
	boolean isAdsShowing = true;

	/**
	 * Toggles the banner: a shown banner is removed and the next run comes 20 s later; a hidden
	 * one gets a fresh request and is re-added for 10 s if the network is up, otherwise it is
	 * retried in 3 s. Because init posts this right after the first loadAd, the first run finds
	 * isAdsShowing true and removes the banner at once.
	 */
	private Runnable autoAds = new Runnable() {
		public void run() {
			if (fullLayout != null) {
				if (isAdsShowing) {
					fullLayout.removeView(adsLayout);
					fullLayout.invalidate();
					isAdsShowing = false;
					adsHandler.postDelayed(autoAds, 20 * 1000);
				} else {
					// Without a network no request is made and the banner stays hidden, so the
					// cycle polls every 3 s instead of re-adding an empty view.
					if (utils.isNetWorkAvailable(getApplicationContext())) {
						adRequest = new AdRequest.Builder().build();
						bottomBannerAds.loadAd(adRequest);
						fullLayout.addView(adsLayout);
						fullLayout.invalidate();
						isAdsShowing = true;
						adsHandler.postDelayed(autoAds, 10 * 1000);
					} else {
						adsHandler.postDelayed(autoAds, 3 * 1000);
					}
				}
			} else {
				// Before init has found fullLayout, the runnable only reschedules itself.
				adsHandler.postDelayed(autoAds, 3 * 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// init must come after setContentView because every view lookup in it depends on the
		// inflated layout.
		init();

		getOverflowMenu();
	}

	/**
	 * Wires up the views, action bar, loader and ads. The adapter is created in onLoadFinished, so
	 * mainLV has no adapter until the first load completes.
	 */
	private void init() {
		fullLayout = (LinearLayout) findViewById(R.id.full_root_layout);
		adsLayout = (RelativeLayout) findViewById(R.id.ads_layout);
		mainLV = (ListView) findViewById(R.id.main_contact_list);
		mainLV.setOnScrollListener(onScrollListener);

		// support action bar initial config
		mActionBar = getSupportActionBar();
		mActionBar.setLogo(R.drawable.logo);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setTitle(" " + getResources().getString(R.string.app_name));
		mActionBar.setDisplayShowTitleEnabled(true);
		bottomMenu = findViewById(R.id.filter_layout);

		ViewTreeObserver vto = bottomMenu.getViewTreeObserver();
		// The listener is never removed, so bottomMenuHeight follows every relayout of the bar,
		// not just the first.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				bottomMenuHeight = bottomMenu.getHeight();
			}
		});

		// load data
		getSupportLoaderManager().initLoader(0, null, this);

		// initial banner ads
		bottomBannerAds = (AdView) findViewById(R.id.bottom_banner_ads);
		adRequest = new AdRequest.Builder()
				.build();
		bottomBannerAds.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load removes the banner at once; autoAds later re-adds it with a new
				// request when the network is available.
				if (isAdsShowing) {
					fullLayout.removeView(adsLayout);
					fullLayout.invalidate();
					isAdsShowing = false;
				}
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLeftApplication() {
			}
		});
		bottomBannerAds.loadAd(adRequest);
		adsHandler.post(autoAds);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		// Each change of the query text starts a new pass of the adapter's Filter. The query is
		// matched against the provider in performFiltering, and publishResults swaps the cursor.
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(menu.findItem(R.id.action_search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(this
				.getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				isSearching = true;
				contactAdapter.getFilter().filter(newText);
				return true;
			}
		});

		// Only the first menu is kept; later calls to onCreateOptionsMenu do not replace it.
		if (mainMenu == null) {
			mainMenu = menu;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_add_contact) {
			// add contact
			Intent addIntent = new Intent(Intent.ACTION_INSERT);
			addIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			startActivity(addIntent);
			return true;
		} else if (id == R.id.action_search) {
			// The expand and collapse listener is attached when the search item is selected. From
			// then on it keeps isSearching in step with the open and closed state of the search
			// view.
			item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					isSearching = true;
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					isSearching = false;
					return true;
				}
			});
		} else if (id == R.id.action_convert) {
			convertAllConfirm();
		} else if (id == R.id.action_revert) {
			revertAllConfirm();
		} else if (id == R.id.action_about) {
			showAboutDialog();
		}

		// Every branch except "add contact" also falls through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses reflection to set the private static sHasPermanentMenuKey of ViewConfiguration to
	 * false, so the framework treats the device as having no hardware menu key and shows the
	 * overflow button. Any reflection failure is printed and ignored.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menu == null) {
			menu = mainMenu;
		}
		// The menu is matched by simple class name so both framework and support MenuBuilder
		// qualify. A missing method is ignored, and any other reflection failure crashes.
		if (featureId == Window.FEATURE_ACTION_BAR || featureId == Window.FEATURE_OPTIONS_PANEL) {
			if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
				    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible",boolean.class);
				    m.setAccessible(true);
				    m.invoke(menu,true);
				} catch(NoSuchMethodException e) {
					// Device does not have that method
				} catch (Exception e) {
				   throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	/**
	 * Queries one row per phone number, sorted by display name. The id and args are ignored, so
	 * restartLoader(0, ...) simply re-runs this query.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, Phone.CONTENT_URI,
				DoiDauSo.CONTACT_PROJECTION,
				null, null, Phone.DISPLAY_NAME + " ASC");
	}

	/**
	 * Only the first result builds the adapter and the row-click handler. Every later result, such
	 * as after restartLoader or a provider change, calls reQuery, which runs a fresh query with
	 * the current search text and the isFiltering setting instead of using this cursor.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (contactAdapter == null) {
			if (isFiltering) {
				ContactCursorWrapper mCursorWraper = new ContactCursorWrapper(
						cursor);
				contactAdapter = new ContactAdapter(getApplicationContext(),
						mCursorWraper, false);
			} else {
				contactAdapter = new ContactAdapter(getApplicationContext(),
						cursor, false);
			}
			mainLV.setAdapter(contactAdapter);
			mainLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// getItem returns the adapter's shared cursor moved to this row, so the lookup
					// key is read right away, before anything else moves the cursor.
					Cursor mCursor = (Cursor) parent.getAdapter().getItem(position);
					Uri uri = Uri
							.withAppendedPath(
									ContactsContract.Contacts.CONTENT_LOOKUP_URI,
									mCursor.getString(mCursor
											.getColumnIndex("lookup")));
					intent.setData(uri);
					startActivity(intent);
				}
			});
		} else {
			contactAdapter.reQuery();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Binds phone rows to main_item_view. searchConstraint keeps the last search text so reQuery
	 * can repeat the same search.
	 */
	class ContactAdapter extends CursorAdapter implements Filterable {
		ArrayList<String> nameList = null;
		/**
		 * Holds only the constructor's cursor. changeCursor does not update this field, so the
		 * live cursor comes from getCursor().
		 */
		Cursor mCorsor = null;
		LayoutInflater inflater = null;
		String searchConstraint = "";

		public ContactAdapter(Context con, Cursor c, boolean autoRequery) {
			super(con, c, autoRequery);
			mCorsor = c;
			inflater = LayoutInflater.from(con);
			nameList = new ArrayList<>();
		}

		/**
		 * The superclass call also moves the cursor; the shared cursor is returned positioned at
		 * the row, so callers must read it before another bind or lookup moves it.
		 */
		@Override
		public Object getItem(int position) {
			super.getItem(position);

			Cursor cur = getCursor();
			cur.moveToPosition(position);
			return cur;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView nameTV = (TextView) view.findViewById(R.id.contact_name);
			nameTV.setText(cursor.getString(cursor
					.getColumnIndex(DoiDauSo.DISPLAY_NAME)));
			nameList.add(cursor.getString(cursor
					.getColumnIndex(DoiDauSo.DISPLAY_NAME)));

			QuickContactBadge mBadge = (QuickContactBadge) view
					.findViewById(R.id.contact_thumbnail);
			// Builds the contact lookup URI from the row's contact _ID and LOOKUP_KEY, so tapping
			// the badge opens that contact.
			Uri mContactUri = Contacts.getLookupUri(cursor.getLong(cursor
					.getColumnIndex(Contacts._ID)), cursor.getString(cursor
					.getColumnIndex(Contacts.LOOKUP_KEY)));
			mBadge.assignContactUri(mContactUri);
			String photoId = cursor.getString(cursor
					.getColumnIndex(Phone.PHOTO_ID));
			// A row with no PHOTO_ID gets the bundled default image. Otherwise the photo's Data
			// row id is passed to fetchThumbnail, which may return null.
			if (photoId != null) {
				mBadge.setImageBitmap(fetchThumbnail(cursor.getInt(cursor
						.getColumnIndex(Phone.PHOTO_ID))));
			} else {
				mBadge.setImageDrawable(getResources().getDrawable(
						R.drawable.default_thumbnail));
			}

			TextView phoneNum = (TextView) view.findViewById(R.id.contact_num);
			phoneNum.setText(cursor.getString(cursor
					.getColumnIndex(Phone.NUMBER)));

			Button callBtn = (Button) view.findViewById(R.id.call_btn);
			callBtn.setBackgroundResource(R.drawable.call_btn);
			// The row position is stored as a tag keyed by the button's own id. Recycled views get
			// a new position on each bind, and the click handlers read the position back at click
			// time.
			callBtn.setTag(callBtn.getId(),
					Integer.valueOf(cursor.getPosition()));
			callBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = ((Integer) v.getTag(v.getId())).intValue();
					// The number is read from the adapter cursor at click time, so it reflects the
					// current cursor, not the one bound when the row was drawn.
					Cursor cursor = (Cursor) contactAdapter.getItem(position);
					String phoneNum = cursor.getString(cursor
							.getColumnIndex(Phone.NUMBER));
					// ACTION_CALL places the call directly, without showing the dialer first.
					Intent callIntent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + phoneNum));
					startActivity(callIntent);
				}
			});

			Button convertBtn = (Button) view.findViewById(R.id.convert_btn);
			convertBtn.setTag(convertBtn.getId(),
					Integer.valueOf(cursor.getPosition()));
			convertBtn.setOnClickListener(convertOnClickListener);
			String num = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			// The converter's status picks the icon and number color: 3 shows the convert icon, 4
			// the restore icon, 5 the unknown icon. Any other status leaves whatever the recycled
			// view last showed.
			DSConverter converter = new DSConverter(num);
			if(converter.getStatus() == 3){
				// click convert
				convertBtn.setBackgroundResource(R.drawable.convert_one_btn);
				phoneNum.setTextColor(getResources().getColor(
						R.color.white_text_level1));

			}else if(converter.getStatus() == 4){
				// click restore
				convertBtn.setBackgroundResource(R.drawable.restore_one_btn);
				phoneNum.setTextColor(getResources().getColor(
						R.color.main_color));
			}else if(converter.getStatus() == 5){
				// unknown
				convertBtn.setBackgroundResource(R.drawable.unknown_num_btn);
				phoneNum.setTextColor(getResources().getColor(
						R.color.unknown_color));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.main_item_view, parent, false);
		}

		/**
		 * Runs the query on the calling thread. An empty constraint lists every phone row;
		 * otherwise the text is appended to CONTENT_FILTER_URI, so "ann" becomes
		 * Phone.CONTENT_FILTER_URI/ann. changeCursor closes the previous cursor.
		 */
		public void reQuery() {
			Uri baseUri = null;
			if (this.searchConstraint.length() == 0) {
				baseUri = Phone.CONTENT_URI;
			} else {
				baseUri = Uri.withAppendedPath(
						ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
						this.searchConstraint.toString());
			}
			Cursor newCursor = getContentResolver().query(baseUri,
					DoiDauSo.CONTACT_PROJECTION,
					null, null, Phone.DISPLAY_NAME + " ASC");
			if (isFiltering) {
				ContactCursorWrapper mCursorWraper = new ContactCursorWrapper(
						newCursor);
				changeCursor(mCursorWraper);
			} else {
				changeCursor(newCursor);
			}
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					if (isFiltering) {
						ContactCursorWrapper mCursorWraper = new ContactCursorWrapper(
								(Cursor) results.values);
						changeCursor(mCursorWraper);
					} else {
						changeCursor((Cursor) results.values);
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// The text is lowercased and stored in searchConstraint, so "Ann" is queried
					// as "ann" and a later reQuery repeats that same search.
					CharSequence tempStr = constraint.toString().toLowerCase();
					searchConstraint = tempStr.toString();

					Uri baseUri = null;
					if (tempStr.length() == 0) {
						baseUri = Phone.CONTENT_URI;
					} else {
						baseUri = Uri
								.withAppendedPath(
										ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
										tempStr.toString());
					}
					Cursor newCursor = getContentResolver().query(baseUri,
							DoiDauSo.CONTACT_PROJECTION,
							null, null, Phone.DISPLAY_NAME + " ASC");
					// The count is taken from the provider's row count before any wrapping;
					// publishResults uses only values.
					results.count = newCursor.getCount();
					results.values = newCursor;
					return results;
				}
			};
			return filter;
		}

	}

	/**
	 * Treats thumbnailId as a Data row id and decodes column 0 of PHOTO_BITMAP_PROJECTION as a
	 * bitmap. It returns null when there is no row or the blob is null, and it closes the cursor
	 * in every case.
	 */
	final Bitmap fetchThumbnail(final int thumbnailId) {
		Bitmap thumbnail = null;
		final Uri thumbnailUri = ContentUris.withAppendedId(
				ContactsContract.Data.CONTENT_URI, thumbnailId);
		Cursor cursor = this.getApplicationContext().getContentResolver()
				.query(thumbnailUri, DoiDauSo.PHOTO_BITMAP_PROJECTION, null,
						null, null);
		try {
			if (cursor.moveToFirst()) {
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0,
							thumbnailBytes.length);
				}
			}
		} finally {
			cursor.close();
		}
		return thumbnail;
	}

	/**
	 * One listener is shared by all rows; the row is found from the position tag set in bindView.
	 */
	View.OnClickListener convertOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = ((Integer) v.getTag(v.getId())).intValue();
			oneItemConfirm(position);
		}
	};

	private void oneItemConfirm(final int position) {
		// The list rebinds rows on the shared adapter cursor while the dialog is open and the task
		// runs, moving or closing it, so both read a copy of this row.
		Cursor shown = (Cursor) contactAdapter.getItem(position);
		// Every column is copied as a string into a one-row MatrixCursor, so numeric columns such
		// as _ID come back as text, which is the form the selection arguments in NumberConvertTask
		// use.
		final MatrixCursor cursor = new MatrixCursor(shown.getColumnNames(), 1);
		MatrixCursor.RowBuilder copy = cursor.newRow();
		for (int i = 0; i < shown.getColumnCount(); i++) {
			copy.add(shown.getString(i));
		}
		cursor.moveToFirst();
		String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		DSConverter converter = new DSConverter(number);
		// The row view is found by its offset from the first visible row: position 12 with the
		// first visible row at 10 gives child 2.
		int firstPst = mainLV.getFirstVisiblePosition();
		final View view = mainLV.getChildAt(position - firstPst);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(number);
		// Status 4 previews reset() and runs the task as a restore; status 3 previews convert()
		// and runs it as a convert; status 5 only shows the number and offers no OK button.
		if (converter.getStatus() == 4) {
			// revertable
			String message = getResources().getString(R.string.restore_one_confirm)
					+ "<font color=#0000ff> "
					+ converter.reset()
					+ "</font>";
			builder.setMessage(Html.fromHtml(message));

			builder.setPositiveButton(
					getResources().getString(R.string.dialog_btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NumberConvertTask task = new NumberConvertTask(view,
									cursor, 2);
							task.execute();
						}
					});

		} else if (converter.getStatus() == 3) {
			// convertable
			String message = getResources().getString(R.string.convert_one_confirm)
					+ "<font color=#0000ff> "
					+ converter.convert()
					+ "</font>";
			builder.setMessage(Html.fromHtml(message));
			
			builder.setPositiveButton(
					getResources().getString(R.string.dialog_btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// In this branch the row view is looked up again when OK is pressed,
							// so it matches the list as it is after any scrolling while the dialog
							// was open.
							int firstPst = mainLV.getFirstVisiblePosition();
							final View view = mainLV.getChildAt(position - firstPst);
							NumberConvertTask task = new NumberConvertTask(view,
									cursor, 1);
							task.execute();
						}
					});
		} else if(converter.getStatus() == 5){
			// unknown
			String message = getResources().getString(R.string.unknown_num_confirm)
					+ "<font color=#0000ff> "
					+ number
					+ "</font>";
			builder.setMessage(Html.fromHtml(message));
		}

		builder.setCancelable(true);
		builder.setNegativeButton(
				getResources().getString(R.string.dialog_btn_cancel), null);
		builder.create().show();
	}

	/**
	 * Spins the row's convert button while the number is rewritten in the contacts provider, then
	 * sets the button's icon from the new status.
	 */
	class NumberConvertTask extends AsyncTask<Void, Void, Integer> {
		View view = null;
		Cursor cursor = null;
		View animView = null;
		int option = -1;

		public NumberConvertTask(View v, Cursor c, int option) {
			view = v;
			cursor = c;
			this.option = option;
			// The constructor runs on the UI thread, so the button is found before any background
			// work starts.
			animView = view.findViewById(R.id.convert_btn);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Turns the button around its own center once every 500 ms and repeats until
			// onPostExecute clears it.
			Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setStartOffset(0);
			anim.setDuration(500);
			anim.setRepeatMode(Animation.RESTART);
			anim.setRepeatCount(Animation.INFINITE);
			animView.startAnimation(anim);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The status is taken again from the row's number, which is the one the dialog showed.
			String phoneNum = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			// returns the new status: 3 convertable, 4 revertable, -1 on failure
			int status = -1;
			DSConverter converter = new DSConverter(phoneNum);
			// A revertable number (status 4) is written back as reset(), after which the row
			// counts as convertable again (3).
			if(converter.getStatus() == 4){
				phoneNum = converter.reset();
				String type = cursor.getString(cursor.getColumnIndex(Phone.TYPE));

				ContentResolver contentResolver = getContentResolver();
				String[] numberParams = {
						cursor.getString(cursor.getColumnIndex(Phone._ID)),
						type
				};
				// Matches exactly one Data row by its _ID, the phone MIME type and the phone TYPE
				// taken from the copied row; the id and type go in as bound arguments.
				String where = ContactsContract.Data._ID
						+ "=? AND "
						+ ContactsContract.Data.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						+ "' AND "
						+ ContactsContract.CommonDataKinds.Phone.TYPE + "=?";
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where, numberParams)
						.withValue(
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										phoneNum).build());
				// The single update goes through applyBatch; a remote or operation failure is
				// printed and reported as -1.
				try {
					contentResolver.applyBatch(
							ContactsContract.AUTHORITY, ops);
				} catch (RemoteException e) {
					e.printStackTrace();
					return -1;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					return -1;
				}
				status = 3;
			} else if(converter.getStatus() == 3){
				phoneNum = converter.convert();
				String type = cursor.getString(cursor.getColumnIndex(Phone.TYPE));

				ContentResolver contentResolver = getContentResolver();
				String[] numberParams = {
						cursor.getString(cursor.getColumnIndex(Phone._ID)),
						type
				};
				String where = ContactsContract.Data._ID
						+ "=? AND "
						+ ContactsContract.Data.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						+ "' AND "
						+ ContactsContract.CommonDataKinds.Phone.TYPE + "=?";
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where, numberParams)
						.withValue(
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										phoneNum).build());
				try {
					contentResolver.applyBatch(
							ContactsContract.AUTHORITY, ops);
				} catch (RemoteException e) {
					e.printStackTrace();
					return -1;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					return -1;
				}
				status = 4;
			}
			// Any other status, such as 5, writes nothing and returns -1.
			return status;
		}

		/**
		 * On -1 the spinner stops and the button keeps its previous icon. The number's text color
		 * is not changed here.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			animView.clearAnimation();
			if (result.intValue() == 3) {
				animView.setBackgroundResource(R.drawable.convert_one_btn);
				animView.setBackgroundResource(R.drawable.convert_one_btn);
			} else if(result.intValue() == 4){
				animView.setBackgroundResource(R.drawable.restore_one_btn);
			}
		}
	}

	/**
	 * ConvertAllTask is handed the adapter's current cursor, so it sees the rows of the current
	 * search and filter.
	 */
	private void convertAllConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.convert_all_confirm));

		builder.setPositiveButton(
				getResources().getString(R.string.dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConvertAllTask task = new ConvertAllTask(MainActivity.this,
								contactAdapter.getCursor());
						task.execute();
					}
				});

		builder.setCancelable(true);
		builder.setNegativeButton(
				getResources().getString(R.string.dialog_btn_cancel), null);
		builder.create().show();
	}

	/**
	 * RevertAllTask, like ConvertAllTask, is handed the adapter's current cursor.
	 */
	private void revertAllConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.restore_all_confirm));

		builder.setPositiveButton(
				getResources().getString(R.string.dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RevertAllTask task = new RevertAllTask(MainActivity.this,
								contactAdapter.getCursor());
						task.execute();
					}
				});

		builder.setCancelable(true);
		builder.setNegativeButton(
				getResources().getString(R.string.dialog_btn_cancel), null);
		builder.create().show();
	}

	private void showAboutDialog() {
		View dialoglayout = getLayoutInflater().inflate(
				R.layout.dialog_about_layout, null);
		TextView introTV = (TextView) dialoglayout
				.findViewById(R.id.about_intro);
		TextView versionTV = (TextView) dialoglayout
				.findViewById(R.id.about_version);
		TextView releaseTV = (TextView) dialoglayout
				.findViewById(R.id.about_release_day);

		String text = getResources().getString(R.string.app_about);
		introTV.setText(text);

		text = getResources().getString(R.string.release_version_title);

		// If the package info cannot be read, the exception is printed and the version line is
		// left unset.
		try {
			String ver = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			versionTV
				.setText(Html.fromHtml(text
						+ "<font color=#0000ff> "
						+ ver
						+ "</font>"));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		text = getResources().getString(R.string.release_date_title);
		releaseTV
				.setText(Html.fromHtml(text
						+ "<font color=#0000ff> "
						+ getResources().getString(R.string.release_date)
						+ "</font>"));
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(dialoglayout);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setCancelable(true);
		builder.setNegativeButton("OK", null);
		builder.create().show();
	}
	
	/**
	 * Restarts the loader only when the mode actually changes. The restart reaches onLoadFinished,
	 * whose reQuery applies the new isFiltering value.
	 */
	public void onRadioButtonClicked(View view) {
		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_all:
			if(isFiltering){
				isFiltering = false;
				getSupportLoaderManager().restartLoader(0, null, this);
			}
			break;
		case R.id.radio_convertable:
			if(!isFiltering){
				isFiltering = true;
				getSupportLoaderManager().restartLoader(0, null, this);
			}
			break;
		}
	}

	/**
	 * Slides the bar down by bottomMenuHeight over 200 ms. setFillAfter keeps it at the end
	 * position, and at the end it is set to GONE and the list is brought to the front.
	 * isMenuHidden flips at once, so a showMenu during the slide starts its reverse immediately.
	 */
	private void hideMenu() {
		if (!isMenuHidden) {
			Animation hiddenAction = new TranslateAnimation(0, 0, 0,
					bottomMenuHeight);
			hiddenAction.setFillAfter(true);
			hiddenAction.setStartOffset(0);
			hiddenAction.setDuration(200);
			hiddenAction.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomMenu.setVisibility(View.GONE);
					mainLV.bringToFront();
				}
			});
			bottomMenu.startAnimation(hiddenAction);
			isMenuHidden = true;
		}
	}

	/**
	 * Makes the bar visible and brings it to the front as the 200 ms slide up begins, then keeps
	 * it at its resting place.
	 */
	private void showMenu() {
		if (isMenuHidden) {
			Animation showAction = new TranslateAnimation(0, 0,
					bottomMenuHeight, 0);
			showAction.setFillAfter(true);
			showAction.setStartOffset(0);
			showAction.setDuration(200);
			showAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bottomMenu.setVisibility(View.VISIBLE);
					bottomMenu.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			bottomMenu.startAnimation(showAction);
			isMenuHidden = false;
		}
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any non-idle state arms the listener once and records the first child's top as the
			// baseline. scrollStarted is never cleared afterwards.
			if (scrollState != SCROLL_STATE_IDLE) {
				if (scrollStarted == false) {
					scrollStarted = true;
					View first = view.getChildAt(0);
					if (first != null) {
						lastTop = first.getTop();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!scrollStarted)
				return;

			// compute scroll distance
			View v = view.getChildAt(0);
			if (v != null) {
				// diff is recomputed only while the same item stays first. When the first item
				// changes, the previous diff is reused for that one call.
				if (firstVisibleItem == lastFirst)
					diff = v.getTop() - lastTop;

				// The 3-pixel dead band ignores jitter. A top moving from -20 to -30 within the
				// same first item gives diff -10 and hides the bar; a positive change above 3
				// shows it.
				if (diff > 3) {
					// scroll up
					showMenu();
				} else if (diff < -3) {
					// scroll down
					hideMenu();
				}

				lastTop = v.getTop();
				lastFirst = firstVisibleItem;
			}
		}
	};
	
	@Override
	public void onPause() {
		// The banner is paused before the superclass pause and resumed after the superclass
		// resume.
		if (bottomBannerAds != null) {
			bottomBannerAds.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bottomBannerAds != null) {
			bottomBannerAds.resume();
		}
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		adsHandler.removeCallbacks(autoAds);
		if (bottomBannerAds != null) {
			bottomBannerAds.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With a network available, PostAdsPopup is started before this activity finishes.
		if (utils != null && utils.isNetWorkAvailable(getApplicationContext())) {
			Intent postAds = new Intent(MainActivity.this, PostAdsPopup.class);
			startActivity(postAds);
		}
		finish();
		super.onBackPressed();
	}
}
