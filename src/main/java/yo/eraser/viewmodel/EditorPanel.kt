/*
 * Lists the editor's screens, from eraser choice to outline.
 */
package yo.eraser.viewmodel

/** The editor's screens. */
enum class EditorPanel {
    ERASER_CHOICE,
    SKY_EDITOR,
    HORIZON_LEVEL,
    CROP,
    ROTATE,
    OUTLINE
}
