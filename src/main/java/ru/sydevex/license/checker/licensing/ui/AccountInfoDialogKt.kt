package ru.sydevex.license.checker.licensing.ui
