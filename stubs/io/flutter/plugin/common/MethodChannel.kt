// Stand-in for Flutter's MethodChannel, which no registry serves: only the Result that answers a call, with the
// one member the project calls. The Flutter engine hands in the real one.
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
