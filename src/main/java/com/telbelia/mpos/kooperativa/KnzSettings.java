package com.telbelia.mpos.kooperativa;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table of KNZ settings, created with the schema when the profile supports KNZ. No caller
 * reads a setting yet, so a row holds only its id.
 */
@DatabaseTable(tableName = "knz_settings")
public class KnzSettings {

    @DatabaseField(generatedId = true, columnName = "_id")
    private Integer id;
}
