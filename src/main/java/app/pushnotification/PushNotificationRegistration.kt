/*
 * Keeps a push-messaging token registered with the currently logged-on gateway. Two database flows
 * are collected: the stored token row and the registration count for a gateway id. A missing or
 * empty token starts a Firebase instance-ID request, and the result is saved back as an
 * unsubmitted row. sendRegistration sends a VersionInfo request only when a gateway is logged on,
 * its id is non-zero, and the token is not both submitted and registered. A type-0 reply with a
 * payload records the gateway as registered and saves the token as submitted, provided that token
 * is still current.
 */
package app.pushnotification

import android.content.Context
import android.util.Log
import app.connection.RequestProcessor
import app.fcm.FCMRegisteredGateways
import app.fcm.FCMToken
import app.fcm.GatewayRepository
import app.fcm.TokenRepository
import app.network.ConnectionManager
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.slv.smarthome.R
import de.brileno.smarthome.App
import de.brileno.smarthome.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import net.renvatec.Frame
import net.renvatec.VersionInfo

class PushNotificationRegistration(private val context: Context, private val messenger: RequestProcessor) :
	ConnectionManager.ConnectionStateListener2 {

	private var updateJob: Job? = null
	private var gatewayKnown = false
	private var gatewayId: Long = 0
	private var observeJob: Job? = null
	// 0 = gateway not yet registered for this token, 1 = registered
	private var registrationStatus = 0
	/**
	 * Holds the latest token row from the flow; sendRegistration reads its token and submitted
	 * flag from here.
	 */
	private var registrationEntry = FCMToken(0, "", 0, false, "")

	init {
		val tokenRepository = TokenRepository.getInstance(AppDatabase.getInstance(context).getTokenDao())
		updateJob = GlobalScope.launch {
			tokenRepository.observeTokens()
				.onEach { item ->
					if (item != null) {
						Log.d("FCMRegistration", item.toString())
					}
				}
				.onCompletion { Log.d("FCMRegistration", "Finished") }
				.flowOn(Dispatchers.Default)
				.collect { item ->
					if (item != null) {
						Log.d("FCMRegistration", item.toString())
						registrationEntry = item
						// An empty stored token means none has been fetched yet, so one is
						// requested instead of being sent.
						when (registrationEntry.token.length == 0) {
							true -> requestFcmToken()
							false -> sendRegistration()
						}
					} else {
						// On a first start the table is empty: a token is requested as for an
						// empty one.
						requestFcmToken()
					}
				}
		}

		// Starts with id 0 until onLoggedOn supplies the real gateway; sendRegistration returns
		// early while gatewayId is 0.
		observeRegisteredGateway(0)
	}

	private fun onFcmTokenTask(task: Task<InstanceIdResult>) {
		if (!task.isSuccessful) {
			Log.w("FCMRegistration", "getInstanceId failed", task.exception)
			return
		}

		// Get new Instance ID token
		val token = task.result!!.token

		Log.d("FCMRegistration", token)

		// Send token as result
		updateTokenEntry(token)
	}

	private fun onSendResponse(
		sendingGatewayId: Long,
		token: String,
		status: RequestProcessor.RequestStatus,
		code: Int,
		data: Any?,
		response: Frame?
	) {
		// Only a type-0 frame with a payload is treated as a reply carrying the auth token; other
		// replies leave the stored state unchanged.
		if (response != null && response.type == 0.toByte() && response.payload != null) {
			if (gatewayId != 0L)
				updateGatewayRegistrationEntry(sendingGatewayId, token, response.payload)
		}
	}

	override fun onIdle(connectionManager: ConnectionManager?) {
		gatewayKnown = false
	}

	/**
	 * Only a non-null gateway marks the connection usable; its serial becomes the id used both for
	 * sending and for the registration-count observer.
	 */
	override fun onLoggedOn(connectionManager: ConnectionManager?) {
		val gateway = connectionManager?.getGateway()
		if (gateway != null) {
			gatewayKnown = true
			gatewayId = gateway.getSerial()
			observeRegisteredGateway(gatewayId)
		}
	}

	override fun onConnectionLost(connectionManager: ConnectionManager?) {
		gatewayKnown = false
	}

	override fun onConnectFailed(connectionManager: ConnectionManager?) {
		gatewayKnown = false
	}

	fun getGatewayId(): Long {
		return gatewayId
	}

	fun observeRegisteredGateway(gatewayId: Long) {

		// Cancelling the previous collector means only one gateway's count drives
		// registrationStatus, so the id-0 observer from init is replaced once onLoggedOn runs.
		observeJob?.cancel()

		val tokenRepository = GatewayRepository.getInstance(AppDatabase.getInstance(context).getGatewayDao())
		observeJob = GlobalScope.launch {
			tokenRepository.countByToken(gatewayId)
				.onEach { item ->
					if (item != null) {
						Log.d("FCMRegistration", item.toString())
					}
				}
				.onCompletion { Log.d("FCMRegistration", "Finished") }
				.flowOn(Dispatchers.Default)
				.collect { item ->
					if (item != null) {
						Log.d("FCMRegistration", item.toString())
						registrationStatus = item
						// A count of 0 means this gateway has no registration row, so sending is
						// attempted.
						if (registrationStatus == 0)
							sendRegistration()
					}
				}
		}
	}

	private fun requestFcmToken() {
		FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { onFcmTokenTask(it) }
	}

	fun removeGatewayRegistrationEntry(gatewayId: Long) {
		GlobalScope.launch {
			val tokenRepository = GatewayRepository.getInstance(AppDatabase.getInstance(context).getGatewayDao())
			tokenRepository.unregister(FCMRegisteredGateways(gatewayId))
		}
	}

	private fun sendRegistration() {

		// gatewayKnown is set only by onLoggedOn and cleared by every other state callback.
		if (!gatewayKnown)
			return

		if (gatewayId == 0L)
			return

		// Both conditions are needed: a token already submitted to one gateway is still sent to a
		// new gateway whose count is 0.
		if (registrationEntry.submitted && registrationStatus == 1)
			return

		// Captured at send time, so the reply is recorded for the gateway that was actually
		// addressed, even if gatewayId changes before it arrives.
		val messageId = gatewayId
		val token = registrationEntry.token
		// The request carries the locale string resource and the token as bytes.
		val request = VersionInfo(context.getString(R.string.locale), token.toByteArray())
		messenger.sendTyped<Frame>(request, null, Frame.CODEC) { status, code, data, response ->
			onSendResponse(messageId, token, status, code, data, response)
		}
	}

	fun updateGatewayRegistrationEntry(gatewayId: Long, token: String, authToken: ByteArray) {

		updateJob =
			GlobalScope.launch {
				GatewayRepository.getInstance(AppDatabase.getInstance(context).getGatewayDao()).register(
					FCMRegisteredGateways(
						gatewayId
					)
				)
			}

		// If we are the newest
		if (registrationEntry.token == token) {
			// Comparing against the current entry keeps a late reply for an older token from
			// overwriting a newer row; the auth payload is stored as a String built from the reply
			// bytes.
			val entry = FCMToken(0, token, (context.applicationContext as App).getVersionCode(), true, String(authToken))
			GlobalScope.launch {
				TokenRepository.getInstance(AppDatabase.getInstance(context).getTokenDao()).saveToken(entry)
			}
		}
	}

	fun updateTokenEntry(token: String) {
		// Saved with submitted set to false and an empty auth string, so the submitted check in
		// sendRegistration does not skip this token.
		val entry = FCMToken(0, token, (context as App).getVersionCode(), false, "")
		GlobalScope.launch {
			TokenRepository.getInstance(AppDatabase.getInstance(context).getTokenDao()).saveToken(entry)
		}
	}
}
