/*
 * Holds one shared MockUser that is created once, when this file's class initializes.
 */
package com.belrazo.binder.ui.action

val defaultState: MockUser = MockUser()
