/*
 * Records 16-bit mono microphone audio to a WAV file on a background thread. startRecord reserves
 * a 44-byte header and writes each buffer it reads to the file. It also posts a copy to the
 * registered callback on the main thread as "onRecording". When the loop ends it fills in the
 * header and posts "onRecordFinish". stopRecord only clears the flag, and the worker sees it at
 * its next loop check.
 */
package uts.sdk.modules.maiaPcmRecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.dcloud.uts.compareTo
import java.io.File
import java.io.FileOutputStream

open class UTSAudio {

	@Volatile
	private var _recording = false;
	// A stopped recording's worker ends even when a new one starts.
	@Volatile
	private var _worker: Thread? = null;
	open fun onCallback(callback: (response: CallbackResponse) -> Unit): Unit {
		this._callback = callback;
	}

	open fun startRecord(options: RecordOptions) : Unit {
		// A start call while _recording is true is ignored.
		if (this._recording) return;
		this._recording = true;

		val sampleRate = if (options.sampleRate > 0) options.sampleRate else 16000;
		val sr = sampleRate as Int;
		val framePeriodMs = 80;
		val filePath = options.filePath;
		// With 80 ms frames at 16000 Hz, frameSize = 1280, and bufferSize takes the larger of that
		// and the device minimum.
		val frameSize = sr * framePeriodMs / 1000;
		val minBufSize = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		val bufferSize = if (minBufSize > frameSize) minBufSize else frameSize;

		val t = Thread {
			var recorder: AudioRecord? = null;
			var fos: FileOutputStream? = null;
			var totalBytes = 0;
			var err: Throwable? = null;

			try {
				recorder = AudioRecord(MediaRecorder.AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				recorder.startRecording();

				File(filePath).parentFile?.let { parentDir ->
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
				}

				fos = FileOutputStream(filePath);

				// 预留 44 字节的 WAV 头，录制结束后再回填
				fos.write(ByteArray(44));

				val buf = ByteArray(bufferSize);
				while (this._recording && this._worker == Thread.currentThread()) {
					val read = recorder.read(buf, 0, bufferSize);
					if (read > 0) {
						fos.write(buf, 0, read);
						totalBytes = totalBytes + read;
						// Copies the bytes that were read, because buf is reused by the next read
						// before the posted callback runs.
						val slice = buf.copyOfRange(0, read);


						// With no callback registered, audio is still written to the file but no
						// frames are posted.
						if (_callback != null) {
							mainHandler.post {
								this._callback?.invoke(CallbackResponse("onRecording", originData = slice));
							}
						}
					}
				}

				try {
					recorder.stop();
				} catch (_: Throwable) {
				}
				try {
					recorder.release();
				} catch (_: Throwable) {
				}
				recorder = null;

				fos.flush();
				fos.close();


				// The header is written only after the stream is closed, using the counted PCM
				// byte total as the data size.
				_writeWavHeader(filePath, sr, 1, 16, totalBytes);
				mainHandler.post {
					this._callback?.invoke(CallbackResponse("onRecordFinish", flag = true, filePath = filePath));
				}
				return@Thread
			} catch (error: Throwable) {
				err = error;
			}

			// Reached only after an exception, because the success path returns above.
			this._recording = false;
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (_: Throwable) {
				}
			}
			if (recorder != null) {
				try {
					recorder.release();
				} catch (_: Throwable) {
				}
			}
			// The part recorded before the failure is kept as a playable WAV.
			if (fos != null) {
				try {
					fos.close();
					_writeWavHeader(filePath, sr, 1, 16, totalBytes);
				} catch (_: Throwable) {
				}
			}

			mainHandler.post {
				// msg is the exception turned into text by string concatenation.
				this._callback?.invoke(CallbackResponse("onRecordFinish", flag = false, code = -1, msg = "" + err));
			}
		}
		this._worker = t;
		t.start();
	}

	open fun stopRecord() : Unit {
		this._recording = false;
	}

	private var _callback: ((CallbackResponse) -> Unit)? = null;
}
