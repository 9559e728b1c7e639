/*
 * Immutable image record holding a name, base64 text and a type. The name and base64 text are
 * required at construction, the type may be null, and equality and hash cover all three.
 */
package com.telbelia.cloud.merchantportal;

public class ImageData implements AeviResponse {
    private final String name;

    private final String base64;

    private final String type;

    public ImageData(String name, String base64, String type) {
        // Both checks run before any field is assigned.
        Objects.requireNonNull(name, "name == null");
        Objects.requireNonNull(base64, "base64 == null");

        this.name = name;
        this.base64 = base64;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageData imageData = (ImageData) o;
        return Objects.equals(name, imageData.name) &&
                Objects.equals(base64, imageData.base64) &&
                Objects.equals(type, imageData.type);
    }

    public String getBase64() {
        return base64;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, base64, type);
    }

    @Override
    public String toString() {
        // Shortens long base64 text for printing. A 20-character string shows its first 15
        // characters followed by "...", while a string of 15 characters or fewer prints whole.
        // base64 cannot be null here because the constructor required it.
        String base64Short = (base64.length() > 15) ? base64.substring(0, 15) + "..." : base64;

        return "ImageData{" +
                "name='" + name + '\'' +
                ", base64='" + base64Short + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
