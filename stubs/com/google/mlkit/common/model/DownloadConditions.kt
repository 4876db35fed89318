// Stand-in for ML Kit's DownloadConditions (not served here): accepted and ignored, since models
// are only recorded in memory and nothing goes over the network.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        /**
         * ML Kit's builder records the Wi-Fi requirement; this one ignores it.
         */
        fun requireWifi(): Builder = this

        fun build(): DownloadConditions = DownloadConditions()
    }
}
