/*
 * Maps cloud measurement units to local unit items through a static table keyed by enum ordinal.
 * Units that are null or not in the table fall back to the default common unit, which is also the
 * target for PIECE.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;
import android.util.SparseArray;

import com.telbelia.cloud.merchantportal.MeasurementUnit;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;

class MeasurementUnitConverter extends Converter<MeasurementUnit, MeasurementUnitItem> {

    MeasurementUnitConverter(Context context) {
        super(context);
    }

    public MeasurementUnitItem convert(MeasurementUnit measurementUnit) {
        // null or unmapped units fall back to the default unit
        return unitMap.get(measurementUnit == null ? -1 : measurementUnit.ordinal(), defaultUnit);
    }

    /**
     * The keys are ordinals read when the class loads, so a unit added to the enum without an
     * entry here maps to the default.
     */
    private static final SparseArray<MeasurementUnitItem> unitMap = new SparseArray<>();

    private static final MeasurementUnitItem defaultUnit = MeasurementUnitItem.DEFAULT_COMMON_UNITS;

    static {
        unitMap.put(MeasurementUnit.KG.ordinal(), MeasurementUnitItem.KILOGRAM);
        unitMap.put(MeasurementUnit.L.ordinal(), MeasurementUnitItem.LITER);
        unitMap.put(MeasurementUnit.M.ordinal(), MeasurementUnitItem.METER);
        unitMap.put(MeasurementUnit.PIECE.ordinal(), MeasurementUnitItem.DEFAULT_COMMON_UNITS);
        unitMap.put(MeasurementUnit.PAIR.ordinal(), MeasurementUnitItem.PAIR);
        unitMap.put(MeasurementUnit.KM.ordinal(), MeasurementUnitItem.KILOMETER);
        unitMap.put(MeasurementUnit.H.ordinal(), MeasurementUnitItem.HOUR);
    }

}
