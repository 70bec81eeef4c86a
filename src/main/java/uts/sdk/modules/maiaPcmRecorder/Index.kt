/*
 * Writes the 44-byte WAV header over the start of an existing file, and exposes the app's files
 * directory and a main-thread handler used to deliver recorder callbacks. _writeWavHeader rewrites
 * bytes 0 to 43 in place and passes each integer field to the 16- or 32-bit little-endian writer.
 */
package uts.sdk.modules.maiaPcmRecorder

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.and
import io.dcloud.uts.div
import io.dcloud.uts.plus
import io.dcloud.uts.shr
import io.dcloud.uts.times
import java.io.RandomAccessFile

/**
 * 音频录制器
 */
// 录音回调处理主线程
val mainHandler = Handler(Looper.getMainLooper());

/**
 * 获取设备可写的本地文件目录路径
 */
val filesDir: String
	get() = UTSAndroid.appContext!!.getFilesDir()!!.getAbsolutePath();

fun _writeWavHeader(filePath: String, sampleRate: Number, channels: Number, bitsPerSample: Number, dataSize: Number): Unit {
	// For 16000 Hz mono 16-bit audio, byteRate = 16000*1*16/8 = 32000 bytes per second and
	// blockAlign = 2.
	val byteRate = sampleRate * channels * bitsPerSample / 8
	val blockAlign = channels * bitsPerSample / 8
	val raf = RandomAccessFile(filePath, "rw")
	raf.seek(0)
	raf.writeBytes("RIFF")
	// The RIFF size is the file length minus 8: the 36 header bytes that follow plus the PCM data.
	_writeInt32LE(raf, 36 + dataSize)
	raf.writeBytes("WAVE")
	raf.writeBytes("fmt ")
	_writeInt32LE(raf, 16)
	_writeInt16LE(raf, 1)
	_writeInt16LE(raf, channels)
	_writeInt32LE(raf, sampleRate)
	_writeInt32LE(raf, byteRate)
	_writeInt16LE(raf, blockAlign)
	_writeInt16LE(raf, bitsPerSample)
	raf.writeBytes("data")
	_writeInt32LE(raf, dataSize)
	raf.close()
}

/**
 * Writes the low four bytes, least significant first; 32000 (0x7D00) becomes 00 7D 00 00.
 */
fun _writeInt32LE(raf: RandomAccessFile, value: Number): Unit {
	raf.write(value.and(0xFF) as Int)
	raf.write(value.shr(8).and(0xFF) as Int)
	raf.write(value.shr(16).and(0xFF) as Int)
	raf.write(value.shr(24).and(0xFF) as Int)
}

fun _writeInt16LE(raf: RandomAccessFile, value: Number): Unit {
	raf.write(value.and(0xFF) as Int)
	raf.write(value.shr(8).and(0xFF) as Int)
}

fun getFilesDirByJs(): String {
	return filesDir
}
