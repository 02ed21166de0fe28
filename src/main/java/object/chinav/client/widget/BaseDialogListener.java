/*
 * Shared listener for the dialogs built by BaseActivity and BaseDialogFragment. It carries an int
 * type, which those helpers set to the title id, and the dialog's content view. It routes button
 * clicks to onOK or a cancel hook and reads the edit text back. Subclasses override onOK or
 * onClick to act.
 */
package object.chinav.client.widget;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import object.chinav.client.R;

public class BaseDialogListener  implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private int type;
    private View view;

    public BaseDialogListener() {
        type = 0;
    }

    public BaseDialogListener(int type) {
        setType(type);
    }

    public CheckBox findCheckBox(int rid) {
        return view == null ? null : (CheckBox)view.findViewById(rid);
    }

    public EditText findEditView(int rid) {
        return view == null ? null : (EditText)view.findViewById(rid);
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the text of R.id.editText in the stored view, or an empty string when no view was
     * set or the view has no such field.
     */
    public String getValue() {
        if (view == null) return "";
        EditText editView = (EditText) view.findViewById(R.id.editText);
        return (editView == null ? "" : editView.getText().toString());
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


    }
    /**
     * Only BUTTON_POSITIVE and BUTTON_NEGATIVE are routed; row taps (which >= 0) and neutral
     * clicks do nothing here unless a subclass overrides this.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) onOK(dialog);
        else if (which == DialogInterface.BUTTON_NEGATIVE) onCancel(dialog);
    }

    @Override
    public void onClick(View v) {

    }

    private void onCancel(DialogInterface dialog) {

    }

    public void onOK(DialogInterface dialog) {


    }

    public void setType(int type) {
        this.type = type;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
