/*
 * Start screen with three buttons: the scanner button opens ScannerActivity as its own activity,
 * while the creator and list buttons move within the navigation graph. When the view is created,
 * it also sizes the three button images as squares a quarter of the screen width.
 */
package com.fenletec.qrbarscanner;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

public class MenuFragment extends Fragment implements View.OnClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_menu, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.menu_fragment_label);

        // Set button click listeners
        view.findViewById(R.id.button_scanner).setOnClickListener(this);
        view.findViewById(R.id.button_creator).setOnClickListener(this);
        view.findViewById(R.id.button_list).setOnClickListener(this);

        // Set button image size
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // On a display 1080 pixels wide this gives 270, so each image becomes 270 by 270 pixels;
        // the cast drops any fraction.
        int imageSide = (int)(size.x * 0.25);

        // The params are edited in place without calling setLayoutParams. This takes effect
        // because the view has not been measured yet when onViewCreated runs.
        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.image_scanner).getLayoutParams();
        layoutParams.width = imageSide;
        layoutParams.height = imageSide;

        layoutParams = view.findViewById(R.id.image_creator).getLayoutParams();
        layoutParams.width = imageSide;
        layoutParams.height = imageSide;

        layoutParams = view.findViewById(R.id.image_list).getLayoutParams();
        layoutParams.width = imageSide;
        layoutParams.height = imageSide;


    }

    @Override
    public void onClick(View view) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        // The bounce starts on the tapped button, but the launch or navigation below runs at once
        // without waiting for it to finish.
        view.startAnimation(animation);

        switch (view.getId()) {
            case R.id.button_scanner :
                Intent intent = new Intent(getActivity(), ScannerActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.button_creator :
                NavHostFragment.findNavController(MenuFragment.this).navigate(R.id.action_MenuFragment_to_CreatorFragment);
                break;
            case R.id.button_list :
                NavHostFragment.findNavController(MenuFragment.this).navigate(R.id.action_MenuFragment_to_BarcodeListFragment);
                break;
        }
    }
}
