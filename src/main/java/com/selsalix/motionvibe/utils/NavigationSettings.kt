package com.selsalix.motionvibe.utils

/** How a screen wants the navigation shown; the sign-up screens want none. */
class NavigationSettings
