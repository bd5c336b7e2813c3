/*
 * Builds an alert dialog for picking a dose amount and a med type, and hands the result to a
 * callback view that it finds in the host activity by id. The plus and minus buttons pass their
 * touch events to a gesture detector. A tap steps the dose by 1. A long press posts the repeater
 * on mRepeatHandler, which steps the dose by REPEAT_INTERVAL every 100 ms until ACTION_UP or
 * ACTION_CANCEL removes it. The dose, type index, pressed button and interval are package-visible
 * fields shared with the repeater and the gesture listener. Typed text updates doseValue directly,
 * and updateViews writes it back with two decimals.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.zallavia.android.base.client.enums.MedType;
import com.zallavia.android.base.client.enums.MedTypeArray;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Used to set dosage of med.
 *
 */
public class DosageDialog extends DialogFragment {

    /**
     * Dosage buttons or None
     */
    ButtonEnum button;
    /**
     * This interval is used to repeat myRunnable on fixed occasions
     */
    int interval = 0;
    /**
     * Posts the repeater while a button is long pressed
     */
    Handler mRepeatHandler = new Handler();
    /**
     * My Runnable to do repeat accelerator on text
     */
    ButtonRepeater repeater;
    /**
     * Current dose value
     */
    float doseValue;
    /**
     * Current type index */
    int doseTypeIndex;
    /**
     * Used to repeat myRunnable on normal count
     */
    final int REPEAT_INTERVAL = 10;
    /**
     * Med types
     */
    private ArrayList<MedType> medTypesList;
    /**
     * Gesture detector
     */
    GestureDetector gestureDetector;
    /**
     * Text of number of dosages
     */
    private EditText doseValueText;
    /**
     * Spinner of all med types
     */
    private Spinner typesSpinner;
    /**
     * Package-visible like the other shared fields; the touch listeners toggle their pressed state
     * by hand because they consume every event.
     */
    ImageButton btnMinus;
    ImageButton btnPlus;
    /**
     * Holds the type names in the same order as medTypesList, so a spinner position is also an
     * index into that list.
     */
    private ArrayAdapter<String> doseStringsAdapter;

    /**
     * Ctor.
     */
    public DosageDialog() {
        // One repeater instance is built here, so the same object is posted on long press and
        // later removed on release.
        repeater = new ButtonRepeater(this);
    }

