package com.fenmeza.latinoplaystore.ui.theme

enum class AppActionState {
    INSTALL, OPEN, UPDATE, UNINSTALL, INSTALLING, DETAILS
}
