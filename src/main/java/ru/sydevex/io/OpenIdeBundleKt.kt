/*
 * Holds the bundle base name as a private, non-localizable constant.
 */
@file:JvmName("OpenIdeBundleKt")

package ru.sydevex.io

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.OpenIdeBundle"
