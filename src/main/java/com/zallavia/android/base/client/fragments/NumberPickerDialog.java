package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zallavia.android.base.client.views.PlusMinusView;
import com.zallavia.android.pain.R;

/**
 * Use the {@link NumberPickerDialog#newInstance} factory method to create an
 * instance of this fragment.
 * 
 */
public class NumberPickerDialog extends DialogFragment {

    private float number;
    private PlusMinusView numberTextWidget;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @param callerTag
     *            The tag passed back to the callback.
     * @param listenerId
     *            The id of the view for callback. Should implement
     *            NumberPickerCallback.
     * @param defInteger
     *            The default number when showing number picker.
     * @param minNumber
     *            The minimum number.
     * @param title
     *            The title to show in the dialog.
     * @return A new instance of fragment NumberPickerDialog.
     */
    public static NumberPickerDialog newInstance(String callerTag,
    		int listenerId, int defInteger, int minNumber, String title) {
	// All values go into the arguments bundle, so they are restored when the fragment is recreated
	// after a configuration change.
	Bundle bundle = new Bundle();
	bundle.putInt("listenerResId", listenerId);
	bundle.putInt("number", defInteger);
        bundle.putInt("numberMin", minNumber);
	bundle.putString("caller_tag", callerTag);
	bundle.putString("title", title);

	NumberPickerDialog fragment = new NumberPickerDialog();
	fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
	builder.setTitle(getArguments().getString("title"));

	builder.setPositiveButton(R.string.button_set,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			onSetClicked();

		    }

		});
	builder.setNegativeButton(android.R.string.cancel,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			onCancelClicked();
		    }
		});

	View numberPickerView = LayoutInflater.from(getActivity()).inflate(R.layout.number_picker, null);
        numberPickerView.setBackgroundColor(getResources().getColor(R.color.palette_bg));
	builder.setView(numberPickerView);
        // This minimum is read but never passed to the picker widget.
        int minNumber = getArguments().getInt("numberMin");
	numberTextWidget = (PlusMinusView) numberPickerView.findViewById(R.id.number_picker_qunatity);
	numberTextWidget.setValue(getArguments().getInt("number"));
	return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
	super.onCancel(dialog);
	getCallback().onNumberSetCancel(getArguments().getString("caller_tag"));
    }

    protected void onCancelClicked() {
	// Cancelling the dialog goes through onCancel, so the Cancel button and the back button both
	// report onNumberSetCancel.
	getDialog().cancel();
    }

    protected void onSetClicked() {
	NumberPickerCallback callback = getCallback();
	// The value is read as a float and cast to int, so any fractional part is dropped, e.g. 2.7
	// becomes 2.
	number = Math.max(numberTextWidget.getValue(), getArguments().getInt("numberMin"));
	callback.onNumberSet((int) number, getArguments().getString("caller_tag"));
	// Dismiss does not trigger onCancel, so a confirmed number never also reports a cancel.
	getDialog().dismiss();
    }

    private NumberPickerCallback getCallback() {
	Activity activity = getActivity();
	// The callback is the view in the activity with the saved id, not the activity itself. If no
	// view has that id, the callback is null and the callback calls will fail.
	return (NumberPickerCallback) activity
		.findViewById(getArguments().getInt("listenerResId"));
    }

    /**
     * Implemented by the view whose id is passed as the listener id, to
     * receive the picked number or the cancellation.
     */
    public interface NumberPickerCallback {
	public void onNumberSet(int newNumber, String callerTag);

	public void onNumberSetCancel(String callerTag);
    }

    /**
     * Default constructor, called when the fragment is recreated.
     */
    public NumberPickerDialog() {
    }
}
