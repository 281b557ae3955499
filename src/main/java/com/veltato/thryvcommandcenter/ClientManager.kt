/*
 * Bridges a voice SDK client to React Native JavaScript. Login creates the client, installs its
 * listeners and opens a session. The call, answer, hangup, reject, mute and earmuff methods all
 * act on the one tracked call id. Before logging in, any session id persisted in SharedPreferences
 * is deleted over HTTP, and the new id is stored so the next login or logout can delete it. SDK
 * callbacks become maps sent to JS as onDidReceiveCall, onCallStatusUpdate and onStatusUpdate
 * events, alongside a stream of debug events. Logout deletes the push token, unregisters the
 * device and deletes the session, then drops the client.
 */
package com.veltato.thryvcommandcenter

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import com.solvidor.android_core.VGClientConfig
import com.solvidor.clientcore.core.api.ClientConfigRegion
import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.voice.api.VoiceClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

/**
 * React Native module bridging the Solvidor VoiceClient to JS: login and logout, call control, and
 * status and debug events through ClientEventEmitter.
 */
class ClientManager(context: ReactApplicationContext) : ReactContextBaseJavaModule(context)  {
    companion object {
        /**
         * Lives in the companion object, so every ClientManager instance shares it and it outlives
         * any one instance. proceedWithLogin replaces it on each login, and logout sets it to
         * null.
         */
        var client: VoiceClient? = null
        /**
         * Key and file name of the private SharedPreferences entry that holds the last created
         * session id. Login reads it to find a stale session to delete.
         */
        private const val SESSION_ID_KEY = "VGSessionId"
        private const val PREFS_NAME = "SolvidorPrefs"

    }

    /**
     * Id of the single call that answer, hangup, reject, mute and earmuff act on. An incoming
     * invite or a placed call sets it; ending or cancelling that same call clears it, as does
     * logout. A second invite overwrites it.
     */
    private var callId: String? = null
    /**
     * JWT of the current login, sent as bearer token when a session is deleted. Session deletion
     * clears it, and proceedWithLogin sets it again.
     */
    private var currentJWT: String? = null
    /**
     * In-memory copy of the session id; the persisted copy under SESSION_ID_KEY survives a restart
     * when this one does not.
     */
    private var currentSessionId: String? = null
    /**
     * Id returned by push token registration; logout needs it to unregister the device.
     */
    private var deviceId: String? = null

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later read in this process already sees the id.
     */
    private fun saveSessionId(sessionId: String) {
        val preferences = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preferences.edit().putString(SESSION_ID_KEY, sessionId).apply()
    }

    /**
     * Returns null when no session id has been stored or it was removed.
     */
    private fun getStoredSessionId(): String? {
        val preferences = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return preferences.getString(SESSION_ID_KEY, null)
    }

    private fun removeStoredSessionId() {
        val preferences = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preferences.edit().remove(SESSION_ID_KEY).apply()
    }

    /**
     * JS looks this module up by this name, so renaming it breaks the JS side.
     */
    override fun getName(): String {
        return "ClientManager"
    }

