/*
 * Launcher screen. onCreate applies the saved language and, on devices without camera autofocus,
 * greys out the QR button and disables it. Each onResume fetches the terms of use for the saved
 * language and clears the "maker" and "colorCode" preferences. It then compares the stored
 * agreement date with the fetched last-modified date to decide whether to open TermsActivity and
 * ask for agreement. The "LOCALE" preference (0 unset, 1 Japanese, 2 English) is shared by
 * setLocale, clickLanguageBtn and getTerm and is mirrored into AppConfig. The buttons open the
 * search, QR, terms, help and guide screens, and AppConfig.searchMode records which search path
 * was taken.
 */
package jp.co.calbeto.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.calbeto.R;
import jp.co.calbeto.app.AppConfig;
import jp.co.calbeto.app.WebApi;

public class MainActivity extends AppBaseActivity {

    private ImageView start_qr_button;
    /**
     * Set false when the device lacks autofocus; clickStartQr then ignores taps.
     */
    private boolean checkAutoFocus = true;
    /**
     * terms and lastmodified are filled by the WebApi callbacks in getTerm; lastmodified stays
     * null until a response supplies one.
     */
    private String terms = "";
    private Date lastmodified = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout inflates with the chosen language's resources.
        setLocale();

        setContentView(R.layout.activity_main);

        start_qr_button = (ImageView) findViewById(R.id.start_qr_button);

        if (!hasFeatureAutoFocus(this)) {
            checkAutoFocus = false;
            // Multiplying by GRAY and adding 0 darkens the button to show that it is disabled.
            start_qr_button.setColorFilter(new LightingColorFilter(Color.GRAY, 0));
            final Drawable drawable = getResources().getDrawable(
                    R.drawable.btn_qr_top_normal);
            start_qr_button.setImageDrawable(drawable);
        }

        final TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // getTerm waits for the terms text before returning, so the lastmodified check below sees
        // any response that arrived in time.
        getTerm();

        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = pref.edit(); // ②Editorを呼び出す

        // These selections are discarded each time the home screen shows.
        editor.remove("maker");
        editor.remove("colorCode");
        editor.apply();

        // The flag is removed before finishing, so the next launch starts normally.
        if (pref.getInt("NotAgree", 0) == 1) {

            editor.remove("NotAgree");
            editor.commit();
            finish();
            return;
        }

        //規約締結日の確認
        String TermsAgreeDate = pref.getString("TermsAgreeDate", "");
        // ok starts true when no agreement date is stored, meaning the user has never agreed.
        boolean ok = TermsAgreeDate.equals("");

