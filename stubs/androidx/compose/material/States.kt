/*
 * Stand-in for the Compose material states that the screen tracking reads: the real ones come
 * only as AARs that Maven cannot resolve together.
 */
package androidx.compose.material

class DrawerState(val isOpen: Boolean)

class ModalBottomSheetState(val isVisible: Boolean)
