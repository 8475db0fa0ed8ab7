/*
 * Lets the user place an on-screen touch area. A spinner picks one of four spots, one seek bar
 * sets its size and, for the two side spots only, another sets a vertical offset. The constructor
 * copies the stored values from TouchDetectorPreferences into working fields and reads the display
 * size, which bounds both seek bars. Each change updates a working field and broadcasts a "show"
 * intent with all three values, so a receiver can draw a preview. OK hides the preview, writes the
 * three values back and broadcasts a reload; every close of the view broadcasts "hide".
 */
package com.fortysevendeg.ninecardslauncher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorPreferences;

import java.util.ArrayList;
import java.util.List;

public class EverywherePositionDialogFragment extends DialogFragment {

    private TouchDetectorPreferences touchDetectorPreferences;
    private Spinner sidePosition;
    private SeekBar size;
    private SeekBar verticalPosition;
    /**
     * Display size in pixels, read once at construction; half the width becomes the size bar's max
     * and the height becomes the vertical bar's max.
     */
    private int width;
    private int height;

    /**
     * Working copies of the three settings; they start from the stored preferences and reach
     * storage only through the OK button, so Cancel discards them.
     */
    private int auxPosition;
    private int auxSize;
    private int auxVerticalPosition;

    /**
     * Leaves every field unset; onCreateDialog treats the null preferences as a system recreation
     * and closes the dialog.
     */
    public EverywherePositionDialogFragment(){
    }

	public EverywherePositionDialogFragment(Context context) {
		touchDetectorPreferences = new TouchDetectorPreferences(context);
        auxPosition = touchDetectorPreferences.getPosition();
        auxSize = touchDetectorPreferences.getSize();
        auxVerticalPosition = touchDetectorPreferences.getVerticalPosition();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize exists from API 13; older devices fall back to the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the values passed at construction are gone, so the dialog
        // closes.
        if (touchDetectorPreferences == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.everywhere_position_dialog, null);
        sidePosition = (Spinner) view.findViewById(R.id.side_position);
        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add(getString(R.string.awesomeWakeUpPositionTopRightCorner));
        spinnerArray.add(getString(R.string.awesomeWakeUpPositionTopLeftCorner));
        spinnerArray.add(getString(R.string.awesomeWakeUpPositionRightSide));
        spinnerArray.add(getString(R.string.awesomeWakeUpPositionLeftSide));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        sidePosition.setAdapter(spinnerArrayAdapter);
        // The spinner index follows the order of the labels above: 0 top right corner, 1 top left
        // corner, 2 right side, 3 left side.
        sidePosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                auxPosition = position;
                showPosition();
                // Only the side positions (2 and 3) use a vertical offset, so the vertical bar is
                // disabled for the two corners. This listener reads verticalPosition, which is
                // assigned further down; the selection is only set after that assignment.
                if(position == 0  || position == 1){
                    verticalPosition.setEnabled(false);
                } else {
                    verticalPosition.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        size = (SeekBar) view.findViewById(R.id.size);
        // The size can reach half the screen width, e.g. a screen 1080 px wide gives a max of 540.
        size.setMax(width / 2);
        // Progress is set before the listener is attached, so the initial value sends no preview.
        // The bar clamps to its max, e.g. a stored 600 shows as 540 on that screen, while auxSize
        // keeps 600 until the user moves the bar.
        size.setProgress(auxSize);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                auxSize = progress;
                showPosition();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        verticalPosition = (SeekBar) view.findViewById(R.id.vertical_position);
        verticalPosition.setMax(height);
        verticalPosition.setProgress(auxVerticalPosition);
        verticalPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                auxVerticalPosition = progress;
                showPosition();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sets the initial enabled state to match the stored position; the selection below also
        // runs onItemSelected, which applies the same rule and sends a preview.
        verticalPosition.setEnabled(auxPosition == 3 || auxPosition == 2);
        sidePosition.setSelection(auxPosition);


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
		        .setTitle(R.string.nineCardsEveryWhere)
		        .setView(view)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // The preview is hidden before the new values are saved and the reload
                        // broadcast goes out.
                        hidePosition();
                        touchDetectorPreferences.setPosition(auxPosition);
                        touchDetectorPreferences.setSize(auxSize);
                        touchDetectorPreferences.setVerticalPosition(auxVerticalPosition);
                        // Sent after all three setters, so anything reloading on this broadcast
                        // sees the new values.
                        getActivity().sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.reload"));
					}
		        })
		        .setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Runs on every close path, Cancel included, so the preview does not stay on screen after
        // the dialog is gone.
        hidePosition();
	}

    private void showPosition(){
        // The "show" extras carry the current working values, so a change to any one control
        // resends all three.
        Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.action_touch_detector_position");
        intent.putExtra("action", "show");
        intent.putExtra("position", auxPosition);
        intent.putExtra("verticalPosition", auxVerticalPosition);
        intent.putExtra("size", auxSize);
        getActivity().sendBroadcast(intent);
    }

    private void hidePosition(){
        Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.action_touch_detector_position");
        intent.putExtra("action", "hide");
        getActivity().sendBroadcast(intent);
    }

}
