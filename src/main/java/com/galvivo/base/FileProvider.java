/*
 * Reuses the support-library FileProvider unchanged, under a class in this package.
 */
package com.galvivo.base;

public class FileProvider extends android.support.v4.content.FileProvider {
}
