/*
 * Shows a splash screen for 1.5 seconds, then opens the main screen and finishes. Before the
 * layout is set, it picks the app locale from preferences and stores it on first run.
 */
package jp.co.calbeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Locale;

import jp.co.calbeto.R;
import jp.co.calbeto.app.AppConfig;

public class SplashActivity extends AppBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before setContentView so the splash layout already loads resources in the chosen
		// language.
		setLocale();

		setContentView(R.layout.splash);
		
		mHandler.postDelayed(new splashHandler(), 1500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A splash left or recreated during the delay does not move on; a new one starts its own.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public void setLocale(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// basic locale:JAPAN / english use: US
		int appLocale = sharedPref.getInt("LOCALE", 0);

		Locale locale = Locale.getDefault();
		Locale newLocale;

		// A LOCALE value of 0 means no choice yet: the device default decides, with Japan giving 1
		// and anything else 2, and the choice is saved so later starts reuse it.
		if(appLocale == 0) {
			// save
			SharedPreferences.Editor editor = sharedPref.edit();
			if(locale.equals(Locale.JAPAN)) {
				newLocale = Locale.JAPAN;
				editor.putInt("LOCALE", 1);
				AppConfig.setlocallocale(1);
			}else{
				newLocale = Locale.US;
				editor.putInt("LOCALE", 2);
				AppConfig.setlocallocale(2);
			}
			editor.commit();
		}else{
			if(appLocale == 1) {
				newLocale = Locale.JAPAN;
			}else{
				newLocale = Locale.US;
			}
			AppConfig.setlocallocale(appLocale);
		}

		// set
		Locale.setDefault(newLocale);
		Configuration config = new Configuration();
		config.locale = newLocale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}
	
	/**
	 * Posted with a 1500 ms delay; finishing after starting MainActivity keeps the splash out of
	 * the back stack.
	 */
	class splashHandler implements Runnable {
		public void run() {
			Intent intent = new Intent(getApplication(), MainActivity.class);
		
			startActivity(intent);
		
			SplashActivity.this.finish();
		}
	}


}
