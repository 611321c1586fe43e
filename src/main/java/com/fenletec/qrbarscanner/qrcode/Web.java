/*
 * Turns a scanned code's content into a browser intent: a general web search, a fixed store
 * search, a country-specific shopping search or a book lookup. The country comes from
 * Common.getLocale(context).getCountry(). Every open method hands its intent to openWebBrowser,
 * which starts it directly or falls back to a chooser.
 */
package com.fenletec.qrbarscanner.qrcode;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fenletec.qrbarscanner.lib.Common;

import java.util.HashMap;
import java.util.Map;

public class Web {
    /**
     * Keyed by two-letter country code; each template's "{barcode}" placeholder is replaced with
     * the raw scanned content.
     */
    private static Map<String, String> shoppingMap = new HashMap<>();
    static {
        shoppingMap.put("KR","https://msearch.shopping.naver.com/search/all?query={barcode}");
        shoppingMap.put("US","https://www.ebay.com/sch/i.html?_nkw={barcode}");
        shoppingMap.put("CA","https://ca.search.yahoo.com/search?p={barcode}");
        shoppingMap.put("CN","http://www.baidu.com/s?wd={barcode}");
        shoppingMap.put("FR","https://fr.search.yahoo.com/search?p={barcode}");
        shoppingMap.put("ID","https://id.search.yahoo.com/search?p={barcode}");
        shoppingMap.put("IN","http://shopping.rediff.com/product/{barcode}");
        shoppingMap.put("JP","https://search.yahoo.co.jp/search?p={barcode}");
        shoppingMap.put("RU","https://yandex.ru/search/?text={barcode}");
    }

    public static void openSearch(Context context, String strQRCodeContent) {

        // A web search takes its text from the SearchManager.QUERY extra, not from a URI.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, strQRCodeContent);
        openWebBrowser(context, intent);
    }

    public static void openAmazon(Context context, String strQRCodeContent) {

        String amazonStringUrl = "https://www.amazon.com/s?k=" + strQRCodeContent;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(amazonStringUrl));
        openWebBrowser(context, intent);
    }

    public static void openShopping(Context context, String strQRCodeContent) {

        Intent intent;
        String countryStringUrl = "https://www.ebay.com/sch/i.html?_nkw=" + strQRCodeContent;
        // Example: country "JP" picks its template and fills in "{barcode}". A country absent from
        // the map, such as "DE", keeps the fallback URL built just above with the content
        // appended.
        if(shoppingMap.containsKey(Common.getLocale(context).getCountry()) == true) {
            // "Country Code"에 대응되는 shoppingUrl use
            countryStringUrl = shoppingMap.get(Common.getLocale(context).getCountry());
            countryStringUrl = countryStringUrl.replace("{barcode}", strQRCodeContent);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(countryStringUrl));
        } else {
            // "Country Code"에 대응되는 shoppingUrl not use " Default Logic Use"
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(countryStringUrl));
        }

        openWebBrowser(context, intent);
    }

    public static void openBook(Context context, String strQRCodeContent) {
        Intent intent;
        // Only country "KR" gets the bookstore search; every other country gets an ISBN lookup
        // with the content as the last path segment.
        if("KR".equals(Common.getLocale(context).getCountry()) == true) {
            // Only use South Korea
            String kr24StringUrl = "http://m.yes24.com/search/search?query=" + strQRCodeContent;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(kr24StringUrl));
        } else {
            String isbnStringUrl = "https://isbnsearch.org/isbn/" + strQRCodeContent;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(isbnStringUrl));
        }

        openWebBrowser(context, intent);
    }

    public static void openWebBrowser(Context context, Intent intent) {
        // resolveActivity returns null when no installed app handles the intent; the toast is then
        // shown and a chooser is started anyway.
        if(intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Web Browser App is not installed.", Toast.LENGTH_SHORT).show();
            context.startActivity(Intent.createChooser(intent, "Web Browser..."));
        }
    }
}