        if (TermsAgreeDate.equals("") == false) {
            try {
                //前回より内容が更新されていたら同意を求める
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss");
                Date relDate = format.parse(TermsAgreeDate);
                // Agreement is asked for again only when the stored agreement is older than the
                // terms' last-modified date. A null lastmodified makes before() throw a
                // NullPointerException, which is caught below.
                ok = relDate.before(lastmodified);
            } catch (Exception e) {
                // Any failure, including a malformed stored date or a missing lastmodified, leaves
                // ok false, so no agreement is requested.
                ok = false;
            }
        }
        //規約への同意が必要な場合
        if (ok) {
            //取得エラー(初回)
            if (TermsAgreeDate.equals("") && lastmodified == null) {
                // No stored date and no last-modified date means the terms could not be fetched on
                // first launch; the non-cancelable error closes the screen on OK.
                new AlertDialog.Builder(this).setTitle("Error")
                        .setCancelable(false)
                        .setMessage(getString(R.string.TermsNG))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialogi,
                                    final int which) {
                                finish();
                            }
                        }).create().show();
            } //取得成功or取得エラー(２回目以降)
            else {
                //利用規約画面へ
                clickTerms(null);
            }
        }
    }

    public void clickStartSearch(final View v) {
        // Mode 1 marks the text search path; clickStartQr sets 2 for the QR path.
        AppConfig.searchMode = 1;
        final Intent intentGo = new Intent(MainActivity.this,
                SearchDetaActivity.class);
        startActivity(intentGo);
    }

    public void clickStartQr(final View v) {
        if (!checkAutoFocus) {
            return;
        }
        AppConfig.searchMode = 2;
        final Intent intentGo = new Intent(MainActivity.this, QrDetaActivity.class);
        startActivity(intentGo);
    }

    public void clickLanguageBtn(final View v) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        final SharedPreferences.Editor editor = pref.edit(); // ②Editorを呼び出す
        // Toggles the language: a stored 1 becomes 2 (English); a stored 0 or 2 becomes 1
        // (Japanese).
        final boolean islang = (pref.getInt("LOCALE", 0) == 1);
        Locale newLocale;

        if (islang) {
            newLocale = Locale.US;
            editor.putInt("LOCALE", 2);

            AppConfig.setlocallocale(2);
        } else {
            newLocale = Locale.JAPAN;
            editor.putInt("LOCALE", 1);

            AppConfig.setlocallocale(1);
        }
        editor.commit(); // ③設定値を保存する

        Locale.setDefault(newLocale);

        final Configuration config = new Configuration();
        config.locale = newLocale;

        // Applies the new locale to the base context's resources before the screen restarts.
        getBaseContext().getResources().updateConfiguration(config, null);

        // A new MainActivity is started so layouts reload in the new language; this one closes.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void clickTerms(final View v) {
        final Intent intent = new Intent(MainActivity.this, TermsActivity.class);
        intent.putExtra("TERMS", terms);
        // onResume passes null, so the terms screen demands agreement ("1"); a button tap passes a
        // view and shows the terms only ("0").
        if (v == null) {
            intent.putExtra("NEED_AGREE", "1");
        } else {
            intent.putExtra("NEED_AGREE", "0");
        }
        startActivity(intent);
    }

    public void setLocale() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        // 0 means no language has been chosen yet.
        int saveLocal = pref.getInt("LOCALE", 0);
        final Locale currentLocale = Locale.getDefault();
        Locale newLocale;
        if (saveLocal == 0) {
            final SharedPreferences.Editor editor = pref.edit(); // ②Editorを呼び出す

            // On first run Japanese is chosen only when the default locale equals ja_JP exactly;
            // any other locale, including "ja" with no country, becomes English and is stored.
            if (currentLocale.equals(Locale.JAPAN)) {
                newLocale = Locale.JAPAN;
                editor.putInt("LOCALE", 1);

                AppConfig.setlocallocale(1);
            } else {
                newLocale = Locale.US;
                editor.putInt("LOCALE", 2);

                AppConfig.setlocallocale(2);
            }

            editor.commit(); // ③設定値を保存する

            Locale.setDefault(newLocale);

            final Configuration config = new Configuration();
            config.locale = newLocale;

            getBaseContext().getResources().updateConfiguration(config, null);
        } else {
            // Any stored value other than 1 is treated as English, and the raw value is passed on
            // to AppConfig.
            if (saveLocal == 1) {
                newLocale = Locale.JAPAN;
            } else {
                newLocale = Locale.US;
            }
            AppConfig.setlocallocale(saveLocal);
            Locale.setDefault(newLocale);

            final Configuration config = new Configuration();
            config.locale = newLocale;

            getBaseContext().getResources().updateConfiguration(config, null);
        }

    }

    @Override
    public void clickNavBack(final View v) {
        // Unlike the base version this only finishes, so any open dialog is left for onStop to
        // dismiss.
        finish();
    }

    public void clickHelp(final View v) {
        final Uri uri = Uri.parse(AppConfig.getHelpUrl());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }

    public static boolean hasFeatureAutoFocus(final Context context) {
        // Static and based on the application context, so it can be called without this activity.
        return context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * 指定言語のロケールを設定する
     *
     * @param lang
     */
    void setLocale(final String lang) {
        // Builds the locale from a language code alone, with no country.
        final Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        final Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    private void getTerm() {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        {
            //Webからデータ
            if (pref.getInt("LOCALE", 0) == 2) {
                WebApi.getTermEng(new WebApi.OnResponseListener() {
                    @Override
                    public void onResponse(final WebApi.ResultItem item) {
                        if (!item.isSuccessful) {
                            terms = item.restext;
                            lastmodified = item.lastmodified;
                        } else {
                            closeProgressDialog();
                            terms = getString(R.string.TermsNG);
                        }
                    }
                });
            } else {
                WebApi.getTerm(new WebApi.OnResponseListener() {
                    @Override
                    public void onResponse(final WebApi.ResultItem item) {
                        if (!item.isSuccessful) {
                            terms = item.restext;
                            lastmodified = item.lastmodified;
                        } else {
                            closeProgressDialog();
                            terms = getString(R.string.TermsNG);
                        }
                    }
                });
            }

            // Polls every 100 ms, up to 31 waits (about 3.1 s), and leaves as soon as terms is
            // non-empty. terms is never reset, so after the first success later resumes do not
            // wait. An interrupt ends the wait early.
            try {
                int count = 0;
                do {
                    if (terms == null || terms.equals("")) {
                        //100ms待機
                        Thread.sleep(100);
                    } else {
                        break;
                    }
                    count++;
                } while (count <= 30);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void clickpocketnavi(final View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/guide"));
        startActivity(intent);
    }

}
