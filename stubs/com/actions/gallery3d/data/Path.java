package com.actions.gallery3d.data;

/**
 * STAND-IN (see DataManager): the name of a media object, such as "/local/image/item/12" or
 * "/local/album/1/34".
 */
public class Path {
    private final String name;

    private Path(String name) {
        this.name = name;
    }

    public static Path fromString(String name) {
        return new Path(name);
    }

    String[] split() {
        return name.substring(1).split("/");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Path && ((Path) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
