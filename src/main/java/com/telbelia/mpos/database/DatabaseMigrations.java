/*
 * Keeps an ordered list of database upgrade steps, each tagged with the version it starts from and
 * the version it leads to. A step is either arbitrary code or a raw SQL statement with bound
 * parameters that runs through a given ORMLite dao. Steps come back from iteration in the order
 * they were added. Nothing here sorts them, checks the versions or decides which ones to run.
 */
package com.telbelia.mpos.database;

import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migration class for creating set of {@link Migration}.
 */
class DatabaseMigrations implements Iterable<DatabaseMigrations.Migration> {
    /**
     * Insertion order is the only order kept; no two steps are merged, even if they share the same
     * from and to versions.
     */
    private final List<Migration> migrations = new ArrayList<Migration>();

    /**
     * Adds a migration step that updates the database from one version to another.
     */
    public void addStep(int from, int to, MigrationStep step) {
        migrations.add(new Migration(step, from, to));
    }

    /**
     * Adds a migration step that executes the given raw SQL with its parameters using the given dao.
     */
    public void addSqlStep(final int from, final int to, final Dao<?, ?> dao, final String sql, final String... values) {

        // The anonymous step holds the dao, the SQL and the parameters until execute runs, so no
        // SQL is sent when the step is added.
        MigrationStep step = new MigrationStep() {
            @Override
            public void execute() throws SQLException {
                dao.executeRaw(sql, values);
            }

            @Override
            public String toString() {
                // This text is what apply prints in its verbose log line, so the log shows the
                // exact query and parameters of each step.
                return "query '" + sql + "' with params '" + Arrays.toString(values) + "' using dao " + dao;
            }
        };

        migrations.add(new Migration(step, from, to));
    }

    @Override
    public Iterator<Migration> iterator() {
        // Returns the list's own iterator, so calling remove on it also removes the step from this
        // object.
        return migrations.iterator();
    }

    interface MigrationStep {
        void execute() throws SQLException;
    }

    static class Migration {
        final MigrationStep step;
        final int fromVersion;
        final int toVersion;

        Migration(MigrationStep step, int fromVersion, int toVersion) {
            this.step = step;
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }

        /**
         * A SQLException from the step is rethrown unchecked with both version numbers in the
         * message. A caller that loops over the steps therefore leaves the loop at the first
         * failure unless it catches the exception.
         */
        void apply() {
            // The tag is the simple name of the runtime class, which is Migration here.
            String tag = getClass().getSimpleName();
            try {
                Log2.verbose(tag, "Going to update DB from v" + fromVersion + " to v" + toVersion + " by executing " + step);
                step.execute();
            } catch (SQLException e) {
                throw new RuntimeException("Update of database from version " + fromVersion + " to version " + toVersion + " failed.", e);
            }
        }
    }
}
