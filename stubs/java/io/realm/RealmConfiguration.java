// Stand-in for the Realm library, written for this project (not the Realm library itself).
package io.realm;

/**
 * Options used when the store file is opened. The only option is deleteRealmIfMigrationNeeded:
 * with it, a store file that cannot be read into the current model classes is discarded;
 * without it, opening such a file throws IllegalStateException.
 */
public final class RealmConfiguration {
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    public static final class Builder {
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
