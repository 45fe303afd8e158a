/**
 * Empty layer in the class chain between SoundPlayer and KeyBindings.
 */
public abstract class Entity extends SoundPlayer {
}
