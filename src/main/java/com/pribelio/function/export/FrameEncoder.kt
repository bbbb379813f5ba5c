/*
 * Turns a sequence of frames into one file. Each encodeFrame() appends the bitmap as a JPEG, at
 * the given quality, to a buffered stream that is opened when the encoder is built. finish()
 * flushes and closes that stream, so it must be called once, after the last frame.
 */
package com.pribelio.function.export

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * STAND-IN for the device's video encoder (MediaCodec + MediaMuxer), which Robolectric cannot
 * run. It does only the encoding step: each rendered frame is written as a JPEG, one after
 * another (a Motion-JPEG stream), into the output file. No audio track is written.
 */
class FrameEncoder(file: File, private val quality: Int) {

    /**
     * Building the encoder creates the file, or truncates it if it already exists.
     */
    private val out = BufferedOutputStream(FileOutputStream(file))

    fun encodeFrame(frame: Bitmap) {
        frame.compress(Bitmap.CompressFormat.JPEG, quality, out)
    }

    fun finish() {
        out.flush()
        out.close()
    }
}
