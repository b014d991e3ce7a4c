package app.ui.listener

/**
 * Generic marker type. It declares no members.
 */
interface Callback2<T> {}
