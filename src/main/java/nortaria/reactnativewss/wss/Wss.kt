/*
 * Lets JavaScript open, write to and close WebSockets keyed by an integer id that JavaScript
 * chooses. connect builds a SocketWrapper, which picks a client trusting the given CA or the
 * platform's CAs and starts connecting at once. Each wrapper is its socket's listener and turns
 * OkHttp callbacks into device events whose maps carry socketId. A certificate chain captured
 * during the handshake is attached to onOpen. send and close look the wrapper up by id.
 */
package nortaria.reactnativewss.wss

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.security.cert.X509Certificate
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

@ReactModule(name = Wss.reactClass)
class Wss(private val reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {

	private val clients: HashMap<Int, SocketWrapper> = hashMapOf()

	@ReactMethod
	fun connect(id: Int, url: String, timeout: Int, ca: String?) {
		// An existing entry under this id is replaced; timeout is in milliseconds, and a null ca
		// selects platform trust.
		clients[id] = SocketWrapper(
			id,
      url,
      reactContext,
      timeout.toLong(),
      ca
		)
	}

	@ReactMethod
	fun send(id: Int, message: String) {
		// Unknown or already closed ids are ignored.
		clients[id]?.send(message)
	}

	@ReactMethod
	fun close(id: Int) {
		clients[id]?.close()
		// The entry is removed at once, while onClosing and onClose still arrive later from the
		// wrapper.
		clients.remove(id)
	}

	override fun getName(): String {
		return reactClass
	}

	companion object {
		const val reactClass = "RNWWss"

	}

	class SocketWrapper(private val id: Int, url: String, private val reactContext: ReactApplicationContext, timeout: Long, ca: String?): WebSocketListener() {
		private val webSocket: WebSocket?
		private var certificateChainArray: WritableArray? = null

		init {
			var client: OkHttpClient? = null
			if (ca != null) {
				client = trustingClient(
          ca,
          timeout
        ) { onCertificates(it) }
			}
			// trustingClient returns a client or throws, so this runs only when ca is null.
			if (client == null) {
				client = platformTrustingClient(timeout)
			}

			val request = Request.Builder().url(url).build()
			// The connection starts asynchronously, and the listener callbacks below run on
			// OkHttp's threads.
			webSocket = client?.newWebSocket(request, this)
		}


		/**
		 * Called from the hostname verifier before onOpen; each call replaces the stored array.
		 */
		private fun onCertificates(certificateChain: Array<X509Certificate>) {
			certificateChainArray = Arguments.createArray()

			certificateChain.forEach { certificate ->
				val certificateMap = Arguments.createMap()
				certificateMap.putDouble("notAfter", certificate.notAfter.time.toDouble())
				val array = Arguments.createArray()
				// Keep only DNS names (general name type 2)
				certificate.subjectAlternativeNames.orEmpty().filter { it[0] == 2 }.map { it[1] as String  }.forEach { array.pushString(it) }
				certificateMap.putArray("san", array)
				certificateChainArray!!.pushMap(certificateMap)
			}
		}

		/**
		 * Each event gets a new map, since every emitted map is handed to the bridge.
		 */
		private fun getMap(): WritableMap {
			val map = Arguments.createMap()
			map.putInt("socketId", id)
			return map
		}

		override fun onMessage(webSocket: WebSocket, text: String) {
			val map = getMap()
			map.putString("message", text)
			reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emit("onMessage", map)

		}

		override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
			// Binary messages are ignored
		}

		override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
			reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emit("onClosing", getMap())
		}

		override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
			reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emit("onClose", getMap())
		}

		override fun onOpen(webSocket: WebSocket, response: Response) {
			val map = getMap()
			// The array stays null with the platform client, which has no certificate callback.
			if (certificateChainArray != null) {
				map.putArray("certificateChain", certificateChainArray)
			}
			reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emit("onOpen", map)
		}

		override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
			val map = getMap()
			// The message may be null, and then the error field is null.
			map.putString("error", t.message)
			reactContext.getJSModule(RCTDeviceEventEmitter::class.java).emit("onError", map)
		}

		fun send(message: String) {
			webSocket?.send(message)
		}

		fun close() {
			// 1000 is the WebSocket normal-closure code.
			webSocket?.close(1000, "Close")
		}
	}
}
