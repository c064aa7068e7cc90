/*
 * Builds a JSON payload from the stored subscription id, the current licence state and the machine
 * user. It sends that payload once over a new UDP socket to the configured peer address. Nothing
 * is read back, so delivery is never confirmed.
 */
package ru.sydevex.license.checker.licensing.um

import com.google.gson.Gson
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import ru.sydevex.license.checker.licensing.SidUtils
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager

/**
 * Tells the peer instances, at the address of the [PEERS_PROPERTY] setting (this machine by
 * default), which licence this instance uses and in what state, as one UDP datagram.
 */
@Service(Service.Level.APP)
class UBSender {

    /**
     * Sends nothing while no licence is stored. A failed send is only logged.
     */
    fun sendConcurrentInfo() {
        val sid = SubscriptionManager.getInstance().subscriptionID ?: return
        val info = LicenseInfoMessage(LicenseStateManager.instance.licenseState, MachineIdProvider.user)
        // The payload has the shape {"licenseNo": …, "info": {"state": …, "user": …}}, with the
        // number taken from the sid by SidUtils.
        val payload = Gson().toJson(mapOf("licenseNo" to SidUtils.licenseNo(sid), "info" to info)).toByteArray()
        runCatching {
            // The setting must read host:port; a value without a colon, or with a non-numeric
            // port, throws here and ends in the warning below.
            val (host, port) = System.getProperty(PEERS_PROPERTY, DEFAULT_PEERS).split(":")
            DatagramSocket().use { it.send(DatagramPacket(payload, payload.size, InetAddress.getByName(host), port.toInt())) }
        }.onFailure { logger<UBSender>().warn("Could not send the licence state to the peers", it) }
    }

    companion object {
        const val PEERS_PROPERTY = "openide.license.peers"
        private const val DEFAULT_PEERS = "127.0.0.1:8766"

        fun getInstance(): UBSender = service()
    }
}
