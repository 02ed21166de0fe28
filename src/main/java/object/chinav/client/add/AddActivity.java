/*
 * Lists the ways to add a camera (guided setup, QR scan, LAN search, manual entry) and opens the
 * matching screen when a row is tapped, plus a help page from the options menu. The adapter's
 * reloadData gives each row a string resource ID as its row ID, and onListItemClick switches on
 * those same IDs, so one value both labels a row and picks its target. The activity also listens
 * for BROADCAST_FINISH, which later steps send through sendFinishBroadcast so this menu closes
 * once a camera has been added.
 */
package object.chinav.client.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.VisionManager;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

import org.garritia.utils.StringUtils;

public class AddActivity extends BaseActivity {

    /**
     * Action string shared by the sender below, the receiver check and the registration in
     * onCreate; all three must use the same value or the menu never closes.
     */
    public static final String BROADCAST_FINISH = "com.chinav.client.add.finish";

    private ListViewAdapter mListAdapter;

    /**
     * A null context is ignored without error. The intent carries only the action, so any receiver
     * registered for it gets it, including this activity once onCreate has run.
     */
    public static void sendFinishBroadcast(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_FINISH);
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BROADCAST_FINISH.equals(action)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list_without_actionbar);
        setTitle("    ");
        // The adapter gets the activity so it can attach to the list in the layout set just above,
        // which is why this follows setContentView.
        mListAdapter = new ListViewAdapter(this);
        mListAdapter.onCreateListView(this);
        registerReceiver(BROADCAST_FINISH);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * AdapterView passes the row ID as a long; the cast recovers the int resource ID given to
     * addItem. Tapping the QR row, for example, yields R.string.add_title_qr_scan and starts
     * AddScanActivity. The header row's ID matches no case, so tapping it does nothing.
     */
    private void onListItemClick(long item) {
        switch ((int) item) {
            case R.string.add_title_manual:
                // Manual entry passes an empty uid, so the install screen opens with no camera ID
                // filled in.
                startInstallActivity("");
                break;
            case R.string.add_title_guide:
                startGuideActivity();
                break;
            case R.string.add_title_qr_scan:
                startScanActivity();
                break;
            case R.string.add_title_lan_scan:
                startSearchActivity();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                startHelpActivity();
                break;
        }
        // Help is handled here but the call still goes to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void startGuideActivity() {
        Intent intent = new Intent(this, AddGuideActivity.class);
        startActivity(intent);
    }

    private void startHelpActivity() {
        String title = getString(R.string.action_help);
        String url = VisionManager.get(this).getHelpURL();
        startWebActivity(title, url);
    }

    /**
     * Sends a fixed default name and the uid in upper case as extras named camera_name and
     * camera_uid.
     */
    private void startInstallActivity(String uid) {
        Intent intent = new Intent(this, AddInstallActivity.class);
        intent.putExtra("camera_name", "IPCAM");
        intent.putExtra("camera_uid", StringUtils.toUpperCase(uid));
        startActivity(intent);
    }

    private void startScanActivity() {
        Intent intent = new Intent(this, AddScanActivity.class);
        startActivity(intent);
    }

    private void startSearchActivity() {
        Intent intent = new Intent(this, AddSearchActivity.class);
        startActivity(intent);
    }

    private class ListViewAdapter extends BaseListAdapter {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick(id);
        }

        /**
         * Rebuilds every row from an empty set: a header, padding, the guide row with its divider
         * hidden, a section divider, then the QR, LAN and manual rows. layout is set only after
         * the header, so the header keeps its own header layout while every later row shares the
         * subtitle layout.
         */
        @Override
        public void reloadData() {
            clearDataSet();

            int Id;
            int imageId;
            int layout;
            String text;

            Id = R.string.add_title_message;
            imageId = R.drawable.ic_action_new;
            text = AddActivity.this.getString(R.string.add_subtitle_message);
            addItem(Id, text, imageId, R.drawable.ic_arrow_right, R.layout.list_layout_header);
            layout = R.layout.list_item_subtitle;

            addSectionPadding();

            Id = R.string.add_title_guide;
            imageId = R.drawable.icon_rada;
            text = AddActivity.this.getString(R.string.add_subtitle_guide);
            addItem(Id, text, imageId, R.drawable.ic_arrow_right, layout, HIDE_DIVIDER);

            addSectionDivider();

            Id = R.string.add_title_qr_scan;
            imageId = R.drawable.icon_qr_code;
            text = AddActivity.this.getString(R.string.add_subtitle_qr_scan);
            addItem(Id, text, imageId, R.drawable.ic_arrow_right, layout, 16);

            Id = R.string.add_title_lan_scan;
            imageId = R.drawable.icon_webcam;
            text = AddActivity.this.getString(R.string.add_subtitle_lan_scan);
            addItem(Id, text, imageId, R.drawable.ic_arrow_right, layout, 16);

            Id = R.string.add_title_manual;
            imageId = R.drawable.icon_activity;
            text = AddActivity.this.getString(R.string.add_subtitle_manual);
            addItem(Id, text, imageId, R.drawable.ic_arrow_right, layout, 16);

            // Rows added above do not show until the list is notified here.
            notifyDataSetChanged();
        }
    }
}
