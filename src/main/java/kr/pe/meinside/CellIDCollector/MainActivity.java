/*
 * Collects the distinct cell locations that the telephony service reports and lists each one with
 * the time it was first seen. The Begin menu item checks coarse location permission, holds a
 * dim-screen wake lock and registers a listener for cell location changes. onPause releases the
 * lock and unregisters the listener. The listener appends each location string not yet seen to
 * both an ordered list and a map keyed by that string, holding the list's monitor while it does
 * so. The adapter reads that list directly, and the list can be cleared or shared as plain text
 * with one id per line.
 */
package kr.pe.meinside.CellIDCollector;

import android.Manifest;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// main activity
public class MainActivity extends ListActivity {
	private TelephonyManager telephony = null; // telephony manager
	private CellLocationListener listener = null; // phone state listener
	/**
	 * Keys are the location strings and serve for the duplicate check; cellIds keeps arrival order
	 * for display and sharing.
	 */
	private HashMap<String, CellId> cellIdsHash = null; // hash of cell location list
	private ArrayList<CellId> cellIds = null; // cell location list
	private LayoutInflater inflater = null; // layout inflater
	private CellIdListAdapter listAdapter = null; // array adapter
	/**
	 * Timestamps are formatted in the default locale, with a short date and a medium time.
	 */
	private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.MEDIUM); // date and time format

	// wake lock for keeping the device awake while collecting
	private PowerManager.WakeLock wakeLock = null;

	// toast messages
	private Toast toastCollecting = null;
	private Toast toastAlready = null;
	private Toast toastPermission = null;

	// permission request code
	public static final int PERMISSION_REQUEST_CODE_COARSE_LOCATION = 1;

	// options menu
	public static final int MENU_BEGIN = 1;
	public static final int MENU_CLEAR = 2;
	public static final int MENU_SHARE = 3;
	public static final int MENU_PRIVACY_POLICY = 99;

	// collect status
	private boolean began = false;

	// constructor
	public MainActivity() {
		super();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main);

		this.setTitleWithVersion();

		// telephony manager
		this.telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		this.listener = new CellLocationListener();

		this.inflater = this.getLayoutInflater();
		// No items are ever added to the adapter itself; getCount and getItem are overridden to
		// read cellIds, so notifyDataSetChanged is what makes the list redraw.
		this.listAdapter = new CellIdListAdapter(this, R.layout.empty_list);
		this.setListAdapter(this.listAdapter);

		this.cellIdsHash = new HashMap<>();
		this.cellIds = new ArrayList<>();

		// toast messages
		this.toastCollecting = Toast.makeText(this, R.string.message_collecting, Toast.LENGTH_SHORT);
		this.toastAlready = Toast.makeText(this, R.string.error_already_collecting, Toast.LENGTH_SHORT);
		this.toastPermission = Toast.makeText(this, R.string.error_no_permission, Toast.LENGTH_LONG);
	}

	// stop listening
	@Override
	protected void onPause() {
		// Nulling the lock after release lets beginListening acquire a fresh one, so each
		// collection session holds at most one lock.
		if (this.wakeLock != null) {
			// release wake lock
			this.wakeLock.release();
			this.wakeLock = null;
		}

		// Collection does not resume on its own after the activity returns; the user must choose
		// Begin again.
		if (this.began) {
			Log.i("CellIDCollector", "stop listening...");

			// stop listening
			this.telephony.listen(this.listener, PhoneStateListener.LISTEN_NONE);
			this.began = false;
		}

		super.onPause();
	}

	// inflate options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The fourth argument sets the display order, placing the items 0 to 3 from Begin to
		// Privacy Policy.
		menu.add(0, MENU_BEGIN, 0, this.getResources().getString(R.string.menu_begin));
		menu.add(0, MENU_CLEAR, 1, this.getResources().getString(R.string.menu_clear));
		menu.add(0, MENU_SHARE, 2, this.getResources().getString(R.string.menu_share));
		menu.add(0, MENU_PRIVACY_POLICY, 3, this.getResources().getString(R.string.menu_privacy_policy));

		return true;
	}

	// process options menu selectiton
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
			case MENU_BEGIN:
				this.beginListening();
				break;
			case MENU_CLEAR:
				// This takes the same monitor as the listener's add, so a clear cannot interleave
				// with an insert. Both containers are emptied together so the map never keeps a
				// key whose entry has left the list.
				synchronized (this.cellIds) {
					this.cellIds.clear();
					this.cellIdsHash.clear();
					this.listAdapter.notifyDataSetChanged();
				}
				break;
			case MENU_SHARE:
				// intent let user to select apps to share
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				// subject
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Cell IDs");

				// content
				String content = this.getIdsString() + "\n\n----\n\n" +
						this.getResources().getString(R.string.shared_by_cell_id_collector);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

				startActivity(Intent.createChooser(shareIntent, "Share"));
				break;
			case MENU_PRIVACY_POLICY:
				Dialog privacyPolicyDialog = new PrivacyPolicyDialog(this);
				privacyPolicyDialog.setTitle(R.string.privacy_policy_title);
				privacyPolicyDialog.show();
				break;
			default:
				// Returning false passes unhandled items on to the default processing.
				processed = false;
				break;
		}

		return processed;
	}

	// get string of id list
	private String getIdsString() {
		StringBuffer buffer = new StringBuffer();

		// cellIds is null only before onCreate has run, and then the result is an empty string.
		if (this.cellIds != null) {
			for (CellId cellId : this.cellIds) {
				buffer.append(cellId.cellId);
				buffer.append("\n");
			}
		}

		return buffer.toString();
	}

	// set the title with the application version
	private void setTitleWithVersion() {
		PackageInfo packageInfo;
		try {
			String appName = this.getResources().getString(R.string.app_title);

			// Flag 0 asks for no extra package details; only versionName is read. If the lookup
			// throws, the error is logged and the default title stays.
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			setTitle(String.format("%s - v%s", appName, packageInfo.versionName));
		} catch (Exception e) {
			Log.e("CellIDCollector", e.toString());
		}
	}

	// begin to listen to cell location changes
	private void beginListening() {
		// A second Begin while collecting only shows a toast and never registers the listener
		// twice. If permission is missing, checkPermission starts a request and returns false.
		// onRequestPermissionsResult then calls this method again once the user grants it.
		if (this.began) {
			this.toastAlready.show();
		} else if (this.checkPermission()) {
			if (this.wakeLock == null) {
				PowerManager pManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

				// keep the device awake (screen dimmed) while wandering
				this.wakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "wakelock");
				this.wakeLock.acquire();
			}

			// begin to listen to location changes
			Log.i("CellIDCollector", "begin listening...");
			this.telephony.listen(this.listener, PhoneStateListener.LISTEN_CELL_LOCATION);
			this.began = true;
			this.toastCollecting.show();
		}
	}

	// check permission for diffrent android versions
	private boolean checkPermission() {
		boolean granted = false;

		// Below API 23 permissions are granted at install time, so no runtime check is made.
		if (Build.VERSION.SDK_INT >= 23) {
			// Android M Permission check
			if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				granted = true;
				Log.v("CellIDCollector", "Permission is granted");
			} else {
				Log.e("CellIDCollector", "Permission is revoked");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE_COARSE_LOCATION);
			}
		} else {
			granted = true;
			Log.v("CellIDCollector", "Permission is granted");
		}

		return granted;
	}

	// result of checkPermission()
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty grantResults array means the request was interrupted, and then neither branch
		// runs. Only the first result is checked because a single permission is requested.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.v("CellIDCollector", "Permission: " + permissions[0] + "was " + grantResults[0]);
			switch (requestCode) {
				case PERMISSION_REQUEST_CODE_COARSE_LOCATION:
					// On re-entry checkPermission now succeeds, so listening starts without
					// another menu tap.
					this.beginListening();  // allowed to call location API!
					break;
			}
		} else if (grantResults.length > 0) {
			switch (requestCode) {
				case PERMISSION_REQUEST_CODE_COARSE_LOCATION:
					this.toastPermission.show();
					break;
			}
		}
	}

	// phone state listener
	private class CellLocationListener extends PhoneStateListener {
		// when cell location is changed
		@Override
		public void onCellLocationChanged(CellLocation location) {
			Log.i("CellIDCollector", "location = " + location.toString());

			String cid = null;
			// The location's toString output is the key, so two reports that print the same in
			// every field count as one entry. Location types other than GSM or CDMA leave cid
			// null.
			if (location instanceof GsmCellLocation) {
				cid = location.toString();
				Log.i("CellIDCollector", "collected gsm string: " + cid);

			} else if (location instanceof CdmaCellLocation) {
				cid = location.toString();
				Log.i("CellIDCollector", "collected cdma string: " + cid);
			}

			// Only the first sighting is stored, so its timestamp stays the first-seen time. Later
			// reports of the same string are just logged.
			if (!MainActivity.this.cellIdsHash.keySet().contains(cid)) {
				synchronized (MainActivity.this.cellIds) {
					CellId cellId = new CellId(cid, MainActivity.this.dateTimeFormat.format(new Date(System.currentTimeMillis())));
					MainActivity.this.cellIds.add(cellId);
					MainActivity.this.cellIdsHash.put(cid, cellId);
					MainActivity.this.listAdapter.notifyDataSetChanged();
				}
			} else {
				Log.v("CellIDCollector", "collected cell id already exists on the list: " + cid);
			}
		}
	}

	// array adapter for showing collected cell ids using listview
	private class CellIdListAdapter extends ArrayAdapter<CellId> {

		// view holder class
		private class ViewHolder {
			/**
			 * The holder caches the two child views of a row so that findViewById runs once per
			 * inflated row and not on every bind.
			 */
			public TextView cellId;
			public TextView timestamp;
		}

		// constructor
		public CellIdListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			setNotifyOnChange(true);
		}

		// get the number of IDs
		@Override
		public int getCount() {
			// The null guard covers any call made before onCreate has created the list.
			return (MainActivity.this.cellIds == null) ? 0 : MainActivity.this.cellIds.size();
		}

		// get the single item
		@Override
		public CellId getItem(int position) {
			// position comes from the ListView and lies in the range 0 to getCount()-1 for the
			// current list.
			return MainActivity.this.cellIds.get(position);
		}

		// get the view
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellId cellId = this.getItem(position);
			ViewHolder holder = null;

			// A null convertView means no recycled row is available. The new row is inflated and
			// its holder is stored in the tag, and recycled rows take the holder back from that
			// tag.
			if (convertView == null) {
				convertView = MainActivity.this.inflater.inflate(R.layout.list_cell, null, false);

				holder = new ViewHolder();
				holder.cellId = convertView.findViewById(R.id.cell_id);
				holder.timestamp = convertView.findViewById(R.id.timestamp);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.cellId.setText(cellId.cellId);
			holder.timestamp.setText(cellId.timestamp);

			return convertView;
		}

	} // end of array adapter

	// id with timestamp class
	private class CellId {

		/**
		 * cellId is the location string used as the map key, and timestamp is the formatted time
		 * it was first collected.
		 */
		public String cellId;
		public String timestamp;

		public CellId(String cellId, String timestamp) {
			super();

			this.cellId = cellId;
			this.timestamp = timestamp;
		}

	} // end of id timestamp class

	// privacy policy dialog
	private class PrivacyPolicyDialog extends Dialog {

		// constructor
		public PrivacyPolicyDialog(Context context) {
			super(context);

			// Since the dialog is not cancelable, the back key and outside taps do not close it,
			// and only the done button dismisses it.
			this.setCancelable(false);
			this.addContentView(this.getLayoutInflater().inflate(R.layout.privacy_policy, null),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The lookup finds the button only because the privacy policy layout was added as
			// content just above.
			Button doneButton = this.findViewById(R.id.privacy_policy_done);
			doneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PrivacyPolicyDialog.this.dismiss();
				}

			});
		}

	} // end of privacy policy dialog

} // end of main activity
