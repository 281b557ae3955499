/*
 * Stand-in for the Compose material3 states that the screen tracking reads: the real ones come
 * only as AARs that Maven cannot resolve together.
 */
package androidx.compose.material3

class DrawerState(val isOpen: Boolean)

class SheetState(val isVisible: Boolean)
