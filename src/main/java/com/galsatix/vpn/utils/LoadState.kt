/*
 * Lists fixed load stages as singleton objects of a sealed class; each extends LoadState<Nothing>,
 * so with the out variance any of them can be used where a LoadState of any type is expected.
 */
package com.galsatix.vpn.utils

sealed class LoadState<out T> {
    object Idle : LoadState<Nothing>()
    object GetConfig : LoadState<Nothing>()
    object CheckUpdate : LoadState<Nothing>()
    object Login : LoadState<Nothing>()
    object GetUserInfo : LoadState<Nothing>()
    object GetLinks : LoadState<Nothing>()
    object StrongerUpdate : LoadState<Nothing>()
    object DomainUpdate : LoadState<Nothing>()
    object FeeblenessUpdate : LoadState<Nothing>()
    object Complete : LoadState<Nothing>()
    object Error : LoadState<Nothing>()
}
