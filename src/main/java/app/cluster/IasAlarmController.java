/*
 * Drives an alarm panel screen. It subscribes on the event bus to status frames for the 1281 value
 * and decodes each 4-byte frame into state, seconds left, audible notification and level. It hands
 * those to the AlarmUpdateListener and then plays tick or alarm sounds. Arm, disarm and reset
 * commands are queued on the main dispatcher as SequencedDataRequest objects, and their replies
 * reach two CompletionCallback fields. The SoundPool is built in the constructor and is freed,
 * along with the subscription, only by release.
 */
package app.cluster;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.slv.smarthome.R;

import app.connection.RequestProcessor;
import app.connection.RequestProcessor.CompletionCallback;
import app.connection.RequestProcessor.RequestStatus;
import app.device.EventSubscriptionManager;
import app.device.EventSubscriptionManager.EventKey;
import app.device.EventSubscriptionManager.EventListener;
import app.device2.ServiceLocator;
import logging.Log2;
import net.renvatec.ByteValue;
import net.renvatec.AttributeReport;
import net.renvatec.SequencedDataRequest;
import app.inventory2.Inventory.Application2;
import util.Preconditions;

import java.util.Locale;

public class IasAlarmController {
	/**
	 * Receives the four raw bytes of every frame that parseMessage accepts. timeLeft holds
	 * unsigned seconds in a byte, which is why formatTime masks it.
	 */
	public interface AlarmUpdateListener {
		void onUpdate (byte status, byte timeLeft, byte audibleNotification, byte level);
	}

	// Alarm states as reported in the first byte of a status frame
	private static final int IAS_ALARM_DISARMED = 0;
	private static final int IAS_ALARM_ARMED_DAY = 1;
	private static final int IAS_ALARM_ARMED_NIGHT = 2;
	private static final int IAS_ALARM_ARMED_AWAY = 3;
	private static final int IAS_ALARM_EXIT_DELAY = 4;
	private static final int IAS_ALARM_ENTRY_DELAY = 5;
	private static final int IAS_ALARM_NOT_READY_TO_ARM = 6;
	private static final int IAS_ALARM_IN_ALARM = 7;
	private static final int IAS_ALARM_ARMING_STAY = 8;
	private static final int IAS_ALARM_ARMING_NIGHT = 9;
	/**
	 * Highest state value parseMessage accepts; a frame whose first byte is above 10 is dropped
	 * without touching any field.
	 */
	private static final int IAS_ALARM_ARMING_AWAY = 10;
	
	private final AlarmUpdateListener listener;
	
	private final Context context;
	/**
	 * Holds the last accepted state; level and seconds below are set the same way by parseMessage.
	 * The state starts at 0, which is disarmed, so getIcon returns null until a frame arrives.
	 */
	private byte alarmState;
	private byte alarmLevel;
	private byte remainingSeconds;
	/**
	 * Static, like lastRemainingTime and lastAlarmState, so the 800 ms throttle in playSound is
	 * shared by every controller in the process.
	 */
	private static long lastSoundTime;
	
	private final Application2 application;
	private final RequestProcessor commandQueue;
	private final EventSubscriptionManager eventBus;

	private SoundPool soundPool;
	/**
	 * Filled by initSoundPool: index 0 is R.raw.ias_tick, 1 is R.raw.ias_tick2 and 2 is
	 * R.raw.ias_alarm, and playSound picks sounds by these indices.
	 */
	private int[] soundIds;
	private int streamId;
	private static int lastRemainingTime; 
	private static int lastAlarmState;

	public IasAlarmController (Context context, Application2 application, AlarmUpdateListener listener) {
		Preconditions.checkNotNull(application);
		Preconditions.checkNotNull(listener);
		this.context = context;
		this.application = application;
		this.listener = listener;
		this.commandQueue = ServiceLocator.getMainDispatcher();
		this.eventBus = ServiceLocator.getEventSubscriptionManager();
		
		// responseListener is already set here because field initializers run before the
		// constructor body; release later unsubscribes with a key built from the same values.
		eventBus.subscribe(createSubscription((short)0, (short)0),  responseListener);
		initSoundPool();
	}
	
	
	private final EventListener responseListener = new EventListener() {
		@Override
		public void onEvent(AttributeReport frame) {
			if (frame == null) 
				return;
			parseMessage(frame);
		}
	};

