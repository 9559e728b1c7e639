/*
 * A mutable pair of optional page start and page length values, set through setters and compared
 * by value.
 */
package com.telbelia.cloud.merchantportal;

public class Pagination {

    private Long pageLength;

    private Long pageStart;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pagination that = (Pagination) o;

        // Each Long is compared null-safely, so two paginations with nothing set are equal.
        if (pageStart != null ? !pageStart.equals(that.pageStart) : that.pageStart != null) return false;
        return pageLength != null ? pageLength.equals(that.pageLength) : that.pageLength == null;

    }

    @Override
    public int hashCode() {
        int result = pageStart != null ? pageStart.hashCode() : 0;
        // Example: pageStart 2 and pageLength 10 give 31 * 2 + 10 = 72; a null field contributes
        // 0.
        result = 31 * result + (pageLength != null ? pageLength.hashCode() : 0);
        return result;
    }

    public void setPageLength(Long pageLength) {
        this.pageLength = pageLength;
    }

    public void setPageStart(Long pageStart) {
        this.pageStart = pageStart;
    }

    @Override
    public String toString() {
        return "Pagination{" + "pageStart=" + pageStart + ", pageLength=" + pageLength + '}';
    }
}
