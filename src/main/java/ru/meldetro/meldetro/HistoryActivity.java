/*
 * Loads the user's refuelling history from the API into a list and opens a receipt for a chosen
 * entry. onCreate shows a blocking dialog and starts HistoryLoadTask with the stored credentials.
 * The task's result either fills the list or, on failure, sends the user back the same way
 * exitActivity does. showReceipt runs ReceiptTask, which opens one of two receipt screens
 * depending on the response's country. The shared leaving flag marks deliberate navigation, so
 * onPause does not treat that pause as the app going to the background.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.adapters.HistoryAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class HistoryActivity extends ToolbarActivity {
	private ListView historyList;
	private ProgressDialog loadingDialog;
	/**
	 * True while the screen is navigating away on purpose; onResume resets it to false.
	 */
	private Boolean leaving;
	/**
	 * True only when the launching intent carries from_map equal to "1".
	 */
	private Boolean openedFromMap;
    private Tracker tracker;

	// выходим на карту
	private void exitActivity() {
		// Set before navigating so the onPause that follows neither stores a background timestamp
		// nor starts the map a second time.
		leaving = true;
		if (openedFromMap == true) {
			finish();
		} else {
			// открываем карту
			Intent intent = new Intent(this, MapActivity.class);
			// CLEAR_TOP makes an existing MapActivity in the task come forward and removes the
			// activities above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	// пользователь нажал назад
	@Override 
	public void onBackPressed() {
		exitActivity();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_history);
		super.onCreate(savedInstanceState);

        // аналитика
        tracker = ((Meldetro) getApplication()).getTracker();

		leaving = false;
		openedFromMap = false;

		try {
			String fromMap = this.getIntent().getStringExtra("from_map");
			// getStringExtra returns null when the extra is absent, so equals throws
			// NullPointerException. The empty catch then leaves openedFromMap false.
			if (fromMap.equals("1")) openedFromMap = true;
		} catch (Exception ex) {}

		// заголовок страницы
		((TextView) findViewById(R.id.toolbar_title)).setText(R.string.history_header);

		// диалог загрузки
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.history_loading));
		loadingDialog.setIndeterminate(true);
		// The dialog cannot be dismissed by the user; only onPause or HistoryLoadTask closes it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
    	// загружаем историю
		PreferencesStore preferences = new PreferencesStore(this);
		// Clears the same key that onPause writes when the screen goes to the background.
		preferences.removeSetting("backgroundTimestamp");
		// Parameters go to ApiClient as alternating name/value pairs; without both credentials no
		// request is sent, and the screen closes its dialog and leaves as on a failed load.
		if (preferences.getSetting("authId").length() > 0 && preferences.getSetting("authKey").length() > 0) new HistoryLoadTask().execute("authId", preferences.getSetting("authId"), "authKey", preferences.getSetting("authKey"));
		else { loadingDialog.dismiss(); exitActivity(); }
	}

	// нажали на пункт меню (чаще всего - кнопку "Назад" в заголовке)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.exitActivity();
		return true; 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		YandexMetrica.pauseSession(this);
    	try {
    		// Nulling the dialog here makes HistoryLoadTask skip its own dismissal. The dialog is
    		// not shown again on resume.
    		if (loadingDialog != null && loadingDialog.isShowing() == true) {
				loadingDialog.dismiss();
				loadingDialog = null;
    		}
		} catch (Exception ex) {}
		
		// приложение уходит в фон: запоминаем время и, если открыты не с карты, возвращаемся на карту
		if (leaving == false) {
			// Integer division truncates to whole seconds, e.g. 12,345,678 ms is stored as
			// "12345".
			Long timestamp = System.currentTimeMillis() / 1000;
			new PreferencesStore(this).putSetting("backgroundTimestamp", timestamp.toString());
			if (openedFromMap == false) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		YandexMetrica.resumeSession(this);
		// Reset so that a later trip to the background is recorded again, for example after
		// returning from a receipt screen.
		leaving = false;

        // аналитика
        YandexMetrica.reportEvent("Открыл историю заправок");
        tracker.setScreenName("История заправок");
        // The screen view and event are sent on every resume, including returns from a receipt.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Открыл историю заправок").setLabel(null).build());
	}
	
	// загружаем чек за выбранную заправку
	private class ReceiptTask extends AsyncTask<String, Void, JSONObject> {
	    /**
	     * A separate dialog from loadingDialog; onPause does not close this one.
	     */
	    private ProgressDialog progressDialog;

	    @Override
	    protected JSONObject doInBackground(String... params) {
			// запрос с параметрами к АПИ
			return new ApiClient().request(HistoryActivity.this, "history/receipt", params, true);
	    }

	    @Override
	    protected void onPreExecute() {
	        try {
		    	progressDialog = new ProgressDialog(HistoryActivity.this);
		    	progressDialog.setMessage(HistoryActivity.this.getResources().getString(R.string.history_loading));
		    	progressDialog.setIndeterminate(true);
		    	progressDialog.setCancelable(false);
		    	progressDialog.show();		    	
	        } catch (Exception ex) {}
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
			// получили данные по заправке
			try {
				// Wrapped because the dialog stays null if its creation in onPreExecute threw.
				progressDialog.dismiss();
			} catch (Exception ex) {}
			try {
				// A missing status key makes getString throw, which is caught. In that case, as
				// with any non-ok status, the user stays on the list with no message.
				if (result != null && result.getString("status").equals("ok")) {
					HistoryActivity.this.leaving = true;
					Intent intent;
					// optString defaults to "", so a response without a country opens
					// ReceiptActivity. Both screens receive the whole response as a JSON string.
					if (result.optString("country", "").equals("kz") == true) {
						intent = new Intent(HistoryActivity.this, ReceiptKZActivity.class);
						intent.putExtra("receipt", result.toString());
					} else {
						intent = new Intent(HistoryActivity.this, ReceiptActivity.class);
						intent.putExtra("receipt", result.toString());
					}
					HistoryActivity.this.startActivity(intent);
				}
			} catch (Exception ex) {}
	    }
	}
	
	public void showReceipt(View view) {
		PreferencesStore preferences = new PreferencesStore(this);
		// The tapped view's tag supplies the entry id, sent as the first name/value pair. Without
		// both credentials the tap does nothing.
		if (preferences.getSetting("authId").length() > 0 && preferences.getSetting("authKey").length() > 0) new ReceiptTask().execute("id", view.getTag().toString(), "authId", preferences.getSetting("authId"), "authKey", preferences.getSetting("authKey"));
	}
	
	// фоновая задача загрузки истории заправок
	private class HistoryLoadTask extends AsyncTask<String, Void, JSONObject> {
	    @Override
	    protected JSONObject doInBackground(String... params) {
	        // запрос с параметрами к АПИ
	        return new ApiClient().request(HistoryActivity.this, "history/get", params, false);
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
	    	// убираем диалог загрузки
	    	try {
	    		if (loadingDialog != null && loadingDialog.isShowing() == true) {
					loadingDialog.dismiss();
					loadingDialog = null;
	    		}
			} catch (Exception ex) {}
	    	
			// Set only for a null response or a missing or non-ok status. Errors while building
			// the list are swallowed by the inner catch and do not trigger leaving.
			boolean loadFailed = false;

			// получили данные по истории заправок
			try {
				if (result != null && result.getString("status").equals("ok")) {
					try {
						// отображаем историю заправок
						historyList = (ListView) findViewById(R.id.content_history);
						HistoryAdapter adapter = new HistoryAdapter(HistoryActivity.this, result.optJSONArray("history"));
						historyList.setAdapter(adapter);
						historyList.setDivider(null);
						historyList.setDividerHeight(0);
						
						// событие на нажатие в списке
						historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							// A tap only changes the adapter's selected position; it does not load
							// a receipt.
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								((HistoryAdapter) historyList.getAdapter()).setSelectedPosition(position);
							}
						});
						
						// если передан id заправки, выделяем её в списке
						String historyId = HistoryActivity.this.getIntent().getStringExtra("history_id");
						// Compares the history_id extra with each entry's id as a string and stops
						// at the first match. For example, "42" against ids "40" and "42" selects
						// position 1. Entries without an id compare as "0".
						if(historyId != null && historyId.length() > 0) {
							for(int i = 0; i < result.optJSONArray("history").length(); i++) {
								if(result.optJSONArray("history").optJSONObject(i).optString("id", "0").equals(historyId)) {
									((HistoryAdapter) historyList.getAdapter()).setSelectedPosition(i);
									break;
								}
							}						
						}
					} catch (Exception ex) {}

				} else {
					loadFailed = true;
				}
			} catch (Exception ex) {
				loadFailed = true;
			}

			// историю получить не удалось - уходим
			if (loadFailed == true) {
				// Repeats exitActivity's logic.
				HistoryActivity.this.leaving = true;
				if (openedFromMap == true) {
					HistoryActivity.this.finish();
				} else {
					Intent intent = new Intent(HistoryActivity.this, MapActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					HistoryActivity.this.startActivity(intent);
				}
			}
	    }
	}
	
}
