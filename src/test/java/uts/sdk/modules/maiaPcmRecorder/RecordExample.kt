package uts.sdk.modules.maiaPcmRecorder

import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Plays the given bytes as the microphone, then nothing more. */
class PcmSource(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
	var played = 0

	override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
		// Clamp to what is left, so after the whole input is played every read returns 0 instead
		// of running past the array.
		val n = minOf(size, pcm.size - played)
		System.arraycopy(pcm, played, data, offset, n)
		played += n
		return n
	}

	/** Stops the recording once all is played and runs the main looper until [finished], 10 s at most. */
	fun runUntil(audio: UTSAudioByJs, finished: () -> Boolean) {
		// 1000 turns with a 10 ms sleep each give the 10 s bound.
		repeat(1000) {
			shadowOf(Looper.getMainLooper()).idle()
			if (finished()) return
			// Stop only once every byte has been handed out, so the recording holds all of the
			// input. It may be called again on later turns until the finish response arrives.
			if (played == pcm.size) audio.stopRecordByJs()
			Thread.sleep(10)
		}
		throw AssertionError("no onRecordFinish")
	}
}

/**
 * The start: does the host's part, with Robolectric as the Android host and its microphone.
 * mvn -q test -Dtest=RecordExample -Dpcm=IN.raw [-Dwav=OUT.wav] [-Drate=N]
 */
@RunWith(RobolectricTestRunner::class)
class RecordExample {
	@Test
	fun record() {
		// Needs -Dpcm. Without it getProperty gives null and File throws.
		val source = PcmSource(File(System.getProperty("pcm")).readBytes())
		ShadowAudioRecord.setSourceProvider { source }
		UTSAndroid.appContext = RuntimeEnvironment.getApplication()
		var finished = false
		val audio = UTSAudioByJs()
		audio.onCallbackByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? {
				val res = args[0] as CallbackResponse
				if (res.opt == "onRecording") {
					println("onRecording " + (res.originData as ByteArray).size + " bytes")
				} else {
					// Any response other than onRecording counts as the end and lets runUntil
					// return.
					finished = true
					println("onRecordFinish flag=${res.flag} filePath=${res.filePath} code=${res.code} msg=${res.msg}")
				}
				return null
			}
		})
		println("getFilesDirByJs " + getFilesDirByJs())
		audio.startRecordByJs(RecordOptionsJSONObject().apply {
			filePath = System.getProperty("wav") ?: (getFilesDirByJs() + "/record.wav")
			sampleRate = System.getProperty("rate")?.toInt() ?: 16000
		})
		source.runUntil(audio) { finished }
	}
}
