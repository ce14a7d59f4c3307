/*
 * Helpers that pull a tag's text from an XML stream, copy content URIs and files into or out of
 * storage, unpack a tar file under a cache directory and find a file by name. untar returns the
 * list of unpacked files that findFileInList then searches by name.
 */
package com.selreto.buddy.utility

import android.content.Context
import android.net.Uri
import android.util.Xml
import com.selreto.roadwarrior.core.RoadWarriorApplication
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.utils.IOUtils
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.LinkedList

/**
 * Reads the whole document, so if the tag appears more than once the last match wins; returns an
 * empty string when there is no match.
 */
fun InputStream.getXmlValue(tag_name: String): String {
    var value = ""

    // Rewinds to the stream's mark so the same stream can be read again; a stream without mark
    // support throws IOException here.
    reset()
    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(this, null)
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG) {
            if (parser.name == tag_name) {
                // Only a text node right after the start tag counts, so an empty tag or one whose
                // first child is an element leaves value unchanged.
                if (parser.next() == XmlPullParser.TEXT) {
                    value = parser.text
                }
            }
        }
    }
    return value
}

fun importFileToCache(ctx: Context, uri: Uri): String {
    // The fixed name means each import overwrites the previous one.
    val out_file = File(ctx.cacheDir, "temp.tmp")
    ctx.contentResolver.openInputStream(uri).use { input ->
        out_file.outputStream().use { output ->
            val buf = ByteArray(4096)
            // If the resolver returns null, an empty file is still written and its path returned.
            if (input != null) {
                while (true) {
                    val count = input.read(buf)
                    if (count == -1) {
                        break
                    }
                    output.write(buf, 0, count)
                }
            }
            output.flush()
        }
    }
    return out_file.absolutePath
}

fun File?.copyFileToDir(out_dir: File?): File {
    // Either argument being null gives an IOException with no message.
    if (this == null || out_dir == null) {
        throw IOException()
    }
    // Keeps the source file's name, replacing any file of that name in out_dir.
    val out_file = File(out_dir, name)
    FileInputStream(this).use { input ->
        out_dir.mkdirs()
        FileOutputStream(out_file).use { output ->
            IOUtils.copy(input, output)
        }
    }
    return out_file
}

fun copyFileToUri(in_file: File?, uri: Uri?) {
    val ctx = RoadWarriorApplication.GetApplicationContext()
    if (in_file == null || uri == null) {
        throw IOException()
    }
    FileInputStream(in_file).use { input ->
        ctx.contentResolver.openFileDescriptor(uri, "wt")?.use {
            FileOutputStream(it.fileDescriptor).use { output ->
                IOUtils.copy(input, output)
            }
        }
    }
}

/**
 * Unpacks this tar file path into a temp_dir folder inside cache_dir
 * Returns a list of the files that were unpacked.
 */
fun String.untar(cache_dir: String): MutableList<File> {
    val file_list: MutableList<File> = LinkedList()
    val temp_path = cache_dir + File.separator + "temp_dir"

    FileInputStream(this).use { fin ->
        ArchiveStreamFactory().createArchiveInputStream<TarArchiveInputStream>("tar", fin).use { ais ->
            val temp_dir = File(temp_path)
            if (!temp_dir.exists() && !temp_dir.mkdirs()) {
                throw IllegalStateException(String.format("Couldn't create directory %s", temp_dir))
            }
            // Comparing canonical paths keeps every entry inside temp_dir: with temp_dir at
            // /c/temp_dir, an entry "../x" resolves to /c/x and is rejected. The added separator
            // also stops /c/temp_dir2 from passing.
            val temp_canonical = temp_dir.canonicalPath
            var entry = ais.nextEntry
            while (entry != null) {
                val name = entry.name
                val f = File(temp_path, name)
                val f_canonical = f.canonicalPath
                if (f_canonical != temp_canonical && !f_canonical.startsWith(temp_canonical + File.separator)) {
                    throw IllegalStateException(String.format("Entry is outside of the target directory: %s", name))
                }
                if (entry.isDirectory) {
                    if (!f.exists() && !f.mkdirs()) {
                        throw IllegalStateException(String.format("Couldn't create directory %s", f.absolutePath))
                    }
                } else {
                    // Parent folders are created here, as a tar may list "a/b/c.txt" with no
                    // directory entries; dirs becomes "a/b".
                    if (entry.name.contains(File.separator)) {
                        val dirs = entry.name.substring(0, entry.name.lastIndexOf(File.separatorChar))
                        val subdirs = temp_path + File.separator + dirs
                        val subf = File(subdirs)
                        if (!subf.exists() && !subf.mkdirs()) {
                            throw IllegalStateException(String.format("Couldn't create directory %s", subf))
                        } else {
                            // Copying from ais reads only the current entry's data, up to the next
                            // entry.
                            FileOutputStream(f).use { fos ->
                                IOUtils.copy(ais, fos)
                            }
                        }
                    } else {
                        FileOutputStream(f).use { fos ->
                            IOUtils.copy(ais, fos)
                        }
                    }
                }
                // Directory entries are added to the list as well as files.
                file_list.add(f)
                entry = ais.nextEntry
            }
        }
    }
    return file_list
}

fun findFileInList(file_list: List<File>, filename: String): Int {
    var file_index = -1
    // No break, so with several case-insensitive matches the last index is returned.
    for (i in 0 until file_list.size) {
        if (file_list[i].name.equals(filename, ignoreCase = true)) {
            file_index = i
        }
    }
    if (file_index == -1) {
        throw FileNotFoundException(String.format("File not found: %s", filename))
    }
    return file_index
}
