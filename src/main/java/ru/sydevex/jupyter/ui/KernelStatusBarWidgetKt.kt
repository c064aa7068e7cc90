/*
 * Holds the status-bar widget id shared by the factory and the widget.
 */
@file:JvmName("KernelStatusBarWidgetKt")

package ru.sydevex.jupyter.ui

internal const val WIDGET_ID = "openide.jupyter.kernelStatus"
