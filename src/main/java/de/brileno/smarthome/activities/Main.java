package de.brileno.smarthome.activities;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.cluster.IasAlarmController;
import drawables.ButtonBackground;
import events.EventListener;
import events.Subscriber;
import app.inventory2.Inventory;
import app.inventory.BaseActivity;
import app.device2.ServiceLocator;

import com.slv.smarthome.R;

import de.brileno.smarthome.alarm.AlarmActivity;
import de.brileno.smarthome.data.SmartHomeContract;
import de.brileno.smarthome.messages.MessagesActivity;

public class Main extends BaseActivity implements Subscriber {

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, which is
     * the main thread. So onChange runs there and may touch views directly.
     */
    public final MessagesObserver messagesObserver = new MessagesObserver(new Handler());
    public final AlarmStatusObserver alarmStatusObserver = new AlarmStatusObserver(new Handler());
    public IasAlarmController alarmPresenter;
    public byte alarmState = 0;
    public TextView configureIndicator;
    public TextView buildingControlIndicator;
    public TextView messagesIndicator;
    public TextView alarmIndicator;
    public GradientDrawable alarmIndicatorBackground;
    public ImageView alarmStatusIcon;
    public boolean alarmActive;

    public final IasAlarmController.AlarmUpdateListener alarmListener = this::onAlarmStatus;

    public static class UnseenMessagesQueryHandler extends AsyncQueryHandler {

        public UnseenMessagesQueryHandler(ContentResolver cr) {
            super(cr);
        }

    }

