/*
 * Shows the saved barcodes in a RecyclerView whose BarcodeAdapter is filled from a DbHelper that
 * stays open for the life of the view. A plain tap opens the detail screen for that barcode. A
 * long tap starts a support action mode in which taps toggle selection and the menu deletes or
 * shares the chosen rows. The scan button folds out a stack of buttons that export the whole list
 * to XML, JSON or CSV, show an upload notice, or clear everything after a confirming snackbar.
 * Selection mode and the button stack exclude each other: starting selection hides the scan button
 * and closes the stack, and ending it brings the button back.
 */
package com.fenletec.qrbarscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.fenletec.qrbarscanner.lib.BarcodeModel;
import com.fenletec.qrbarscanner.lib.Common;
import com.fenletec.qrbarscanner.lib.Converter;
import com.fenletec.qrbarscanner.lib.DbHelper;

import java.util.List;

public class BarcodeListFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the "for_business" preference in onCreateView; opening the stack reveals the
     * upload button only when this is true.
     */
    private boolean forBusiness = false;

    private BarcodeAdapter barcodeAdapter;
    private FloatingActionButton fabScan;
    private LinearLayout fabUpload;
    private LinearLayout fabXml;
    private LinearLayout fabJson;
    private LinearLayout fabCsv;
    private LinearLayout fabRemoveAll;
    private DbHelper dbHelper;

    /**
     * Non-null exactly while selection mode runs: enableActionMode checks it to decide whether to
     * start a mode, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_barcode_list, container, false);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.barcode_list_fragment_label);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //set the action mode click listener
        actionModeCallback = new ActionModeCallback();

        // Set button
        fabScan = v.findViewById(R.id.fab_menu);
        fabScan.setOnClickListener(this);
        fabUpload = v.findViewById(R.id.fab_upload);
        fabUpload.setOnClickListener(this);
        fabXml = v.findViewById(R.id.fab_xml);
        fabXml.setOnClickListener(this);
        fabJson = v.findViewById(R.id.fab_json);
        fabJson.setOnClickListener(this);
        fabCsv = v.findViewById(R.id.fab_csv);
        fabCsv.setOnClickListener(this);
        fabRemoveAll = v.findViewById(R.id.fab_remove_all);
        fabRemoveAll.setOnClickListener(this);

        forBusiness = Common.getPreferences().getBoolean("for_business", false);

        // DB
        dbHelper = new DbHelper(this.getContext());
        // Opened here and closed in onDestroyView. Every later list change goes through both this
        // helper and the adapter, so the two stay in step.
        dbHelper.open();

        // RecyclerView

        Context context = v.getContext();
        RecyclerView recyclerView = v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Rows are requested ordered by id descending, so the highest id sits at position 0.
        // Adapter positions must keep matching the database rows, because the delete path reads
        // each row's id through its adapter position.
        this.barcodeAdapter = new BarcodeAdapter(dbHelper.selectAll("id desc"), getContext());
        this.barcodeAdapter.setOnClickListener(new BarcodeAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, BarcodeModel obj, int position) {

                // Once anything is selected, a tap grows or shrinks the selection instead of
                // opening the detail. With nothing selected, only a long tap can start selection.
                if (barcodeAdapter.getSelectedItemCount() > 0) {
                    enableActionMode(position);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BarcodeModel", obj);
                    bundle.putBoolean("IsHistory", true);
                    NavHostFragment.findNavController(BarcodeListFragment.this)
                            .navigate(R.id.action_ListFragment_to_BarcodeDetailFragment, bundle);
                }
            }

            @Override
            public void onItemLongClick(View view, BarcodeModel obj, int position) {
                enableActionMode(position);
            }
        });
        recyclerView.setAdapter(this.barcodeAdapter);


        return v;
    }

    @Override
    public void onDestroyView() {
        dbHelper.close();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Every button fades out on tap, including the scan button when it is clicked from code
        // after a clear.
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadeout));

        Snackbar sb;

        switch (v.getId()) {
            case R.id.fab_menu:
                arrangeButton();
                break;
            case R.id.fab_upload:
                sb = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        getString(R.string.msg_list_info_05),
                        Snackbar.LENGTH_SHORT);
                sb.show();
                break;
            case R.id.fab_xml:
                // The file name is the prefix plus Common.getDateString(12). Each export writes
                // every item now in the adapter, not just the selected ones, and the snackbar
                // appears only when the writer returns true.
                String filename = "BarcodeList_" + Common.getDateString(12);
                if (Converter.writeXml(filename, this.barcodeAdapter.getItems())) {
                    sb = Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getString(R.string.msg_list_info_02),
                            Snackbar.LENGTH_SHORT);
                    sb.show();
                }
                break;
            case R.id.fab_json:
                filename = "BarcodeList_" + Common.getDateString(12);
                if (Converter.writeJson(filename, this.barcodeAdapter.getItems())) {
                    sb = Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getString(R.string.msg_list_info_03),
                            Snackbar.LENGTH_SHORT);
                    sb.show();
                }
                break;
            case R.id.fab_csv:
                filename = "BarcodeList_" + Common.getDateString(12);
                if (Converter.writeCsv(filename, this.barcodeAdapter.getItems())) {
                    sb = Snackbar.make(getActivity().findViewById(android.R.id.content),
                            getString(R.string.msg_list_info_04),
                            Snackbar.LENGTH_SHORT);
                    sb.show();
                }
                break;
            case R.id.fab_remove_all:
                // Nothing is deleted until the snackbar's OK action runs. If the snackbar times
                // out, or its body is tapped (which dismisses it below), the list is left as it
                // was.
                Snackbar bar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.msg_list_info_01), Snackbar.LENGTH_SHORT)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Database and adapter are cleared together so they stay in step.
                                // The click on the scan button from code then runs arrangeButton,
                                // which closes the stack because fab_remove_all is visible at this
                                // point.
                                dbHelper.deleteAll();
                                barcodeAdapter.removeAll();
                                fabScan.performClick();
                            }
                        });
                bar.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bar.dismiss();
                    }
                });
                bar.show();
        }
    }


    /**
     * Uses the visibility of fab_remove_all as the open or closed state of the stack. Opening
     * chains each button's bottom to the top of the button before it, so the stack grows upward
     * from the scan button as upload, XML, JSON, CSV, remove all. Closing pins all five to the
     * parent's bottom and hides them.
     */
    private void arrangeButton() {

        ConstraintLayout cl = getActivity().findViewById(R.id.list_page);

        ConstraintSet cs = new ConstraintSet();
        cs.clone(cl);

        boolean isInvisible = (cl.findViewById(R.id.fab_remove_all).getVisibility() == View.GONE);
        if (isInvisible) {
            cs.connect(R.id.fab_upload, ConstraintSet.BOTTOM, R.id.fab_menu, ConstraintSet.TOP);
            cs.connect(R.id.fab_xml, ConstraintSet.BOTTOM, R.id.fab_upload, ConstraintSet.TOP);
            cs.connect(R.id.fab_json, ConstraintSet.BOTTOM, R.id.fab_xml, ConstraintSet.TOP);
            cs.connect(R.id.fab_csv, ConstraintSet.BOTTOM, R.id.fab_json, ConstraintSet.TOP);
            cs.connect(R.id.fab_remove_all, ConstraintSet.BOTTOM, R.id.fab_csv, ConstraintSet.TOP);
            cs.applyTo(cl);

            // Upload stays GONE when forBusiness is false, and ConstraintLayout treats a GONE view
            // as a point, so the XML button then sits right above the scan button.
            if (forBusiness) fabUpload.setVisibility(View.VISIBLE);
            fabXml.setVisibility(View.VISIBLE);
            fabJson.setVisibility(View.VISIBLE);
            fabCsv.setVisibility(View.VISIBLE);
            fabRemoveAll.setVisibility(View.VISIBLE);
        } else {
            cs.connect(R.id.fab_upload, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.connect(R.id.fab_xml, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.connect(R.id.fab_json, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.connect(R.id.fab_csv, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.connect(R.id.fab_remove_all, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.applyTo(cl);

            fabUpload.setVisibility(View.GONE);
            fabXml.setVisibility(View.GONE);
            fabJson.setVisibility(View.GONE);
            fabCsv.setVisibility(View.GONE);
            fabRemoveAll.setVisibility(View.GONE);
        }
    }


    /**
     ***************************************************************************
     * Toggle the selection state of an item.
     *
     * If the item was the last one in the selection and is unselected, the
     * selection is stopped.
     * Note that the selection must already be started (actionMode must not be
     * null).
     *
     * @param position Position of the item to toggle the selection state.
     ***************************************************************************
     */
    private void toggleSelection(int position) {

        barcodeAdapter.toggleSelection(position);
        int count = barcodeAdapter.getSelectedItemCount();

        // With two rows selected, toggling one leaves a count of 1 and the title reads "1".
        // Toggling the last one leaves 0, and finishing the mode runs onDestroyActionMode, which
        // clears the selection and restores the buttons.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // invalidate leads to onPrepareActionMode, which returns false, so only the title
            // changes here.
            actionMode.invalidate();
        }
    }


    /**
     ***************************************************************************
     * Enable selection mode.
     *
     * @param position Position of the item to toggle the selection state.
     ***************************************************************************
     */
    private void enableActionMode(int position) {
        // Only the first call starts the mode and hides the buttons. Later calls, including taps
        // made during selection, only toggle the row.
        if (actionMode == null) {
            actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
            showFloatingButtons(false);
        }
        toggleSelection(position);
    }


    /**
     * Whether or not the scan button is shown, the export stack ends up closed, so the next
     * scan-button tap opens it again.
     */
    private void showFloatingButtons(boolean show) {
        if (show) {
            fabScan.show();
        } else {
            fabScan.hide();
        }

        fabUpload.setVisibility(View.GONE);
        fabXml.setVisibility(View.GONE);
        fabJson.setVisibility(View.GONE);
        fabCsv.setVisibility(View.GONE);
        fabRemoveAll.setVisibility(View.GONE);
    }

    /**
     ***************************************************************************
     * Action mode callback. Handle all actions when in selection mode.
     ***************************************************************************
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The status bar takes the selection colour for as long as the mode lasts;
            // onDestroyActionMode sets it back to colorPrimaryDark.
            setStatusBarColor(getActivity(), R.color.colorActionStatusBar);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_select, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed; the menu inflated in
            // onCreateActionMode stays the same whatever is selected.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            if (itemId == R.id.action_delete) {
                // Each row's database id is read before the row is removed from the adapter,
                // because after removeItem that position holds a different row. Walking backward
                // keeps the remaining positions valid when the indices are ascending: for example,
                // removing 5 before 2 leaves 2 in place.
                List<Integer> selectedItemPositions = barcodeAdapter.getSelectedItemIndices();
                for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                    int pos = selectedItemPositions.get(i);
                    dbHelper.delete(barcodeAdapter.getItem(pos).id);
                    barcodeAdapter.removeItem(pos);
                }
                // The whole list is redrawn after the removals. mode.finish then clears the
                // selection through onDestroyActionMode.
                barcodeAdapter.notifyDataSetChanged();
                mode.finish();
                return true;
            } else if (itemId == R.id.action_share) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Only the selected items are shared, as one JSON text from Converter.toJson.
                // Unlike delete, sharing leaves the mode open.
                shareIntent.putExtra(Intent.EXTRA_TEXT, Converter.toJson(barcodeAdapter.getSelectedItems()));
                startActivity(Intent.createChooser(shareIntent, null));
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Setting actionMode back to null here lets the next long tap start a new mode.
            barcodeAdapter.clearSelections();
            actionMode = null;
            setStatusBarColor(getActivity(), R.color.colorPrimaryDark);
            showFloatingButtons(true);
        }

        private void setStatusBarColor(Activity activity, int color) {
            // setStatusBarColor exists only from Lollipop on, so on older versions the bar is left
            // unchanged. For the colour to show, the window must draw system bar backgrounds and
            // must not use a translucent status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(activity.getResources().getColor(color));
            }
        }

    }
}
