/*
 * Edits printer options kept in the same MyPref preferences as MainActivity. onCreate fills three
 * spinners from string arrays and selects the stored encoding, qr_code_type and letter unless they
 * are "unknown". The cash_drawer switch writes its preference at once, while the switches read
 * from pouzit_noz and pouzit_sumup hand their changes to PrefToggleListener. Spinner choices and
 * the encoding position are written only in onStop, which runs both when closeSettings finishes
 * the screen and when the screen is merely hidden. closeSettings returns print_sumup, which
 * MainActivity uses to start a SumUp license request.
 */
package sk.tellator.evrp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.PrefToggleListener;

public class MoreSettingsActivity extends Activity {

	public SharedPreferences prefs;
	public Spinner encodingSpinner, qrCodeSpinner, letterSpinner;
	public EditText encodingPositionInput;
	/**
	 * Copies of the stored strings; "unknown" means the key has never been written.
	 */
	public String encodingPosition, encoding, qrCodeType, letter;
	/**
	 * Holds the latest editor; each write starts a fresh one from prefs.edit().
	 */
	public SharedPreferences.Editor editor;

	public void closeSettings(View view) {
		Intent return_intent = new Intent();
		// Returns the value currently stored under pouzit_sumup, not the switch's on-screen state.
		return_intent.putExtra("print_sumup", prefs.getBoolean("pouzit_sumup", false));
		setResult(Activity.RESULT_OK, return_intent);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs= this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		setContentView(R.layout.activity_more_settings);

		Button saveMoreSettingsButton= this.findViewById(R.id.back);
		this.encodingPositionInput= findViewById(R.id.encodingPosition);
		this.encoding = prefs.getString("encoding", "unknown").trim();
		this.encodingPosition=prefs.getString("encoding_position","unknown").trim();
		this.qrCodeType=prefs.getString("qr_code_type", "unknown").trim();
		this.letter=prefs.getString("letter", "unknown").trim();

		/*  Vyber kodovacej strany  */
		encodingSpinner = findViewById(R.id.encodingSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.encoding_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encodingSpinner.setAdapter(adapter);
		// With no stored encoding the spinner keeps its first item. A stored value is found by
		// exact text, so it must equal an entry of encoding_array.
		if(!this.encoding.equals("unknown")) {
			int spinnerPosition = adapter.getPosition(this.encoding);
			encodingSpinner.setSelection(spinnerPosition);
		}

		/*  Vyber QR kodu  */
		qrCodeSpinner = findViewById(R.id.qrCodeSpinner);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
				R.array.qr_code_array, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qrCodeSpinner.setAdapter(adapter1);
		if(!this.qrCodeType.equals("unknown")) {
			int spinnerPosition = adapter1.getPosition(this.qrCodeType);
			qrCodeSpinner.setSelection(spinnerPosition);
		}

		/*  Vyber znakovej sady  */
		letterSpinner = findViewById(R.id.letterSpinner);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
				R.array.letter_array, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		letterSpinner.setAdapter(adapter2);
		if(!this.letter.equals("unknown")) {
			int spinnerPosition = adapter2.getPosition(this.letter);
			letterSpinner.setSelection(spinnerPosition);
		}

		CompoundButton usingCutSwitch= findViewById(R.id.usingCut);
		usingCutSwitch.setChecked(prefs.getBoolean("pouzit_noz", false));
		usingCutSwitch.setOnCheckedChangeListener(new PrefToggleListener(this, 0));

		CompoundButton cashDrawerSwitch= findViewById(R.id.cashDrawer);
		cashDrawerSwitch.setChecked(prefs.getBoolean("cash_drawer", false));
		cashDrawerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor= prefs.edit();
				editor.putBoolean("cash_drawer", isChecked);
				// apply changes the in-memory preferences at once and writes them to storage in
				// the background.
				editor.apply();
			}
		});

		CompoundButton printSumUpSwitch= findViewById(R.id.usingSumUp);
		printSumUpSwitch.setChecked(prefs.getBoolean("pouzit_sumup", false));
		printSumUpSwitch.setOnCheckedChangeListener(new PrefToggleListener(this, 1));

		// The field is filled only after onStop has stored a value at least once; once that key
		// exists, the "72" default is never used.
		if(!this.encodingPosition.equals("unknown")){
			encodingPositionInput.setText(prefs.getString("encoding_position","72"));
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

	}

	@Override
	public final void onResume() {
		super.onResume();

	}

	@Override
	public final void onStart() {
		super.onStart();

	}

	@Override
	public final void onStop() {
		super.onStop();


		editor= prefs.edit();

		try {
			// Stored as typed, including an empty string, which no longer counts as "unknown" on
			// the next onCreate.
			encodingPosition=encodingPositionInput.getText().toString();
			editor.putString("encoding_position", encodingPosition);
			Log.v("MoreSettingsActivity", " do encoding_position"+encodingPosition);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// getSelectedItem gives the displayed text, which is exactly what onCreate later looks up
		// with getPosition.
		encoding=encodingSpinner.getSelectedItem().toString();
		editor.putString("encoding", encoding);
		Log.v("MoreSettingsActivity", " do encoding"+encoding);

		qrCodeType=qrCodeSpinner.getSelectedItem().toString();
		editor.putString("qr_code_type", qrCodeType);
		Log.v("MoreSettingsActivity", " do qrCodeType"+qrCodeType);

		letter=letterSpinner.getSelectedItem().toString();
		editor.putString("letter", letter);
		Log.v("MoreSettingsActivity", " do encoding_letter"+letter);

		// All four strings are written in one apply. The toast appears on every stop, including
		// when the screen only goes to the background.
		editor.apply();

		Toast.makeText(MoreSettingsActivity.this, this.getString(R.string.nastavenia_ulozene), Toast.LENGTH_SHORT).show();	//ulozenie nastaveni do pamate
	}
}
