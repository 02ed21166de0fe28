/*
 * Shows a progress screen by inflating the shared base-list layout. It adds no data or listeners
 * of its own.
 */
package object.chinav.client.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import object.chinav.client.R;
import object.chinav.client.widget.BaseFragment;

/**
 * 进度条
 */
public class AddProgressFragment extends BaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }
}
