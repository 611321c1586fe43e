/*
 * Builds a barcode or QR code from form input, shows it, stores it in the database and offers to
 * save, email, text or share it. The format spinner sets barcodeFormat; for QR_CODE the type
 * spinner also sets contentType, and any other format forces contentType to Barcode. Each
 * selection runs arrangeInputItems, which shows only the fields that contentType needs. A selected
 * format opens a contextual action mode, and its create item runs makeBarcodeContent and then
 * createBarcode. On success createBarcode finishes that action mode, and onDestroyActionMode
 * resets the format spinner to position 0 while leaving the new image on screen.
 */
package com.fenletec.qrbarscanner;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.fenletec.qrbarscanner.filter.FloatInputFilter;
import com.fenletec.qrbarscanner.lib.AdManager;
import com.fenletec.qrbarscanner.lib.BarcodeManager;
import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.lib.Common;
import com.fenletec.qrbarscanner.lib.DbHelper;
import com.fenletec.qrbarscanner.qrcode.Action;
import com.fenletec.qrbarscanner.qrcode.Email;
import com.fenletec.qrbarscanner.qrcode.Sms;

import java.util.Calendar;

/**
 * Handles events from both spinners, every button and check field in the layout, and the date and
 * time dialogs. Which source fired is told apart by view id in onItemSelected and onClick.
 */
