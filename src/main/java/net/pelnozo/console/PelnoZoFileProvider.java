/*
 * Subclasses FileProvider without adding or overriding any behaviour.
 */
package net.pelnozo.console;

import android.support.v4.content.FileProvider;

public class PelnoZoFileProvider extends FileProvider {
}
