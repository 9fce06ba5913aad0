/*
 * Robolectric tests that build a fresh MainActivity before each test and drive it through its
 * options menu, faked cell locations and lifecycle calls. They check the title, list rows, toasts,
 * wake lock, share intent and privacy dialog. setCellLocation pushes a location into the shadow
 * TelephonyManager, and the tests count on the activity adding a row for each new location while
 * it is collecting. begin grants the permission before clicking Begin, so collecting starts
 * without a request. rows() must populate the list before its children can be counted.
 */
package kr.pe.meinside.CellIDCollector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

// MainActivity as Robolectric starts it, driven by its options menu
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The one permission Begin requests and the tests grant; assertArrayEquals compares against
	 * it, so both length and order must match.
	 */
	private static final String[] COARSE_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity to resumed, so the list and collecting state start empty in
		// every test; the controller is kept for the later pause and resume.
		this.controller = Robolectric.buildActivity(MainActivity.class).setup();
		this.activity = this.controller.get();
	}

	@Test
	public void launchShowsVersionedTitleEmptyListAndMenu() throws Exception {
		String versionName = this.activity.getPackageManager()
				.getPackageInfo(this.activity.getPackageName(), 0).versionName;
		// Guards against a null version, which would otherwise show up in the title as "v"
		// followed by "null".
		assertNotNull(versionName);
		assertEquals(this.activity.getString(R.string.app_title) + " - v" + versionName,
				this.activity.getTitle().toString());
		assertEquals(0, this.activity.getListView().getCount());

		Menu menu = new RoboMenu(this.activity);
		assertTrue(this.activity.onCreateOptionsMenu(menu));
		String[] titles = new String[menu.size()];
		for (int i = 0; i < menu.size(); i++) {
			titles[i] = menu.getItem(i).getTitle().toString();
		}
		// Titles are compared in menu order, so adding or reordering menu items breaks this check.
		assertArrayEquals(new String[]{"Begin", "Clear", "Share", "Privacy Policy"}, titles);
	}

	@Test
	public void beginAsksForPermissionAndActsOnTheAnswer() {
		// The location is set before Begin, so the single row after granting comes from the cell
		// read when collecting starts.
		this.setCellLocation(gsm(1, 11));
		this.clickMenu(MainActivity.MENU_BEGIN);
		ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(MainActivity.PERMISSION_REQUEST_CODE_COARSE_LOCATION, request.requestCode);
		assertArrayEquals(COARSE_LOCATION, request.requestedPermissions);

		// denied: nothing starts
		this.activity.onRequestPermissionsResult(request.requestCode, COARSE_LOCATION,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertToast(R.string.error_no_permission);
		// Denial must never create a wake lock, not merely leave one unheld.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertEquals(0, this.rows().size());

		// granted: a wake lock is held and the current cell is collected
		shadowOf(this.activity.getApplication()).grantPermissions(COARSE_LOCATION);
		// The shadow application is granted the permission as well, so any check of the permission
		// itself agrees with the granted result.
		this.activity.onRequestPermissionsResult(request.requestCode, COARSE_LOCATION,
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertToast(R.string.message_collecting);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, this.rows().size());

		// A second Begin while collecting only shows the error and does not start again.
		this.clickMenu(MainActivity.MENU_BEGIN);
		assertToast(R.string.error_already_collecting);
	}

	@Test
	public void collectAddsEachNewLocationOnce() {
		GsmCellLocation first = gsm(1, 11);
		GsmCellLocation second = gsm(2, 22);
		CdmaCellLocation cdma = new CdmaCellLocation();
		// Base station 3, latitude and longitude 0, system 33, network 333.
		cdma.setCellLocationData(3, 0, 0, 33, 333);

		this.setCellLocation(first);
		this.begin();
		this.setCellLocation(second);
		this.setCellLocation(cdma);
		// This is a new object equal to first, so duplicates must be found by equality, not
		// identity: four updates give three rows.
		this.setCellLocation(gsm(1, 11));

		ArrayList<View> rows = this.rows();
		assertEquals(3, rows.size());
		CellLocation[] expected = {first, second, cdma};
		for (int i = 0; i < expected.length; i++) {
			// Each row shows the location's toString, in the order the locations arrived.
			assertEquals(expected[i].toString(), text(rows.get(i), R.id.cell_id));
			assertFalse(text(rows.get(i), R.id.timestamp).isEmpty());
		}
	}

	@Test
	public void clearEmptiesTheListAndForgetsSeenLocations() {
		this.setCellLocation(gsm(1, 11));
		this.begin();
		this.setCellLocation(gsm(2, 22));

		this.clickMenu(MainActivity.MENU_CLEAR);
		assertEquals(0, this.rows().size());

		// After Clear the earlier location counts as new again, giving one row, and collecting
		// keeps running.
		this.setCellLocation(gsm(1, 11));
		assertEquals(1, this.rows().size());
	}

	@Test
	public void shareSendsTheIdsWithTheFooter() {
		GsmCellLocation first = gsm(1, 11);
		GsmCellLocation second = gsm(2, 22);
		this.setCellLocation(first);
		this.begin();
		this.setCellLocation(second);

		this.clickMenu(MainActivity.MENU_SHARE);
		Intent chooser = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Sharing Cell IDs", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Each id is followed by "\n", then "\n\n----\n\n" and the footer; two ids give first,
		// "\n", second, "\n\n\n----\n\n" and the footer.
		assertEquals(first + "\n" + second + "\n\n\n----\n\n"
				+ this.activity.getString(R.string.shared_by_cell_id_collector),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void privacyPolicyClosesOnlyByDone() {
		this.clickMenu(MainActivity.MENU_PRIVACY_POLICY);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(this.activity.getString(R.string.privacy_policy_title), shadowOf(dialog).getTitle());
		ArrayList<View> found = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(found,
				this.activity.getString(R.string.privacy_policy), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());

		// Back leaves the dialog showing, so it cannot be cancelled.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.privacy_policy_done).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pauseStopsCollectingUntilBeginAfterResume() {
		this.setCellLocation(gsm(1, 11));
		this.begin();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

		this.controller.pause();
		// Pausing releases the wake lock and stops updates, so the location set next adds no row.
		assertFalse(wakeLock.isHeld());
		this.setCellLocation(gsm(2, 22));
		assertEquals(1, this.rows().size());

		// Resuming alone does not restart collecting; Begin does, and it then picks up gsm(2, 22),
		// which is still current, for two rows.
		this.controller.resume();
		this.clickMenu(MainActivity.MENU_BEGIN);
		assertToast(R.string.message_collecting);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(2, this.rows().size());
	}

	private void begin() {
		shadowOf(this.activity.getApplication()).grantPermissions(COARSE_LOCATION);
		this.clickMenu(MainActivity.MENU_BEGIN);
	}

	private void clickMenu(int id) {
		shadowOf(this.activity).clickMenuItem(id);
	}

	private void setCellLocation(CellLocation location) {
		shadowOf(this.activity.getSystemService(TelephonyManager.class)).setCellLocation(location);
	}

	// the rows that the list shows
	private ArrayList<View> rows() {
		ListView list = this.activity.getListView();
		// Without populateItems the list has no child views under Robolectric and getChildCount
		// stays 0.
		shadowOf(list).populateItems();
		ArrayList<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private void assertToast(int id) {
		// Only the latest toast is read, so each call must come right after the action that shows
		// it.
		assertEquals(this.activity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static GsmCellLocation gsm(int lac, int cid) {
		GsmCellLocation location = new GsmCellLocation();
		// The area code comes first and the cell id second, so gsm(1, 11) has area 1 and cell 11.
		location.setLacAndCid(lac, cid);
		return location;
	}
}
