package com.valrovo.video.util;

/**
 * Image helper the list adapters hold; they call nothing on it.
 */
public class ImageUtil {
}
