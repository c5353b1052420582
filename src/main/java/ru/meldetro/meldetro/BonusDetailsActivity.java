/*
 * Shows one bonus program's statistics from the reply that BonusActivity passes in the "json"
 * extra, titled with the "name" extra. onCreate reads the "bonus" object and the "stats" array
 * into BonusDetailsAdapter, or finishes at once when the reply is an empty object or cannot be
 * parsed. The finishing flag is set before each exit or screen change and cleared in onResume.
 * When it is false, onPause records backgroundTimestamp and, unless the screen was opened from the
 * map, starts MapActivity.
 */
package ru.meldetro.meldetro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.BonusDetailsAdapter;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class BonusDetailsActivity extends ToolbarActivity {
	private JSONObject bonus;
	private JSONArray stats;
	private ListView listView;

	private Tracker analyticsTracker;

	private Boolean finishing;
	private Boolean openedFromMap;

	/**
	 * Back and every menu item come here, so onPause sees finishing set and skips the background
	 * handling.
	 */
	private void closeScreen() {
		finishing = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_bonus);
		super.onCreate(savedInstanceState);

		analyticsTracker = ((Meldetro) getApplication()).getTracker();

		finishing = false;
		openedFromMap = false;

		// A missing "from_map" extra makes equals throw on null, which leaves openedFromMap false.
		try {
			String value;
			value = getIntent().getStringExtra("from_map");
			if (value.equals("1"))
				openedFromMap = true;
		} catch (Exception error) {
		}

		String bonusName = "";

		try {
			String jsonString = getIntent().getStringExtra("json");

			if ((jsonString != null) && (jsonString.length() > 0)) {
				JSONObject response = new JSONObject(jsonString);

				// An empty object counts as no data and closes the screen; a parse error does the
				// same through the catch below.
				if (response.length() > 0) {
					stats = response.optJSONArray("stats");
					bonus = response.optJSONObject("bonus");

					bonusName = getIntent().getStringExtra("name");
				} else
					finishing = true;
			}
		} catch (Exception error) {
			finishing = true;
		}

		if (finishing)
			finish();
		else {
			// The toolbar gets a back icon; its click reaches onOptionsItemSelected and so
			// closeScreen.
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setNavigationIcon(R.drawable.icon_back);

			TextView titleText = (TextView) findViewById(R.id.toolbar_title);
			titleText.setText(bonusName);

			listView = (ListView) findViewById(R.id.content_bonus);

			BonusDetailsAdapter adapter = new BonusDetailsAdapter(this, stats, bonus);
			listView.setAdapter(adapter);

			listView.setDivider(null);
			listView.setDividerHeight(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		closeScreen();

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		YandexMetrica.pauseSession(this);

		// The time is stored in seconds since the epoch.
		if (!finishing) {
			//фиксируем момент "свёртывания" приложения
			Long timestamp = System.currentTimeMillis() / 1000L;
			PreferencesStore store = new PreferencesStore(BonusDetailsActivity.this);
			store.putSetting("backgroundTimestamp", timestamp.toString());

			if (!openedFromMap) {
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
		// Cleared on each resume, so that returning from BonusInfoActivity and then pausing counts
		// as going to the background again.
		finishing = false;

		YandexMetrica.reportEvent("Открыл бонусные операции");

		analyticsTracker.setScreenName("Бонусные операции");
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT))
				.setAction("Открыл бонусные операции")
				.setLabel(null)
				.build());
	}

	/**
	 * finishing is set before BonusInfoActivity opens, so the pause it causes is not treated as
	 * going to the background. An empty id is sent when the program has none.
	 */
	public void selectBonusInfo(View v) {
		finishing = true;

		Intent intent = new Intent(this, BonusInfoActivity.class);
		intent.putExtra("bonusId", bonus.optString("id", ""));
		startActivity(intent);
	}
}
