// Stand-in for Realm Java's io.realm.RealmConfiguration (see Realm.java in this folder): names the store that
// Realm.getInstance opens. The UI-thread and migration options are kept but change nothing in memory.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final String fileName;
    private final File directory;

    private RealmConfiguration(Builder builder) {
        this.fileName = builder.fileName;
        this.directory = builder.directory;
    }

    public String getRealmFileName() {
        return fileName;
    }

    public File getRealmDirectory() {
        return directory;
    }

    public static class Builder {
        private String fileName = "default.realm";
        private final File directory;

        public Builder() {
            if (Realm.applicationContext == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String fileName) {
            if (fileName == null || fileName.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            this.fileName = fileName;
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allow) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        /**
         * Returns the builder unchanged in this stub, unlike Realm, where a schema mismatch then
         * deletes and recreates the stored file rather than throwing
         * RealmMigrationNeededException.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
