/*
 * Mutable pair of a field name and a numeric order, filled through setters and compared by value.
 */
package com.telbelia.cloud.merchantportal;

public class Sorting {
    private String fieldName;
    private Long order;

    /**
     * Two instances are equal only when both fields match, with null matching null; hashCode
     * combines the same two fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sorting sorting = (Sorting) o;

        if (fieldName != null ? !fieldName.equals(sorting.fieldName) : sorting.fieldName != null) return false;
        return !(order != null ? !order.equals(sorting.order) : sorting.order != null);

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, where a null field contributes 0.
        int result = fieldName != null ? fieldName.hashCode() : 0;
        result = 31 * result + (order != null ? order.hashCode() : 0);
        return result;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "Sorting{" +
                "fieldName='" + fieldName + '\'' +
                ", order=" + order +
                '}';
    }
}
