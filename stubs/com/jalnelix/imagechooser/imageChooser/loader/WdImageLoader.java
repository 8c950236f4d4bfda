// Stand-in for the image-chooser library's thumbnail loader; the system picker shows its own
// thumbnails, so it holds nothing.
package com.jalnelix.imagechooser.imageChooser.loader;

public class WdImageLoader {
}
