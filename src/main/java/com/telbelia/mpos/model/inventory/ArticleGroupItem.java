/*
 * Stores an article group both as a row of the article_group_items table through ORMLite and as a
 * Parcelable for the cloud layer. The two static sentinels, ALL and FAVORITES, stand for built-in
 * views. They have ids at the very bottom of the Long range and a group type other than CUSTOM, so
 * getText, equals and hashCode handle them by type alone. Custom groups compare by their stored
 * fields. Sorting through compareTo follows the order value.
 */
package com.telbelia.mpos.model.inventory;

import android.os.Parcel;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import securetrading.mpos.trust.R;

@DatabaseTable(tableName = "article_group_items")
public class ArticleGroupItem implements CloudParcelable, Comparable {

    public static final ArticleGroupItem ALL;
    public static final ArticleGroupItem FAVORITES;
    public static final int FAVORITE_ORDER;
    public static final CloudParcelableCreator<ArticleGroupItem> CREATOR = new CloudParcelableCreator<ArticleGroupItem>() {
        @Override
        public ArticleGroupItem createFromParcel(Parcel source) {
            return new ArticleGroupItem(source);
        }

        @Override
        public ArticleGroupItem[] newArray(int size) {
            return new ArticleGroupItem[size];
        }
    };
    private static final String TAG = Log2.shortTagOf(ArticleGroupItem.class);
    /**
     * ORMLite assigns this generated id when the row is created, so a group that has never been
     * saved keeps a null id.
     */
    @DatabaseField(columnName = "id", index = true, generatedId = true)
    private Long id;
    /**
     * useGetSet makes ORMLite read this column through getText and write it through setText, so
     * the stored value passes through getText's switch on the group type.
     */
    @DatabaseField(columnName = "text", index = true, unique = true, useGetSet = true)
    private String text;
    @DatabaseField(columnName = "color")
    private String color;
    @DatabaseField(columnName = "order")
    private int order;

    /**
     * This is not a database column, so any group loaded from the table keeps the CUSTOM default.
     * Only the sentinels and unparcelled copies carry another type.
     */
    private GroupType groupType = GroupType.CUSTOM;

    static {
        ALL = new ArticleGroupItem();
        ALL.id = Long.MIN_VALUE;
        ALL.text = SmartPosApp.getInstance().getString(R.string.all);
        ALL.order = 0;
        ALL.groupType = GroupType.ALL;

        FAVORITES = new ArticleGroupItem();
        FAVORITES.id = Long.MIN_VALUE + 1;
        FAVORITES.text = SmartPosApp.getInstance().getString(R.string.favorites);
        FAVORITES.order = 1;
        FAVORITES.groupType = GroupType.FAVORITE;

        FAVORITE_ORDER = 2;
    }

    public ArticleGroupItem() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id as a nullable value,
     * text, color, order, then the type ordinal. Reordering either side, or the GroupType
     * constants, breaks parcels that are already written.
     */
    private ArticleGroupItem(Parcel source) {
        id = (Long) source.readValue(Long.class.getClassLoader());
        text = source.readString();
        color = source.readString();
        order = source.readInt();
        groupType = GroupType.values()[source.readInt()];
    }

    /**
     * The sentinels fetch their localized label again on every call instead of returning the
     * stored text. Custom groups return the stored text unchanged.
     */
    public String getText() {
        switch (groupType) {
            case ALL:
                return SmartPosApp.getInstance().getString(R.string.all);
            case FAVORITE:
                return SmartPosApp.getInstance().getString(R.string.favorites);
            case CUSTOM:
            default:
                return text;
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    /**
     * Only a null color falls back to fully transparent white in #AARRGGBB form. An empty string
     * is returned as it is.
     */
    public String getColor() {
        return color != null ? color : "#00ffffff";
    }

    public int getOrder() {
        return order;
    }

    /**
     * A negative result means this group sorts first. For example, orders 1 and 3 give -2.
     */
    public int compareOrder(ArticleGroupItem other) {
        return this.order - other.order;
    }

    public GroupType getGroupType() {
        return groupType == null ? GroupType.CUSTOM : groupType;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareOrder((ArticleGroupItem) o);
    }

    @Override
    public int describeContents() {
        return 10;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(text);
        dest.writeString(color);
        dest.writeInt(order);
        // A null type is written as CUSTOM, which matches what getGroupType reports.
        dest.writeInt(groupType == null ? GroupType.CUSTOM.ordinal() : groupType.ordinal());
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "ArticleGroupItem{" +
                "id='" + id + '\'' +
                ", text='" + text + '\'' +
                ", color='" + color + '\'' +
                ", order='" + order + '\'' +
                ", groupType='" + groupType + '\'' +
                '}';
    }

    /**
     * Any two items of the same sentinel type are equal, whatever their id or text. Custom items
     * must match on order, text, color and a non-null id, so two distinct unsaved custom groups
     * with null ids never compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ArticleGroupItem that = (ArticleGroupItem) o;

        if (getGroupType() != that.getGroupType()) {
            return false;
        }

        if (getGroupType() != GroupType.CUSTOM) {
            return true;
        }

        if (order != that.order) {
            return false;
        }
        if (text != null ? !text.equals(that.text) : that.text != null) {
            return false;
        }
        if (color != null ? !color.equals(that.color) : that.color != null) {
            return false;
        }
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        if (getGroupType() != GroupType.CUSTOM) {
            return getGroupType().hashCode();
        }
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + order;
        result = 31 * result + (groupType != null ? groupType.hashCode() : 0);
        return result;
    }

    public enum GroupType {
        ALL,
        FAVORITE,
        CUSTOM
    }
}
