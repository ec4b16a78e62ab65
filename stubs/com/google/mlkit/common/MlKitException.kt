// Stand-in for ML Kit's exception, which no registry here serves.
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        const val NOT_FOUND = 5
    }
}
