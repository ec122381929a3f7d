/*
 * Plain holder for one listed photo: the loader fills the name, distance text, thumbnail and file
 * name, and the adapter reads them back to draw a row and to open or delete the file.
 */
package com.easy.measure.dynamicphoto;

import android.graphics.Bitmap;

public class MeasuredPhoto {
    private Bitmap bitmap;
    private String distance;
    private String name;
    private String path;

    public String getDistance() {
        return distance;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public void setDistance(String distance) {

        this.distance = distance;
    }

    public void setPath(String path) {

        this.path = path;
    }

    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;
    }

    public void setName(String name) {

        this.name = name;
    }
}
