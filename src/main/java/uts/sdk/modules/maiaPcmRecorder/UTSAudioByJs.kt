/*
 * Adapts UTSAudio for JS callers. It wraps a UTSCallback in a Kotlin function and caches that
 * wrapper in fnJS, so later calls reuse it, and it converts JSON options to RecordOptions.
 */
package uts.sdk.modules.maiaPcmRecorder

import io.dcloud.uts.UTSCallback

open class UTSAudioByJs : UTSAudio() {
	open fun onCallbackByJs(callback: UTSCallback) : Unit {
		this.onCallback((callback.fnJS ?: run {
			callback.fnJS = fun(res: CallbackResponse) {
				callback.invoke(res)
			}
			callback.fnJS
		}) as (resp: CallbackResponse) -> Unit)
	}

	open fun startRecordByJs(options: RecordOptionsJSONObject) : Unit {
		this.startRecord(RecordOptions(options.filePath, options.sampleRate))
	}

	open fun stopRecordByJs() : Unit {
		this.stopRecord();
	}
}
