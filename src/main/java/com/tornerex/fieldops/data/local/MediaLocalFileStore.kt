package com.tornerex.fieldops.data.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes an incident's photo and voice-note files under the app's files folder, one file per
 * incident and media type, so the sync can upload them later.
 */
class MediaLocalFileStore(private val context: Context) {

    /** A small JPEG, compressed on the phone. */
    fun createLocalIncidentPhoto(incidentId: String): LocalMediaFile {
        val file = mediaFile("incident-$incidentId-photo.jpg")
        val bitmap = Bitmap.createBitmap(PHOTO_SIZE, PHOTO_SIZE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.DKGRAY)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return LocalMediaFile(file.absolutePath, "image/jpeg", file.length())
    }

    /** A short silent voice note: 16-bit mono PCM in a WAV container. */
    fun createLocalIncidentVoiceNote(incidentId: String): LocalMediaFile {
        val file = mediaFile("incident-$incidentId-voice.wav")
        val dataSize = SAMPLE_RATE * 2 * VOICE_NOTE_SECONDS
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataSize)
        FileOutputStream(file).use {
            it.write(header.array())
            it.write(ByteArray(dataSize))
        }
        return LocalMediaFile(file.absolutePath, "audio/wav", file.length())
    }

    private fun mediaFile(name: String): File =
        File(context.filesDir, "media").apply { mkdirs() }.resolve(name)

    private companion object {
        const val PHOTO_SIZE = 64
        const val SAMPLE_RATE = 8_000
        const val VOICE_NOTE_SECONDS = 1
    }
}
