/*
 * Shows the terms text passed in the TERMS extra in a scrollable view and records the user's
 * answer in the default shared preferences. When NEED_AGREE is "1", the agree button starts gray
 * and disabled until the privacy-policy checkbox is ticked. Otherwise the same button is labelled
 * as a close button and is enabled at once. Both answer handlers write the NotAgree flag and
 * TermsAgreeDate, then finish.
 */
package jp.co.calbeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.calbeto.R;

public class TermsActivity extends AppBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		

		setContentView(R.layout.activity_terms);
		
		Intent intent = getIntent();

		TextView tv = (TextView) findViewById(R.id.textView6);
		tv.setText(intent.getStringExtra("TERMS"));
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		System.out.println();
		TextView tvpc= (TextView) findViewById(R.id.textPrivacyPolicy);
		tvpc.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		// The caller has to supply NEED_AGREE, since the value is compared without a null check.
		// Any value other than "1" takes the close-button branch.
		if (intent.getStringExtra("NEED_AGREE").equals("1")) {
			Button btn = (Button) findViewById(R.id.btnAgree);
			btn.setText(getString(R.string.TermsAgree));
			btn.setBackgroundColor(Color.GRAY);
			btn.setEnabled(false);
			
			Button ch= (Button) findViewById(R.id.chkPrivacyPolicy);
			ch.setVisibility(View.VISIBLE);
		} else {
			Button btn = (Button) findViewById(R.id.btnAgree);
			btn.setText(getString(R.string.TermsClose));
			btn.setBackgroundColor(getResources().getColor(R.color.mossgreen));
			btn.setEnabled(true);

			Button ch= (Button) findViewById(R.id.chkPrivacyPolicy);
			ch.setVisibility(View.INVISIBLE);

		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	public void clickNotAgree(View v) {
	
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preference.edit();
		// An empty TermsAgreeDate together with NotAgree 1 marks a refusal. commit writes
		// synchronously, so both values are stored before finish runs.
		editor.putString("TermsAgreeDate", "");
		editor.putInt("NotAgree",1);
		
		editor.commit();
		finish();
	}
	
	public void clickAgree(View v) {
		// HH is the 24-hour field, so a time of 2 PM is stored as 14:00:00 after the date part.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    Date date=new Date(System.currentTimeMillis());
		
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("NotAgree",0);
		editor.putString("TermsAgreeDate",sdf.format(date));
		editor.commit();
		
		dismissDialog();
		finish();
	}

	public void clickPrivacyPolicy(View v) {

		Uri uri = Uri.parse(getString(R.string.PrivacyPolicyURL));

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		startActivity(intent);

	}
	
	/**
	 * Mirrors the checkbox state on the agree button after each tap: checked gives enabled and
	 * moss green, and unchecked gives disabled and gray, matching the colours onCreate uses.
	 */
	public void checkPrivacyPolicy(View v) {

		CheckBox cb = (CheckBox) findViewById(R.id.chkPrivacyPolicy);
		
		Button btn = (Button) findViewById(R.id.btnAgree);
		
		if (cb.isChecked()) {
			btn.setEnabled(true);
			btn.setBackgroundColor(getResources().getColor(R.color.mossgreen));
		} else {
			btn.setEnabled(false);
			btn.setBackgroundColor(Color.GRAY);			
		}

	}
	
	void setLocale(String lang) {

        // Replaces the process-wide default locale and pushes a fresh Configuration carrying that
        // locale into this activity's resources, so later getString calls resolve against lang.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();

        config.locale = locale;
        getResources().updateConfiguration(config, null);

    }	

	
}
