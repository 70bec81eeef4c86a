package uts.sdk.modules.maiaPcmRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 录音回调返回的数据的形状
 * @param {string} opt - 操作
 * @param {any} originData - 原始数据
 * @param {boolean} flag - 标识
 * @param {string} filePath - 文件路径
 * @param {number} code - 错误代码
 * @param {string} msg - 错误信息
 *
 */
open class CallbackResponse(
	@JsonNotNull
	open var opt: String,
	open var originData: Any? = null,
	open var flag: Boolean? = null,
	open var filePath: String? = null,
	open var code: Number? = null,
	open var msg: String? = null,
) : UTSObject()
