/*
 * Shows the user's bonus programs and, when the user has none, bonus programs near the current
 * location. onCreate shows a progress dialog and, if stored credentials exist, starts
 * BonusListTask. Its reply either fills the list through BonusAdapter or sends the user back to
 * the map. GPS and network fixes reach the location listener, which keeps the latest accepted
 * position and starts NearbyBonusesTask whenever that position changes. A non-empty nearby reply
 * swaps in StationBonusAdapter and sets nearbyLoaded, which changes what a row click does. The
 * navigating flag is set before each screen change this class starts and cleared in onResume;
 * onPause uses it to tell leaving for another screen apart from going to the background.
 */
package ru.meldetro.meldetro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.BonusAdapter;
import ru.meldetro.adapters.StationBonusAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class BonusActivity extends ToolbarActivity {
	private ListView bonusList;
	/**
	 * Holds either the user's own programs from bonus/get or, after a non-empty bonus/near reply,
	 * the nearby programs; row clicks index into whichever list is current.
	 */
	private JSONArray bonuses;
	private ProgressDialog progressDialog;

	private LocationListener locationListener;
	private LocationManager locationManager;
	private AlertDialog locationDialog;
	/**
	 * Starts at 0,0 and is replaced by each accepted fix; its latitude and longitude are what the
	 * nearby request and the stations screen receive.
	 */
	private LatLng position;
	/**
	 * True while the last accepted fix came from GPS; while it stays true, network fixes are
	 * ignored until the last accepted fix is more than two minutes old.
	 */
	private Boolean hasGpsFix;
	/**
	 * Time of the last accepted fix, in milliseconds as returned by Location.getTime.
	 */
	private Long lastLocationTime;
	/**
	 * Set only by a non-empty nearby reply; from then on, row clicks open the stations screen
	 * instead of loading program details.
	 */
	private Boolean nearbyLoaded;

	private Tracker analyticsTracker;

	/**
	 * True while this screen is deliberately opening another one, so onPause skips the background
	 * handling; onResume clears it.
	 */
	private Boolean navigating;
	/**
	 * True only when the starting intent carries "from_map" equal to "1"; it decides whether
	 * leaving finishes this screen or starts MapActivity.
	 */
	private Boolean openedFromMap;

	/**
	 * Marks the exit as deliberate before leaving, so the onPause that follows does not record a
	 * background timestamp or start the map a second time.
	 */
	private void returnToMap() {
		navigating = true;

		if (openedFromMap)
			finish();
		else {
			Intent intent = new Intent(this, MapActivity.class);

			// CLEAR_TOP brings an existing MapActivity in the task to the front and closes the
			// activities above it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		returnToMap();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_bonus);
		super.onCreate(savedInstanceState);

		analyticsTracker = ((Meldetro) getApplication()).getTracker();

		navigating = false;
		nearbyLoaded = false;
		openedFromMap = false;

		// getStringExtra gives null when the extra is absent; the resulting NullPointerException
		// is swallowed, which leaves openedFromMap false.
		try {
			String value;
			value = getIntent().getStringExtra("from_map");
			if (value.equals("1"))
				openedFromMap = true;
		} catch (Exception error) {
		}

		bonusList = (ListView) findViewById(R.id.content_bonus);

		// The adapter is created here and receives its items later, from showBonusList.
		BonusAdapter bonusAdapter = new BonusAdapter(this);

		bonusList.setAdapter(bonusAdapter);
		bonusList.setDivider(null);
		bonusList.setDividerHeight(0);

		bonusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// Clicks do nothing until a list has arrived with at least one entry.
				if (bonuses.length() > 0) {
					if (nearbyLoaded) {
						// With nearby programs shown, row 0 is skipped and index - 1 picks the
						// entry; for example, tapping row 3 opens entry 2 of the array.
						if (index > 0) {
							navigating = true;

							Intent intent = new Intent(BonusActivity.this, BonusStationsActivity.class);

							intent.putExtra("json", bonuses.optJSONObject(index - 1).toString()); //Вот как происходит передче массива или объекта JSON между экранами
							intent.putExtra("position_x", position.latitude);
							intent.putExtra("position_y", position.longitude);

							startActivity(intent);
						}
					} else {
						// For the user's own programs, details are fetched only when both
						// credentials are non-empty; otherwise the click has no effect.
						PreferencesStore store = new PreferencesStore(BonusActivity.this);
						String authId = store.getSetting("authId");
						String authKey = store.getSetting("authKey");

						if ((authId.length() > 0) && (authKey.length() > 0)) {
							//Если есть авторизационные данные - подгружаем информацию о бонусной программе
							String[] bonusDetailsArgs = {"id", bonuses.optJSONObject(index).optString("id", "0"), "authId", authId, "authKey", authKey};

							// The arguments are alternating name/value pairs, and a row without an
							// id sends "0". The name goes to the task so the details screen can
							// use it as its title.
							BonusDetailsTask bonusDetailsTask = new BonusDetailsTask();
							bonusDetailsTask.setBonusName(bonuses.optJSONObject(index).optString("name", ""));

							bonusDetailsTask.execute(bonusDetailsArgs);
						}
					}
				}
			}
		});

		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Fixes with an accuracy radius above 100 m are dropped entirely.
				if (location.getAccuracy() <= 100.0f) {
					Boolean newData = false;
					Boolean updatePosition = false;

					// A GPS fix is always accepted. A network fix is accepted only without a
					// current GPS fix, or after more than 120000 ms; for example, a network fix 90
					// s after a GPS fix is dropped, while one at 150 s replaces it and clears
					// hasGpsFix.
					if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						hasGpsFix = true;

						newData = true;
					} else {
						//если координаты считаны не по GPS - нужно свежее положение
						//если текущее считано по GPS - оно и само свежее, разрешать маленькую дельту
						if ((!hasGpsFix.booleanValue()) || ((location.getTime() - lastLocationTime.longValue()) > 2 * 60 * 1000)) {
							hasGpsFix = false;

							newData = true;
						}
					}

					if (newData) {
						lastLocationTime = location.getTime();

						// Only a changed coordinate pair triggers a request. The first fix always
						// differs from the 0,0 placeholder, while a repeated identical fix only
						// refreshes the timestamp.
						if ((position.latitude != location.getLatitude()) || (position.longitude != location.getLongitude()))
							updatePosition = true;

						position = new LatLng(location.getLatitude(), location.getLongitude());
					}

					if (updatePosition) {
						// The request carries the credentials when both are present, and otherwise
						// only the coordinates.
						PreferencesStore store = new PreferencesStore(BonusActivity.this);
						String authId = store.getSetting("authId");
						String authKey = store.getSetting("authKey");

						if ((authId.length() > 0) && (authKey.length() > 0)) {
							String[] nearbyBonusesArgs = {"position_x", String.valueOf(position.latitude), "position_y", String.valueOf(position.longitude), "authId", authId, "authKey", authKey};

							new NearbyBonusesTask().execute(nearbyBonusesArgs);
						} else {
							String[] nearbyBonusesArgs = {"position_x", String.valueOf(position.latitude), "position_y", String.valueOf(position.longitude)};

							new NearbyBonusesTask().execute(nearbyBonusesArgs);
						}
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// A time of 0 makes the first network fix pass the two-minute test even though no fix has
		// been accepted yet.
		position = new LatLng(0, 0);
		lastLocationTime = Long.valueOf("0");
		hasGpsFix = false;

		TextView titleText = (TextView) findViewById(R.id.toolbar_title);
		titleText.setText(R.string.bonus_header);

		// The dialog cannot be cancelled by the user; it is dismissed by showBonusList or by
		// onPause.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.bonus_loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		PreferencesStore store = new PreferencesStore(this);
		// Any stored background timestamp is cleared on creation; onPause writes a new one when
		// the app goes to the background.
		store.removeSetting("backgroundTimestamp");

		String authId = store.getSetting("authId");
		String authKey = store.getSetting("authKey");

		// Without both credentials, no list request is made at all.
		if ((authId.length() > 0) && (authKey.length() > 0)) {
			String[] bonusArgs = {"authId", authId, "authKey", authKey};

			new BonusListTask().execute(bonusArgs);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the toolbar home button included, leaves for the map; returning true
		// marks the item as handled.
		returnToMap();

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		YandexMetrica.pauseSession(this);

		try {
			// The field is set to null after dismissal, so the null check in showBonusList skips a
			// dialog that is already gone.
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
		}

		try {
			// Updates stop while the screen is not visible; onResume requests them again when its
			// condition holds.
			locationManager.removeUpdates(locationListener);
		} catch (Exception error) {
		}

		// Reached when the pause was not caused by this screen opening another one, for example on
		// Home. The time is stored in seconds since the epoch.
		if (!navigating) {
			//фиксируем момент "свёртывания" приложения
			Long timestamp = System.currentTimeMillis() / 1000L;
			PreferencesStore store = new PreferencesStore(BonusActivity.this);
			store.putSetting("backgroundTimestamp", timestamp.toString());

			if (!openedFromMap) {
				Intent intent = new Intent(this, MapActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Runs only for request code 1, and only if either location permission is granted or the
		// API level is below M. Each enabled provider is then registered with a 7000 ms minimum
		// interval and a 25 m minimum distance.
		if (requestCode == 1)
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				Boolean providerEnabled = false;

				// providerEnabled is set for an enabled provider even if its permission is missing.
				// The settings prompt appears only when both providers are off.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					providerEnabled = true;

					//(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) проверяется, так как старые api не требуют request-а пермишена
					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
				}

				// The network provider is gated by the coarse permission, whereas GPS above is
				// gated by the fine one.
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					providerEnabled = true;

					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
				}

				// The application-wide locationPromptShown is set before showing, so this prompt appears
				// at most once while that flag stays true.
				if ((!providerEnabled) && (!((Meldetro) getApplication()).locationPromptShown)) {
					((Meldetro) getApplication()).locationPromptShown = true;

					AlertDialog.Builder builder = new AlertDialog.Builder(BonusActivity.this);

					builder.setTitle(R.string.bonus_location_header);
					builder.setMessage(R.string.bonus_location_query);
					builder.setPositiveButton(R.string.bonus_location_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							//Если пользователь хочет куда-то уйти - так или иначе приложение свернётся и придёт событие
							//onPause, которое удалит callback-и на геолокацию
							locationDialog.dismiss();

							try {
								Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// navigating is set before the settings screen opens, so the
								// resulting onPause is not treated as going to the background.
								navigating = true;
								startActivity(locationIntent);
							} catch (Exception error) {
							}
						}
					});

					builder.setNegativeButton(R.string.bonus_location_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							locationDialog.dismiss();
						}
					});

					builder.setCancelable(false);
					locationDialog = builder.show();

					// findViewById on the dialog finds the message view only after show() has
					// built it, which is why the text size is set here.
					TextView textView = (TextView) locationDialog.findViewById(android.R.id.message);

					textView.setTextSize(14);
				}
			}
	}

	@Override
	public void onResume() {
		super.onResume();

		YandexMetrica.resumeSession(this);
		// Clearing navigating on each resume makes a later pause without a screen change count as
		// going to the background.
		navigating = false;

		// Both analytics services record the screen on every resume, returns from child screens
		// included.
		YandexMetrica.reportEvent("Открыл бонусы");

		analyticsTracker.setScreenName("Бонусы");
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT))
				.setAction("Открыл бонусы")
				.setLabel(null)
				.build());

		// Updates removed in onPause are requested again once the own list came back empty, or
		// nearby bonuses have replaced it.
		if (nearbyLoaded || ((bonuses != null) && (bonuses.length() == 0))) {
			// Uses the same provider registration and one-time prompt as
			// onRequestPermissionsResult.
			Boolean providerEnabled = false;

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				providerEnabled = true;

				//(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) проверяется, так как старые api не требуют request-а пермишена
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
			}

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				providerEnabled = true;

				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
			}

			if ((!providerEnabled) && (!((Meldetro) getApplication()).locationPromptShown)) {
				((Meldetro) getApplication()).locationPromptShown = true;

				AlertDialog.Builder builder = new AlertDialog.Builder(BonusActivity.this);

				builder.setTitle(R.string.bonus_location_header);
				builder.setMessage(R.string.bonus_location_query);
				builder.setPositiveButton(R.string.bonus_location_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						//Если пользователь хочет куда-то уйти - так или иначе приложение свернётся и придёт событие
						//onPause, которое удалит callback-и на геолокацию
						locationDialog.dismiss();

						try {
							Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							navigating = true;
							startActivity(locationIntent);
						} catch (Exception error) {
						}
					}
				});

				builder.setNegativeButton(R.string.bonus_location_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						locationDialog.dismiss();
					}
				});

				builder.setCancelable(false);
				locationDialog = builder.show();

				TextView textView = (TextView) locationDialog.findViewById(android.R.id.message);

				textView.setTextSize(14);
			}
		}
	}

	/**
	 * Runs the bonus/get request on a worker thread. The arguments are alternating String
	 * name/value pairs passed through Object[], and onPostExecute hands the reply to showBonusList
	 * on the UI thread.
	 */
	private class BonusListTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] args) {
			return requestBonusList((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			showBonusList((JSONObject) result);
		}

		protected JSONObject requestBonusList(String[] args){

			//api список бонусных программ для адаптера, требует авторизации
			ApiClient apiClient = new ApiClient();

			return (apiClient.request(BonusActivity.this, "bonus/get", args, false));
		}

		protected void showBonusList(JSONObject response) {
			// ok becomes true as soon as the status is "ok", even if later steps throw. A null
			// reply, a missing status or any other status leaves it false.
			Boolean ok = false;

			try {
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
			}

			try {
				if ((response != null) && response.getString("status").equals("ok")) {
					ok = true;
					bonuses = response.optJSONArray("bonuses");

					// The existing adapter is reused and given the new items, rather than being
					// replaced.
					BonusAdapter adapter = (BonusAdapter) bonusList.getAdapter();
					adapter.setItems(bonuses);

					// With no bonuses of its own, the screen starts location updates at once to
					// look up bonuses nearby; a reply that comes while paused leaves that to
					// onResume.
					if (bonuses.length() == 0 && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
						//считать автоматически координаты сразу
						Boolean providerEnabled = false;

						if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							providerEnabled = true;

							//(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) проверяется, так как старые api не требуют request-а пермишена
							if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(BonusActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
								locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
						}

						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							providerEnabled = true;

							if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(BonusActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
						}

						if ((!providerEnabled) && (!((Meldetro) getApplication()).locationPromptShown)) {
							((Meldetro) getApplication()).locationPromptShown = true;

							AlertDialog.Builder builder = new AlertDialog.Builder(BonusActivity.this);

							builder.setTitle(R.string.bonus_location_header);
							builder.setMessage(R.string.bonus_location_query);
							builder.setPositiveButton(R.string.bonus_location_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									//Если пользователь хочет куда-то уйти - так или иначе приложение свернётся и придёт событие
									//onPause, которое удалит callback-и на геолокацию
									locationDialog.dismiss();

									try {
										Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										navigating = true;
										startActivity(locationIntent);
									} catch (Exception error) {
									}
								}
							});

							builder.setNegativeButton(R.string.bonus_location_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									locationDialog.dismiss();
								}
							});

							builder.setCancelable(false);
							locationDialog = builder.show();

							TextView textView = (TextView) locationDialog.findViewById(android.R.id.message);
							textView.setTextSize(14);
						}
					}
				}
			} catch (Exception error) {
			}

			// On failure the screen is left the same way as in returnToMap.
			if (!ok) {
				navigating = true;

				if (openedFromMap)
					finish();
				else {
					Intent intent = new Intent(BonusActivity.this, MapActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Fetches one program's details. Its own progressDialog field shadows the activity's, so the
	 * dismissal in onPause does not reach it.
	 */
	private class BonusDetailsTask extends AsyncTask {
		private ProgressDialog progressDialog;
		private String bonusName;

		@Override
		protected Object doInBackground(Object[] args) {
			return requestBonusDetails((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			showBonusDetails((JSONObject) result);
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = new ProgressDialog(BonusActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.bonus_loading));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		protected JSONObject requestBonusDetails(String[] args) {
			//api информация по бонусной программе для адаптера, требует авторизации
			ApiClient apiClient = new ApiClient();

			return (apiClient.request(BonusActivity.this, "bonus/details", args, true));
		}

		/**
		 * Must be called before execute; the stored name is forwarded as the "name" extra.
		 */
		public void setBonusName(String name) {
			bonusName = name;
		}

		protected void showBonusDetails(JSONObject response) {
			try {
				// The field is still null if onPreExecute failed before assigning it; the
				// resulting exception is swallowed.
				progressDialog.dismiss();
			} catch (Exception e) {
			}

			try {
				// Only an "ok" reply opens the details screen, and it passes the whole reply as
				// the "json" extra; any other reply leaves the user on the list.
				if ((response != null) && response.getString("status").equals("ok")) {
					navigating = true;

					Intent intent = new Intent(BonusActivity.this, BonusDetailsActivity.class);

					intent.putExtra("json", response.toString());
					intent.putExtra("name", bonusName);

					startActivity(intent);
				}
			} catch (Exception error) {
			}
		}
	}

	/**
	 * Requests bonus/near for the coordinates and, optionally, the credentials built by the
	 * location listener.
	 */
	private class NearbyBonusesTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] args) {
			return requestNearbyBonuses((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			showNearbyBonuses((JSONObject) result);
		}

		protected JSONObject requestNearbyBonuses(String[] args) {
			//api список бонусных программ рядом с текущей позицией
			ApiClient apiClient = new ApiClient();

			return (apiClient.request(BonusActivity.this, "bonus/near", args, false));
		}

		protected void showNearbyBonuses(JSONObject response) {
			try {
				if ((response != null) && response.getString("status").equals("ok")) {
					// The local variable shadows the activity's bonuses field, which is assigned
					// only when the reply holds at least one entry.
					JSONArray bonuses = response.optJSONArray("bonuses");

					// An empty nearby list keeps the current adapter and leaves nearbyLoaded
					// false. A non-empty one switches clicks to the stations screen.
					if (bonuses.length() > 0) {
						BonusActivity.this.bonuses = bonuses;

						// Each non-empty reply installs a new StationBonusAdapter in place of
						// whichever adapter was set before.
						StationBonusAdapter stationBonusAdapter = new StationBonusAdapter(BonusActivity.this, BonusActivity.this.bonuses);

						bonusList.setAdapter(stationBonusAdapter);


						nearbyLoaded = true;
					}
				}
			} catch (Exception error) {
			}
		}
	}
}
