/**
 * Empty layer in the class chain above ConfigStore.
 */
public abstract class ConfigStoreBase extends ConfigStore {
}
