package ru.sydevex.license.checker

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.LicensingBundle"