public class CreatorFragment
        extends Fragment
        implements
        Spinner.OnItemSelectedListener,
        View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Null while the format spinner is at position 0; otherwise the constant named at the same
     * position of barcodeFormats.
     */
    private BarcodeFormat barcodeFormat;
    /**
     * Chooses both the visible input fields in arrangeInputItems and the content text in
     * makeBarcodeContent. It is Barcode for every format except QR_CODE.
     */
    private BarcodeModel.ContentType contentType;
    /**
     * Holds the last barcode that was encoded and read back; the save, email, SMS and share
     * handlers read its text and type.
     */
    private BarcodeModel barcodeModel;

    private Spinner spinnerBarcodeFormat;
    private Spinner spinnerQrcodeType;

    /**
     * The start or end date field whose picker is open. onClick sets it, and onDateSet and
     * onTimeSet then write to it.
     */
    private EditText currentEditText;
    /**
     * Holds the created image and its save, email, SMS and share buttons; hidden when a new format
     * is picked or when a created image cannot be read back.
     */
    private View layoutBarcodeImage;
    /**
     * The input form, shown only while a format is selected.
     */
    private View layoutBarcodeContent;
    private DbHelper dbHelper;
    private TextView tvBarcodeText;

    /**
     * Each array is indexed by spinner position, parallel to the matching entries array. For
     * barcodeFormats, position 0 is never read.
     */
    private TypedArray barcodeFormats;
    private TypedArray qrcodeTypes;
    private TypedArray networkTypes;

    private TextView tvBarcodeFormat;

    /**
     * Non-null only while the contextual bar is showing; onItemSelected starts it once, and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;

    /**
     * The image from the last create attempt, or null if encoding failed. Save, email, SMS and
     * share pass it on.
     */
    private Bitmap barcodeImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_creator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the host is an AppCompatActivity with a support action bar; a null bar would
        // fail at setTitle.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.creator_fragment_label);
        ab.setDisplayHomeAsUpEnabled(true);

        actionModeCallback = new ActionModeCallback();

        layoutBarcodeImage = view.findViewById(R.id.layout_barcode_image);
        layoutBarcodeContent = view.findViewById(R.id.layout_barcode_content);

        spinnerBarcodeFormat = view.findViewById(R.id.barcode_format);
        spinnerBarcodeFormat.setOnItemSelectedListener(this);

        spinnerQrcodeType = view.findViewById(R.id.qrcode_type);
        // The QR type spinner stays hidden until QR_CODE is picked in onItemSelected.
        spinnerQrcodeType.setVisibility(View.GONE);
        spinnerQrcodeType.setOnItemSelectedListener(this);

        tvBarcodeText = view.findViewById(R.id.tvBarcodeText);

        tvBarcodeFormat = view.findViewById(R.id.tvBarcodeFormat);

        // Position 0 of the format entries stands for no format; onItemSelected maps it to a null
        // barcodeFormat.
        ArrayAdapter<String> adapter = new HintArrayAdapter<>(
                getContext(),
                R.layout.item_spinner,
                getResources().getStringArray(R.array.barcode_format_entries)
        );
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

        spinnerBarcodeFormat.setAdapter(adapter);

        adapter = new ArrayAdapter<>(
                getContext(),
                R.layout.item_spinner,
                getResources().getStringArray(R.array.qrcode_type_entries)
        );
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

        spinnerQrcodeType.setAdapter(adapter);

        view.findViewById(R.id.button_save).setOnClickListener(this);
        view.findViewById(R.id.button_send_email).setOnClickListener(this);
        view.findViewById(R.id.button_send_sms).setOnClickListener(this);
        view.findViewById(R.id.button_share).setOnClickListener(this);

        view.findViewById(R.id.check_all_day).setOnClickListener(this);
        view.findViewById(R.id.text_start_date).setOnClickListener(this);
        view.findViewById(R.id.text_end_date).setOnClickListener(this);
        view.findViewById(R.id.check_hidden).setOnClickListener(this);

        // These value arrays are read by spinner position in onItemSelected and
        // makeBarcodeContent, and are recycled in onDestroyView.
        barcodeFormats = getResources().obtainTypedArray(R.array.barcode_format_values);
        qrcodeTypes = getResources().obtainTypedArray(R.array.qrcode_type_values);
        networkTypes = getResources().obtainTypedArray(R.array.network_type_values);

        dbHelper = new DbHelper(getContext());
        // A writable connection is kept open while the view lives so each created barcode can be
        // inserted. It is closed, and the arrays recycled, in onDestroyView.
        dbHelper.openWritable();
    }

    @Override
    public void onDestroyView() {
        // Undoes what onViewCreated opened: the database connection and the three TypedArrays.
        dbHelper.close();
        barcodeFormats.recycle();
        qrcodeTypes.recycle();
        networkTypes.recycle();
        super.onDestroyView();
    }

    /**
     * Both spinners report here and are told apart by parent id. The form is rebuilt last, because
     * arrangeInputItems switches on the contentType set above. For example, picking QR_CODE with
     * the type spinner on a Url entry shows that spinner, sets contentType to Url, opens the
     * action mode titled "QR_CODE : Url" and shows the website field.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.barcode_format) {
            // Position 0 clears the format, and finishing the action mode also runs
            // onDestroyActionMode, which sets position 0 again.
            if (position == 0) {
                barcodeFormat = null;
                if (actionMode != null) {
                    actionMode.finish();
                }
            } else {
                // valueOf throws IllegalArgumentException unless the string exactly names a
                // BarcodeFormat constant, so the values array must hold those names.
                barcodeFormat = BarcodeFormat.valueOf(barcodeFormats.getString(position));
                layoutBarcodeImage.setVisibility(View.GONE);
            }

            if (barcodeFormat == BarcodeFormat.QR_CODE) {
                spinnerQrcodeType.setVisibility(View.VISIBLE);
                // Reads the type spinner's current position, so switching back to QR_CODE restores
                // the type chosen before.
                contentType = BarcodeModel.ContentType.valueOf(qrcodeTypes.getString(spinnerQrcodeType.getSelectedItemPosition()));
            } else {
                spinnerQrcodeType.setVisibility(View.GONE);
                contentType = BarcodeModel.ContentType.Barcode;
            }
        } else if (parent.getId() == R.id.qrcode_type) {
            contentType = BarcodeModel.ContentType.valueOf(qrcodeTypes.getString(position));
        }
        // The action mode is started only once. Later selections keep the same bar and change only
        // its title.
        if (actionMode == null && barcodeFormat != null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        if (barcodeFormat != null) {
            actionMode.setTitle(barcodeFormat + " : " + contentType);
        }

        // The ad slot named "Main" is shown only while no format is chosen and the form is hidden.
        if (barcodeFormat == null) {
            layoutBarcodeContent.setVisibility(View.GONE);
            AdManager.setVisibility("Main", View.VISIBLE);
        } else {
            layoutBarcodeContent.setVisibility(View.VISIBLE);
            AdManager.setVisibility("Main", View.GONE);
        }

        arrangeInputItems();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View view) {
        // Only the date cases use this calendar.
        final Calendar c = Calendar.getInstance();

        switch (view.getId()) {
            case R.id.button_save:
                // Asks for a file name, pre-filled with "BARCODE_", the content type and a date
                // string. The entered name is trimmed, and a null result from saveBitmapToJpeg
                // gives the failure toast. This button is only visible after createBarcode has set
                // barcodeModel.
                Common.input(
                        getContext(),
                        getString(R.string.msg_creator_info_05),
                        "BARCODE_" + barcodeModel.getContentType().toString() + "_" + Common.getDateString(12),
                        (dialog, which, text) -> {
                            String filename = null;
                            if ((filename = BarcodeManager.saveBitmapToJpeg(barcodeImage, text.trim())) == null) {
                                Toast.makeText(getContext(), text + " 파일명으로 저장할 수 없습니다.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), filename + " 파일명으로 저장하였습니다.", Toast.LENGTH_LONG).show();
                            }
                        });
                break;

            case R.id.button_send_email:
                // The email and SMS helpers receive both the read-back text and the image.
                Email.startActivity(getContext(), barcodeModel.barcodeText, barcodeImage);
                break;

            case R.id.button_send_sms:
                Sms.startActivity(getContext(), barcodeModel.barcodeText, barcodeImage);
                break;

            case R.id.button_share:
                // Shares the image as a stream URI made by Common.getImageUri together with the
                // decoded text, and lets the user pick the target app.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpg");
                share.putExtra(Intent.EXTRA_STREAM, Common.getImageUri(getContext(), "share_barcode_image", barcodeImage));
                share.putExtra(Intent.EXTRA_TEXT, barcodeModel.barcodeText);
                startActivity(Intent.createChooser(share, null));
                break;

            // Each click flips the check state here; onDateSet and makeBarcodeContent read it
            // later.
            case R.id.check_all_day:
            case R.id.check_hidden:
                ((CheckedTextView) view).toggle();
                break;

            case R.id.text_end_date:
            case R.id.text_start_date:
                // Remembers which date field was tapped, then seeds the date picker from its
                // current text. Calendar.MONTH is zero-based, as DatePickerDialog expects.
                currentEditText = (EditText) view;
                c.setTime(Action.toDate(currentEditText.getText().toString()));
                new DatePickerDialog(
                        getContext(),
                        this,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                ).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Dates are stored as yyyyMMdd, optionally followed by a time suffix "THHmm00". Picking a
        // new date keeps any existing suffix. DatePicker months are zero-based, hence month + 1.
        if (currentEditText.getText().length() > 8) {
            // The length test keeps substring(8) from being called on text shorter than 8
            // characters.
            currentEditText.setText(String.format("%04d%02d%02d", year, month + 1, day) + currentEditText.getText().toString().substring(8));
        } else {
            currentEditText.setText(String.format("%04d%02d%02d", year, month + 1, day));
        }
        // All-day events need no time, so the time dialog opens only when all-day is unchecked. It
        // is seeded from the date that was just written, and false selects the 12-hour clock.
        if (((CheckedTextView) getActivity().findViewById(R.id.check_all_day)).isChecked()) {
            return;
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(Action.toDate(currentEditText.getText().toString()));
        new TimePickerDialog(getContext(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
    }

    /**
     * Called only from the dialog that onDateSet opens after writing an 8-digit date, so
     * substring(0, 8) always has 8 characters to keep.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
        // Keeps the 8-character date and replaces the rest. For example, 14:05 gives the suffix
        // "T140500", a local time with no "Z", which would mark it as UTC. The hour is 0-23 even
        // though the dialog shows a 12-hour clock.
        currentEditText.setText(currentEditText.getText().toString().substring(0, 8) + String.format("T%02d%02d00", hour, min));
    }

    /**
     * Encodes text, shows the image, then decodes it back as a check. The model is stored only
     * when the read-back works, and the action mode is finished only on that path, so after a
     * failure the bar and form stay open for correction.
     */
    private void createBarcode(ActionMode actionMode, BarcodeFormat format, String text) {
        // On failure barcodeImage becomes null, and the alert shows BarcodeManager.lastMessage.
        if ((barcodeImage = BarcodeManager.createBarcode(format, text)) == null) {
            Common.alert(getContext(), getString(R.string.msg_creator_error_01), BarcodeManager.lastMessage, Common.AlertType.ERROR, null);
            return;
        }

        // Sizes the image as a square at 40% of the display width; for example, a 1080-pixel-wide
        // display gives a 432 by 432 view.
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        ImageView imageBarcode = getActivity().findViewById(R.id.image_barcode);
        ViewGroup.LayoutParams params = imageBarcode.getLayoutParams();
        params.width = (int) (size.x * 0.4);
        params.height = params.width;

        imageBarcode.setImageBitmap(barcodeImage);
        layoutBarcodeImage.setVisibility(View.VISIBLE);

        // The displayed text and format come from the decoded result, not from the typed input.
        Result result = BarcodeManager.decodeImage(barcodeImage);
        if (result == null) {
            Common.alert(getContext(), getString(R.string.msg_creator_error_02), BarcodeManager.lastMessage, Common.AlertType.ERROR, null);
            tvBarcodeText.setText("");
            tvBarcodeFormat.setText("");
            // No model matches this image, so its save, email, SMS and share buttons are hidden.
            layoutBarcodeImage.setVisibility(View.GONE);
            return;
        } else {
            tvBarcodeText.setText(result.getText());
            tvBarcodeFormat.setText(result.getBarcodeFormat().toString());

            // barcodeModel is only assigned here. The save, email, SMS and share buttons that read it
            // are shown only after this point.
            barcodeModel = new BarcodeModel(result, "C", contentType.toString());
            // Stored through the writable connection that onViewCreated opened.
            dbHelper.insert(barcodeModel);
        }
        // Finishing runs onDestroyActionMode, which resets the format spinner to position 0 and
        // hides the form while the image stays visible.
        actionMode.finish();
    }

    /**
     * Hides every optional field, then shows the set that contentType needs. The message, value
     * and website fields are reset on each call; the other fields keep their text. Views are
     * looked up through the activity, so the fragment's layout must already be attached to it.
     */
    private void arrangeInputItems() {
        getActivity().findViewById(R.id.layout_value).setVisibility(View.GONE);
        getActivity().findViewById(R.id.check_all_day).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_name).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_company).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_title).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_start_date).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_end_date).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_phone).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_email).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_address).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_website).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_memo).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_message).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_location).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_description).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_latitude).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_longitude).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_query).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_ssid).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layout_password).setVisibility(View.GONE);
        getActivity().findViewById(R.id.network_type).setVisibility(View.GONE);
        getActivity().findViewById(R.id.check_hidden).setVisibility(View.GONE);

        // The format branch of onItemSelected always sets contentType, so it is not null here when
        // that spinner triggered the call.
        switch (contentType) {
            // SMS uses the phone and message fields, and the message is cleared each time.
            case SmsMms:
                getActivity().findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_message).setVisibility(View.VISIBLE);
                ((EditText) getActivity().findViewById(R.id.text_message)).setText("");
                break;

            case Email:
                getActivity().findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
                break;

            case Tel:
                getActivity().findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
                break;

            case Geo:
                getActivity().findViewById(R.id.layout_latitude).setVisibility(View.VISIBLE);
                ((TextInputEditText) getActivity().findViewById(R.id.text_latitude)).setFilters(new InputFilter[]{new FloatInputFilter(-90f, 90f)});
                getActivity().findViewById(R.id.text_latitude).setVisibility(View.VISIBLE);

                getActivity().findViewById(R.id.layout_longitude).setVisibility(View.VISIBLE);
                ((TextInputEditText) getActivity().findViewById(R.id.text_longitude)).setFilters(new InputFilter[]{new FloatInputFilter(-180f, 180f)});
                getActivity().findViewById(R.id.text_longitude).setVisibility(View.VISIBLE);

                getActivity().findViewById(R.id.layout_query).setVisibility(View.VISIBLE);
                break;

            // The contact form shows all eight vCard fields; makeBarcodeContent writes the
            // optional ones only when they are non-empty.
            case Contact:
                getActivity().findViewById(R.id.layout_name).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_company).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_title).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_address).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_website).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_memo).setVisibility(View.VISIBLE);
                break;

            // Calendar events show the all-day check next to the title, date, location and
            // description fields.
            case Calendar:
                getActivity().findViewById(R.id.check_all_day).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_title).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_start_date).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_end_date).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_description).setVisibility(View.VISIBLE);
                break;

            case Url:
                getActivity().findViewById(R.id.layout_website).setVisibility(View.VISIBLE);
                ((EditText) getActivity().findViewById(R.id.text_website)).setText("http://");
                break;

            case Wifi:
                getActivity().findViewById(R.id.layout_ssid).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.network_type).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.check_hidden).setVisibility(View.VISIBLE);
                break;

            case Text:
                getActivity().findViewById(R.id.layout_value).setVisibility(View.VISIBLE);
                ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setText("");
                ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setSingleLine(false);
                break;

            case Barcode:
                TextInputLayout layoutValue = getActivity().findViewById(R.id.layout_value);
                layoutValue.setVisibility(View.VISIBLE);
                // Resets the counter limit before the format-specific limits below; formats not
                // given one, such as ITF, CODE_93 and CODE_128, keep 0.
                layoutValue.setCounterMaxLength(0);
                getActivity().findViewById(R.id.layout_value).setVisibility(View.VISIBLE);
                ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setText("");
                ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setSingleLine(true);

                // Two-dimensional formats accept multi-line text.
                if (barcodeFormat == BarcodeFormat.AZTEC
                    || barcodeFormat == BarcodeFormat.DATA_MATRIX
                    || barcodeFormat == BarcodeFormat.MAXICODE
                    || barcodeFormat == BarcodeFormat.PDF_417)
                {
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setSingleLine(false);
                } else if (barcodeFormat == BarcodeFormat.EAN_8
                    || barcodeFormat == BarcodeFormat.EAN_13
                    || barcodeFormat == BarcodeFormat.ITF
                    || barcodeFormat == BarcodeFormat.UPC_A
                    || barcodeFormat == BarcodeFormat.UPC_E)
                {
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Numeric formats get the number keyboard; counters are 8 for EAN_8 and UPC_E,
                    // 13 for EAN_13 and 12 for UPC_A.
                    if (barcodeFormat == BarcodeFormat.EAN_8
                            || barcodeFormat == BarcodeFormat.UPC_E)
                        layoutValue.setCounterMaxLength(8);
                    else if (barcodeFormat == BarcodeFormat.EAN_13)
                        layoutValue.setCounterMaxLength(13);
                    else if (barcodeFormat == BarcodeFormat.UPC_A)
                        layoutValue.setCounterMaxLength(12);
                } else if (barcodeFormat == BarcodeFormat.CODABAR) {
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    // CODABAR and CODE_39 use capital letters with counters of 16 and 40; CODE_93
                    // uses capitals with no counter, and CODE_128 takes plain text.
                    layoutValue.setCounterMaxLength(16);
                } else if (barcodeFormat == BarcodeFormat.CODE_39) {
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    layoutValue.setCounterMaxLength(40);
                } else if (barcodeFormat == BarcodeFormat.CODE_93) {
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else if (barcodeFormat == BarcodeFormat.CODE_128) {
                    ((TextInputEditText) getActivity().findViewById(R.id.text_value)).setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
        }
    }

    /**
     * Builds the text to encode from the visible fields according to contentType. Only the Wi-Fi
     * name and password are escaped; every other value is inserted as typed.
     */
    private String makeBarcodeContent() {
        String text = "";
        switch (contentType) {
            case SmsMms:
                // For example, phone "123" and message "hi" give "smsto:123:hi".
                text = String.format("smsto:%s:%s",
                        ((EditText) getActivity().findViewById(R.id.text_phone)).getText().toString(),
                        ((EditText) getActivity().findViewById(R.id.text_message)).getText().toString());
                break;

            case Email:
                text = String.format("mailto:%s",
                        ((EditText) getActivity().findViewById(R.id.text_email)).getText().toString());
                break;

            case Tel:
                text = String.format("tel:%s",
                        ((EditText) getActivity().findViewById(R.id.text_phone)).getText().toString());
                break;

            case Geo:
                // For example, 37.5 and 127.0 with query "cafe" give "geo:37.5,127.0?q=cafe"; an
                // empty query adds nothing.
                text = String.format("geo:%s,%s",
                        ((EditText) getActivity().findViewById(R.id.text_latitude)).getText().toString(),
                        ((EditText) getActivity().findViewById(R.id.text_longitude)).getText().toString());

                TextInputEditText textQuery = getActivity().findViewById(R.id.text_query);
                if (textQuery.getText().length() > 0) {
                    text += "?q=" + textQuery.getText().toString();
                }
                break;

            case Contact:
                // A vCard 3.0 whose N line is always written, even when empty; each optional line
                // is added only when its field has text, and every line ends with "\n".
                text = String.format("BEGIN:VCARD\nVERSION:3.0\nN:%s\n",
                        ((EditText) getActivity().findViewById(R.id.text_name)).getText().toString());

                TextInputEditText textCompany = getActivity().findViewById(R.id.text_company);
                if (textCompany.getText().length() > 0) {
                    text += String.format("ORG:%s\n", textCompany.getText().toString());
                }

                TextInputEditText textTitle = getActivity().findViewById(R.id.text_title);
                if (textTitle.getText().length() > 0) {
                    text += String.format("TITLE:%s\n", textTitle.getText().toString());
                }

                TextInputEditText textPhone = getActivity().findViewById(R.id.text_phone);
                if (textPhone.getText().length() > 0) {
                    text += String.format("TEL:%s\n", textPhone.getText().toString());
                }

                TextInputEditText textWebsite = getActivity().findViewById(R.id.text_website);
                if (textWebsite.getText().length() > 0) {
                    text += String.format("URL:%s\n", textWebsite.getText().toString());
                }

                TextInputEditText textEmail = getActivity().findViewById(R.id.text_email);
                if (textEmail.getText().length() > 0) {
                    text += String.format("EMAIL:%s\n", textEmail.getText().toString());
                }

                TextInputEditText textAddress = getActivity().findViewById(R.id.text_address);
                if (textAddress.getText().length() > 0) {
                    text += String.format("ADR:%s\n", textAddress.getText().toString());
                }

                TextInputEditText textMemo = getActivity().findViewById(R.id.text_memo);
                if (textMemo.getText().length() > 0) {
                    text += String.format("NOTE:%s\n", textMemo.getText().toString());
                }
                text += "END:VCARD\n";
                break;

            case Calendar:
                text = String.format("BEGIN:VEVENT\nSUMMARY:%s\n",
                        ((EditText) getActivity().findViewById(R.id.text_title)).getText().toString());

                // All-day events use at most the first 8 characters (yyyyMMdd) as DATE values, so an
                // empty field stays empty. Otherwise the full text, including any "THHmm00" suffix,
                // is written as is.
                if (((CheckedTextView) getActivity().findViewById(R.id.check_all_day)).isChecked()) {
                    // A field shorter than 8 characters does not match the pattern and is written
                    // unchanged.
                    text += String.format("DTSTART;VALUE=DATE:%s\nDTEND;VALUE=DATE:%s\n",
                            ((EditText) getActivity().findViewById(R.id.text_start_date)).getText().toString().replaceFirst("(.{8}).*", "$1"),
                            ((EditText) getActivity().findViewById(R.id.text_end_date)).getText().toString().replaceFirst("(.{8}).*", "$1")
                    );
                } else {
                    text += String.format("DTSTART:%s\nDTEND:%s\n",
                            ((EditText) getActivity().findViewById(R.id.text_start_date)).getText().toString(),
                            ((EditText) getActivity().findViewById(R.id.text_end_date)).getText().toString()
                    );
                }

                TextInputEditText textLocation = getActivity().findViewById(R.id.text_location);
                if (textLocation.getText().length() > 0) {
                    text += String.format("LOCATION:%s\n", textLocation.getText().toString());
                }

                TextInputEditText textDescription = getActivity().findViewById(R.id.text_description);
                if (textDescription.getText().length() > 0) {
                    text += String.format("DESCRIPTION:%s\n", textDescription.getText().toString());
                }
                text += "END:VEVENT\n";
                break;

            case Url:
                text = ((EditText) getActivity().findViewById(R.id.text_website)).getText().toString();
                break;

            case Wifi:
                // Backslash, ';', ',', ':' and '"' in the name and password are escaped with a
                // backslash, as the WIFI format asks.
                text = String.format("WIFI:S:%s;",
                        ((EditText) getActivity().findViewById(R.id.text_ssid)).getText().toString().replaceAll("([\\\\;,:\"])", "\\\\$1"));

                Spinner spinner = getActivity().findViewById(R.id.network_type);
                // Network type positions 0 and 1 add a T: entry with the value at that position;
                // any later position omits T.
                if (spinner.getSelectedItemPosition() < 2) {
                    text += String.format("T:%s;", networkTypes.getString(spinner.getSelectedItemPosition()));
                }

                TextInputEditText textPassword = getActivity().findViewById(R.id.text_password);
                if (textPassword.getText().length() > 0) {
                    text += String.format("P:%s;", textPassword.getText().toString().replaceAll("([\\\\;,:\"])", "\\\\$1"));
                }

                if (((CheckedTextView) getActivity().findViewById(R.id.check_hidden)).isChecked()) {
                    text += "H:true;";
                }
                // The final ';' closes the record, so an open network named "net" gives
                // "WIFI:S:net;;".
                text += ";";

                break;

            case Barcode:
                // The Barcode and Text types both encode the value field as typed.
                text = ((EditText) getActivity().findViewById(R.id.text_value)).getText().toString();
                break;

            case Text:
                text = ((EditText) getActivity().findViewById(R.id.text_value)).getText().toString();
                break;
        }
        // The text stays empty for any content type that has no case above.
        return text;
    }

    /**
     * One instance is created in onViewCreated and reused for every action mode. It colours the
     * status bar while the bar is open, creates the barcode from its menu, and resets the form
     * when the bar closes.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            setStatusBarColor(getActivity(), R.color.colorActionStatusBar);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_creator, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fixed after creation, so nothing is changed and false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Hides the keyboard through the form's window token before creating, then passes the
            // mode along so createBarcode can finish it on success.
            if (item.getItemId() == R.id.action_create) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(layoutBarcodeContent.getWindowToken(), 0);

                createBarcode(mode, barcodeFormat, makeBarcodeContent());
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so the next format selection starts a new action mode.
            actionMode = null;
            // Going back to position 0 sets barcodeFormat to null and hides the input form.
            // layoutBarcodeImage is only hidden when a real format is picked or an image does not
            // read back, so a barcode just created stays visible with its save and share buttons.
            spinnerBarcodeFormat.setSelection(0);
            // Returns the status bar to the normal theme colour used before the mode opened.
            setStatusBarColor(getActivity(), R.color.colorPrimaryDark);
        }

        private void setStatusBarColor(Activity activity, int colorId) {
            // setStatusBarColor exists only from API 21; on older versions this method does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();

                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // clear FLAG_TRANSLUCENT_STATUS flag
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(activity.getResources().getColor(colorId));
            }
        }
    }
}
