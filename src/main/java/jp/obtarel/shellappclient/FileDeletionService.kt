/*
 * Deletes .ogg, .md5 and .zip files from a file or directory tree on the IO dispatcher, and checks
 * whether a directory directly holds any .ogg file. Deletion recurses into subdirectories but
 * leaves directories themselves in place. The check never throws.
 */
package jp.obtarel.shellappclient

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ファイル削除を専門とするサービスクラス
 */
class FileDeletionService {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * 指定したファイル、またはディレクトリ内の対象ファイルを非同期で削除
     */
    fun deleteAllFiles(file: File) {
        // The launched job is not returned, so callers cannot wait for deletion to finish.
        CoroutineScope(ioDispatcher).launch {
            deleteAllFilesInternal(file)
        }
    }

    /**
     * ファイルを再帰的に削除
     */
    private fun deleteAllFilesInternal(file: File) {
        if (file.isDirectory) {
            // listFiles yields null when the directory cannot be read, and such directories are
            // skipped.
            file.listFiles()?.forEach { child ->
                deleteAllFilesInternal(child)
            }
        } else {
            // .oggファイル、.md5ファイル、または.zipファイルのみを削除
            if (file.name.endsWith(".ogg") || file.name.endsWith(".md5") || file.name.endsWith(".zip")) {
                file.delete()
            }
        }
    }

    /**
     * 指定したディレクトリに.oggファイルが存在するかチェック
     */
    fun hasOggFilesInDirectory(directory: File?): Boolean {
        return try {
            directory?.let { dir ->
                if (!dir.isDirectory) return false
                
                // The glob matches direct children only, and hasNext stops at the first match.
                Files.newDirectoryStream(dir.toPath(), "*.ogg").use { stream ->
                    stream.iterator().hasNext()
                }
            } ?: false
        } catch (e: Exception) {
            // Any error, such as a permission failure, reads as "no .ogg files".
            false
        }
    }
}