    /**
     * <p/>
     * Take listener view id, current dose value and # of dose type index
     */
    public static DosageDialog newInstance(int listenerResId, float value, int typeIndex) {
        // The values go into the argument Bundle so they are restored when the platform recreates
        // the fragment; listenerResId is later resolved by getCallback.
        Bundle bundle = new Bundle();
        bundle.putInt("listenerResId", listenerResId);
        bundle.putFloat("doseValue", value);
        bundle.putInt("doseTypeIndex", typeIndex);
        DosageDialog dlg = new DosageDialog();
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        gestureDetector = new GestureDetector(getActivity(), new DosageGestureDetector(this));
        MedTypeArray types = MedTypeArray.getInstance(getActivity());
        medTypesList = types.getMedArr();
        List<String> doseTypesList = new ArrayList<>();
        for (MedType type : medTypesList) {
            doseTypesList.add(type.getType());
        }

        // If the key is absent the dose defaults to 100.
        doseValue = getArguments().getFloat("doseValue", 100.0F);
        if (doseValue == -1.0F) { // -1 means no dose value was given
            doseValue = 100;
        }
        doseTypeIndex = getArguments().getInt("doseTypeIndex", medTypesList.size() - 1); // clamp to the last type
        // An index past the end is pulled back, e.g. index 7 with five types becomes 4.
        if (doseTypeIndex >= medTypesList.size()) {
            doseTypeIndex = medTypesList.size() - 1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
        builder.setTitle(R.string.addmed_dose_set);
        builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int idx) {
                onSetClicked();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int idx) {
                onCancelClicked();
            }
        });

        // build a dosage picker
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View root = inflater.inflate(R.layout.dosage_picker, null);
        builder.setView(root);
        doseValueText = (EditText) root.findViewById(R.id.dosage_picker_qunatity);
        btnMinus = (ImageButton) root.findViewById(R.id.dosage_picker_qunat_minus);
        btnPlus = (ImageButton) root.findViewById(R.id.dosage_picker_qunat_plus);
        typesSpinner = (Spinner) root.findViewById(R.id.dosage_picker_type_spinner);
        doseStringsAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, doseTypesList);
        typesSpinner.setAdapter(doseStringsAdapter);

        // Fills the fields with the starting values before the text watcher is attached, so this
        // first setText does not go through it.
        updateViews();

        // Records which button is touched so the gesture callbacks know the direction; only
        // ACTION_DOWN, ACTION_UP and ACTION_CANCEL are passed on to the detector. Returning true
        // consumes every event of the gesture.
        btnMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                button = ButtonEnum.MINUS;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnMinus.setPressed(true);
                    gestureDetector.onTouchEvent(event);
                } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                    Mlog.d("tag", "motionup");
                    btnMinus.setPressed(false);
                    gestureDetector.onTouchEvent(event);
                    // Stops the long-press loop when the finger lifts; if nothing was posted this
                    // call does nothing.
                    mRepeatHandler.removeCallbacks(repeater);
                }
                return true;

            }
        });

        // Same handling as the minus button, with PLUS recorded so gestures add to the dose.
        btnPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                button = ButtonEnum.PLUS;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnPlus.setPressed(true);
                    gestureDetector.onTouchEvent(event);
                } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                    Mlog.d("tag", "motionup");
                    btnPlus.setPressed(false);
                    gestureDetector.onTouchEvent(event);
                    mRepeatHandler.removeCallbacks(repeater);
                }
                return true;
            }
        });

        typesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position maps directly to medTypesList, which has the same order as the
                // adapter.
                doseTypeIndex = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing will happen
            }
        });

        doseValueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Each text change replaces the dose, e.g. typing "2.5" sets doseValue to 2.5;
                    // this also runs when updateViews sets the text.
                    doseValue = Float.valueOf(s.toString());
                } catch (NumberFormatException exc) {
                    // keep the previous value on unparsable input
                }

            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for back presses and outside touches, and also through onCancelClicked, because
        // that calls cancel().
        getCallback().onDosageSetCancel();
    }

    final void updateViews() {
        // Locale.US keeps the dot as the decimal separator, so the text watcher can parse the
        // string back; e.g. 10.5 shows as "10.50" and reads back as 10.5.
        doseValueText.setText(String.format(Locale.US, "%.2f", doseValue));
        typesSpinner.setSelection(doseTypeIndex);
    }

    /**
     * onCanceClicked.
     */
    protected void onCancelClicked() {
        // Uses cancel rather than dismiss so that onCancel runs and notifies the callback.
        getDialog().cancel();
    }

    protected void onSetClicked() {
        // Reads the spinner again at confirm time so the reported index matches what is on screen.
        doseTypeIndex = typesSpinner.getSelectedItemPosition();
        getCallback().onDosageSet(doseValue, doseTypeIndex);
        getDialog().dismiss();
    }

    private DosageDialogCallback getCallback() {
        int fragId = getArguments().getInt("listenerResId");
        // The callback is a view in the activity's layout, not the activity itself; the cast
        // throws ClassCastException if that view does not implement DosageDialogCallback.
        return (DosageDialogCallback) getActivity().findViewById(fragId);
    }

    /**
     * Update text to new value
     *
     * @param difference
     */
    final void doUpdateView(float difference) {
        // Any value other than PLUS subtracts, including NONE. E.g. a dose of 0.5 minus 1 gives
        // -0.5, which the floor below turns into 0.
        if (button == ButtonEnum.PLUS) {
            doseValue += difference;
        } else {
            doseValue -= difference;
        }
        if (doseValue <= 0) {
            doseValue = 0;
        }
        updateViews();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard each time the dialog pauses.
        UIHelper.hideKeyboard(getActivity());
    }

    /**
     * Used to indicate which button is pressed
     */
    public enum ButtonEnum {
        /**
         * Neither plus nor minus are pressed
         */
        NONE,
        /**
         * Plus is pressed
         */
        PLUS,
        /**
         * MInus is pressed
         */
        MINUS;

    }

    /**
     * Callback to be called on dosage set.
     *
     */
    public interface DosageDialogCallback {

        /**
         * Method to invoke when dosage is set.
         */
        void onDosageSet(float doseVal, int doseTypeIndex);

        /**
         * Method to invoke when user canceled dialog
         */
        void onDosageSetCancel();
    }

}
