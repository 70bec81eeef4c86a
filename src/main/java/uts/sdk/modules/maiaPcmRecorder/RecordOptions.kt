package uts.sdk.modules.maiaPcmRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 音频文件录制器参数
 * @param {string} filePath - 文件存储地址
 * @param {number} sampleRate - 采样率
 *
 */
open class RecordOptions(
	@JsonNotNull open var filePath: String,
	@JsonNotNull open var sampleRate: Number,
) : UTSObject()
