/**
 * Empty layer in the class chain between SoundPlayer and its subclasses.
 */
public abstract class Entity extends SoundPlayer {
}
