/*
 * Shows the app's about screen: the installed version, a button that opens the app's store
 * listing, and a link that shows bundled license text. onViewCreated reads the installed version
 * name into versionName, then starts MarketVersionTask. That task downloads the store listing page
 * in the background and cuts the published version out of its HTML. On the main thread it compares
 * that result with versionName to pick the upgrade message and to reveal the upgrade button.
 */
package com.fenletec.qrbarscanner;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenletec.qrbarscanner.lib.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onViewCreated and read by MarketVersionTask.onPostExecute; stays null if the package
     * lookup fails.
     */
    private String versionName;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_upgrade).setOnClickListener(this);
        view.findViewById(R.id.text_open_source_licenses).setOnClickListener(this);
        // Casts the host to AppCompatActivity, so this fragment expects a host with a support
        // action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.about_fragment_label);
        actionBar.setDisplayHomeAsUpEnabled(true);
        PackageInfo packageInfo = null;
        try {
            // On NameNotFoundException the version text, info text and versionName are all left
            // unset.
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getApplicationInfo().packageName, PackageManager.GET_META_DATA);
            TextView textView = view.findViewById(R.id.text_version);
            textView.setText("Version " + packageInfo.versionName);
            TextView infoView = view.findViewById(R.id.text_upgrade_info);
            infoView.setText(getString(R.string.msg_about_info_01));
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Started even if the lookup failed; the package name becomes params[0] in doInBackground.
        new MarketVersionTask().execute(getContext().getApplicationInfo().packageName);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.button_upgrade:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getApplicationInfo().packageName));
                    // Restricts the intent to that one app instead of letting any handler of the
                    // URL open it.
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                    break;
                case R.id.text_open_source_licenses:
                    String line;
                    StringBuilder text = new StringBuilder();
                    InputStream inputStream = getContext().getAssets().open("licenses");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    // readLine strips line terminators, so each line gets "\n" back to keep the
                    // license layout.
                    while ( (line = bufferedReader.readLine()) != null) {
                        text.append(line + "\n");
                    }
                    bufferedReader.close();
                    Common.show(getContext(), "OPEN SOURCE LICENSES", text.toString());
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground returns the scraped version string, or "" on any failure, and onPostExecute
     * applies it to the fragment's views.
     */
    private class MarketVersionTask extends AsyncTask<String, Integer, String> {
        static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
        /**
         * The text between START and the next END is taken as the published version.
         */
        static final String CRAWLING_START_KEYWORD = "<div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">";
        static final String CRAWLING_END_KEYWORD = "</span></div>";

        MarketVersionTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String newVersion = "";
            try {
                URL url = new URL(STORE_URL + params[0]);
                HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
                if (httpConnection == null) {
                    return "";
                }
                httpConnection.setConnectTimeout(5000);
                httpConnection.setUseCaches(false);
                StringBuilder stringBuilder = new StringBuilder();
                // Only a 200 response's body is read; otherwise the builder stays empty, no marker
                // is found and "" is returned.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    String line;
                    while ( (line = bufferedReader.readLine()) != null ) {
                        // Lines are joined with no separator, so a marker split across line breaks
                        // in the raw page still matches.
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                }
                httpConnection.disconnect();
                // Extract the version text that follows the store page's "Current Version" label
                String pageSource = stringBuilder.toString();
                int startIndex = pageSource.indexOf(CRAWLING_START_KEYWORD);
                if (startIndex > -1) {
                    // Keeps a 100-character window after the start marker, then cuts at the end
                    // marker and trims, e.g. a window starting " 2.4.1</span></div>" yields
                    // "2.4.1". If fewer than 100 characters follow, or the end marker is outside
                    // the window, substring throws and the catch leaves "".
                    pageSource = pageSource.substring(startIndex + CRAWLING_START_KEYWORD.length(), startIndex + CRAWLING_START_KEYWORD.length() + 100);
                    pageSource = pageSource.substring(0, pageSource.indexOf(CRAWLING_END_KEYWORD)).trim();
                    newVersion = pageSource;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newVersion;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached while the download ran, leaving no activity to
            // update.
            if (getActivity() == null) {
                return;
            }
            // Lexicographic String comparison: "1.2" against "1.3" is negative, so the upgrade
            // message and button appear. An empty result from a failed lookup compares as zero or
            // positive and gives the no-upgrade message.
            if (versionName.compareTo(result) < 0) {
                ((TextView) getActivity().findViewById(R.id.text_upgrade_info)).setText(getString(R.string.msg_about_info_02));
                getActivity().findViewById(R.id.button_upgrade).setVisibility(View.VISIBLE);
            } else {
                ((TextView) getActivity().findViewById(R.id.text_upgrade_info)).setText(getString(R.string.msg_about_info_03));
            }
        }
    }
}
