// Stand-in for ML Kit's download conditions, which no registry here serves. There is no network
// here, so the conditions are only recorded.
package com.google.mlkit.common.model

class DownloadConditions private constructor(val isWifiRequired: Boolean) {
    class Builder {
        private var wifi = false

        fun requireWifi() = apply { wifi = true }

        fun build() = DownloadConditions(wifi)
    }
}
