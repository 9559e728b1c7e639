package com.telbelia.cloud.merchantportal;

/**
 * The id of an image on the portal. It travels as a bare JSON string, both as the request of
 * secured/image and as the reply of secured/image/save.
 */
public class ImageId implements AeviRequest, AeviResponse, OnlyStringRequest {
    private final String id;

    public ImageId(String id) {
        Objects.requireNonNull(id, "id == null");
        this.id = id;
    }

    @Override
    public String getValue() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id.equals(((ImageId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ImageId{" + "id='" + id + '\'' + '}';
    }
}