	/**
	 * Builds the event key for status frames. Its third value, 1281, is the same one the outgoing
	 * requests carry, and release calls this again to rebuild the key.
	 */
	private EventKey createSubscription (short channel, short command) {
		return new EventKey(channel, command, (short)1281);
	}
	

	/**
	 * Packs the payload as command id, PIN length, PIN bytes, mode. For command 1, PIN "1234" and
	 * mode 2 it is the seven bytes [1, 4, '1', '2', '3', '4', 2], and the outcome arrives in
	 * commandResponse.
	 */
	public void sendCommand (byte commandId, String pinCodeStr, byte armDisarmMode) {
		int pinLength = pinCodeStr.length();
		String pinCode = pinCodeStr;
		// command id, PIN length, PIN bytes, arm/disarm mode
		byte[] paramBytes = new byte[pinCode.length() + 1  + 1 + 1];
		paramBytes[0] = commandId;
		paramBytes[1] = (byte) pinCode.length();
		// Copies as many bytes as the count stored in byte 1, starting right after that length
		// byte.
		System.arraycopy(pinCode.getBytes(), 0, paramBytes, 2, paramBytes[1]);
		paramBytes[paramBytes.length-1] = armDisarmMode;
		
		// Same 1281 value as the subscription. sendReset builds the same request except that the
		// byte before the payload is 7 instead of 0 and the payload is null.
		SequencedDataRequest request = new SequencedDataRequest(application, (short)1281, application.device.shortAddress.shortValue(), (byte)2, application.endpoint, 35000, (byte)0, paramBytes);
		// commandId is handed to the queue with the request, and the ByteValue parser reads the
		// reply.
		commandQueue.sendTyped(request, commandId, ByteValue.PARSER, commandResponse);
	}


	public void sendReset() {

		SequencedDataRequest request = new SequencedDataRequest(application, (short)1281, application.device.shortAddress.shortValue(), (byte)2, application.endpoint, 35000, (byte)7, null);
		commandQueue.sendTyped(request, null, ByteValue.PARSER, clearResponse);
	}

	
	private void onResult (Object context2, boolean success, ByteValue result) {
		
	}
	
	private final CompletionCallback<ByteValue> commandResponse = new CompletionCallback<ByteValue>() {
		@Override
		public void onComplete(RequestStatus status, int tag, Object context2, ByteValue result) {
			// Counts as success only when the request completed, a reply was parsed and its value
			// is 0. Any other status, a null reply or a non-zero value counts as failure.
			boolean success = status == RequestStatus.Success && result != null && result.value == 0;
			onResult (context2, success, result);
		};
	};
	private final CompletionCallback<ByteValue> clearResponse = new CompletionCallback<ByteValue>() {
		@Override
		public void onComplete(RequestStatus status, int tag, Object context2, ByteValue result) {
			boolean success = status == RequestStatus.Success && result != null && result.value == 0;
			onResult (context2, success, result);
		};
	};
	
	
	/**
	 * Decodes one frame: byte 0 is the state, byte 1 the seconds left, byte 2 the audible
	 * notification and byte 3 the level. The buffer is rewound first so decoding starts at byte 0
	 * whatever its current position.
	 */
	private void parseMessage(AttributeReport frame) {
		frame.buffer.position(0);
		int remaining = frame.buffer.remaining();
		// A frame not exactly 4 bytes long is ignored, leaving the previous state and sound
		// unchanged.
		if (remaining != 4)
			return;
		byte tmpAlarmState = frame.buffer.get();
		if (tmpAlarmState > IAS_ALARM_ARMING_AWAY) {
			return;
		}

		alarmState = tmpAlarmState;
		remainingSeconds = frame.buffer.get();
		byte audibleNotification = frame.buffer.get();
		alarmLevel = frame.buffer.get();
	
		listener.onUpdate(alarmState, remainingSeconds, audibleNotification, alarmLevel);
		
		// Sound comes after the listener call, so the listener sees the new state before playSound
		// decides on audio.
		playSound(remainingSeconds);
	}
	
