/** Marks the classes that read the keys of a frame through GameCore.keyPressed. */
interface InputHandler {
}
