/*
 * Tests UTSAudioByJs under Robolectric by feeding a fixed byte pattern through the shadow
 * microphone and collecting every CallbackResponse in arrival order. setUp sets the app context,
 * installs the source and registers the collecting callback before any test starts a recording.
 * Each test then drives the main looper through PcmSource.runUntil, which stops the recording once
 * the input is used up and returns when an onRecordFinish response has arrived. Written WAV files
 * are read back little-endian so that the header fields and body can be checked against the input.
 */
package uts.sdk.modules.maiaPcmRecorder

import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class UTSAudioTest {
	private val audio = UTSAudioByJs()
	private val responses = mutableListOf<CallbackResponse>()
	private val callback = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			// Every response must reach the callback on the main looper thread, so a response
			// delivered straight from the recording thread fails here.
			assertSame(Looper.getMainLooper(), Looper.myLooper())
			return responses.add(args[0] as CallbackResponse)
		}
	}
	/**
	 * The 20000 bytes follow the pattern i*7, so chunks that are lost, repeated or out of order
	 * change the compared bytes.
	 */
	private val input = ByteArray(20000) { (it * 7).toByte() }
	private val source = PcmSource(input)

	@Before
	fun setUp() {
		UTSAndroid.appContext = RuntimeEnvironment.getApplication()
		ShadowAudioRecord.setSourceProvider { source }
		audio.onCallbackByJs(callback)
	}

	private fun options(path: String, rate: Number) = RecordOptionsJSONObject().apply { filePath = path; sampleRate = rate }

	private fun path(name: String) = getFilesDirByJs() + "/" + name

	/**
	 * Returns the first finish response; runUntil throws an AssertionError if none arrives within
	 * about 10 s.
	 */
	private fun finish(): CallbackResponse {
		source.runUntil(audio) { responses.any { it.opt == "onRecordFinish" } }
		return responses.first { it.opt == "onRecordFinish" }
	}

	private fun record(path: String, rate: Number): ByteBuffer {
		audio.startRecordByJs(options(path, rate))
		val end = finish()
		assertEquals(true, end.flag)
		assertEquals(path, end.filePath)
		return ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
	}

	@Test
	fun filesDirIsTheAppsFilesFolder() {
		assertEquals(RuntimeEnvironment.getApplication().filesDir.absolutePath, getFilesDirByJs())
	}

	@Test
	fun registeringTheSameCallbackAgainReusesItsFunction() {
		val fn = callback.fnJS
		audio.onCallbackByJs(callback)
		assertSame(fn, callback.fnJS)
	}

	@Test
	fun recordingPostsEachChunkAndWritesItAfterTheHeader() {
		val wav = record(path("a/b/rec.wav"), 16000)
		val chunks = responses.filter { it.opt == "onRecording" }.map { it.originData as ByteArray }
		assertTrue(chunks.size > 1)
		assertArrayEquals(input, chunks.reduce(ByteArray::plus))
		// The WAV body starts after the 44-byte header and must equal the input byte for byte.
		assertArrayEquals(input, wav.array().copyOfRange(44, wav.limit()))
	}

	@Test
	fun stopWritesTheWavHeader() {
		val wav = record(path("rec.wav"), 22050)
		assertEquals("RIFFWAVEfmt data", String(wav.array(), 0, 4) + String(wav.array(), 8, 8) + String(wav.array(), 36, 4))
		// The RIFF size counts everything after its own field: 36 + 20000 = 20036.
		assertEquals(36 + input.size, wav.getInt(4))
		assertEquals(16, wav.getInt(16))
		assertEquals(1, wav.getShort(20).toInt())
		assertEquals(1, wav.getShort(22).toInt())
		assertEquals(22050, wav.getInt(24))
		// The byte rate is rate × block align: 22050 × 2 = 44100 for one 16-bit channel.
		assertEquals(44100, wav.getInt(28))
		assertEquals(2, wav.getShort(32).toInt())
		assertEquals(16, wav.getShort(34).toInt())
		assertEquals(input.size, wav.getInt(40))
	}

	@Test
	fun rateOfZeroOrBelowIsRecordedAs16000() {
		assertEquals(16000, record(path("rec.wav"), 0).getInt(24))
	}

	@Test
	fun startWhileRecordingIsIgnored() {
		audio.startRecordByJs(options(path("first.wav"), 16000))
		// The second start is dropped, so only first.wav finishes and second.wav is never created.
		audio.startRecordByJs(options(path("second.wav"), 16000))
		assertEquals(path("first.wav"), finish().filePath)
		assertFalse(File(path("second.wav")).exists())
	}

	@Test
	fun startRightAfterStopLetsTheFirstRecordingEnd() {
		var restarted = false
		// On the first read the source stops and then restarts from the reading thread, and it
		// keeps returning 0 so that no data is recorded.
		ShadowAudioRecord.setSourceProvider {
			object : ShadowAudioRecord.AudioRecordSource {
				override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
					if (!restarted) {
						restarted = true
						audio.stopRecordByJs()
						audio.startRecordByJs(options(path("second.wav"), 16000))
					}
					return 0
				}
			}
		}
		audio.startRecordByJs(options(path("first.wav"), 16000))
		// Gives the reading thread time to make its first read before the looper runs the posted
		// finish.
		Thread.sleep(500)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(path("first.wav"), responses.single { it.opt == "onRecordFinish" }.filePath)
		responses.clear()
		// The restart is still recording, so it ends only on this stop.
		audio.stopRecordByJs()
		assertEquals(path("second.wav"), finish().filePath)
	}

	@Test
	fun failureReportsTheErrorAndAllowsALaterStart() {
		// A directory as the target makes the write fail; the failure carries code -1 and a
		// message naming the path.
		audio.startRecordByJs(options(getFilesDirByJs(), 16000))
		val end = finish()
		assertEquals(false, end.flag)
		assertEquals(-1, end.code)
		assertTrue(end.msg!!.contains(getFilesDirByJs()))
		responses.clear()
		record(path("rec.wav"), 16000)
	}

	@Test
	fun readFailureLeavesTheRecordedPartWithItsHeader() {
		var reads = 0
		ShadowAudioRecord.setSourceProvider {
			object : ShadowAudioRecord.AudioRecordSource {
				/**
				 * The first read reports 1000 bytes and the second throws, so the header must
				 * still give 1000 as the data size.
				 */
				override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
					if (reads++ > 0) throw IllegalStateException("mic lost") else 1000
			}
		}
		audio.startRecordByJs(options(path("rec.wav"), 16000))
		assertEquals(false, finish().flag)
		assertEquals(1000, ByteBuffer.wrap(File(path("rec.wav")).readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
	}
}
