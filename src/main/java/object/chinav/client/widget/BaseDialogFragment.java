/*
 * Base dialog fragment that routes its Handler messages to an overridable handleMessage and offers
 * shortcuts for confirm dialogs, toasts, the host's title and views inside its own layout.
 */
package object.chinav.client.widget;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import object.chinav.client.R;
import object.chinav.client.utils.UIUtils;

public class BaseDialogFragment extends DialogFragment implements Handler.Callback {

    protected Handler baseHandler = new Handler(this);

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
    protected Message obtainMessage() {
        return baseHandler.obtainMessage();
    }
    protected void sendEmptyMessage(int msgId) {
        baseHandler.sendEmptyMessage(msgId);
    }
    protected void sendMessage(Message msg) {
        baseHandler.sendMessage(msg);
    }

    /**
     * Unlike the activity version, the title is always set and a messageId of 0 or less means no
     * message. Only OK reports to the listener, which is tagged with titleId.
     */
    public void showConfirmDialog(int titleId, int messageId, BaseDialogListener listener) {
        listener.setType(titleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (messageId > 0) builder.setMessage(messageId);
        builder.setTitle(titleId);
        builder.setPositiveButton(R.string.action_ok, listener);
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    public void showToast(int rid) {
        UIUtils.showToast(getActivity(), rid);
    }

    /**
     * Reads from this fragment's own view, so it only works while that view exists.
     */
    public String getViewText(int rid) {
        return UIUtils.getText(getView(), rid);
    }

    /**
     * Sets the hosting activity's title, so the fragment must be attached.
     */
    public void setTitle(int rid) {
        getActivity().setTitle(rid);
    }

    public void setClickListener(int rid, View.OnClickListener listener) {
        UIUtils.setClickListener(getView(), rid, listener);
    }
}
