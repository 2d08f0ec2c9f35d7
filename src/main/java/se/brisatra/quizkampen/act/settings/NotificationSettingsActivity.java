/*
 * Builds a notification settings screen with a master notifications row and, while notifications
 * are in use, a second group holding a vibrate row and a sound row. Each row is one of a prebuilt
 * pair of list items. The member of the pair that matches the stored setting is placed in a
 * backing list. Tapping it plays a click sound, calls the QkSettingsHelper toggle method for that
 * setting and swaps the other member into the list. Two BasicListAdapters over those lists are
 * joined in a MergeListAdapter. Both adapters must exist before the show, hide or update methods
 * run, because each of those ends with notifyDataSetChanged.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

public class NotificationSettingsActivity extends QkBackgroundActivity {
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String SCHEME = "package";

    /**
     * Backing list for the top group; after onCreate it holds exactly one item, either the on or
     * the off master row.
     */
    ArrayList<BasicListData> notificationSettingsList;
    BasicListAdapter notificationSettingsListAdapter;
    /**
     * Backing list for the second group: empty while notifications are off, otherwise one vibrate
     * item followed by one sound item.
     */
    ArrayList<BasicListData> notificationSpecificList;
    BasicListAdapter notificationSpecificListAdapter;

    /**
     * Each setting has a pair of items, one for the on state and one for the off state. They are
     * built once in onCreate and swapped in and out of the lists rather than changed.
     */
    private BasicListData notificationsOnItem;
    private BasicListData notificationsOffItem;

    private BasicListData notificationsVibrateOnItem;
    private BasicListData notificationsVibrateOffItem;

    private BasicListData notificationsSoundOnItem;
    private BasicListData notificationsSoundOffItem;

    /**
     * Shows the off master row and empties the second group, so the vibrate and sound rows
     * disappear. Both adapters are notified so the ListView redraws.
     */
    private void hideSubOptions() {
        notificationSettingsList.clear();
        notificationSettingsList.add(notificationsOffItem);
        notificationSettingsListAdapter.notifyDataSetChanged();
        notificationSpecificList.clear();
        notificationSpecificListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the on master row, then rebuilds the second group from the stored vibrate and sound
     * flags.
     */
    private void showSubOptions() {
        notificationSettingsList.clear();
        notificationSettingsList.add(notificationsOnItem);
        notificationSettingsListAdapter.notifyDataSetChanged();
        updateSubOptions();
    }

    /**
     * Rebuilds the second group from scratch on each call, taking from each pair the item that
     * matches the current stored flag. Clearing first keeps the group at two entries however often
     * this runs. Example: vibrate on and sound off gives [vibrate-on item, sound-off item].
     */
    private void updateSubOptions() {
        notificationSpecificList.clear();
        BasicListData vibrateItem;
        if (QkSettingsHelper.isUsingNotificationVibrate(this)) vibrateItem = notificationsVibrateOnItem;
        else vibrateItem = notificationsVibrateOffItem;
        notificationSpecificList.add(vibrateItem);

        BasicListData soundItem;
        if (QkSettingsHelper.isUsingNotificationSound(this)) soundItem = notificationsSoundOnItem;
        else soundItem = notificationsSoundOffItem;
        notificationSpecificList.add(soundItem);
        notificationSpecificListAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        notificationSettingsList = new ArrayList<BasicListData>();
        notificationSpecificList = new ArrayList<BasicListData>();

        // The on item is the one displayed while notifications are in use, so tapping it toggles
        // them off and collapses the sub-options. The off item below does the reverse and expands
        // them.
        notificationsOnItem = new BasicListData(R.drawable.settings_cowbell, R.string.menu_notifications,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NotificationSettingsActivity.this)
                                .playSound(NotificationSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
                        QkSettingsHelper.toggleNotification(NotificationSettingsActivity.this);
                        hideSubOptions();
                    }
                }, this);
        notificationsOffItem = new BasicListData(R.drawable.settings_uncowbell, R.string.menu_notifications,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NotificationSettingsActivity.this)
                                .playSound(NotificationSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
                        QkSettingsHelper.toggleNotification(NotificationSettingsActivity.this);
                        showSubOptions();
                    }
                }, this);

        // The sound and vibrate items only toggle their own flag and rebuild the second group; the
        // master row is left as it is.
        notificationsSoundOnItem = new BasicListData(R.drawable.settings_sound_on, R.string.menu_notifications_sound,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NotificationSettingsActivity.this)
                                .playSound(NotificationSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
                        QkSettingsHelper.toggleNotificationSound(NotificationSettingsActivity.this);
                        updateSubOptions();
                    }
                }, this);
        notificationsSoundOffItem = new BasicListData(R.drawable.settings_sound_off, R.string.menu_notifications_sound,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NotificationSettingsActivity.this)
                                .playSound(NotificationSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
                        QkSettingsHelper.toggleNotificationSound(NotificationSettingsActivity.this);
                        updateSubOptions();
                    }
                }, this);

        notificationsVibrateOnItem = new BasicListData(R.drawable.settings_vibrate_button,
                R.string.menu_notifications_vibrate,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NotificationSettingsActivity.this)
                                .playSound(NotificationSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
                        QkSettingsHelper.toggleNotificationVibrate(NotificationSettingsActivity.this);
                        updateSubOptions();
                    }
                }, this);

        notificationsVibrateOffItem = new BasicListData(R.drawable.settings_unvibrate_button,
                R.string.menu_notifications_vibrate,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NotificationSettingsActivity.this)
                                .playSound(NotificationSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
                        QkSettingsHelper.toggleNotificationVibrate(NotificationSettingsActivity.this);
                        updateSubOptions();

                    }
                }, this);

        ListView listView = (ListView) findViewById(R.id.basicList);

        // Equal padding views go above and below the whole list, sized from a dimension resource
        // cast down to whole pixels.
        listView.addHeaderView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        listView.addFooterView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        MergeListAdapter adapter = new MergeListAdapter();

        notificationSettingsListAdapter = new BasicListAdapter(this, notificationSettingsList);

        adapter.addAdapter(notificationSettingsListAdapter);

        notificationSpecificListAdapter = new BasicListAdapter(this, notificationSpecificList);
        // A padding header inside the second adapter adds spacing between the master row and the
        // sub-option group.
        notificationSpecificListAdapter.setQkHeaderView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_list_top_margin), 0, 0));

        adapter.addAdapter(notificationSpecificListAdapter);
        // The initial state comes from the stored master flag. This must run after both adapters
        // are created, because showSubOptions and hideSubOptions call notifyDataSetChanged on
        // them.
        if (QkSettingsHelper.isUsingNotification(this)) {
            showSubOptions();
        } else {
            hideSubOptions();
        }
        listView.setAdapter(adapter);

    }

}
