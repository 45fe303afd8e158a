/**
 * Empty layer in the class chain between ConfigStore and TableBase.
 */
public abstract class ConfigStoreBase extends ConfigStore {
}
