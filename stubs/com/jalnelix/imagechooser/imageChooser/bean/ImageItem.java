// Stand-in for the image-chooser library's picked image: the path of a local copy.
package com.jalnelix.imagechooser.imageChooser.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String path;
}
