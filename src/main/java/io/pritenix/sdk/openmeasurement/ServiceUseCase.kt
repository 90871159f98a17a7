package io.pritenix.sdk.openmeasurement

import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException

class ServiceUseCase() {
    /**
     * Fetches the script as text. On any exception but a cancellation it prints the stack trace and
     * returns an empty string instead of throwing.
     */
    suspend fun getServiceContent(): String {
        return try {
            client.get {
                url("https://demo.omsdk-host.example/projects/omsdk-app-1.5.2/omsdk-v1.js")
            }.bodyAsText()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }
}
