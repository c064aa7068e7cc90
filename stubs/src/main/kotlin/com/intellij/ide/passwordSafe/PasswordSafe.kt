// Stand-in for the IntelliJ Platform: the password safe, kept in a file of the config folder (idea.config.path),
// readable by the user only.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

class PasswordSafe private constructor() {
    /** Read for each call, so a changed config folder is followed. */
    private val file: Path get() = Path.of(PathManager.getConfigPath(), "credentials.properties")

    @Synchronized
    fun getPassword(attributes: CredentialAttributes): String? = load().getProperty(attributes.serviceName)

    /** A null password removes the entry. */
    @Synchronized
    fun setPassword(attributes: CredentialAttributes, password: String?) {
        val secrets = load()
        if (password == null) secrets.remove(attributes.serviceName) else secrets.setProperty(attributes.serviceName, password)
        val target = file
        Files.createDirectories(target.parent)
        if (!Files.exists(target)) {
            Files.createFile(target)
            runCatching { Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------")) }
        }
        Files.newBufferedWriter(target).use { secrets.store(it, null) }
    }

    private fun load(): Properties = Properties().also { p ->
        val f = file
        if (Files.exists(f)) Files.newBufferedReader(f).use { p.load(it) }
    }

    companion object {
        @JvmStatic
        val instance: PasswordSafe = PasswordSafe()
    }
}
