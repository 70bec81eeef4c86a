/*
 * JSON-object form of the recorder options, which UTSAudioByJs turns into RecordOptions.
 */
package uts.sdk.modules.maiaPcmRecorder

import io.dcloud.uts.UTSJSONObject

open class RecordOptionsJSONObject : UTSJSONObject() {
	open lateinit var filePath: String
	open lateinit var sampleRate: Number
}
