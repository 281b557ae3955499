package com.solvidor.clientcore.redux

/**
 * What an action carries; each kind of action is its own class.
 */
interface Actionable
