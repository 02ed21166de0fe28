/*
 * Looks up and fills views, either within a root view or within an activity's window. The typed
 * finders cast the result of one shared lookup. The text and image setters hide a view when given
 * empty text or a non-positive resource id.
 */
package object.chinav.client.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class BaseViewHolder {
    
    protected View mRootView;
    protected Activity mActivity;
    
    /**
     * Each constructor sets only one of the two lookup sources, leaving the other null.
     */
    public BaseViewHolder(View pRootView) {
        mRootView = pRootView;
    }
    
    public BaseViewHolder(Activity pActivity) {
        this.mActivity = pActivity;
    }
 
    public void setColor(TextView pTextView, int pColor) {
        // -1 means leave the color unchanged, so opaque white (0xFFFFFFFF, which is -1 as an int)
        // can't be set through this method.
        if (pColor != -1) {
            pTextView.setTextColor(pColor);
        }
    }
    
    public void setBackgroundColor(View pView, int pBackgroundColor) {
        if (pBackgroundColor != -1) {
            pView.setBackgroundColor(pBackgroundColor);
        }
    }
    
    public void setViewText(TextView pTextView, String pText) {
        if (pTextView != null) {
            if (TextUtils.isEmpty(pText)) {
                pTextView.setVisibility(View.GONE);
            } else {
                pTextView.setVisibility(View.VISIBLE);
                pTextView.setText(pText);
            }
        }
    }
    
    public void setViewImage(ImageView pImageView, int pResId) {
        if (pImageView != null) {
            // Valid resource ids are positive, so 0 hides the image.
            if (pResId <= 0) {
                pImageView.setVisibility(View.GONE);
            } else {
                pImageView.setImageResource(pResId);
                pImageView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * When both sources are set, the root view wins; with neither, the result is null.
     */
    public View findViewById(int pId) {
        if (mRootView != null) {
            return mRootView.findViewById(pId);
        } else if (mActivity != null) {
            return mActivity.findViewById(pId);
        }
        return null;
    }
    
    public Button findButton(int pId) {
        // A null result casts without error, but a view of another type throws ClassCastException.
        return (Button) findViewById(pId);
    }
    
    public TextView findTextView(int pId) {
        return (TextView) findViewById(pId);
    }
    
    public ImageView findImageView(int pId) {
        return (ImageView) findViewById(pId);
    }
    
    public ListView findListView(int pId) {
        return (ListView) findViewById(pId);
    }
    
    public EditText findEditText(int pId) {
        return (EditText) findViewById(pId);
    }
}