	/**
	 * Treats the byte as unsigned 0 to 255 before splitting it. 125 gives "2:05 " and the byte
	 * -126 (130) gives "2:10 ", each with a trailing space.
	 */
	public String formatTime (byte durationInSeconds) {
		int minutes = (durationInSeconds & 0xFF) / 60;
		int seconds = (durationInSeconds & 0xFF) % 60;
		return String.format(Locale.getDefault(), "%d:%02d ", minutes, seconds);
	}
	
	/**
	 * A sound is only started when the remaining time or state differs from the last handled value and more
	 * than 800 ms have passed. For example, frames with 30 and 29 seconds left arriving 1000 ms
	 * apart give two ticks; a second frame 500 ms after the first is ignored. Disarmed bypasses
	 * this throttle and stops the stream at once.
	 */
	private void playSound (int remainingTime) {
		long now = System.currentTimeMillis();
		if (alarmState == IAS_ALARM_DISARMED) {
			soundPool.stop(streamId);
			// Storing the disarmed state means the next frame with any other state passes the
			// change check, even if its seconds are unchanged.
			lastAlarmState = alarmState;
		} else if ((lastRemainingTime != remainingTime || lastAlarmState != alarmState) && now - lastSoundTime > 800) {
			Log2.d("Sound", "Remaining Time " + remainingTime + " Last/Current: " + lastSoundTime + "s - " + now + "s - difference " + (now - lastSoundTime) + "s");
			lastRemainingTime = remainingTime;
			lastAlarmState = alarmState;
			lastSoundTime = now;
			// Looping play (-1) happens only in alarm with a level above 0. In alarm with level 0
			// falls through to the last branch, which only stops the sound.
			if (alarmState == IAS_ALARM_IN_ALARM && alarmLevel > 0) {
				// looping alarm sound
				soundPool.stop(streamId);
				streamId = soundPool.play(soundIds[2], 1, 1, 1, -1, 1);
			} else if (alarmState == IAS_ALARM_ARMING_AWAY || alarmState == IAS_ALARM_ARMING_STAY || alarmState == IAS_ALARM_ARMING_NIGHT) {
				soundPool.stop(streamId);
				// While arming, more than 10 seconds left plays ias_tick2 once and 10 or fewer
				// plays ias_tick once. For example, 15 picks soundIds[1] and 8 picks soundIds[0].
				if ((remainingSeconds & 0xFF) > 10) {
					streamId = soundPool.play(soundIds[1], 1, 1, 1, 0, 1);
				} else {
					streamId = soundPool.play(soundIds[0], 1, 1, 1, 0, 1);
				}
			} else {
				soundPool.stop(streamId);
			}
		}
	}

	
	@SuppressWarnings("deprecation")
	private void initSoundPool() {
		// API 21 and later use the builder, with up to 5 streams on the notification stream for
		// sonification. Older versions use the deprecated one-stream constructor, which is why
		// deprecation is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			soundPool = new SoundPool.Builder()
					.setMaxStreams(5)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build())
					.build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		}

		soundIds = new int[3];
		soundIds[0] = soundPool.load(context, R.raw.ias_tick, 10);
		soundIds[1] = soundPool.load(context, R.raw.ias_tick2, 10);
		soundIds[2] = soundPool.load(context, R.raw.ias_alarm, 10);
	}
	
	/**
	 * Undoes the constructor: drops the event subscription, then releases the sound pool.
	 */
	public void release () {
		EventKey subscription = createSubscription((short)0, (short)0);
		eventBus.unsubscribe(subscription, responseListener);
		if (soundPool != null) 
			soundPool.release();
	}
	
	public Drawable getIcon () {
		return loadIcon(alarmState);
	}
	
	/**
	 * Only armed away, armed day, armed night and in alarm get a drawable; every other state,
	 * disarmed included, returns null. The in-alarm icon is tinted with the alarm colour.
	 */
	private Drawable loadIcon (int alarmStatus)
	{
		Drawable icon = null;
		switch (alarmStatus) {
			case IAS_ALARM_ARMED_AWAY:
				icon = AppCompatResources.getDrawable(context, R.drawable.ic_ias_armed_away);
				break;
			case IAS_ALARM_ARMED_DAY:
				icon = AppCompatResources.getDrawable(context, R.drawable.ic_ias_armed_day);
				break;
			case IAS_ALARM_ARMED_NIGHT:
				icon = AppCompatResources.getDrawable(context, R.drawable.ic_ias_armed_night);
				break;
			case IAS_ALARM_IN_ALARM:
				icon = AppCompatResources.getDrawable(context, R.drawable.ic_alarm_system);
				if (icon != null)
					DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.alarm));
				break;
		}
		return icon;
	}

	

	/**
	 * Static lookup from a state value to icon, title and description resources. Values outside 0
	 * to 10 keep the disarmed icon with the unknown texts, and disarmed itself keeps the default
	 * icon.
	 */
	public static AlarmStatus statusForState (int alarmStatus) {
		int iconResId = R.drawable.ic_ias_disarmed;
		int titleResId = R.string.alarm_status_unknown;
		int descriptionResId = R.string.alarm_status_unknown;
		switch (alarmStatus) {
			case IAS_ALARM_DISARMED:
				titleResId = R.string.alarm_disarmed_headline;
				descriptionResId = R.string.alarm_disarmed_description;
				break;
			case IAS_ALARM_ARMED_AWAY:
				iconResId = R.drawable.ic_ias_armed_away;
				titleResId = R.string.alarm_armed_away_headline;
				descriptionResId = R.string.alarm_armed_away_description;
				break;
			case IAS_ALARM_ARMED_NIGHT:
				iconResId = R.drawable.ic_ias_armed_night;
				titleResId = R.string.alarm_armed_night_headline;
				descriptionResId = R.string.alarm_armed_night_description;
				break;
			case IAS_ALARM_ARMED_DAY:
				iconResId = R.drawable.ic_ias_armed_day;
				titleResId = R.string.alarm_armed_day_headline;
				descriptionResId = R.string.alarm_armed_day_description;
				break;
			case IAS_ALARM_EXIT_DELAY:
				iconResId = R.drawable.ic_ias_exit_delay;
				titleResId = R.string.alarm_exit_delay_headline;
				descriptionResId = R.string.alarm_exit_delay_description;
				break;
			case IAS_ALARM_ENTRY_DELAY:
				iconResId = R.drawable.ic_ias_entry_delay;
				titleResId = R.string.alarm_entry_delay_headline;
				descriptionResId = R.string.alarm_entry_delay_description;
				break;
			case IAS_ALARM_NOT_READY_TO_ARM:
				iconResId = R.drawable.ic_ias_not_ready_to_arm;
				titleResId = R.string.alarm_not_ready_headline;
				descriptionResId = R.string.alarm_not_ready_description;
				break;
			case IAS_ALARM_IN_ALARM:
				iconResId = R.drawable.ic_ias_in_alarm;
				titleResId = R.string.alarm_in_alarm_headline;
				descriptionResId = R.string.alarm_in_alarm_description;
				break;
			// All three arming states share the arming-away icon and differ only in their texts.
			case IAS_ALARM_ARMING_STAY:
				iconResId = R.drawable.ic_ias_arming_away;
				titleResId = R.string.alarm_arming_stay_headline;
				descriptionResId = R.string.alarm_arming_stay_description;
				break;
			case IAS_ALARM_ARMING_NIGHT:
				iconResId = R.drawable.ic_ias_arming_away;
				titleResId = R.string.alarm_arming_night_headline;
				descriptionResId = R.string.alarm_arming_night_description;
				break;
			case IAS_ALARM_ARMING_AWAY:
				iconResId = R.drawable.ic_ias_arming_away;
				titleResId = R.string.alarm_arming_away_headline;
				descriptionResId = R.string.alarm_arming_away_description;
				break;
		}
		
		AlarmStatus result = new AlarmStatus(iconResId, titleResId, descriptionResId);
		return result;
	}
}
