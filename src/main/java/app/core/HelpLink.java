/*
 * The vendor help page of this phone (SetupSteps.getHelpLink): its title and its address.
 */
package app.core;

import android.net.Uri;

public record HelpLink(String label, Uri uri) {}
