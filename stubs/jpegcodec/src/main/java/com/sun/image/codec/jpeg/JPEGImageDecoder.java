/* Stand-in for the com.sun.image.codec.jpeg types, gone from the JDK since Java 7: jcaptcha 1.0's ImageCaptcha names them, so its image captchas cannot load without them. Only the types; nothing calls them. */
package com.sun.image.codec.jpeg;

public interface JPEGImageDecoder {
}
