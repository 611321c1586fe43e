/*
 * Fills a detail screen from a BarcodeModel passed in the fragment arguments and lets the user act
 * on its text. onCreateView only inflates the layout. onViewCreated sets the action bar, stores
 * the model in barcodeModel and writes the text fields. For saved items it also reveals the date
 * and basket, and it reveals the buttons of the model's content type. showButton is the only place
 * a click listener is attached, so onClick runs only for revealed buttons, after barcodeModel has
 * been read, and hands the barcode text to the Web, Sms or Wifi helper of the pressed button.
 */
package com.fenletec.qrbarscanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.qrcode.Barcode;
import com.fenletec.qrbarscanner.qrcode.Sms;
import com.fenletec.qrbarscanner.qrcode.Web;
import com.fenletec.qrbarscanner.qrcode.Wifi;

/**
 * Shows one barcode, from the scanner ("IsHistory" false) or the saved list ("IsHistory" true,
 * which adds its date and basket), with the action buttons of its content type.
 */
public class BarcodeDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Set once in onViewCreated and read by onClick for the text that every action uses.
     */
    private BarcodeModel barcodeModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast needs an AppCompatActivity host whose support action bar is set.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.barcode_detail_fragment_label);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The key must match the caller's putSerializable; the tests put a BarcodeModel under
        // "BarcodeModel".
        barcodeModel = (BarcodeModel) getArguments().getSerializable("BarcodeModel");

        ((TextView) view.findViewById(R.id.text_detail_text)).setText(barcodeModel.barcodeText);
        ((TextView) view.findViewById(R.id.text_detail_format)).setText(getString(R.string.barcode_format_hint) + ": " + barcodeModel.barcodeFormat);
        ((TextView) view.findViewById(R.id.text_detail_extra_info)).setText(barcodeModel.getExtraInfo(getContext()));
        ((TextView) view.findViewById(R.id.text_detail_metadata)).setText(barcodeModel.metadata);
        // getBoolean gives false for a missing key, so a caller that omits "IsHistory" gets the
        // scanner view with the date and basket fields left hidden.
        if (getArguments().getBoolean("IsHistory")) {
            TextView occurDtime = view.findViewById(R.id.text_detail_occur_dtime);
            occurDtime.setText(getString(R.string.occur_dtime_hint) + ": " + barcodeModel.occurDtime);
            occurDtime.setVisibility(View.VISIBLE);
            TextView basketId = view.findViewById(R.id.text_detail_basket_id);
            basketId.setText(getString(R.string.basket_id_text_hint) + ": " + barcodeModel.basketId);
            basketId.setVisibility(View.VISIBLE);
        }

        // Only the buttons of this content type are shown; all start hidden.
        switch (barcodeModel.getContentType()) {
            case Url:
                showButton(view, R.id.button_open_url);
                break;
            case Text:
                showButton(view, R.id.button_search);
                break;
            case Barcode:
                showButton(view, R.id.button_search);
                showButton(view, R.id.button_shopping);
                showButton(view, R.id.button_amazon);
                // Only an EAN-13 starting with 978 or 979 gets TYPE "ISBN": "9788966261840" shows
                // the book button, "8801234567893" does not. Other formats give an empty map,
                // whose null TYPE fails the equals.
                if ("ISBN".equals(Barcode.parseContent(getContext(), barcodeModel.barcodeText, barcodeModel.barcodeFormat).get("TYPE"))) {
                    showButton(view, R.id.button_book);
                }
                break;
            case SmsMms:
                showButton(view, R.id.button_send_sms);
                break;
            case Wifi:
                showButton(view, R.id.button_connect_wifi);
                break;
            default:
                break;
        }
    }

    /**
     * Reveals the button and registers this fragment as its listener in one step, so no hidden
     * button can reach onClick.
     */
    private void showButton(View view, int id) {
        View button = view.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = barcodeModel.barcodeText;
        // Every case passes the raw barcode text unchanged; an id without a case does nothing.
        switch (v.getId()) {
            case R.id.button_open_url:
                Web.openWebBrowser(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
                break;
            case R.id.button_search:
                Web.openSearch(getContext(), text);
                break;
            case R.id.button_shopping:
                Web.openShopping(getContext(), text);
                break;
            case R.id.button_amazon:
                Web.openAmazon(getContext(), text);
                break;
            case R.id.button_book:
                Web.openBook(getContext(), text);
                break;
            case R.id.button_send_sms:
                Sms.startActivity(getContext(), text);
                break;
            case R.id.button_connect_wifi:
                Wifi.connectNetwork(getContext(), text);
                break;
        }
    }
}