    /**
     * Any change under the messages URI, including changes to descendant URIs, triggers a fresh
     * unread count.
     */
    public class MessagesObserver extends ContentObserver {
        public MessagesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both overloads end in the same refresh; the URI is ignored.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            resolveMessageCount();
        }
    }

    /**
     * Any change under the application URI triggers a fresh count of active alarms.
     */
    public class AlarmStatusObserver extends ContentObserver {
        public AlarmStatusObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            resolveActiveAlarms();
        }
    }

    /**
     * Counts applications that report at least one cluster across all devices. If there is no
     * inventory, it returns without touching the icon, so the previous state stays.
     */
    public final void resolveActiveAlarms() {
        final Inventory inventory = ServiceLocator.getInventoryManager().getCurrentInventory();
        if (inventory == null) return;
        int count = 0;
        for (Inventory.Device device : inventory.devices) {
            for (Inventory.Application2 application : device.applications) {
                if (application.data.getActions().size() > 0) {
                    count++;
                }
            }
        }

        updateAlarmIcon(count);
    }

    public final void startAlarmPresenter() {
        final Inventory inventory = ServiceLocator.getInventoryManager().getCurrentInventory();
        if (inventory == null) return;

        byte endpoint = 0x10;

        // Requires at least one ZigBee network, because only the first one is searched for the
        // application at this endpoint.
        final Inventory.Application2 application = inventory.findApplicationByAddress(inventory.zigbeeNetworks.get(0).address64, endpoint);

        // With no matching application, alarmPresenter stays null. The alarm button then stays
        // disabled and startAlarmPresenter is tried again on the next loadData.
        if (application == null) return;

        alarmPresenter = new IasAlarmController(getApplicationContext(), application, alarmListener);
        // A new presenter starts with a reset request before any status updates are shown.
        alarmPresenter.sendReset();
    }

    /**
     * Enables the alarm button only if at least one alarm is counted and a presenter exists.
     * Example: 3 alarms with no presenter still shows grey. alarmActive decides whether openAlarm
     * does anything.
     */
    public final void updateAlarmIcon(int activeAlarms) {
        final ImageView alarmIcon = (ImageView) findViewById(R.id.btn_alarm_icon);
        final TextView alarmText = (TextView) findViewById(R.id.btn_alarm_description);

        final Drawable alarmDrawable = alarmIcon.getDrawable();

        if (activeAlarms > 0 && alarmPresenter != null){
            alarmActive = true;
            DrawableCompat.setTint(alarmDrawable, ContextCompat.getColor(this, R.color.white));
            alarmText.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            alarmActive = false;
            DrawableCompat.setTint(alarmDrawable, ContextCompat.getColor(this, R.color.grey));
            alarmText.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledItem));
        }

    }

    /**
     * Counts messages whose seen column is 0. The query runs off the calling thread and the result
     * is delivered back through the handler.
     */
    public final void resolveMessageCount() {
        // get unread messages
        String[] projection = new String[] {
                "seen"
        };
        String selection = "messages.seen = ? ";
        String[] selectionArgs = new String[] {
                "0"
        };

        new UnseenMessagesQueryHandler(getContentResolver()) {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                // The badge shows the number of returned rows, so the projection only needs one
                // column.
                updateMessageCount(cursor.getCount());
            }
        }.startQuery(-1, null, SmartHomeContract.Message2.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }


    public final void updateMessageCount(int count) {
        // INVISIBLE rather than GONE keeps the badge's layout space, so the button does not shift
        // when the count reaches zero.
        messagesIndicator.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
        messagesIndicator.setText(String.valueOf(count));
    }

    @Override
    public void onEvent(final EventListener event) {
        // Events can arrive after the model is gone, so a missing model is ignored.
        if (networkModel != null) {
            final int count = networkModel.getTotalCount();
            buildingControlIndicator.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
            buildingControlIndicator.setText(String.valueOf(count));
        }
    }

    @Override
    public void releaseData() {
        if (networkModel != null) {
            networkModel.getDispatcher().unsubscribe(this);
        }

        // Both badges are hidden until loadData supplies new counts.
        buildingControlIndicator.setVisibility(View.INVISIBLE);
        configureIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void loadData() {
        networkModel.getDispatcher().subscribe(this);

        final int count = networkModel.getTotalCount();
        buildingControlIndicator.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
        buildingControlIndicator.setText(String.valueOf(count));

        final int unconfiguredCount = networkModel.getProject().getUnconfiguredCount();
        configureIndicator.setVisibility(unconfiguredCount == 0 ? View.INVISIBLE : View.VISIBLE);
        configureIndicator.setText(String.valueOf(unconfiguredCount));

        // The presenter is created at most once per activity. Later loads reuse it until onDestroy
        // releases it.
        if (alarmPresenter == null){
            startAlarmPresenter();
        }
    }

    private void onBuildingControlClick(final View view) {
        openBuildingControl();
    }

    private void onScenesClick(final View view) {
        openScenes();
    }

    private void onMessagesClick(final View view) {
        openMessages();
    }

    private void onAlarmClick(final View view) {
        openAlarm();
    }

    public final void openScenes() {
        startActivity(new Intent(this, RecallScenes.class));
    }

    private void onConfigureClick(final View view) {
        openHome();
    }

    private void onSettingsClick(final View view) {
        openSettings();
    }

    public final void openBuildingControl() {
        startActivity(new Intent(this, SingleBuildingControl.class));
    }

    public final void openHome() {
        startActivity(new Intent(this, MainActivity.class));
    }

    public final void openAlarm() {
        // Without an active alarm, a click does nothing. Otherwise the last status byte from
        // onAlarmStatus is passed on.
        if (alarmActive) {
            Intent intent = new Intent(this, AlarmActivity.class);

            intent.putExtra(AlarmActivity.EXTRA_KEY, alarmState);

            startActivity(intent);
        }
    }

    public final void openMessages() {
        startActivity(new Intent(this, MessagesActivity.class));
    }

    public final void openSettings() {
        startActivity(new Intent(this, Settings.class));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER lets the caller tell a back-press exit apart from other results.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (alarmPresenter != null) alarmPresenter.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (networkModel != null) {
            networkModel.getDispatcher().unsubscribe(this);
        }

        // The session is closed only when the activity is really ending, not on an ordinary pause.
        if(isFinishing()){
            session.close();
        }

        // This undoes the registrations made in onResume, so nothing is observed while paused.
        getContentResolver().unregisterContentObserver(messagesObserver);
        getContentResolver().unregisterContentObserver(alarmStatusObserver);
    }

    @Override
    public void onResume() {
        // A count from before the pause is cleared. The badge reappears only once a nonzero count
        // is set again.
        buildingControlIndicator.setVisibility(View.INVISIBLE);

        super.onResume();

        // Changes made while paused were not observed, so both values are fetched once before the
        // observers take over.
        resolveMessageCount();
        resolveActiveAlarms();

        getApplicationContext().getContentResolver().registerContentObserver
                (SmartHomeContract.Message2.CONTENT_URI, true, messagesObserver);
        getApplicationContext().getContentResolver().registerContentObserver
                (SmartHomeContract.Application2.CONTENT_URI, true, alarmStatusObserver);
     }

    public final void setUpButtons() {
        setLayout(R.layout.main);

        final int orientation = getResources().getConfiguration().orientation;
        final boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // In landscape, buttons sit in pairs: the left one gets left-rounded corners and the right
        // one right-rounded. In portrait, each button is rounded on its own.
        final ButtonBackground.Position leftCorners = landscape ? ButtonBackground.Position.Left : ButtonBackground.Position.Single;
        final ButtonBackground.Position rightCorners = landscape ? ButtonBackground.Position.Right : ButtonBackground.Position.Single;

        View btnBuildingControl = findViewById(R.id.btn_building_control);
        btnBuildingControl.setBackgroundDrawable(new ButtonBackground(leftCorners));
        btnBuildingControl.setOnClickListener(view -> onBuildingControlClick(view));
        buildingControlIndicator = (TextView) btnBuildingControl.findViewById(R.id.numeric_indicator);
        buildingControlIndicator.setVisibility(View.INVISIBLE);

        View btnScenes = findViewById(R.id.btn_scenes);
        btnScenes.setBackgroundDrawable(new ButtonBackground(rightCorners));
        btnScenes.setOnClickListener(view -> onScenesClick(view));

        View btnMessages = findViewById(R.id.btn_messages);
        btnMessages.setBackgroundDrawable(new ButtonBackground(leftCorners));
        btnMessages.setOnClickListener(view -> onMessagesClick(view));

        messagesIndicator = (TextView) btnMessages.findViewById(R.id.btn_messages_indicator);
        messagesIndicator.setVisibility(View.INVISIBLE);

        View alarmBtn = findViewById(R.id.btn_alarm);
        alarmBtn.setBackgroundDrawable(new ButtonBackground(rightCorners));
        alarmBtn.setOnClickListener(view -> onAlarmClick(view));

        final ImageView alarmIcon = (ImageView) findViewById(R.id.btn_alarm_icon);

        // The alarm icon starts grey, matching the inactive state, until updateAlarmIcon runs.
        DrawableCompat.setTint(alarmIcon.getDrawable(),
                ContextCompat.getColor(this, R.color.grey));

        alarmIndicator = (TextView) alarmBtn.findViewById(R.id.btn_alarm_indicator);
        alarmIndicator.setVisibility(View.INVISIBLE);
        alarmIndicatorBackground = (GradientDrawable) alarmIndicator.getBackground();

        alarmStatusIcon = (ImageView) findViewById(R.id.btn_alarm_status_icon);
        alarmStatusIcon.setVisibility(View.GONE);

        View btnConfigure = findViewById(R.id.btn_configure);
        btnConfigure.setBackgroundDrawable(new ButtonBackground(leftCorners));
        btnConfigure.setOnClickListener(view -> onConfigureClick(view));

        // Unlike the other badges, this one is not hidden here; loadData sets its visibility.
        configureIndicator = (TextView) btnConfigure.findViewById(R.id.numeric_indicator);

        View btnSettings = findViewById(R.id.btn_settings);
        btnSettings.setBackgroundDrawable(new ButtonBackground(rightCorners));
        btnSettings.setOnClickListener(view -> onSettingsClick(view));
    }

    /**
     * Only called through the presenter's listener, so alarmPresenter is set here. The status is
     * kept for openAlarm.
     */
    public final void onAlarmStatus(byte status, byte time, byte flags, byte message) {
        alarmState = status;

        final Drawable alarmIconDrawable = alarmPresenter.getIcon();
        if (alarmIconDrawable != null){
            alarmStatusIcon.setImageDrawable(alarmIconDrawable);
            alarmStatusIcon.setVisibility(View.VISIBLE);
        } else {
            alarmStatusIcon.setVisibility(View.GONE);
        }

        // Statuses 4 and 5 show the time on the alarm colour, and 8 to 10 on the counter colour.
        // Every other status hides the badge.
        switch (status){
            case 4:
            case 5:{
                alarmIndicator.setVisibility(View.VISIBLE);
                alarmIndicator.setText(alarmPresenter.formatTime(time));
                alarmIndicatorBackground.setColor(ContextCompat.getColor(this, R.color.alarm));
            }
            break;

            case 8:
            case 9:
            case 10:{
                alarmIndicator.setVisibility(View.VISIBLE);
                alarmIndicator.setText(alarmPresenter.formatTime(time));
                alarmIndicatorBackground.setColor(ContextCompat.getColor(this, R.color.button_indicator_alarm_counter));
            }
            break;

            default:{
                alarmIndicator.setVisibility(View.GONE);
            }
        }

    }
}
