/*
 * Tests the saved list against a real database under Robolectric. save and saved bypass the
 * screens, writing through DbHelper and reading back through BarcodeAdapter. Each test seeds rows
 * before starting the main activity and checks what the screens left in the table, and openList
 * presses the list button and returns the RecyclerView. The tests cover newest-first order,
 * opening a row, multi-selection with JSON sharing and deletion, positions after a removal, the
 * export buttons and their files, remove-all confirmed from the snackbar, the business-mode
 * upload, and how CSV and XML keep special characters.
 */
package com.fenletec.qrbarscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.lib.Common;
import com.fenletec.qrbarscanner.lib.Converter;
import com.fenletec.qrbarscanner.lib.DbHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The saved list with its database, selection, share and exports.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeListFragmentTest {

    /**
     * Returns the newest row, the one just inserted, with the ID and OCCUR_DTIME the database gave
     * it; its raw bytes {1, 2} export as "AQI=".
     */
    static BarcodeModel save(String text, BarcodeFormat format) {
        DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
        dbHelper.openWritable();
        dbHelper.insert(new BarcodeModel(new Result(text, new byte[]{1, 2}, null, format), "S", "Personal"));
        dbHelper.close();
        return saved().get(0);
    }

    /**
     * What the database holds, newest first, read as the list reads it.
     */
    static List<BarcodeModel> saved() {
        Context context = RuntimeEnvironment.getApplication();
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.open();
        // "id desc" puts the last saved row first, the order the list shows.
        Cursor cursor = dbHelper.selectAll("id desc");
        List<BarcodeModel> items = new BarcodeAdapter(cursor, context).getItems();
        cursor.close();
        dbHelper.close();
        return items;
    }

    private static RecyclerView openList(MainActivity activity) {
        // The main screen's list button navigates to the list; idling lets the navigation and
        // layout finish before the RecyclerView is read.
        activity.findViewById(R.id.button_list).performClick();
        Screens.idle();
        return activity.findViewById(R.id.list);
    }

    @Test
    public void listShowsNewestFirstAndOpensTheDetail() {
        save("first", BarcodeFormat.QR_CODE);
        save("https://example.org", BarcodeFormat.QR_CODE);
        MainActivity activity = Screens.startMain();
        RecyclerView list = openList(activity);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(Screens.showsText(row, "https://example.org"));
        assertTrue(Screens.showsText(row, "QR_CODE"));
        assertTrue(Screens.showsText(row, "Personal"));
        // The shown time is the OCCUR_DTIME the database filled in.
        assertTrue(Screens.showsText(row, saved().get(0).occurDtime));
        assertTrue(Screens.showsText(list.findViewHolderForAdapterPosition(1).itemView, "first"));

        // Tapping the row opens the detail as a saved item, so its basket "Personal" is shown too.
        row.performClick();
        Screens.idle();
        View detail = Screens.current(activity).getView();
        assertTrue(Screens.current(activity) instanceof BarcodeDetailFragment);
        assertTrue(Screens.showsText(detail, "https://example.org"));
        assertTrue(Screens.showsText(detail, "Personal"));
    }

    @Test
    public void selectionSharesAsJsonAndDeletes() throws Exception {
        save("one", BarcodeFormat.QR_CODE);
        save("two", BarcodeFormat.QR_CODE);
        save("three", BarcodeFormat.QR_CODE);
        MainActivity activity = Screens.startMain();
        RecyclerView list = openList(activity);
        BarcodeListFragment fragment = (BarcodeListFragment) Screens.current(activity);

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Screens.idle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Screens.idle();
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.isActivated());

        // actionMode is a private field of the fragment, read by reflection to reach the menu.
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share goes through a chooser, so the JSON text is on the wrapped intent.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        JSONArray json = new JSONArray(shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, json.length());
        assertEquals("three", json.getJSONObject(0).getString("BARCODE_TEXT"));
        assertEquals("one", json.getJSONObject(1).getString("BARCODE_TEXT"));

        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Screens.idle();
        // Only "two" is left, in the database and in the adapter.
        assertEquals(1, saved().size());
        assertEquals("two", saved().get(0).barcodeText);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aRowTappedAfterARemovalAboveActsOnItsCurrentPosition() {
        save("one", BarcodeFormat.QR_CODE);
        save("two", BarcodeFormat.QR_CODE);
        save("three", BarcodeFormat.QR_CODE);
        MainActivity activity = Screens.startMain();
        RecyclerView list = openList(activity);
        BarcodeAdapter adapter = (BarcodeAdapter) list.getAdapter();

        adapter.removeItem(0);
        adapter.notifyItemRemoved(0);
        Screens.idle();
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Screens.idle();
        assertEquals(Arrays.asList(1), adapter.getSelectedItemIndices());
        assertEquals("one", adapter.getSelectedItems().get(0).barcodeText);
    }

    @Test
    public void exportButtonsWriteEveryItemAndRemoveAllEmptiesIt() throws Exception {
        save("alpha", BarcodeFormat.QR_CODE);
        save("4006381333931", BarcodeFormat.EAN_13);
        MainActivity activity = Screens.startMain();
        RecyclerView list = openList(activity);
        View page = activity.findViewById(android.R.id.content);

        activity.findViewById(R.id.fab_menu).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fab_upload).getVisibility());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        int[] buttons = {R.id.fab_xml, R.id.fab_json, R.id.fab_csv};
        String[] messages = {"msg_list_info_02", "msg_list_info_03", "msg_list_info_04"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Screens.idle();
            int message = activity.getResources().getIdentifier(messages[i], "string", activity.getPackageName());
            assertTrue(messages[i], Screens.showsText(page, activity.getString(message)));
        }
        String[] extensions = {".xml", ".json", ".csv"};
        // There is one file each for XML, JSON and CSV, and each holds both items and the EAN_13
        // format name.
        assertEquals(3, downloads.list().length);
        for (File file : downloads.listFiles()) {
            assertTrue(file.getName(), Arrays.asList(extensions).contains(file.getName().substring(file.getName().lastIndexOf('.'))));
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            assertTrue(text.contains("alpha") && text.contains("4006381333931") && text.contains("EAN_13"));
        }

        // Remove-all only asks: the rows stay until the snackbar action is pressed, after which
        // the table and adapter are empty and the remove-all button is hidden.
        activity.findViewById(R.id.fab_remove_all).performClick();
        Screens.idle();
        assertEquals(2, saved().size());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.idle();
        assertEquals(0, saved().size());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_remove_all).getVisibility());
    }

    @Test
    public void businessModeOffersTheUpload() {
        MainActivity activity = Screens.startMain();
        // commit writes synchronously, so the preference is set before the list opens.
        Common.getPreferences().edit().putBoolean("for_business", true).commit();
        openList(activity);
        activity.findViewById(R.id.fab_menu).performClick();
        View upload = activity.findViewById(R.id.fab_upload);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        Screens.idle();
        assertTrue(Screens.showsText(activity.findViewById(android.R.id.content), activity.getString(R.string.msg_list_info_05)));
    }

    @Test
    public void csvAndXmlKeepSpecialCharacters() throws Exception {
        // A comma, quotes, a line break, < and &: the characters each format has to escape or
        // quote.
        String text = "a,\"b\"\n<c> & d";
        List<BarcodeModel> items = Arrays.asList(save(text, BarcodeFormat.QR_CODE));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        assertTrue(Converter.writeCsv("list", items));
        String csv = new String(Files.readAllBytes(new File(downloads, "list.csv").toPath()), "UTF-8");
        assertTrue(csv.startsWith("ID,OCCUR_DTIME,DATA_TYPE,BASKET_ID,BARCODE_FORMAT,BARCODE_TEXT,RAW_DATA,TIMESTAMP,ERROR_CORRECTION_LEVEL,METADATA\r\n"));
        // Quotes are doubled, the line break stays inside the quoted field, and RAW_DATA follows
        // as "AQI=".
        assertTrue(csv.contains(",\"QR_CODE\",\"a,\"\"b\"\"\n<c> & d\",\"AQI=\","));

        assertTrue(Converter.writeXml("list", items));
        org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
        parser.setInput(Files.newInputStream(new File(downloads, "list.xml").toPath()), "UTF-8");
        // Advances the parser to the BARCODE_TEXT start tag, whose unescaped text must equal the
        // original.
        while (!(parser.next() == org.xmlpull.v1.XmlPullParser.START_TAG && "BARCODE_TEXT".equals(parser.getName()))) {
        }
        assertEquals(text, parser.nextText());

        // No "missing" folder exists in Downloads, so opening the file throws and writeJson
        // returns false.
        assertFalse(Converter.writeJson("missing/list", items));
    }
}
