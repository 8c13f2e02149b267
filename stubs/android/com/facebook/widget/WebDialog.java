// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only used as a field type.
package com.facebook.widget;

public class WebDialog {
}