    /**
     * Returns nothing to JS; the outcome arrives later only as debug events and the onStatusUpdate
     * event sent from proceedWithLogin.
     */
    @ReactMethod
    fun login(jwt: String, deviceToken: String?) {
        Log.d("ACTION","LOGIN")
        // Send debug event with login start information
        val debugData = Arguments.createMap()
        // Only reports whether a push token was passed, not its value.
        debugData.putBoolean("hasDeviceToken", deviceToken != null)
        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "login_started", debugData)
        loginToSdk(jwt,deviceToken)
    }




     /**
      * Fetches the leg for callId, then emits onCallStatusUpdate with the conversation id as
      * callUUID, the from and to numbers, and the status's string form. The event is sent even
      * when getLeg reports an error, with null fields in place of the missing leg data.
      */
     private fun sendStatusUpdateForCallId(callId: String, status: LegStatus) {


         client?.getLeg(callId){error,leg ->
             Log.d("SOLVIDOR","Get leg info " + leg?.to)
             val statusName = "$status"
             //Send Event
             val eventDataMap = Arguments.createMap()
             // callUUID is the leg's conversation id, not the callId passed in.
             eventDataMap.putString("callUUID",leg?.conversationId)

             val membersDataMap = Arguments.createMap()
             membersDataMap.putString("from",leg?.from?.number)
             membersDataMap.putString("to",leg?.to?.number)

             eventDataMap.putMap("members",membersDataMap)
             eventDataMap.putString("status",statusName)

            ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onCallStatusUpdate", eventDataMap)

         }

    }

    /**
     * Installs all callbacks on the current client; proceedWithLogin calls it right after
     * configuring each new client. The listeners read the shared client and this.callId when they
     * fire, not when they were installed.
     */
    private fun setupListeners() {
        // The error argument is ignored; every leg status change is forwarded to JS.
        client?.setOnLegStatusUpdate { callId, error, legStatus ->
            Log.d("SOLVIDOR","Leg update" + callId + legStatus)
            sendStatusUpdateForCallId(callId,legStatus)
        }
        // The invite is reported only after the asynchronous leg lookup returns, because the event
        // needs the conversation id and numbers.
        client?.setCallInviteListener { callId, activeCall, from ->
            Log.d("SOLVIDOR","Call invite" + callId)
            client?.getLeg(callId){error,leg ->
                Log.d("SOLVIDOR","GET LEG INFO " + leg)
                val callUUID = leg?.conversationId

                //Send Event
                val eventDataMap = Arguments.createMap()
                eventDataMap.putString("callUUID", callUUID)

                val membersDataMap = Arguments.createMap()
                membersDataMap.putString("from", leg?.from?.number)
                membersDataMap.putString("to",leg?.to?.number)

                eventDataMap.putMap("members", membersDataMap)
                // Set just before onDidReceiveCall goes out, so once JS learns of the call,
                // answer() and reject() have an id to act on.
                this.callId = callId
                ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onDidReceiveCall", eventDataMap)

            }


        }

        // A cancelled invite is reported to JS as completed. The tracked id is cleared only when
        // it matches, so a different call that is being tracked is kept.
        client?.setCallInviteCancelListener{ callId, reason ->
            sendStatusUpdateForCallId(callId,LegStatus.completed)
            if (this.callId == callId) {
                this.callId = null
            }
        }

        // A hangup of any call is reported as completed, whether or not it is the tracked one.
        client?.setOnCallHangupListener { callId, quality, reason ->
            sendStatusUpdateForCallId(callId,LegStatus.completed)
            //Cleanup call if it's the the same
            if (this.callId == callId) {
                this.callId = null
            }
        }


        // Session errors are only logged; no event reaches JS.
        client?.setSessionErrorListener { vgSessionError ->
            Log.e("SOLVIDOR","Session Error" + vgSessionError)
        }

    }




    /**
     * Copies callId to a local so the null check holds for the call below. Nothing happens without
     * a tracked call or a client, and the result is only logged.
     */
    @ReactMethod
    fun mute() {
        val currentCallId = callId
        if (currentCallId != null) {
            client?.mute(currentCallId) { error ->
                Log.d("Solvidor", "mute")
            }
        }
    }


    /**
     * Same pattern as mute(): no tracked call or no client means nothing happens.
     */
    @ReactMethod
    fun unmute() {
        val currentCallId = callId
        if (currentCallId != null) {
            client?.unmute(currentCallId) { error ->
                Log.d("Solvidor", "unmute")
            }
        }
    }

    /**
     * Mutes first and then enables earmuff on the same call, so both apply together. Both steps
     * are skipped when no call is tracked.
     */
    @ReactMethod
    fun enableEarmuff() {
        Log.d("Solvidor", "Enable earmuff Call CALLID---" + callId)
        mute()
        val currentCallId = callId
        if (currentCallId != null) {
            client?.enableEarmuff(currentCallId) { error ->
                Log.d("Solvidor", "Enable earmuff with callId " + error)
            }
        }
    }


    /**
     * Reverses enableEarmuff in the same order: unmute, then disable earmuff.
     */
    @ReactMethod
    fun disableEarmuff() {
        Log.d("Solvidor", "Disable earmuff Call CALLID---" + callId)
        unmute()
        val currentCallId = callId
        if (currentCallId != null) {
            client?.disableEarmuff(currentCallId) { error ->
                Log.d("Solvidor", "Enable earmuff with callId " + error)
            }
        }
    }

    /**
     * Emits "started" at once. It then passes the number to serverCall under the "to" key, and the
     * callback emits "ringing" or "completed".
     */
    @ReactMethod
    fun call(number: String) {
        Log.d("CALL",number)
        // Only logs and carries on. JS still gets "started", but the null-safe serverCall below
        // does nothing, so no further status follows.
        if (client == null) {
            Log.e("SOLVIDOR","Client not created")
        }


        //Send Starting Call Event update

        val customArgs = HashMap<String,String>()
        customArgs["to"] = number
        val eventDataMap = Arguments.createMap()
        // Unlike SDK-driven updates, this event carries no callUUID or members.
        eventDataMap.putString("status", "started")

        ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onCallStatusUpdate", eventDataMap)

        // Only a placed call replaces this.callId. A refused one keeps the tracked call and, as in
        // hangup(), is reported as "completed".
        client?.serverCall(customArgs){ error,callId ->

            if (error == null) this.callId = callId
            // A fresh map is built because the earlier one has already been handed to the emitter.
            val eventDataMap = Arguments.createMap()
            eventDataMap.putString("status", if (error == null) "ringing" else "completed")

            ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onCallStatusUpdate", eventDataMap)
        }
    }

    /**
     * On success no event is sent here, and any completed status comes from the hangup listener.
     * On error a bare "completed" status is sent, and callId is left unchanged.
     */
    @ReactMethod
    fun hangup() {
        Log.d("Solvidor","Call CALLID---" + callId)
        val currentCallId = callId
        if (currentCallId != null) {
            client?.hangup(currentCallId) { error ->
                if (error != null) {
                    val eventDataMap = Arguments.createMap()
                    eventDataMap.putString("status", "completed")

                    ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onCallStatusUpdate", eventDataMap)
                }
            }
        }
    }

    /**
     * Same pattern as hangup(): only an SDK error produces an event here, and this method does not
     * clear callId.
     */
    @ReactMethod
    fun reject() {
        Log.d("Solvidor","Call CALLID---" + callId)
        val currentCallId = callId
        if (currentCallId != null) {
            client?.reject(currentCallId) { error ->
                if (error != null) {
                    val eventDataMap = Arguments.createMap()
                    eventDataMap.putString("status", "completed")
                    ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onCallStatusUpdate", eventDataMap)
                }
            }
        }

    }


    /**
     * The result is ignored and no event is sent; JS sees status changes only through the
     * listeners.
     */
    @ReactMethod
    fun answer() {
        val currentCallId = callId
        if (currentCallId != null) {
            client?.answer(currentCallId) { error -> }
        }
    }

    /**
     * Sends an HTTP DELETE for sessionId with the JWT as bearer token on the calling thread.
     * connect and responseCode block until the server replies. A 2xx reply clears currentJWT,
     * currentSessionId and the stored id before onComplete(null). Any other code passes an
     * Exception naming it; for example, 401 gives "Failed to delete session. Status code: 401",
     * and session state is left to the caller.
     */
    private fun deleteSolvidorSession(
        sessionId: String,
        jwt: String,
        onComplete: ((Exception?) -> Unit)? = null
    ) {
        Log.d("SOLVIDOR","Will delete session")
        
        // Send debug event for session deletion start
        val debugData = Arguments.createMap()
        debugData.putString("sessionId", sessionId)
        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_started", debugData)
        
        // A solvidor.api.url system property overrides the default base. "/v1" is appended to the
        // property value so it matches the default's form.
        val baseURL = System.getProperty("solvidor.api.url")?.let { "$it/v1" } ?: "https://api.nexmo.com/v1"
        // The session id goes into the path as-is, without URL encoding.
        val sessionURL = "$baseURL/sessions/$sessionId"
        
        // Network and URL failures land in the catch, which reports the exception to onComplete.
        // The connection is disconnected on every path.
        var connection: HttpURLConnection? = null
        try {
            val url = URL(sessionURL)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "DELETE"
            connection.setRequestProperty("Authorization", "Bearer $jwt")
            connection.connect()
            
            val responseCode = connection.responseCode
            Log.d("SOLVIDOR","Session deletion status code: $responseCode")
            
            // The range is inclusive, so 200 and 204 both count as success, while 300 does not.
            if (responseCode in 200..299) {
                // Clear the session data after successful deletion
                currentJWT = null
                currentSessionId = null
                removeStoredSessionId()
                
                Log.d("SOLVIDOR","Session deleted and cleaned up successfully")
                
                // Send success debug event
                ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_success", null)
                
                onComplete?.invoke(null)
            } else {
                val error = Exception("Failed to delete session. Status code: $responseCode")
                Log.e("SOLVIDOR","Session deletion error: $error")
                
                // Send error debug event
                val errorDebugData = Arguments.createMap()
                errorDebugData.putString("error", error.toString())
                ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_error", errorDebugData)
                
                onComplete?.invoke(error)
            }
        } catch (error: Exception) {
            Log.e("SOLVIDOR","Session deletion error: $error")
            
            // Send error debug event
            val errorDebugData = Arguments.createMap()
            errorDebugData.putString("error", error.toString())
            ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_error", errorDebugData)
            
            onComplete?.invoke(error)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Wraps deleteSolvidorSession. On every path it clears the stored id, currentSessionId and
     * currentJWT, then calls onComplete with null even when deletion failed or was skipped.
     * Failures show only in logs and debug events.
     */
    private fun deleteSession(onComplete: ((Exception?) -> Unit)? = null) {
        Log.d("SOLVIDOR","Initiating session deletion")
        
        // Send debug event for deletion attempt
        val debugData = Arguments.createMap()
        debugData.putBoolean("hasJWT", currentJWT != null)
        debugData.putBoolean("hasSessionId", currentSessionId != null)
        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_check", debugData)
        
        // Values are snapshotted, because the deletion callback itself nulls these fields. After a
        // restart the session id is known only from storage.
        val jwt = currentJWT
        val sessionToDelete = currentSessionId ?: getStoredSessionId()
        
        // Both a JWT and a session id are required. For example, a logout after a restart and
        // before any login has a stored id but no JWT, so it takes the else branch: the id is
        // dropped locally and no DELETE is sent.
        if (jwt != null && sessionToDelete != null) {
            Log.d("SOLVIDOR","Deleting session with ID: $sessionToDelete")
            deleteSolvidorSession(sessionToDelete, jwt) { error ->
                if (error != null) {
                    Log.e("SOLVIDOR","Failed to delete session: $error")
                } else {
                    Log.d("SOLVIDOR","Session deleted successfully")
                }
                // Always clear the session data regardless of deletion success
                removeStoredSessionId()
                currentSessionId = null
                currentJWT = null
                onComplete?.invoke(null)
            }
        } else {
            Log.d("SOLVIDOR","No session ID or JWT available to delete")
            
            // Send debug event for missing credentials
            val missingDebugData = Arguments.createMap()
            missingDebugData.putString("reason", "missing_credentials")
            ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_failed", missingDebugData)
            
            // Clean up any stored session even if we couldn't delete it
            removeStoredSessionId()
            currentSessionId = null
            currentJWT = null
            onComplete?.invoke(null)
        }
    }

    /**
     * Sets currentJWT before anything else, so deleteSession uses the new token as bearer when
     * deleting the old session. Then it either deletes the stored session and logs in from the
     * callback, or logs in at once.
     */
    private fun loginToSdk(token: String,deviceToken: String?) {
        Log.d("LOGIN","PRESSED")
        // Store the JWT for later use
        currentJWT = token

        // Check if we have a stored session to delete
        val storedSessionId = getStoredSessionId()
        // deleteSession deletes it, from currentSessionId or, after a restart, from storage.
        if (storedSessionId != null) {
            Log.d("SOLVIDOR","Found existing session $storedSessionId, will delete it first")
            
            // Send debug event for existing session
            val sessionDebugData = Arguments.createMap()
            sessionDebugData.putString("sessionId", storedSessionId)
            ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "found_existing_session", sessionDebugData)
            
            // proceedWithLogin runs inside this callback, after the blocking DELETE has returned,
            // so the old session is removed or abandoned before a new one is created.
            deleteSession { error ->
                if (error != null) {
                    Log.e("SOLVIDOR","Error deleting existing session: $error")
                    // Send error debug event
                    val errorDebugData = Arguments.createMap()
                    errorDebugData.putString("error", error.toString())
                    ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_error", errorDebugData)
                }
                // Proceed with new client creation regardless of deletion result
                proceedWithLogin(token, deviceToken)
            }
        } else {
            // No existing session, proceed with login
            proceedWithLogin(token, deviceToken)
        }
    }

    private fun proceedWithLogin(token: String, deviceToken: String?) {
        // Deleting a stale session clears the JWT, so the new session's JWT is kept again here.
        currentJWT = token
        // Each login creates a new client and replaces the shared reference that the listeners and
        // call controls read.
        client = VoiceClient.createClient(reactApplicationContext)
        // Config and listeners are in place before createSession is called.
        val config = VGClientConfig(ClientConfigRegion.US)
        config.enableWebsocketInvites = true
        client?.setConfig(config)
        setupListeners()
        Log.d("SOLVIDOR","client created" + client)

        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "create_session_started", null)
        // On success the session id is kept in memory and in preferences, so the next login or
        // logout can delete it.
        client?.createSession(
            token
        ) { error, sessionId  ->
            if (sessionId != null) {
                currentSessionId = sessionId
                saveSessionId(sessionId)
                Log.d("SOLVIDOR","Session created and stored: $sessionId")
                // Send success debug event with session ID
                val sessionDebugData = Arguments.createMap()
                sessionDebugData.putString("sessionId", sessionId)
                ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "create_session_success", sessionDebugData)
            } else if (error != null) {
                val errorDebugData = Arguments.createMap()
                errorDebugData.putString("error", error.toString())
                ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "create_session_failed", errorDebugData)
            }
            Log.d("SOLVIDOR",sessionId.toString())
            val eventDataMap = Arguments.createMap()
            eventDataMap.putString("status", "connected")

            Log.d("SOLVIDOR", "push token " + deviceToken)

            // Push registration runs inside the session callback whenever a token was given, even
            // if session creation failed.
            if (deviceToken != null) {
                // Send push token registration debug event
                val pushDebugData = Arguments.createMap()
                pushDebugData.putString("token", deviceToken)
                ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "register_token_started", pushDebugData)
                
                client?.registerDevicePushToken(deviceToken){ pushError, deviceId  ->
                    if (pushError != null) {
                        Log.e("SOLVIDOR","there was an error: " + pushError)
                        val errorDebugData = Arguments.createMap()
                        errorDebugData.putString("error", pushError.toString())
                        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "register_token_error", errorDebugData)
                    } else {
                        Log.d("SOLVIDOR","registered device push token successfully - device id: " + deviceId)
                        // Kept so logout can unregister this device.
                        this.deviceId = deviceId
                        // Send success debug event
                        val successData = Arguments.createMap()
                        successData.putString("deviceId", deviceId)
                        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "register_token_success", successData)
                    }
                }
            }

            // onStatusUpdate is sent with "connected" only once a session exists; a failure goes out
            // as the create_session_failed debug event. It does not wait for push registration.
            if (sessionId != null) {
                ClientEventEmitter.getInstance().sendEvent(reactApplicationContext, "onStatusUpdate", eventDataMap)
            }
        }
    }


    // Synchronous, so that JS receives the returned id.
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getCallId(): String {
        // Returns an empty string rather than null when no call is tracked.
        return callId ?: ""
    }

    /**
     * Resolves a snapshot of in-memory fields. isConnected reports only that a client object
     * exists, not that a session is open. Missing values are sent as empty strings next to their
     * has* flags.
     */
    @ReactMethod
    fun getConnectionStatus(promise: Promise) {
        val statusData = Arguments.createMap()
        statusData.putBoolean("hasToken", currentJWT != null)
        statusData.putString("token", currentJWT ?: "")
        statusData.putBoolean("isConnected", client != null)
        statusData.putBoolean("hasSessionId", currentSessionId != null)
        statusData.putString("sessionId", currentSessionId ?: "")
        statusData.putBoolean("hasPushToken", deviceId != null)
        statusData.putString("deviceId", deviceId ?: "")
        statusData.putBoolean("hasActiveCall", callId != null)
        statusData.putString("activeCallId", callId ?: "")
        promise.resolve(statusData)
    }

    @ReactMethod
    fun logout() {
        Log.d("ACTION", "LOGOUT")
        
        // Send debug event for logout start
        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "logout_started", null)
        
        // Nothing to clean up without a client
        if (client == null) {
            ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "logout_no_client", null)
            return
        }
        
        // Clean up Firebase token first
        try {
            // deleteToken() returns a Task that is not awaited here. The catch sees only
            // exceptions thrown while starting it, so firebase_token_deleted means the request was
            // issued.
            FirebaseMessaging.getInstance().deleteToken()
            ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "firebase_token_deleted", null)
        } catch (error: Exception) {
            Log.e("SOLVIDOR", "Error deleting Firebase token", error)
            val errorDebugData = Arguments.createMap()
            errorDebugData.putString("error", error.toString())
            ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "firebase_token_delete_error", errorDebugData)
        }
        
        // Unregister device if we have a deviceId
        val currentDeviceId = deviceId
        // Session deletion is chained inside the unregister callback, so it runs after the SDK
        // answers while the client is still set. Both branches end by clearing deviceId, callId
        // and client, then sending logout_completed.
        if (currentDeviceId != null) {
            client?.unregisterDevicePushToken(currentDeviceId) { error ->
                if (error != null) {
                    Log.e("SOLVIDOR","Error unregistering device token: $error")
                    val errorDebugData = Arguments.createMap()
                    errorDebugData.putString("error", error.toString())
                    ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "unregister_token_error", errorDebugData)
                } else {
                    Log.d("SOLVIDOR","Device unregistered successfully")
                    ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "push", "unregister_token_success", null)
                }
                
                // Delete the session after unregistering the device
                deleteSession { sessionError ->
                    if (sessionError != null) {
                        Log.e("SOLVIDOR","Error deleting session: $sessionError")
                        val sessionErrorDebugData = Arguments.createMap()
                        sessionErrorDebugData.putString("error", sessionError.toString())
                        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_error", sessionErrorDebugData)
                    } else {
                        Log.d("SOLVIDOR","Session deleted successfully")
                        ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_success", null)
                    }
                    
                    // Clear all state
                    deviceId = null
                    callId = null
                    client = null
                    
                    ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "logout_completed", null)
                }
            }
        } else {
            // If no device token, still attempt to delete the session
            deleteSession { error ->
                if (error != null) {
                    Log.e("SOLVIDOR","Error deleting session: $error")
                    val errorDebugData = Arguments.createMap()
                    errorDebugData.putString("error", error.toString())
                    ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_error", errorDebugData)
                } else {
                    Log.d("SOLVIDOR","Session deleted successfully")
                    ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "session", "delete_session_success", null)
                }
                
                // Clear all state
                deviceId = null
                callId = null
                client = null
                
                ClientEventEmitter.getInstance().sendDebugEvent(reactApplicationContext, "auth", "logout_completed", null)
            }
        }
    }
}
