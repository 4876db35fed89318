// Stand-in for ML Kit's RemoteModelManager (not served here): a "download" records the model in a
// process-wide in-memory set (TranslateRemoteModel is equal by language) and succeeds at once.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class RemoteModelManager private constructor() {
    private val downloaded: MutableSet<RemoteModel> = ConcurrentHashMap.newKeySet()

    /**
     * The conditions are ignored, unlike ML Kit, which waits for them to be met before
     * downloading.
     */
    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
        downloaded += model
        return Tasks.forResult(null)
    }

    fun <T : RemoteModel> getDownloadedModels(modelType: Class<T>): Task<Set<T>> =
        Tasks.forResult(downloaded.filterIsInstance(modelType).toSet())

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
